/*
 * Pads log message text with dots to a fixed width, so the values after it line up in columns. For
 * example, elapsedLog("tb", 2, 5) gives "tb" plus 48 dots, then ": 2 EA, 5 ms".
 */
package com.ixrovo.common.utils;

/**
 * 로그 메시지 정렬용 문자열 생성.
 * 타이틀(type)과 메시지를 합친 폭이 일정하도록 메시지 뒤를 '.' 으로 채운다.
 */
public class LogUtils {

	/**
	 * The total width; typeLength is subtracted so that a title and its message together fill 50
	 * characters.
	 */
	private static final int LOG_WIDTH = 50;

	private LogUtils() {
	}

	/**
	 * Only pads and never cuts: a message at or over the width is returned unchanged.
	 */
	private static String pad(String message, int width) {
		StringBuilder sb = new StringBuilder(message);
		while (sb.length() < width) {
			sb.append('.');
		}
		return sb.toString();
	}

	public static String elapsedLogLength(String message, int typeLength) {
		return pad(message, LOG_WIDTH - typeLength);
	}

	public static String elapsedLogLength(String message, long elapsed, int typeLength) {
		return pad(message, LOG_WIDTH - typeLength) + ": " + elapsed + " ms";
	}

	public static String elapsedLog(String tableName, int count, long elapsed) {
		return pad(tableName, LOG_WIDTH) + ": " + count + " EA, " + elapsed + " ms";
	}

	public static String elapsedLog(String tableName, long elapsed) {
		return elapsedLogLength(tableName, elapsed, 0);
	}
}
