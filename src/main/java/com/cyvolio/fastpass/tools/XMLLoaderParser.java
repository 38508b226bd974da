package com.cyvolio.fastpass.tools;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of one XML reply; XMLLoader feeds it with namespaces on, so localName is set.
 */
public abstract class XMLLoaderParser extends DefaultHandler implements DataLoaderParser {
}
