/*
 * SAX handler that turns one command XML document into a single XMLInfo. The root "Fastboat"
 * element is skipped. A "Command" element records the type, seq, status, message and pair_result.
 * Every other element is routed by the command type already recorded, so Command must come before
 * the elements it governs. Each type handler fills counts and appends NDevice or NFile entries to
 * the lists, and getResult hands back the accumulated XMLInfo. State is never reset, so one
 * instance serves one document.
 */
package com.cyvolio.fastpass.transit;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;
import com.cyvolio.fastpass.utils.UtilAndroid;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NXMLParser extends XMLLoaderParser {
    private static final String TAG = "transitxmlparser";

    /**
     * The empty strings and -1 status stay in place until a Command element is parsed.
     */
    public static class CMDElement {
        public String type = "";
        public String seq = "";
        public int status = -1;
        public String msg = "";
    }
    
    /**
     * Which fields get filled depends on the command type. The -1 and null defaults mark fields
     * that the type leaves untouched.
     */
    public static class XMLInfo {
        public CMDElement cmd = null;
        public int pairResult = -1;
        public TransitManager.NDevice dev = null;
        public int devicesNum = -1;
        public int filesNum = -1; 
        public long xmlSession = -1;
        public String uploadUrl = null;
        public String downloadUrl = null;
        public List<TransitManager.NDevice> pairDevs = null;
        public List<TransitManager.NFile> transFiles = null;
    }
    
    /**
     * Created once per parser and filled in place; getResult returns this same object.
     */
    protected XMLInfo mxml  = new XMLInfo();

    /**
     * Copied onto every device parsed from pair_dev elements.
     */
    protected String mSessionid;
    
    /**
     * Allocates the nested command, device and lists up front so the element handlers can write
     * into them without null checks. The public constructor chains here.
     */
    private NXMLParser() {
    	mxml.cmd= new CMDElement();
        mxml.dev = new TransitManager.NDevice();
        mxml.pairDevs = new LinkedList<TransitManager.NDevice>();
        mxml.transFiles = new LinkedList<TransitManager.NFile>();
    }
   
    public NXMLParser(String sessionid) {
    	this();
    	mSessionid = sessionid;
    }
    


    /**
     * An element whose command type matches none of these strings is ignored. The type names are
     * compared exactly as they appear, including the "resq" spellings.
     */
    private void dispatch(String uri, String localName, String qName, Attributes attributes) {
        String type = mxml.cmd.type;
        

        if ("match_pair_resq".equals(type)) {
            matchPairResp(uri, localName, qName, attributes);
        } else if( "push_dev_list_req".equals(type)  ) {
        	pushDevReq(uri, localName, qName, attributes);
        } else if( "select_recver_file_resq".equals(type) ) {
        	selectReveiverResp(uri, localName, qName, attributes);
        }else if( "push_file_list_recver_req".equals(type) ) {
        	pushFileReveiverReq(uri, localName, qName, attributes);          	
        }else if("return_succ_sender_req".equals(type)){
        	returnSuccSenderReq(uri, localName, qName, attributes);
        }else if("return_succ_recver_req".equals(type)){
        	returnSuccReceiverReq(uri, localName, qName, attributes);
        }
    }

    /**
     * The Response element carries this device's id and the count of paired devices. Each pair_dev
     * element adds one device tagged with the parser's session id.
     */
    private void matchPairResp(String uri, String localName, String qName, Attributes attributes) {
        if(localName.equals("Response")) {
            mxml.dev.id = XMLAttrGetter.getLong(attributes, "dev_id" );
            mxml.devicesNum = XMLAttrGetter.getInt(attributes, "pair_dev_num" );
            UtilAndroid.log(TAG, "dev.id:" +mxml.dev.id + "devicesNum:"+mxml.devicesNum);
        } else if(localName.equals("pair_dev")) {
            TransitManager.NDevice pair = new TransitManager.NDevice();
            pair.id = XMLAttrGetter.getLong(attributes, "dev_id" );
            pair.name = XMLAttrGetter.getString(attributes, "dev_name").trim();
            pair.ability = XMLAttrGetter.getInt(attributes, "ability" );
            pair.sessionId = mSessionid;
            pair.peerId = XMLAttrGetter.getString(attributes, "peer_id" );
            mxml.pairDevs.add(pair);
            UtilAndroid.log(TAG, "id:"+pair.id+"name:"+pair.name+"ability:"+pair.ability );
        }

    }
    

    /**
     * Same device-list handling as matchPairResp, except the count comes from a Request element
     * and no own-device id is read.
     */
    private void pushDevReq(String uri, String localName, String qName, Attributes attributes) {
           if(localName.equals("Request")) {
        	   mxml.devicesNum = XMLAttrGetter.getInt(attributes, "pair_dev_num" );   	   
          }else  if(localName.equals("pair_dev")) {
        	    TransitManager.NDevice pair = new TransitManager.NDevice();
            	pair.id = XMLAttrGetter.getLong(attributes, "dev_id" );
            	pair.name = XMLAttrGetter.getString(attributes, "dev_name").trim();
            	pair.ability = XMLAttrGetter.getInt(attributes, "ability" );
            	pair.peerId = XMLAttrGetter.getString(attributes, "peer_id" );
            	pair.sessionId = mSessionid;
            	mxml.pairDevs.add(pair);
          }
    }
    
    /**
     * The Request element names the sending device and the file count. Each file_elem adds an
     * NFile with its id, trimmed name and size.
     */
    private void pushFileReveiverReq(String uri, String localName,String qName, Attributes attributes) {
    	if (localName.equals("Request")) {   		
    		mxml.dev.name = XMLAttrGetter.getString(attributes, "send_dev_name").trim();
    		mxml.dev.id =XMLAttrGetter.getLong(attributes, "send_dev_id");
    		mxml.filesNum = XMLAttrGetter.getInt(attributes, "file_elem_num");
    		
    	} else if (localName.equals("file_elem")) {
            TransitManager.NFile file = new TransitManager.NFile();
            file.id = XMLAttrGetter.getLong(attributes, "file_id");
            file.name = XMLAttrGetter.getString(attributes, "file_name").trim();      
            file.size = XMLAttrGetter.getLong(attributes, "file_size");
            mxml.transFiles.add(file);
            
        }
    }
    
    /**
     * The Request element carries the session id and the number of download URLs. Each file_url
     * adds an NFile that holds only an id and a trimmed URL.
     */
    private void returnSuccReceiverReq(String uri, String localName,String qName, Attributes attributes) {
    	if(localName.equals("Request")){
    		mxml.xmlSession = XMLAttrGetter.getLong(attributes, "session_id");
    		mxml.filesNum = XMLAttrGetter.getInt(attributes, "download_url_num");
    	}else if(localName.equals("file_url")){
    		TransitManager.NFile file = new TransitManager.NFile();
    		file.id = XMLAttrGetter.getLong(attributes, "file_id");
    		file.url = XMLAttrGetter.getString(attributes, "url").trim(); 
    		mxml.transFiles.add(file);
    	}    	
    }
    
    /**
     * Only the Request element is used; it yields the session id and the upload URL.
     */
    private void returnSuccSenderReq(String uri, String localName,String qName, Attributes attributes) {
    	if(localName.equals("Request")){
    		mxml.xmlSession = XMLAttrGetter.getLong(attributes, "session_id");
    		mxml.uploadUrl = XMLAttrGetter.getString(attributes, "upload_url").trim();
    	}
    }
    
    /**
     * The Response element gives the count, and each file_id element adds an NFile that carries
     * only its id.
     */
    private void selectReveiverResp(String uri, String localName, String qName, Attributes attributes) {
        if(localName.equals("Response")){
        	mxml.filesNum = XMLAttrGetter.getInt(attributes,"file_id_num");
        }else if(localName.equals("file_id")) {
        	TransitManager.NFile file = new TransitManager.NFile();
        	file.id = XMLAttrGetter.getLong(attributes, "id");
        	mxml.transFiles.add(file);
        }
    }
    


    /**
     * Element text is ignored, because every value is taken from attributes in startElement.
     */
    @Override
    public void characters(char[] ch, int start, int lenght)
            throws SAXException {

    }

    @Override
    public void endElement(String uriString, String localName, String qName)
            throws SAXException {

    }

    /**
     * Always reports no error, and getMessage always returns null.
     */
    @Override
    public int getError() {

        return 0;
    }

    @Override
    public String getMessage() {

        return null;
    }

    @Override
    public Object getResult() {
        return mxml;
    }

    @Override
    public void startDocument() throws SAXException {

        super.startDocument();
    }

    /**
     * Any exception while reading one element's attributes is logged and swallowed, so parsing
     * continues with the next element and XMLInfo keeps whatever was already set.
     */
    @Override
    public void startElement(String uriString, String localName, String qName,
            Attributes attributes) throws SAXException {

        try {
			if (!localName.equals("Fastboat")) {  
				if (localName.equals("Command")) {
					mxml.cmd.type = XMLAttrGetter.getString(attributes, "type").trim();
					mxml.cmd.seq = XMLAttrGetter.getString(attributes, "seq").trim();
					mxml.cmd.status = XMLAttrGetter.getInt(attributes, "status");
					mxml.cmd.msg = XMLAttrGetter.getString(attributes,"message").trim();
					// pair_result is read from every Command element, whatever its type.
					mxml.pairResult = XMLAttrGetter.getInt(attributes, "pair_result");		
					UtilAndroid.log(TAG, "type:" + mxml.cmd.type + "seq:" + mxml.cmd.seq + "status:" + mxml.cmd.status + "msg:" + mxml.cmd.msg);
				} else {
					dispatch(uriString, localName, qName, attributes);
				}
			}

            
        } catch (Exception e) {
            UtilAndroid.loge(TAG, e.getMessage());
        }
        
    }
    

}
