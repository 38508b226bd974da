/*
 * Swaps a single overlay view in and out of a mask container: setMask inflates the layout for one
 * of five mask types and makes the container visible, removeMask empties and hides it, and
 * updateProgressMask moves the bar of a progress mask already shown.
 */
package com.cyvolio.fastpass.fe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyvolio.fastpass.R;

public class MaskManager {
	public static final int TYPE_CHECKBOX = 1010;
	public static final int TYPE_WALKBOX = 1011;
	public static final int TYPE_PROGRESS = 1012;
	public static final int TYPE_WAITING = 1013;
	public static final int TYPE_FAILED = 1014;

	public static void removeMask(ViewGroup maskView) {
		if (maskView.getChildCount() > 0)
			maskView.removeAllViews();
		maskView.setVisibility(android.view.View.GONE);
	}

	/**
	 * maskType must be one of the five TYPE_ constants; any other value leaves view null when it
	 * reaches addView.
	 */
	public static void setMask(Context context, ViewGroup maskView, int maskType) {
		View view = null;
		switch (maskType) {
		case TYPE_CHECKBOX:
			view = LayoutInflater.from(context).inflate(R.layout.mask_checkbox,
					null);
			break;
		case TYPE_WALKBOX:
			view = LayoutInflater.from(context).inflate(R.layout.mask_walkbox,
					null);
			break;
		case TYPE_PROGRESS:
			view = LayoutInflater.from(context).inflate(R.layout.mask_progress,
					null);
			break;
		case TYPE_WAITING:
			view = LayoutInflater.from(context).inflate(R.layout.mask_waiting,
					null);
			break;
		case TYPE_FAILED:
			view = LayoutInflater.from(context).inflate(R.layout.mask_failed,
					null);
			break;
		}
		maskView.setVisibility(android.view.View.VISIBLE);
		// The old mask is removed first, so the container holds one child and updateProgressMask
		// can read it at index 0.
		if (maskView.getChildCount() > 0)
			maskView.removeAllViews();
		maskView.addView(view);
	}

	public static void updateProgressMask(ViewGroup maskView, int progress) {
		if (maskView.getChildCount() > 0) {
			View view = maskView.getChildAt(0);
			// Only a mask layout with a ProgressBar under R.id.progress reacts; for other mask
			// types the call does nothing.
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress);
			if (pb != null) {
				pb.setProgress(progress);
			}
		}
	}
}
