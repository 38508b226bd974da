/*
 * A web favorite batch record with a title, link, path, image path and thumbnail link.
 */
package com.cyvolio.fastpass.wb.record.list;

public class Webfavo extends BatchInfo {
	public String title;
	public String url;
	public String path;
	public String imagePath;
	public String thumbnailUrl;
}
