/*
 * Lets a caller draw a mask over a grid cell by position and data.
 */
package com.cyvolio.fastpass.fe;

import android.view.ViewGroup;

public interface GridMaskDrawer {
	boolean onMaskDraw(ViewGroup maskView, int position, Object selectedData);

}
