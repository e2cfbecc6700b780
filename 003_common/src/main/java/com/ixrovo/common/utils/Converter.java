package com.ixrovo.common.utils;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 *
 *
 *변환 도움 Class
 *
 *
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Converter {

	/**
	 * byte 단위로 들어오는 데이터에 대한 변환 기능
	 *
	 * 데이터의 전송속도나 용량에 대해 byte를 변환할때 C:\의 속성(디렉토리) 또는 ftp에서 확인할 수 있는 형식(KB,MB..)으로 제공하는 기능.
	 *
	 *
	 * @return String
	 */
	public static String getSize(double bytes) {
		// Divides by 1024 per step and picks the largest unit whose value exceeds 1. So 1024 bytes
		// prints "1024.00 Bytes", and 1536 prints "1.50 KB".
		long kilo = 1024;
		double kb = bytes / kilo;
		double mb = kb / kilo;
		double gb = mb / kilo;
		double tb = gb / kilo;

		// 데이터별로 체크한다.
		// TERA Bytes
		if (tb > 1) {
			return String.format("%.2f TB", tb);
		}

		// GIGA Bytes
		else if (gb > 1) {
			return String.format("%.2f GB", gb);
		}

		// MEGA Bytes
		else if (mb > 1) {
			return String.format("%.2f MB", mb);
		}

		// KILO Bytes
		else if (kb > 1) {
			return String.format("%.2f KB", kb);
		}
		// Bytes
		else {
			return String.format("%.2f Bytes", bytes);
		}
	}

}
