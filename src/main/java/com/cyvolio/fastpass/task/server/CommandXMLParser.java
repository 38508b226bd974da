/*
 * Reads a command message as SAX events: a FastBoat element opens the message, and a Command
 * element inside it names the command in its type attribute. When FastBoat starts, a new
 * CommandInfo is created. The Command type is stored in that CommandInfo and picks a sub-parser.
 * Every other element and all text are passed on to that sub-parser. getResult then puts the
 * sub-parser's result into the CommandInfo, so it should be called after parsing ends.
 */
package com.cyvolio.fastpass.task.server;

import com.cyvolio.fastpass.tools.XMLAttrGetter;
import com.cyvolio.fastpass.tools.XMLLoaderParser;
import com.cyvolio.fastpass.utils.UtilAndroid;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 用于解析Command命令的解析器
 */
public class CommandXMLParser extends XMLLoaderParser{

	private static final String TAG = "CommandXMLParser";
	protected static final String NODE_COMMAND = "Command";
	protected static final String NODE_FASTBOAT = "FastBoat";

	protected static final String ATTR_TYPE = "type";
	protected static final String ATTR_VERSION = "version";

	// member
	private XMLLoaderParser mParser = null;
	private CommandInfo mInfo = null;

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text arrives here before any sub-parser is chosen only when no Command has been seen
		// yet; that text is dropped.
		if (mParser != null) {
			mParser.characters(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			// The FastBoat and Command closing tags are handled here and are not passed on; only
			// inner elements reach the sub-parser.
			if (localName.equals(NODE_FASTBOAT)) {
			} else if (localName.equals(NODE_COMMAND)) {
			} else {
				if (mParser != null) {
					mParser.endElement(uri, localName, qName);
				}
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so one bad element does not stop the rest of the
			// document from being parsed.
			UtilAndroid.loge(TAG, e.getMessage());
		}

	}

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
		// Returns null when no FastBoat element was seen. Each call copies the sub-parser's
		// current result into mCmdObj again.
		if (mInfo != null) {
			if (mParser != null) {
				mInfo.mCmdObj = mParser.getResult();
			}
			return mInfo;
		}
		return null;
	}

	/**
	 * A Command element parsed later replaces the parser set here when its type is one of the four
	 * known types.
	 */
	public void setServerInfoReqParser(XMLLoaderParser parser) {
		mParser = parser;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			if (localName.equals(NODE_FASTBOAT)) {
				mInfo = new CommandInfo();
			} else if (localName.equals(NODE_COMMAND)) {
				String cmd = XMLAttrGetter.getString(attributes, ATTR_TYPE);
				mInfo.mCmdStr = cmd;
				// An unknown type leaves mParser as it was, so inner elements go to the previous
				// parser, or nowhere if none is set.
				if (cmd.equals("server_info_req")) {// 服务端发来的获取服务端状态命令
					mParser = new CmdServerInfoReqParser();// 转化为获取服务端状态解析器
				} else if (cmd.equals("send_file_req")) {// 服务端发来的传输文件到客户端命令
					mParser = new CmdSendFileReqParser();
				} else if(cmd.equals("server_info_resp")) { //应答客户端获取服务端状态
					mParser = new CmdServerInfoReqParser();
				} else if(cmd.equals("send_file_resp")) { //应答传输文件到客户端
					mParser = new CmdSendFileResponseParser();
				}
			} else {
				if (mParser != null)
					mParser.startElement(uri, localName, qName, attributes);
			}
		} catch (Exception e) {
			UtilAndroid.loge(TAG, e.getMessage());
		}
	}

}
