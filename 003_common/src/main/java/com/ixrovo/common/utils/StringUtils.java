package com.ixrovo.common.utils;

import java.util.Arrays;
import java.util.stream.Stream;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * true 는 "1", false 는 "0".
	 */
	public static String getString(boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * 구분자로 나눈 항목을 trim 하여 반환한다. 빈 항목과 null 입력은 제외된다.
	 */
	public static Stream<String> splitToStream(String value, String delimiter) {
		if (value == null) {
			return Stream.empty();
		}
		return Arrays.stream(value.split(delimiter))
				.map(String::trim)
				.filter(item -> !item.isEmpty());
	}

	/**
	 * 최대 maxLength 글자까지 잘라서 반환한다. null 은 그대로 반환한다.
	 */
	public static String safeSubstring(String value, int maxLength) {
		if (value == null || value.length() <= maxLength) {
			return value;
		}
		return value.substring(0, maxLength);
	}
}
