package com.vtiger.apps.asterisk.agi.common;

/**
 * Reads the values of the webapp's XML reply to an AgiEvent, such as
 * "<Response><Authentication>Success</Authentication>...</Response>".
 */
public final class AgiResponseParser {

	/**
	 * Returns the text between <tag> and </tag>; an absent tag or a null response gives "".
	 */
	public static String getValue(String response, String tag) {
		if (response == null) {
			return "";
		}
		int start = response.indexOf("<" + tag + ">");
		int end = response.indexOf("</" + tag + ">");
		// end < start also rejects a closing tag that comes before the opening one. Only the first
		// occurrence of each tag is used.
		if (start < 0 || end < start) {
			return "";
		}
		// For tag "Number" in "<Number>42</Number>", start is 0 and the value begins at 0 + 6 + 2
		// = 8, right after "<Number>".
		return response.substring(start + tag.length() + 2, end);
	}
}
