/*
 * Reads and writes big- and little-endian integers in byte arrays, reads and sets bit fields in
 * single bytes, and converts between bytes and hex or binary text, plus a few string helpers. All
 * methods are static and keep no state beyond constant tables. LE variants put the low-order byte
 * at index i. No index is checked, so reading past the array throws
 * ArrayIndexOutOfBoundsException.
 */
package com.ixrovo.common.utils;

public class ByteUtils {

	//1 2 3 4 5 6 7 8
	private static final int[] BYTE_MASKED_ARRAY = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
	
	/**
	 * Reads a signed 16-bit value with b[i] as the high byte. The sign-extended high byte is cut
	 * back by the short cast, so {0xFF, 0x10} gives -240.
	 */
	public static short getShort(byte[] b, int i) {
		return (short) (b[i] << 8 | b[i + 1] & 0xff);
	}

	public static short getShortLE(byte[] b, int i) {
		return (short) (b[i+1] << 8 | b[i] & 0xff);
	}

	/**
	 * Masking with 0xFF00 drops the sign extension, so the same bytes {0xFF, 0x10} give 65296.
	 */
	public static int getUnsignedShort(byte[] b, int i) {
		return ((b[i] << 8) & 0xFF00) | (b[i + 1] & 0xFF);
	}

	public static int getUnsignedShortLE(byte[] b, int i) {
		return ((b[i+1] << 8) & 0xFF00) | (b[i] & 0xFF);
	}

	/**
	 * Each byte is masked into its own slot so that a negative byte cannot spill ones into higher
	 * slots. Four 0xFF bytes give -1.
	 */
	public static int getInt(byte[] b, int i) {
		return (
						(b[i] << 24) & 0xFF000000 | 
						(b[i + 1] << 16) & 0x00FF0000 |
						(b[i + 2] << 8) & 0x0000FF00 |
						b[i + 3] & 0x000000FF);
	}

	public static int getIntLE(byte[] b, int i) {
		return (
						(b[i + 3] << 24) & 0xFF000000 |
										(b[i + 2] << 16) & 0x00FF0000 |
										(b[i + 1] << 8) & 0x0000FF00 |
										b[i] & 0x000000FF);
	}

	/**
	 * Widening to long before shifting keeps the result in 0..4294967295, so four 0xFF bytes give
	 * 4294967295 instead of -1.
	 */
	public static long getUnsignedInt(byte[] b, int i) {
		return (
						(((long) b[i]   << 24) & 0xff000000L) |
										(((long) b[i + 1] << 16) & 0x00ff0000L) |
										(((long) b[i + 2] << 8) & 0x0000ff00L) |
										(((long) b[i + 3]) & 0x000000ffL));
	}

	public static long getUnsignedIntLE(byte[] b, int i) {
		return (
						(((long) b[i + 3] << 24) & 0xff000000L) |
										(((long) b[i + 2] << 16) & 0x00ff0000L) |
										(((long) b[i + 1] << 8) & 0x0000ff00L) |
										(((long) b[i]) & 0x000000ffL));
	}

	/**
	 * Only the low 32 bits of the long are written, high byte first. Any higher bits are dropped.
	 */
	public static void setUnsignedInt(byte[] b, int i, long unsignedInt) {
		b[i] = (byte) ((unsignedInt >> 24) & 0x00000000000000ff);
		b[i + 1] = (byte) ((unsignedInt >> 16) & 0x00000000000000ff);
		b[i + 2] = (byte) ((unsignedInt >> 8) & 0x00000000000000ff);
		b[i + 3] = (byte) (unsignedInt & 0x00000000000000ff);
	}

	public static void setUnsignedShort(byte[] b, int i, int unsignedInt) {
		b[i] = (byte) ((unsignedInt >> 8) & 0xff);
		b[i + 1] = (byte) ((unsignedInt) & 0xff);
	}

	public static void setUnsignedIntLE(byte[] b, int i, long unsignedInt) {
		b[i + 3] = (byte) ((unsignedInt >> 24) & 0x00000000000000ff);
		b[i + 2] = (byte) ((unsignedInt >> 16) & 0x00000000000000ff);
		b[i + 1] = (byte) ((unsignedInt >> 8) & 0x00000000000000ff);
		b[i] = (byte) (unsignedInt & 0x00000000000000ff);
	}

	public static void setUnsignedShortLE(byte[] b, int i, int unsignedInt) {
		b[i + 1] = (byte) ((unsignedInt >> 8) & 0xff);
		b[i] = (byte) ((unsignedInt) & 0xff);
	}

	/**
	 * Unsigned widening: (byte)0xF0 becomes 240, (short)-1 becomes 65535, and int -1 becomes
	 * 4294967295.
	 */
	public static int byteToInt(byte srcValue) {
	    return srcValue & 0x000000ff;
	}

