/*
 * Contract that FEPicFoldView implements for its picker: calls to clear, pause and resume, queries
 * for all and selected item paths, setting and clearing selections, listener setup, and getView
 * for the widget to place in a layout.
 */
package com.cyvolio.fastpass.fe;

import android.view.View;

import java.util.List;

public interface IItems {

	public void clearAllSelected();

	public void doClear();
	
	public void doPause();
	
	public void doPauseOnlyData();
	
	public void setOnItemLongClickListener(OnFeLongClickListener listener);

	public void doResume();

	public void doResumeOnlyData();

	public List<String> getAllItemsPath();

	public String getSelectedItemPath();
	
	public List<Object> getSelectedItems();

	public List<String> getSelectedItemsPath();

	public View getView();

	public void setOnItemSelectedListener(OnItemSelectedListener listener);

	public void setOnItemUnSelectedListener(OnItemUnSelectedListener listener);

	public void setSelected(int position, Object selectedData);

	public void unSetSelected(Object selectedData);
}
