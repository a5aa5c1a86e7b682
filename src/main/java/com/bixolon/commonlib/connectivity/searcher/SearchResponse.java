/*
 * Decodes a printer's binary reply to a network search, over wireless or Ethernet, into fixed-size
 * field buffers, and encodes those fields back into a byte block. parser picks the layout. Both
 * layouts read the same fields in the same order from a running cursor; the wireless reply adds a
 * 64-byte system name. The getters format the stored bytes as text or big-endian numbers. The two
 * setters replace whole buffers. The serialize methods write the fields back, substituting a fixed
 * address when DHCP is on but no usable IP was reported.
 */
package com.bixolon.commonlib.connectivity.searcher;

import android.util.Log;

import com.bixolon.commonlib.log.LogService;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Formatter;

public final class SearchResponse {
	private final String TAG = SearchResponse.class.getSimpleName();
	
	/**
	 * Holds the leading command tag of the last parse: 18 bytes for wireless, 4 for Ethernet; it
	 * stays null until a parse reaches the tag.
	 */
	private ByteBuffer response;
	private ByteBuffer macAddress;
	private ByteBuffer ipAddress;
	private ByteBuffer subnetMask;
	private ByteBuffer gateway;
	private ByteBuffer port;
	private byte baudrate;
	private ByteBuffer version;
	private byte dhcp;
	private ByteBuffer inactivityTime;
	private byte https;
	/**
	 * Two bytes that stay all zero, because parsing only steps the cursor past their position; the
	 * wireless encoding writes them out as zeros.
	 */
	private ByteBuffer mask;
	private ByteBuffer systemName;
	
	/**
	 * These three constants are compared or written as raw 4-byte IPv4 values; as signed Java
	 * bytes, -1 is 0xFF.
	 */
	private final byte EMPTY_IP_ADDRESS[] = new byte[]{0, 0, 0, 0};
	private final byte BROADCAST_IP_ADDRESS[] = new byte[]{-1, -1, -1, -1};
	private final byte DUMMY_IP_ADDRESS[] = new byte[]{-64, -88, -64, 123};
	
	/**
	 * Each buffer gets its wire width. put advances a buffer's position, so a second parse on the
	 * same object overflows inside the try and returns false.
	 */
	public SearchResponse() {
		macAddress = ByteBuffer.allocate(6);
		ipAddress = ByteBuffer.allocate(4);
		subnetMask = ByteBuffer.allocate(4);
		gateway = ByteBuffer.allocate(4);
		port = ByteBuffer.allocate(2);
		version = ByteBuffer.allocate(2);
		inactivityTime = ByteBuffer.allocate(2);
		mask = ByteBuffer.allocate(2);
		systemName = ByteBuffer.allocate(64);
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
		// The header and fixed fields take 47 bytes, and the 64-byte name follows, so 111 bytes is
		// enough for every read below.
		if( data == null || data.length < 111 )
			return false;
		
		int cursor = 0;
		String cmd = null;
		
		try {
			response = ByteBuffer.allocate(18);
			response.put(data, cursor, response.capacity());
			
			cmd = new String(response.array());
			
			// The tag is decoded with the platform default charset and must match exactly, or no
			// further field is read.
			if( !cmd.equals("__[I_F]__[REG_RSP]") ) {
				LogService.LogE(Log.VERBOSE, TAG, "Invalid response command : " + cmd);
				return false;
			}
			
			cursor += response.capacity();
			
			macAddress.put(data, cursor, macAddress.capacity());
			cursor += macAddress.capacity();
			
			ipAddress.put(data, cursor, ipAddress.capacity());
			cursor += ipAddress.capacity();

			subnetMask.put(data, cursor, subnetMask.capacity());
			cursor += subnetMask.capacity();
			
			gateway.put(data, cursor, gateway.capacity());
			cursor += gateway.capacity();
			
			port.put(data, cursor, port.capacity());
			cursor += port.capacity();
			
			// Baudrate and dhcp are single raw bytes; read them with & 0xff to get 0–255.
			baudrate = data[cursor++];
			
			version.put(data, cursor, version.capacity());
			cursor += version.capacity();
			
			dhcp = data[cursor];
			cursor++;
			
			inactivityTime.put(data, cursor, inactivityTime.capacity());
			cursor += inactivityTime.capacity();
			
			https = data[cursor];
			cursor++;
			
			// The mask field sits in the reply but is skipped, so the mask buffer keeps its
			// initial zeros.
			cursor += mask.capacity();
			
			if( data.length > cursor ) {
				systemName.put(data, cursor, systemName.capacity());
			}
		} catch( Exception e ) {
			LogService.LogE(Log.VERBOSE, TAG, "XNetworkPrinter.parserWiFi : " + e.toString());
			return false;
		}
		
		return true;
	}
	
