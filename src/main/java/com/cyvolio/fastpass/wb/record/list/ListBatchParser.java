/*
 * A SAX handler that turns a batch list XML response into a BatchListInfo. A commit_resp Command
 * element supplies the error code and message. A Response element creates the result object. Each
 * batch element builds a Memo, Webfavo, Audio or NetdiskAction from its class attribute, and each
 * file element builds a WBFile. The fields batchInfo and mStatFile carry the element being read
 * from startElement to endElement. There, files are added to the current netdisk batch and
 * finished batches to the list, so a Response element must come before any batch.
 */
package com.cyvolio.fastpass.wb.record.list;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;
import com.cyvolio.fastpass.wb.list.WBFile;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ListBatchParser extends XMLLoaderParser {
	/**
	 * Created only when a Response element starts; until then getResult returns null.
	 */
	private BatchListInfo mBatchListInfo;
	/**
	 * The batch being read. It is reset at each batch start and stays null for an unknown class
	 * value.
	 */
	private BatchInfo batchInfo;
	/**
	 * The last file built in startElement. It is added to the current batch when that file element
	 * ends.
	 */
	private WBFile mStatFile;
	/**
	 * Status taken from a commit_resp Command; it stays 0 when no such element or status attribute
	 * appears.
	 */
	private int mError = 0;
	private String mMsg = null;

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A batch whose class was unknown leaves batchInfo null and is dropped here. Files are
		// kept only under netdisk batches; files under other classes are built but never stored.
		if (localName.equals("batch")) {
			if (batchInfo != null) {
				mBatchListInfo.batchInfos.add(batchInfo);
			}
		} else if (localName.equals("file")
				&& (mStatFile != null)&& batchInfo instanceof NetdiskAction) {
			((NetdiskAction) batchInfo).files.add(mStatFile);
		}
	}

	@Override
	public int getError() {
		return mError;
	}

	@Override
	public String getMessage() {
		return mMsg;
	}

	@Override
	public Object getResult() {
		return mBatchListInfo;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Only a Command of type commit_resp sets the status and message; other command types are
		// ignored.
		if (localName.equals("Command")) {
			String cmdType = attributes.getValue("type");
			if (cmdType != null && cmdType.equals("commit_resp")) {
				String status = attributes.getValue("status");
				if (status != null) {
					// A non-numeric status makes parseInt throw NumberFormatException, which ends
					// the parse.
					mError = Integer.parseInt(status);
				}
				mMsg = attributes.getValue("message");
			}
		} else if (localName.equals("Response")) {
			// Each Response starts a new result, so batches collected under an earlier Response
			// are dropped.
			mBatchListInfo = new BatchListInfo();
			int numBatch = XMLAttrGetter.getInt(attributes, "num_batch");
			mBatchListInfo.numBatch = numBatch;
		} else if (localName.equals("batch")) {
			// Cleared first, so a batch with an unrecognized class leaves no earlier batch to be
			// added again when it ends.
			batchInfo = null;
			String batchClass = XMLAttrGetter.getString(attributes, "class");
			// The class match is case-sensitive; for example "Memo" matches none of the branches.
			if (batchClass.equals("memo")) {
				batchInfo = new Memo();
				batchInfo.batchType = BatchInfo.BATCH_TYPE_MEMO;
				batchInfo.batchid = XMLAttrGetter.getString(attributes,
						"batch_id");
				batchInfo.batchTime = XMLAttrGetter.getLong(attributes,
						"batch_time");
				((Memo) batchInfo).size = XMLAttrGetter.getInt(attributes,
						"memo_size");
				((Memo) batchInfo).content = XMLAttrGetter.getString(attributes,
						"memo_content");
			} else if (batchClass.equals("webfavo")) {
				batchInfo = new Webfavo();
				batchInfo.batchType = BatchInfo.BATCH_TYPE_WEBFAVO;
				batchInfo.batchid = XMLAttrGetter.getString(attributes,
						"batch_id");
				batchInfo.batchTime = XMLAttrGetter.getLong(attributes,
						"batch_time");
				((Webfavo) batchInfo).title = XMLAttrGetter.getString(
						attributes, "title");
				((Webfavo) batchInfo).url = XMLAttrGetter.getString(attributes,
						"url");
				((Webfavo) batchInfo).path = XMLAttrGetter.getString(attributes,
						"path");
				((Webfavo) batchInfo).imagePath = XMLAttrGetter.getString(
						attributes, "image");
				((Webfavo) batchInfo).thumbnailUrl = XMLAttrGetter.getString(
						attributes, "thumbnail_url");
			} else if (batchClass.equals("audio")) {
                // Size and record_length are read with 0 passed as the default, unlike the other
                // numeric reads here.
                batchInfo = new Audio();
                batchInfo.batchType = BatchInfo.BATCH_TYPE_AUDIO;
                batchInfo.batchid = XMLAttrGetter.getString(attributes, "batch_id");
                batchInfo.batchTime = XMLAttrGetter.getLong(attributes, "batch_time");
                ((Audio) batchInfo).path = XMLAttrGetter.getString(attributes,
                        "path");
                ((Audio) batchInfo).mCid = XMLAttrGetter.getString(attributes,
                        "cid");
                ((Audio) batchInfo).mGcid = XMLAttrGetter.getString(attributes,
                        "gcid");
                ((Audio) batchInfo).mUrl = XMLAttrGetter.getString(attributes,
                        "url");
                ((Audio) batchInfo).mShareUrl = XMLAttrGetter.getString(attributes,
                        "share_url");
                ((Audio) batchInfo).mSize = XMLAttrGetter.getLong(attributes,
                        "size", 0L);
                ((Audio) batchInfo).mRecordLength = XMLAttrGetter.getLong(attributes,
                        "record_length", 0L);
            }
			else if (batchClass.equals("netdisk")) {
				// is_mix_subclass controls later file elements. When it is false, each file
				// overwrites the batch subclass, so the last file wins: files with subclass photo
				// and then video leave "video".
				batchInfo = new NetdiskAction();
				batchInfo.batchType = BatchInfo.BATCH_TYPE_NETDISK;
				batchInfo.batchid = XMLAttrGetter.getString(attributes,
						"batch_id");
				batchInfo.batchTime = XMLAttrGetter.getLong(attributes,
						"batch_time");
				((NetdiskAction) batchInfo).numFile = XMLAttrGetter.getInt(
						attributes, "num_file");
				((NetdiskAction) batchInfo).netdisk_num_file=XMLAttrGetter.getInt(
                        attributes, "netdisk_num_file");
				((NetdiskAction) batchInfo).isMixSubclass = XMLAttrGetter
						.getBoolean(attributes, "is_mix_subclass");
				((NetdiskAction) batchInfo).subclass = XMLAttrGetter.getString(
						attributes, "subclass");
			}

		} else if (localName.equals("file")) {
			// 非混合分类
			if (batchInfo != null && batchInfo instanceof NetdiskAction
					&& !((NetdiskAction) batchInfo).isMixSubclass) {
				((NetdiskAction) batchInfo).subclass = XMLAttrGetter.getString(
						attributes, "subclass");
			}
			// A file with an empty status gets only its path, name, type code and action type, and
			// no batch id. A file with a non-empty status gets the full attribute set below.
			if(attributes.getValue("status").equals("")){
				mStatFile = new WBFile();
				mStatFile.mPath = XMLAttrGetter.getString(attributes, "path");
				mStatFile.mType = 1;
				mStatFile.actionType = XMLAttrGetter.getString(attributes, "action_type");
				// The name is the text after the last slash: "/docs/a.txt" gives "a.txt". A path
				// with no slash gives lastIndexOf -1, so the whole path is used.
				mStatFile.mName = mStatFile.mPath.substring( mStatFile.mPath.lastIndexOf("/")+1, mStatFile.mPath.length());
			}else{
				mStatFile = new WBFile();
				// Links the file to the current batch's id, or to null when no recognized batch is
				// open.
				mStatFile.batchid = batchInfo != null ? batchInfo.batchid : null;
				mStatFile.mType = 1;
				mStatFile.actionType = XMLAttrGetter.getString(attributes,
						"action_type");
				mStatFile.mPath = XMLAttrGetter.getString(attributes,
						"path");
				mStatFile.mName = mStatFile.mPath.substring( mStatFile.mPath.lastIndexOf("/")+1, mStatFile.mPath.length());
				mStatFile.mStatus = XMLAttrGetter.getString(attributes,
						"status");
				mStatFile.type = XMLAttrGetter.getInt(attributes, "type");
				mStatFile.mSize = XMLAttrGetter.getLong(attributes, "size");
				// last_modified is passed to Date(long), which reads it as milliseconds since the
				// epoch.
				mStatFile.mLastModified = new Date(XMLAttrGetter
						.getLong(attributes, "last_modified"));
				mStatFile.mUrl = XMLAttrGetter.getString(attributes, "url");
				mStatFile.mThumbnail = XMLAttrGetter.getBoolean(attributes,
						"has_thumbnail");
				mStatFile.mThumbnailUrl = XMLAttrGetter.getString(attributes,
						"thumbnail_url");
				mStatFile.revision = XMLAttrGetter.getInt(attributes,
						"revision");
				mStatFile.mGcid = XMLAttrGetter.getString(attributes,
						"gcid");
				mStatFile.mCid = XMLAttrGetter.getString(attributes,
						"cid");
				mStatFile.mSection = XMLAttrGetter.getString(attributes,
						"section");
				mStatFile.mIcon = XMLAttrGetter.getString(attributes,
						"icon"); 
				mStatFile.isHasProps = XMLAttrGetter.getBoolean(attributes, "has_props");
				mStatFile.subClass = XMLAttrGetter.getString(attributes, "subclass");
				// Here, as above, only a non-mixed batch takes the file's subclass.
				if(batchInfo != null && batchInfo instanceof NetdiskAction
						&& !((NetdiskAction) batchInfo).isMixSubclass){
					((NetdiskAction) batchInfo).subclass = XMLAttrGetter.getString(
							attributes, "subclass");
				}
			}
		}
	}
}
