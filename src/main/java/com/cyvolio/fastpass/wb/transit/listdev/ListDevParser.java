/*
 * Builds a DevListInfo from the device-list response and acts only on element start events. A
 * list_login_dev_resp Command sets the status and message. A Response element creates the result
 * with its device count, and each later dev element appends one DevInfo to it.
 */
package com.cyvolio.fastpass.wb.transit.listdev;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ListDevParser extends XMLLoaderParser {
    private int mError      = 0;
    private String  mMsg        = null;
    private DevInfo mInfo;
    private DevListInfo mDevListInfo;
    
    public ListDevParser (){
   
    }
    
    public int getError() {
        return mError;
    }
    
    public String getMessage() {
        return mMsg;
    }
    
    @Override
    public Object getResult() {
        return mDevListInfo;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        if(localName.equals("Command")) {
            String type = attributes.getValue("type");
            if(type != null && type.equals("list_login_dev_resp")) {
                String status = attributes.getValue("status");
                // A status that is not a decimal integer makes Integer.parseInt throw
                // NumberFormatException out of this handler.
                if(status!= null)
                    mError = Integer.parseInt(status);
                
                mMsg = attributes.getValue("message");
            }
        }else if(localName.equals("Response")){
            mDevListInfo = new DevListInfo();
            mDevListInfo.devNum = XMLAttrGetter.getInt(attributes, "num_dev");
        }else if(localName.equals("dev")){
        	mInfo = new DevInfo();
            mInfo.userid = XMLAttrGetter.getString(attributes, "userid");
            mInfo.peerid = XMLAttrGetter.getString(attributes, "peerid");
            mInfo.device = XMLAttrGetter.getString(attributes, "device");
            mInfo.computerName = XMLAttrGetter.getString(attributes, "computer_name");
            mInfo.loginTime = XMLAttrGetter.getLong(attributes, "login_time");
            // Appends to the list made by the most recent Response element, so a Response must
            // open before any dev; a second Response starts a new, empty result.
            mDevListInfo.devInfos.add(mInfo);
        }        
    }
}
