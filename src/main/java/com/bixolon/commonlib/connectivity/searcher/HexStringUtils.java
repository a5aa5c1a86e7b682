package com.bixolon.commonlib.connectivity.searcher;

public class HexStringUtils {

	/**
	 * Two lowercase hex digits a byte, joined by the delimiter, e.g. {0x00, 0x1A} gives "00:1a".
	 */
	public static String getHexString(byte[] data, char delimiter) {
		StringBuilder buffer = new StringBuilder();

		for (int i = 0; i < data.length; i++) {
			buffer.append(String.format("%02x", data[i] & 0xff));

			if (i < (data.length - 1))
				buffer.append(delimiter);
		}

		return buffer.toString();
	}
}