	private boolean parserEthernet(byte[] data) {
		// 30 bytes covers the 4-byte tag through inactivity time; https at offset 30 is read only
		// when a 31st byte exists, otherwise it keeps its previous value.
		if( data == null || data.length < 30 )
			return false;
		
		int cursor = 0;
		String cmd = null;
		
		try {
			response = ByteBuffer.allocate(4);
			response.put(data, cursor, response.capacity());
			
			cmd = new String(response.array());
			
			if( !cmd.equals("IMIN") ) {
				LogService.LogE(Log.VERBOSE, TAG, "Invalid response command : " + cmd);
				return false;
			}
			
			cursor += response.capacity();
			
			macAddress.put(data, cursor, macAddress.capacity());
			cursor += macAddress.capacity();
			
			ipAddress.put(data, cursor, ipAddress.capacity());
			cursor += ipAddress.capacity();

			subnetMask.put(data, cursor, subnetMask.capacity());
			cursor += subnetMask.capacity();
			
			gateway.put(data, cursor, gateway.capacity());
			cursor += gateway.capacity();
			
			port.put(data, cursor, port.capacity());
			cursor += port.capacity();
			
			baudrate = data[cursor++];
			
			version.put(data, cursor, version.capacity());
			cursor += version.capacity();
			
			dhcp = data[cursor];
			cursor++;
			
			inactivityTime.put(data, cursor, inactivityTime.capacity());
			cursor += inactivityTime.capacity();
			
			if( cursor < data.length ) {
				https = data[cursor];
				cursor++;
			}
		} catch( Exception e ) {
			LogService.LogE(Log.VERBOSE, TAG, "XNetworkPrinter.parserEthernet : " + e.toString());
			return false;
		}

		return true;
	}

	public String getResponse() {
		// This throws if no parse has reached the tag yet, because response is still null.
		return new String(response.array());
	}
	
	public String getMacAddress() {
		return getHexString(macAddress.array(), ':');
	}

	public String getIpAddress() {
		return getString(ipAddress.array(), '.');
	}
	
	public String getSubnetMask() {
		return getString(subnetMask.array(), '.');
	}
	
	public String getGateway() {
		return getString(gateway.array(), '.');
	}
	
	/**
	 * ByteBuffer defaults to big-endian, so the bytes 0x23 0x8C give 9100. Values above 32767 come
	 * back negative as a short.
	 */
	public short getPort() {
		return port.getShort(0);
	}

	public byte getBaudrate() {
		return baudrate;
	}

	public short getVersion() {
		return version.getShort(0);
	}
	
	public byte getDhcp() {
		return dhcp;
	}

	public short getInactivityTime() {
		return inactivityTime.getShort(0);
	}
	
	public byte getHttps() {
		return https;
	}
	
	/**
	 * Always 64 characters long, with unused trailing bytes appearing as NUL characters.
	 */
	public String getSystemName() {
		return new String(systemName.array());
	}
	
	public void setSystemName(String newSystemName) {
		// Names longer than 64 bytes in the default charset are silently ignored. Shorter names
		// are zero-padded to 64 bytes, so the encoded block keeps its fixed length.
		byte[] newSystemNameBytes = newSystemName.getBytes();
		if( newSystemNameBytes.length > 64 )
			return;
		
		ByteBuffer newSystemNameBuffer = ByteBuffer.allocate(64);
		newSystemNameBuffer.put(newSystemNameBytes);
		systemName = newSystemNameBuffer;
	}

	public void setInactivityTime(short newInactivityTime) {
		// Values outside 0–3600 are dropped without notice. An accepted value is stored
		// big-endian, so 300 becomes 0x01 0x2C.
		if( newInactivityTime > 3600 || newInactivityTime < 0 )
			return;
		
		ByteBuffer newInactivityTimeBuffer = ByteBuffer.allocate(2);
		newInactivityTimeBuffer.putShort(newInactivityTime);
		inactivityTime = newInactivityTimeBuffer;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("Response: [" + getResponse() + "]\n");
		buffer.append("MAC address: [" + getMacAddress() + "]\n");
		buffer.append("IP address: [" + getIpAddress() + "]\n");
		buffer.append("Subnet mask: [" + getSubnetMask() + "]\n");
		buffer.append("Gateway: [" + getGateway() + "]\n");
		buffer.append("Port: [" + getPort() + "]\n");
		// & 0xff prints an unsigned value, so a stored -1 shows as 255.
		buffer.append("Baudrate: [" + (baudrate & 0xff) + "]\n");
		buffer.append("Version: [" + getVersion() + "]\n");
		buffer.append("DHCP: [" + (dhcp & 0xff) + "]\n");
		buffer.append("Inactivity time: [" + getInactivityTime() + "]\n");
		buffer.append("HTTPS: [" + (https & 0xff) + "]\n");
		buffer.append("SYSTEM NAME: [" + getSystemName() + "]\n");
		
		return buffer.toString();
	}

