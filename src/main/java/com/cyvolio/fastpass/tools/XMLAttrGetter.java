package com.cyvolio.fastpass.tools;

import org.xml.sax.Attributes;

/**
 * Typed reads of SAX attributes. An absent or unreadable number gives -1 (or the given default),
 * an absent string null, and a boolean is true for "1" or "true".
 */
public class XMLAttrGetter {

	public static String getString(Attributes attributes, String name) {
		return attributes.getValue(name);
	}

	public static int getInt(Attributes attributes, String name) {
		return (int) getLong(attributes, name, -1L);
	}

	public static long getLong(Attributes attributes, String name) {
		return getLong(attributes, name, -1L);
	}

	public static long getLong(Attributes attributes, String name, long defaultValue) {
		String value = attributes.getValue(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
}
