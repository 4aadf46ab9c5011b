/*
 * Treats null and the zero-length string alike as empty; a string of spaces is not empty.
 */
package com.zenbevio.httplib;

public class Utils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