	public static int shortToInt(short srcValue) {
	    return srcValue & 0x0000ffff;
	}

	public static long intToLong(int srcValue) {
	    return srcValue & 0xFFFFFFFFL;
	}

	/**
	 * The int cast keeps the low 32 bits, so 4294967296 gives 0.
	 */
	public static int longToInt(long srcValue) {
	    return (int) (srcValue & 0xFFFFFFFFFFFFFFFFL);
	}

	/**
	 * Binary text is zero-padded to the type's width, so (byte)-1 gives 11111111 and (byte)5 gives
	 * 00000101.
	 */
	public static String byteToBitString(byte srcValue) {
	    return String.format("%8s", Long.toBinaryString(srcValue & 0x000000ff)).replace(' ', '0');
	}
	public static String shortToBitString(short srcValue) {
	    return String.format("%16s", Long.toBinaryString(srcValue & 0x0000ffff)).replace(' ', '0');
	}

	public static String intToBitString(int srcValue) {
	    return String.format("%32s", Integer.toBinaryString(srcValue)).replace(' ', '0');
	}
	public static String longToBitString(long srcValue) {
	    return String.format("%64s", Long.toBinaryString(srcValue)).replace(' ', '0');
	}
	
	/**
	 * Sums BYTE_MASKED_ARRAY entries for bit positions begin through end, where 0 is the least
	 * significant bit and each position is 0..7, then shifts the field down. For example, 0xB4
	 * with 2..4 gives mask 0x1C, then 0x14, then 5.
	 */
	public static int extractBits(byte srcValue, int beginBitDigit, int endBitDigit){
	    int maskedValue = 0;
	    
	    for(int idx = beginBitDigit; idx <= endBitDigit; idx++) {
	        maskedValue += BYTE_MASKED_ARRAY[idx];
	    }
	    
	    return (srcValue & maskedValue) >> beginBitDigit;
	}

	public static int extractBit(byte srcValue, int bitDigit){
	    int maskedValue = BYTE_MASKED_ARRAY[bitDigit];
	    
	    return (srcValue & maskedValue) == maskedValue ? 1 : 0;
	}

	/**
	 * Compares the masked unsigned byte with compareValue and returns 0, 1 or -1 in compareTo
	 * style.
	 */
	public static int compareMaskedValue(byte srcValue, int maskValue, int compareValue){
		int resultValue = byteToInt(srcValue) & maskValue;
		return (resultValue == compareValue) ? 0 : (resultValue > compareValue) ? 1 : -1;
	}

	/**
	 * Cuts off everything after the last dot, then removes dashes, colons and spaces, so
	 * 12:34:56.789 becomes 123456.
	 */
	public static String convertCustomDateTime(String strDate)
    {
        String convertDate = strDate;

        // milliseconds 오는 경우 제거.
        if (convertDate.lastIndexOf(".") != -1)
            convertDate = convertDate.substring(0, convertDate.lastIndexOf("."));

        return convertDate.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
    }

