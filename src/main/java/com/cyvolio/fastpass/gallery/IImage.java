package com.cyvolio.fastpass.gallery;

/**
 * One picture or video of the media store.
 */
public interface IImage {
	/** Full path of the file. */
	public String getDataPath();

	public String getTitle();

	/** False when the file is gone from the storage, so it cannot be picked. */
	public boolean isEnable();
}
