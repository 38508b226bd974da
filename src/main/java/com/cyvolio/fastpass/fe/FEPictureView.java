/*
 * Builds a picker screen that lists each external-storage image folder as a collapsible section
 * with its own FEImageView. loadFolders runs once in the constructor, drops folders whose display
 * name contains an excluded word, and adds a header row and an image view per folder to two
 * parallel lists whose index equals the section position in the XLExpandableView. Expand and
 * collapse callbacks load or unload that section's images, swap the header's state icon and pass
 * the position on to outside listeners. Bulk calls such as loadExpanded or recycleExpanded reach
 * only the sections the expandable view reports as open, while the setters and the selection
 * getters cover every folder.
 */
package com.cyvolio.fastpass.fe;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.fastpass.R;
import com.cyvolio.fastpass.customview.OnItemCollapseListener;
import com.cyvolio.fastpass.customview.OnItemExpandListener;
import com.cyvolio.fastpass.customview.XLExpandableView;
import com.cyvolio.fastpass.gallery.ImageManager;
import com.cyvolio.fastpass.gallery.ImageQueryResult;
import com.cyvolio.fastpass.gallery.StorageType;
import com.cyvolio.fastpass.util.DebugLog;
import com.cyvolio.fastpass.view.AbsBaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FEPictureView extends AbsBaseView implements
		OnItemCollapseListener, OnItemExpandListener, FileBrowser {

	private XLExpandableView expandableView;
	/**
	 * imageViews and headerViews are parallel: index i holds the image view and header row of
	 * section i.
	 */
	private List imageViews = new ArrayList();
	private List headerViews = new ArrayList();
	/**
	 * Filled on the first getAllImages call that finds any images and reused afterwards.
	 */
	private List imageCache = new ArrayList();
	/**
	 * One handler, created with this view, is shared by every folder's image view.
	 */
	private Handler handler = new PictureViewHandler(this);
	private LayoutInflater inflater;
	/** 忽略的文件夹, 模糊匹配。 **/
	public static String[] EXCLUDED_FOLDERS = new String[] {"cache", "Cache", "Temp", "_temp", "Icon", "_icon", "xlshare",};

	public FEPictureView(Context context) {
		this(context, null);
	}

	public FEPictureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FEPictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.expandableView = new XLExpandableView(context);
		this.expandableView.setOnItemExpandListener(this);
		this.expandableView.setOnItemCollapseListener(this);
		this.expandableView.setBackgroundResource(R.color.body_color);
		this.inflater = LayoutInflater.from(context);
		addView(this.expandableView);

		loadFolders();
	}

	private void loadFolders() {
		// Only the folder names and per-folder counts are kept, so the query result is closed
		// before the loop.
		ImageQueryResult result = ImageManager.queryImages(this.context.getContentResolver(), StorageType.EXTERNAL);
		HashMap folders = result.getFolderNames();
		HashMap folderImagesCount = result.getFolderImageCounts();
		result.close();
		Set<Map.Entry> folderEntries = folders.entrySet();
		for (Map.Entry folderEntry : folderEntries) {
			String folderName = (String) folderEntry.getKey();
			// Entries with a null key have no folder id to load by and are skipped; a null display
			// name is skipped further down as well.
			if (folderName == null) {
				continue;
			}
			String folderDisplayName = (String) folders.get(folderName);
			boolean ignore = false;
			if (folderDisplayName != null) {
				folderDisplayName = new String(folderDisplayName.trim());
				for (String ef : EXCLUDED_FOLDERS) {
					if (folderDisplayName.contains(ef)) {
						String message = "++[pick pic]ignore this folder:"
								+ folderDisplayName;
						DebugLog.log(message);
						ignore = true;
						break;
					}
				}
			} else {
				ignore = true;
			}
			if (ignore) {
				continue;
			}
			View headerView = this.inflater.inflate(R.layout.expandle_handle,
					null);
			TextView folderText = (TextView) headerView.findViewById(R.id.tv_handle);
			String headerText = (String) folderEntry.getValue();
			// Header text is the display name plus the count, so a folder named Camera with 12
			// images shows "Camera (12)".
			headerText = headerText + " ("
					+ folderImagesCount.get(folderName) + ")";
			folderText.setText(headerText);
			FEImageView fileImageView = new FEImageView(this.context);
			
			fileImageView.setBackgroundResource(R.color.body_color);
			fileImageView.setFolderId(folderName);
			fileImageView.setHandler(this.handler);
			this.imageViews.add(fileImageView);
			this.headerViews.add(headerView);
			// Sections are added in the map's iteration order, the same order used for both lists,
			// which keeps callback positions and list indices aligned.
			this.expandableView.addItem(headerView, fileImageView);
		}
	}

	public final List getAllImages() {
		// Each view opens its images only long enough to copy them, and later calls return this
		// same list; if every folder is empty the scan repeats on each call.
		if (this.imageCache.isEmpty()) {
			for (Object oi : this.imageViews) {
				FEImageView imageView = (FEImageView) oi;
				imageView.openImages();
				this.imageCache.addAll(imageView.getImages());
				imageView.closeImages();
			}
		}

		return this.imageCache;
	}

	@Override
	public final void onItemCollapse(int position) {
		View header = (View) this.headerViews.get(position);
		// The tag caches the header's state icon, so findViewById runs only on the first toggle of
		// that section.
		ImageView icon = (ImageView) header.getTag();
		if (icon == null) {
			icon = (ImageView) ((View) this.headerViews.get(position))
					.findViewById(R.id.state_image);
			header.setTag(icon);
		}
		icon.setImageResource(R.drawable.drawer_close);
		((FEImageView) this.imageViews.get(position)).unload();
		if (this.collapseListener != null) {
			this.collapseListener.onItemCollapse(position);
		}
	}

	public final void setOnItemCollapseListener(OnItemCollapseListener listener) {
		this.collapseListener = listener;
	}

	public final void setOnItemExpandListener(OnItemExpandListener listener) {
		this.expandListener = listener;
	}

	public final void setImageOptions(ImageOptions options) {
		for (Object imageView : this.imageViews)
			((FEImageView) imageView).setImageOptions(options);
	}

	@Override
	public final void setImageSortOrder(ImageSortOrder sortOrder) {
		for (Object imageView : this.imageViews)
			((FEImageView) imageView).setImageSortOrder(sortOrder);
	}

	@Override
	public final void setImageLayout(ImageLayout layout) {
		for (Object imageView : this.imageViews)
			((FEImageView) imageView).setImageLayout(layout);
	}

	@Override
	public final void loadExpanded() {
		// A null result means no section is open and nothing is loaded; the same holds in recycle,
		// restore, close and update below.
		int[] expandeds = this.expandableView.getExpandedPositions();
		if (expandeds != null)
			for (int expanded : expandeds) {
				FEImageView imageView = (FEImageView) this.imageViews
						.get(expanded);
				imageView.load();
			}
	}

	@Override
	public final void onItemExpand(int position) {
		// Expanding disables the items of every section through the setEnabled override below.
		setEnabled(false);
		View header = (View) this.headerViews.get(position);
		ImageView icon = (ImageView) header.getTag();
		if (icon == null) {
			icon = (ImageView) ((View) this.headerViews.get(position))
					.findViewById(R.id.state_image);
			header.setTag(icon);
		}
		icon.setImageResource(R.drawable.drawer_open);
		((FEImageView) this.imageViews.get(position)).load();
		if (this.expandListener != null)
			this.expandListener.onItemExpand(position);
	}

	public final void recycleExpanded() {
		int[] expandeds = this.expandableView.getExpandedPositions();
		if (expandeds != null)
			for (int expanded : expandeds) {
				FEImageView imageView = (FEImageView) this.imageViews
						.get(expanded);
				imageView.recycle();
			}
	}

	public final void restoreExpanded() {
		int[] expandeds = this.expandableView.getExpandedPositions();
		if (expandeds != null)
			for (int expanded : expandeds) {
				FEImageView imageView = (FEImageView) this.imageViews
						.get(expanded);
				imageView.restore();
			}
	}

	@Override
	public final void closeExpanded() {
		int[] expandeds = this.expandableView.getExpandedPositions();
		if (expandeds != null)
			for (int expanded : expandeds) {
				FEImageView imageView = (FEImageView) this.imageViews
						.get(expanded);
				imageView.unload();
			}
	}

	public final void releaseAll() {
		for (Object imageView : this.imageViews)
			((FEImageView) imageView).release();
	}

	@Override
	public final List getSelectedImages() {
		// Builds a new list on each call, joining the non-empty selections of all folders in
		// section order.
		List selectedImages = new ArrayList();
		for (Object imageView : this.imageViews) {
			List images = ((FEImageView) imageView).getSelectedImages();
			if ((images != null) && (images.size() > 0))
				selectedImages.addAll(images);
		}
		return selectedImages;
	}

	@Override
	public final List getOtherImages() {
		// Builds a new list on each call from every folder's non-null list of unselected images,
		// in section order.
		List otherImages = new ArrayList();
		for (Object imageView : this.imageViews) {
			List images = ((FEImageView) imageView).getOtherImages();
			if (images != null)
				otherImages.addAll(images);
		}
		return otherImages;
	}

	@Override
	public final View getView() {
		// The view itself is returned as the browser's content.
		return this;
	}

	@Override
	public final void reloadAll() {
		for (Object imageView : this.imageViews)
			((FEImageView) imageView).reload();
	}

	@Override
	public final void updateExpanded() {
		int[] expandeds = this.expandableView.getExpandedPositions();
		if (expandeds != null)
			for (int expanded : expandeds) {
				FEImageView imageView = (FEImageView) this.imageViews
						.get(expanded);
				imageView.update();
			}
	}

	/**
	 * Outside listeners, told of expand and collapse after this view has updated its own state;
	 * either may be null.
	 */
	private OnItemExpandListener expandListener;
	private OnItemCollapseListener collapseListener;

	@Override
	public void setEnabled(boolean enabled) {
		// Enabling or disabling reaches each section's items as well as this view.
		this.expandableView.setItemsEnabled(enabled);
		super.setEnabled(enabled);
	}
}
