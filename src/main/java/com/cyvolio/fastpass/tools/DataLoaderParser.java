package com.cyvolio.fastpass.tools;

/**
 * What a loader's parser hands back once a reply has been read.
 */
public interface DataLoaderParser {
	public int getError();

	public String getMessage();

	public Object getResult();
}
