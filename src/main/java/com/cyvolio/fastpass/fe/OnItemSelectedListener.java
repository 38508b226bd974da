/*
 * Notified when an item is selected, with its adapter position and selection data.
 */
package com.cyvolio.fastpass.fe;

import android.view.View;
import android.widget.AdapterView;

public interface OnItemSelectedListener {
	public void onItemSelected(final AdapterView<?> parent, View view,int position, long id, Object selectedData);
}