	public ByteBuffer getWirelessInfoToByteBuffer() {
		// The total is 6+4+4+4+2+1+2+1+2+1+2+64 = 93 bytes. The buffer is returned with its
		// position at the end, so callers must flip it or use array().
		ByteBuffer buffer = ByteBuffer.allocate(macAddress.capacity() + ipAddress.capacity() + subnetMask.capacity() + gateway.capacity() + port.capacity() + 1 + version.capacity() + 1 + inactivityTime.capacity() + 1 + mask.capacity() + systemName.capacity());
		
		buffer.put(macAddress.array());
		// Writes DUMMY_IP_ADDRESS instead of the stored IP when checkUseDefaultIp holds.
		buffer.put(checkUseDefaultIp() ? DUMMY_IP_ADDRESS : ipAddress.array());
		buffer.put(subnetMask.array());
		buffer.put(gateway.array());
		buffer.put(port.array());
		buffer.put(baudrate);
		buffer.put(version.array());
		buffer.put(dhcp);
		buffer.put(inactivityTime.array());
		buffer.put(https);
		buffer.put(mask.array());
		buffer.put(systemName.array());
		
		return buffer;
	}
	
	public ByteBuffer getEthernetInfoToByteBuffer() {
		// The total is 27 bytes: the same fields as the wireless block, without the mask and
		// system name.
		ByteBuffer buffer = ByteBuffer.allocate(macAddress.capacity() + ipAddress.capacity() + subnetMask.capacity() + gateway.capacity() + port.capacity() + 1 + version.capacity() + 1 + inactivityTime.capacity() + 1);
		
		buffer.put(macAddress.array());
		buffer.put(checkUseDefaultIp() ? DUMMY_IP_ADDRESS : ipAddress.array());
		buffer.put(subnetMask.array());
		buffer.put(gateway.array());
		buffer.put(port.array());
		buffer.put(baudrate);
		buffer.put(version.array());
		buffer.put(dhcp);
		buffer.put(inactivityTime.array());
		buffer.put(https);
		
		return buffer;
	}
	
	private String getHexString(byte data[], char delimeter) {
		StringBuffer buffer = new StringBuffer();
		
		for( int i = 0 ; i < data.length ; i++ ) {
			// Each byte becomes two lowercase hex digits, so {0x0A, 0x1B} gives "0a:1b".
			buffer.append(new Formatter(new StringBuffer()).format("%02x", data[i] & 0xff).toString());
			
			if( i < (data.length - 1) ) 
				buffer.append(delimeter);
		}
		
		return buffer.toString();
	}
	
	private String getString(byte data[], char delimeter) {
		StringBuffer buffer = new StringBuffer();
		
		for( int i = 0 ; i < data.length ; i++ ) {
			buffer.append(data[i] & 0xff);
			
			if( i < (data.length - 1) )
				buffer.append(delimeter);
		}
		
		return buffer.toString();
	}
	
	private boolean checkUseDefaultIp() {
		boolean useDhcp = dhcp != 0;
		boolean isEmptyIpAddress = Arrays.equals(ipAddress.array(), EMPTY_IP_ADDRESS);
		boolean isBroadcastIpAddress = Arrays.equals(ipAddress.array(), BROADCAST_IP_ADDRESS);
		
		return (useDhcp && (isEmptyIpAddress || isBroadcastIpAddress)) ? true : false;
	}
	
	boolean available() {
		boolean useDhcp = dhcp != 0;
		boolean isEmptyIpAddress = Arrays.equals(ipAddress.array(), EMPTY_IP_ADDRESS);
		boolean isBroadcastIpAddress = Arrays.equals(ipAddress.array(), BROADCAST_IP_ADDRESS);
		
		// False only for a static configuration (dhcp 0) whose IP is all zeros or all 0xFF; any
		// other combination counts as available.
		return (!useDhcp && (isEmptyIpAddress || isBroadcastIpAddress)) ? false : true;
	}
	
}
