package com.ixrovo.common.utils;

/**
 * CVIM 프레임 CRC 계산.
 * CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, not reflected, no final xor
 * ("123456789" gives 0x29B1).
 */
public class CRC16Utils {

	private CRC16Utils() {
	}

	/**
	 * buf[offset] 부터 length 바이트의 CRC 를 0..65535 로 반환한다.
	 */
	public static int CRC16_ccitt_cvim(byte[] buf, int offset, int length) {
		int crc = 0xFFFF;
		for (int ii = offset; ii < offset + length; ii++) {
			crc ^= (buf[ii] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : (crc << 1);
			}
		}
		return crc & 0xFFFF;
	}
}
