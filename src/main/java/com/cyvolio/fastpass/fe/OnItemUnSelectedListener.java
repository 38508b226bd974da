/*
 * Notified when an item is unselected, with its adapter position and the selection data.
 */
package com.cyvolio.fastpass.fe;

import android.view.View;
import android.widget.AdapterView;

public interface OnItemUnSelectedListener {
	public void onItemUnSelected(final AdapterView<?> parent, View view,int position, long id, Object selectedData);
}