	static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Parses two hex digits per byte, so 0AFF gives {0x0A, 0xFF}. An odd trailing digit is
	 * ignored, a non-hex pair throws NumberFormatException, and null or empty input returns null.
	 */
	public static byte[] hexToByteArray(String hex) {
		if (hex != null && hex.length() != 0) {
			byte[] ba = new byte[hex.length() / 2];
			for (int i = 0; i < ba.length; i++) {
				ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return ba;
		} else {
			return null;
		}
	}

	public static String byteArrayToHex(byte[] ba) {
		return byteArrayToHex(ba, "");
	}

	/**
	 * Returns the value as a high byte then a low byte: 300 gives {1, 44}, and 200 takes the else
	 * branch to give {0, (byte)200}.
	 */
	public static byte[] intToShortBytes(int length) {
		byte[] b3 = new byte[2];

		if (length > 255) {
			b3[0] = (byte) (length / 256);
			b3[1] = (byte) (length % 256);
		} else {
			b3[0] = 0;
			b3[1] = (byte) length;
		}
		return b3;
	}
	/**
	 * Reads length bits starting offset bits below the most significant bit. For 0xABCD1234 with
	 * offset 4 and length 8, shifting right by 20 and masking with 0xFF gives 0xBC.
	 */
	public static int getIntOnBit(int n, int offset, int length) {
		return n >> (32 - offset - length) & ~(-1 << length);
	}

	/**
	 * Writes two uppercase hex digits per byte and appends the separator after every byte,
	 * including the last, so {0x0A, 0xFF} with a colon gives 0A:FF:. Null or empty input returns
	 * null.
	 */
	public static String byteArrayToHex(byte[] ba, String separator) {
		if (ba != null && ba.length != 0) {
			StringBuffer sb = new StringBuffer(ba.length * 2);
			for (int x = 0; x < ba.length; x++) {
				// "0" + 을 이용한 두자리 floor
				String hexNumber = "0" + Integer.toHexString(0xff & ba[x]).toUpperCase();

				sb.append(hexNumber.substring(hexNumber.length() - 2));
				sb.append(separator);
			}
			return sb.toString();
		} else {
			return null;
		}
	}	
	
	/**
	 * Each constant masks the lowest n bits; the bit-field methods use these constants to turn a
	 * field length into a mask.
	 */
	public static final int BIT_1 = 0x01;
	public static final int BIT_2 = 0x03;
	public static final int BIT_3 = 0x07;
	public static final int BIT_4 = 0x0F;
	public static final int BIT_5 = 0x1F;
	public static final int BIT_6 = 0x3F;
	public static final int BIT_7 = 0x7F;
	public static final int BIT_8 = 0xFF;
	public static final int BIT_9 = 0x1FF;
	public static final int BIT_10 = 0x3FF;
	public static final int BIT_11 = 0x7FF;
	public static final int BIT_12 = 0xFFF;
	public static final int BIT_13 = 0x1FFF;
	public static final int BIT_14 = 0x3FFF;
	public static final int BIT_15 = 0x7FFF;
	public static final int BIT_16 = 0xFFFF;
	
	
	/**
	 * Writes a hex dump and places splitter after every rsNum bytes. The array reserves one extra
	 * slot per completed group. An rsNum of 0 throws ArithmeticException.
	 */
	public static String bytesToHex(byte[] bytes, int rsNum, char splitter) {
		
		char[] hexChars = new char[bytes.length * 2 + bytes.length / rsNum];
		for (int j = 0, k = 1; j < bytes.length; j++, k++) {
			int v = bytes[j] & 0xFF;
			// The offset skips two digits for each earlier byte plus the splitters already
			// written. For {01, 02, 03} with rsNum 2, the bytes land at 0, 2 and 5 and the
			// splitter at 4, giving 0102 03.
			int start = j * 2 + j / rsNum;
			hexChars[start] 	= HEX_ARRAY[v >>> 4];
			hexChars[start + 1] = HEX_ARRAY[v & 0x0F];
			// rsNum printing 용 블록단위 테스트
			if ( (k%rsNum) == 0) {
				hexChars[start + 2] = splitter;
			}
		}
		// When the length is a multiple of rsNum, a final splitter is left at the end; trim
		// removes it only if splitter is a space or control character.
		return new String(hexChars).trim();
	}

	public static String bytesToHex(byte[] bytes, int rsNum) {
		return bytesToHex(bytes, rsNum, ' ');

	}
	
	// byte To String Hex
	public static String byteToHex(byte b) {
		String hexNumber = "0" + Integer.toHexString(0xff & b).toUpperCase();
		return hexNumber.substring(hexNumber.length() - 2);
	}	
	
	// String To Int
	public static int convertNotNullStringToInt(String data) {
		// Null or blank text gives 0. Otherwise the text is parsed as a Long and cut to an int, so
		// surrounding spaces or a decimal point throw NumberFormatException, and 4294967297 gives
		// 1.
		if (data == null || data.trim().length() == 0) {
			return 0;
		} else {
			return new Long(data).intValue();
		}
	}	
	
	public static double convertNotNullStringToDouble(String data) {
		if (data == null || data.trim().length() == 0) {
			return 0D;
		} else {
			// Double parsing accepts surrounding spaces, unlike the int variant.
			return new Double(data).doubleValue();
		}
	}
	
	/**
	 * Keeps everything up to and including the last forward slash, and uses the last backslash
	 * only when there is no forward slash. For example, a/b/c.txt gives a/b/; input with neither
	 * separator is returned unchanged.
	 */
	public static String extractFilePath(String fullPath)
    {
        String resultPath = fullPath;
        //디렉토리 명 까지 파싱 path 를 false 하기 위해 맨 마지막 '/'을 기준으로 나눈다
        int lastPathIndex = resultPath.lastIndexOf("/") != -1 ? resultPath.lastIndexOf("/") : resultPath.lastIndexOf("\\");

        if (lastPathIndex != -1)
            resultPath = resultPath.substring(0, lastPathIndex + 1);

        return resultPath;
    }

    /**
     * Uses the same separator choice as extractFilePath but returns what follows the separator, so
     * a/b/c.txt gives c.txt.
     */
    public static String extractFileName(String fullPath)
    {
        String resultPath = fullPath;
        //디렉토리 명 까지 파싱 path 를 false 하기 위해 맨 마지막 '/'을 기준으로 나눈다
        int lastPathIndex = resultPath.lastIndexOf("/") != -1 ? resultPath.lastIndexOf("/") : resultPath.lastIndexOf("\\");
        
        if (lastPathIndex != -1)
            resultPath = resultPath.substring(lastPathIndex + 1);


        return resultPath;
    }
    
    /**
	 * 문자열의 길이가 지정된 길이보다 작은 경우 지정된 문자열을 삽입하여 교체한다.
	 *
	 * @param str 교체 대상 문자열
	 * @param len 지정된 길이
	 * @param pad 문자열 삽입
	 * @return String 교체된 문자열
	 */
	public static String lpad(String str, int len, String pad) {
		String result = str;

		// pad is prepended once for each missing character, so a multi-character pad overshoots
		// len. For example, 7 with len 3 and pad 0 gives 007, and a string already len long or
		// longer comes back unchanged.
		int templen = len - result.length();
		for (int i = 0; i < templen; i++) {
			result = pad + result;
		}

		return result;
	}
	
	// int get BitField
	public static int getBitField(byte b, int idx) {
	    return ((b & (1 << idx)) > 0) ? 1 : 0;
	}
	// int get BitFields
	public static int getBitField(byte b, int idx, int bitLength) {
		// Swaps bitLength for its BIT_n mask, then shifts b right by idx and applies the mask. b
		// is sign-extended first, so (byte)0xB4 with idx 2 and length 3 gives 5.
		if (bitLength == 1) {
			bitLength = BIT_1;

		}	else if (bitLength == 2) {
			bitLength = BIT_2;
		}	else if (bitLength == 3) {
			bitLength = BIT_3;
		}	else if (bitLength == 4) {
			bitLength = BIT_4;
		}	else if (bitLength == 5) {
			bitLength = BIT_5;
		}	else if (bitLength == 6) {
			bitLength = BIT_6;
		}	else if (bitLength == 7) {
			bitLength = BIT_7;
		}	else if (bitLength == 8) {
			bitLength = BIT_8;
		}	else if (bitLength == 9) {
			bitLength = BIT_9;
		}	else if (bitLength == 10) {
			bitLength = BIT_10;
		}	else if (bitLength == 11) {
			bitLength = BIT_11;
		}	else if (bitLength == 12) {
			bitLength = BIT_12;
		}	else if (bitLength == 13) {
			bitLength = BIT_13;
		}	else if (bitLength == 14) {
			bitLength = BIT_14;
		}	else if (bitLength == 15) {
			bitLength = BIT_15;
		}	else if (bitLength == 16) {
			bitLength = BIT_16;
		}
		return b >> idx & bitLength;

	}

	// byte set BitField
	public static byte setBitField(byte b, int idx, int value){
	    // The bit is only ORed in, so this method can set a bit but never clear one. Any value
	    // other than 0 or 1 leaves b unchanged.
	    if(value == 0 || value == 1) {
	        b |= (value << idx);
	    }
	    return b;
	}

	//byte set BitFields
	public static byte setBitField(byte b, int startIndex, int bitLength, int value) {
		// The length becomes a mask only when start plus length is at most 8 and value fits in
		// length bits. For example, 0xFF with start 2, length 3 and value 2 is cleared with 0x1C
		// to 0xE3, then ORed with 8 to give 0xEB.
		int checkIdx = startIndex + bitLength;
		double doubleValue = Math.pow(2D, bitLength);
		// bit 길이를 mask 값으로 바꾸는 것은 범위와 값이 유효한 경우에만 한다.
		if (checkIdx <= 8 && value < doubleValue) {
			if (bitLength == 1) {
				bitLength = BIT_1;

			}	else if (bitLength == 2) {
				bitLength = BIT_2;
			}	else if (bitLength == 3) {
				bitLength = BIT_3;
			}	else if (bitLength == 4) {
				bitLength = BIT_4;
			}	else if (bitLength == 5) {
				bitLength = BIT_5;
			}	else if (bitLength == 6) {
				bitLength = BIT_6;
			}	else if (bitLength == 7) {
				bitLength = BIT_7;
			}	else if (bitLength == 8) {
				bitLength = BIT_8;
			}	else if (bitLength == 9) {
				bitLength = BIT_9;
			}	else if (bitLength == 10) {
				bitLength = BIT_10;
			}	else if (bitLength == 11) {
				bitLength = BIT_11;
			}	else if (bitLength == 12) {
				bitLength = BIT_12;
			}	else if (bitLength == 13) {
				bitLength = BIT_13;
			}	else if (bitLength == 14) {
				bitLength = BIT_14;
			}	else if (bitLength == 15) {
				bitLength = BIT_15;
			}	else if (bitLength == 16) {
				bitLength = BIT_16;
			}
		}

		// clear the field, then write the masked value into it
		b &= ~(bitLength << startIndex);
		b |= ( (value & bitLength) << startIndex);
		return b;
	}

}
