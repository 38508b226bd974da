/*
 * SAX handler that turns a query response document into a QueryList plus a status code and a
 * message. Callbacks arrive in document order: a Command element of type query_resp sets the error
 * and message, a Response element starts a fresh list, and each node element after it appends one
 * QueryInfo. The loader then reads the outcome through getError, getMessage and getResult.
 */
package com.cyvolio.fastpass.wb.query;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class QueryParser extends XMLLoaderParser
{
    private QueryList mQueryList = null;
    private int       mError     = 0; 
    private String    mMsg       = null;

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
        // Null until a Response element has been parsed.
        return mQueryList;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException
    {
        if (localName.equals("Command"))
        {
            String type = attributes.getValue("type");
            if (type != null && type.equals("query_resp"))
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
            // node elements must follow this element, because the list exists only from here on; a
            // second Response element replaces the list gathered so far.
            mQueryList = new QueryList();
        }
        else if (localName.equals("node"))
        {
            QueryInfo queryInfo = new QueryInfo();
            queryInfo.mPath = XMLAttrGetter.getString(attributes, "path");
            queryInfo.mUrl = XMLAttrGetter.getString(attributes, "url");
            queryInfo.mCid = XMLAttrGetter.getInt(attributes, "cid");
            queryInfo.mGcid = XMLAttrGetter.getInt(attributes, "gcid");
            queryInfo.mProgress = XMLAttrGetter.getInt(attributes, "progress");
            queryInfo.mRevision = XMLAttrGetter.getInt(attributes, "revision");
            queryInfo.mSection = XMLAttrGetter.getString(attributes, "section");
            queryInfo.mSize = XMLAttrGetter.getInt(attributes, "size");
            queryInfo.mSpeed = XMLAttrGetter.getInt(attributes, "speed");
            queryInfo.mStatus = XMLAttrGetter.getInt(attributes, "status");
            
            mQueryList.addQueryInfo(queryInfo);
        }
    }
    
}
