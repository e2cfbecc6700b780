/*
 * Reports whether the os.name property starts with "windows", ignoring case; a missing property
 * counts as not Windows.
 */
package com.ixrovo.common.utils;

public class OS {

	private OS() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
