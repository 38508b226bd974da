package com.cyvolio.fastpass.tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import com.cyvolio.fastpass.utils.UtilAndroid;

/**
 * Loads an XML reply and runs it through its parser.
 */
public class XMLLoader extends DataLoader {

	private static final String TAG = "XMLLoader";

	private XMLLoaderParser mParser;

	public XMLLoader(XMLLoaderParser parser) {
		mParser = parser;
	}

	public Object parse(InputStream is) throws Exception {
		return parse(new InputSource(is));
	}

	public Object parse(String xml) throws Exception {
		return parse(new InputSource(new StringReader(xml)));
	}

	private Object parse(InputSource source) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(source, mParser);
		return mParser.getResult();
	}

	/**
	 * A body that is not XML leaves the result null and the error 0, as JSONLoader does.
	 */
	@Override
	protected Object parse(byte[] bytes) {
		Object result = null;
		if (bytes != null) {
			try {
				result = parse(new ByteArrayInputStream(bytes));
				mError = mParser.getError();
			} catch (Exception e) {
				UtilAndroid.log(TAG, "parse Exception: " + e.getMessage());
			}
		}
		return result;
	}
}
