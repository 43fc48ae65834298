/*
 * Rewrites a string by applying search-and-replacement pairs in array order, one table for HTML
 * and one for plain text.
 */
package com.dorrizo.common.util;

public class EncodingHelper {
	/**
	 * Even slots hold the search text and odd slots its replacement; & comes first so the entities
	 * added after it are not escaped again.
	 */
	private static final String[] HtmlChars = new String[] { "&", "&amp;", ">", "&gt;", "<", "&lt;", "\\n", "<br/>" };
	private static final String[] TextPlainChars = new String[] { "\\n", "\r\n" };

	/**
	 * Escape HTML characters
	 * 
	 * @param str
	 */
	public static String escapeHtmlChars(String str) {
		for (int i = 0; i < HtmlChars.length; i += 2) {
			str = str.replace(HtmlChars[i], HtmlChars[i + 1]);
		}
		return str;
	}

	/**
	 * Encode entities of a text/plain string
	 * 
	 * @param str
	 */
	public static String escapeTextPlainChars(String str) {
		for (int i = 0; i < TextPlainChars.length; i += 2) {
			str = str.replace(TextPlainChars[i], TextPlainChars[i + 1]);
		}
		return str;
	}

}
