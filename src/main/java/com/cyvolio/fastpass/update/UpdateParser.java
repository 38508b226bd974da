/*
 * SAX handler that turns the update server's XML into one UpdateInfo. startElement opens a fresh
 * text buffer and characters appends to it. endElement then takes the text, clears the buffer and
 * stores the text in the field matching the element's local name. getResult returns that single
 * UpdateInfo. mError and mMessage are set only in the constructor, so getError gives 0 and
 * getMessage gives null.
 */
package com.cyvolio.fastpass.update;

import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpdateParser extends XMLLoaderParser {

	// XML
	private static final String VERSION_CONTROL = "version_control";
	private static final String LATEST_VERSION = "latest_version";
	private static final String THIS_VERSION = "this_version";
	/**
	 * The update type arrives in an element named value, not type.
	 */
	private static final String TYPE = "value";
	private static final String DATA = "data";
	private static final String LATEST_URL = "latest_url";
	private static final String MESSAGE = "message";
	private static final String INTRODUCTION = "introduction";
	private static final String DESCRIPTION = "description";

	private int mError;
	private String mMessage;
	private UpdateInfo mInfo; // record the paser result
	private StringBuffer mBuffer;

	public UpdateParser() {
		mInfo = new UpdateInfo();
		mError = 0;
		mMessage = null;
	}

	public void characters(char[] acters, int start, int length)
			throws SAXException {
		if (mBuffer != null) {
			mBuffer.append(acters, start, length);
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String str = (mBuffer != null) ? mBuffer.toString() : null;
		// Clearing here means a wrapping element sees null: in
		// <version_control><latest_version>2.1</latest_version></version_control> only
		// latest_version gets 2.1. Text that an outer element holds before a child is lost,
		// because the child's startElement replaces the buffer.
		mBuffer = null;
		if (localName.equals(VERSION_CONTROL)) {
			// skip it to save time;
		} else if (localName.equals(LATEST_VERSION)) {
			mInfo.mlatestVersion = str;
		} else if (localName.equals(THIS_VERSION)) {
			mInfo.mthisVersion = str;
		} else if (localName.equals(TYPE)) {
			try
			{
				mInfo.mtype = Integer.parseInt(str);
			}
			catch(NumberFormatException e)
			{
				mInfo.mtype = UpdateInfo.UPDATE_TYPE_NONE;
			}
		} else if (localName.equals(DATA)) {
			mInfo.mdata = str;
		} else if (localName.equals(LATEST_URL)) {
			mInfo.mlatestUrl = str;
		} else if (localName.equals(MESSAGE)) {
			mInfo.mmessage = str;
		} else if (localName.equals(INTRODUCTION)) {
			mInfo.mintroduction = str;
		} else if (localName.equals(DESCRIPTION)) {
			mInfo.mdescription = str;
		}
	}

	public int getError() {
		return mError;
	}

	public String getMessage() {
		return mMessage;
	}

	public Object getResult() {
		return mInfo;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		mBuffer = new StringBuffer();
	}

}
