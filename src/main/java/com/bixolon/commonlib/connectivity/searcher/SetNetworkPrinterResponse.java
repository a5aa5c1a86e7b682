/*
 * Checks that a printer's reply to a network settings change carries the expected command tag for
 * wireless or Ethernet, then keeps the 6-byte MAC address that follows it and exposes it as
 * colon-separated hex. parser chooses the layout, and a second parse on the same object overflows
 * the MAC buffer and returns false.
 */
package com.bixolon.commonlib.connectivity.searcher;

import android.util.Log;

import com.bixolon.commonlib.log.LogService;

import java.nio.ByteBuffer;
import java.util.Formatter;

public class SetNetworkPrinterResponse {
	private final String TAG = SetNetworkPrinterResponse.class.getSimpleName();
	
	private ByteBuffer macAddress;
	
	public SetNetworkPrinterResponse() {
		macAddress = ByteBuffer.allocate(6);
	}

	// searchType: 1 = wireless, 2 = ethernet
	public boolean parser(byte[] data, int searchType) {
		boolean result = false;
		
		if( searchType == 1 )
			result = parserWiFi(data);
		else if( searchType == 2 )
			result = parserEthernet(data);
		
		return result;
	}

	private boolean parserWiFi(byte[] data) {
		// Only the 18-byte tag and the 6-byte MAC are read, but any reply shorter than 111 bytes
		// is rejected before parsing.
		if( data == null || data.length < 111 )
			return false;

		int cursor = 0;
		String cmd = null;
		
		try {
			ByteBuffer response = ByteBuffer.allocate(18);
			response.put(data, cursor, response.capacity());
			
			cmd = new String(response.array());
			
			// The tag is decoded with the default charset and must match exactly; on a mismatch
			// the MAC buffer is left unchanged.
			if( !cmd.equals("__[I_F]__[SET_RSP]") ) {
				LogService.LogE(Log.VERBOSE, TAG, "Invalid response command : " + cmd);
				return false;
			}
			
			cursor += response.capacity();
			
			macAddress.put(data, cursor, macAddress.capacity());
			cursor += macAddress.capacity();
		} catch( Exception e ) {
			LogService.LogE(Log.VERBOSE, TAG, "XNetworkPrinter.parserWiFi : " + e.toString());
			return false;
		}
		
		return true;
	}
	
	private boolean parserEthernet(byte[] data) {
		// Only 10 bytes (the 4-byte tag plus the MAC) are read, yet input shorter than 30 bytes is
		// rejected.
		if( data == null || data.length < 30 )
			return false;
		
		int cursor = 0;
		String cmd = null;
		
		try {
			ByteBuffer response = ByteBuffer.allocate(4);
			response.put(data, cursor, response.capacity());
			
			cmd = new String(response.array());
			
			if( !cmd.equals("SETC") ) {
				LogService.LogE(Log.VERBOSE, TAG, "Invalid response command : " + cmd);
				return false;
			}
			
			cursor += response.capacity();
			
			macAddress.put(data, cursor, macAddress.capacity());
			cursor += macAddress.capacity();
		} catch( Exception e ) {
			LogService.LogE(Log.VERBOSE, TAG, "XNetworkPrinter.parserWiFi : " + e.toString());
			return false;
		}

		return true;
	}
	
	public String getMacAddress() {
		return getHexString(macAddress.array(), ':');
	}
	
	private String getHexString(byte data[], char delimeter) {
		StringBuilder buffer = new StringBuilder();
		
		for( int i = 0 ; i < data.length ; i++ ) {
			// Zero-padded lowercase hex per byte, joined by the delimiter, as in
			// "00:1a:2b:3c:4d:5e".
			buffer.append(new Formatter(new StringBuffer()).format("%02x", data[i] & 0xff).toString());
			
			if( i < (data.length - 1) ) 
				buffer.append(delimeter);
		}
		
		return buffer.toString();
	}

}
