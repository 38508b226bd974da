/*
 * SAX handler that gathers a commit response into a BatchCommitList together with a status code
 * and a message. A Command element of type commit_resp sets the error and message, a Response
 * element starts a fresh list, and each action element after it adds one BatchCommitInfo read from
 * its attributes. The loader then reads the results through the three getters.
 */
package com.cyvolio.fastpass.wb.record.commit;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BatchCommitParser extends XMLLoaderParser
{
	private int mError = 0; 
    private String mMsg = null;
	private BatchCommitList batchCommitList = null;

	@Override
	public int getError()
	{
		return mError;
	}

	@Override
	public String getMessage()
	{
		return mMsg;
	}

	@Override
	public Object getResult()
	{
		return batchCommitList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
        if (localName.equals("Command"))
        {
        	String type = attributes.getValue("type");
        	if (type != null && type.equals("commit_resp"))
        	{
        		String status = attributes.getValue("status");
        		if (status != null)
				{
					// Status text that is not a decimal integer makes parseInt throw
					// NumberFormatException.
					mError = Integer.parseInt(status);
				}
        		
        		mMsg = attributes.getValue("message");
        	}
        }
        else if (localName.equals("Response"))
		{
			// action elements must come after this element, since the list exists only from here
			// on; a second Response element discards earlier entries.
			batchCommitList = new BatchCommitList();
		}
        else if (localName.equals("action"))
        {
        	BatchCommitInfo batchInfo = new BatchCommitInfo();
        	batchInfo.type 			= XMLAttrGetter.getString(attributes, "type");
        	batchInfo.batchId 		= XMLAttrGetter.getString(attributes, "batch_id");
        	batchInfo.batchTime 	= XMLAttrGetter.getLong(attributes, "batch_time");
        	batchInfo.actionClass 	= XMLAttrGetter.getString(attributes, "class");
        	batchInfo.status 		= XMLAttrGetter.getInt(attributes, "status");
        	
        	batchCommitList.add(batchInfo);
        }
	}
	
}
