package com.bixolon.labelprinter.utility;

import com.bixolon.commonlib.connectivity.searcher.HexStringUtils;

public class Utility {

	/**
	 * Two lowercase hex digits a byte, separated by spaces, for the log.
	 */
	public static String toHexString(byte[] data) {
		return HexStringUtils.getHexString(data, ' ');
	}
}
