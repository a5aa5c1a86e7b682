package com.bixolon.labelprinter.print;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Encodes monochrome raster data for the printer. Only runs of 0x00 and 0xFF are shortened; every
 * other byte passes through unchanged.
 */
public class RunLengthEncoding {
	
	public static final boolean D = true;
	private static final String TAG = RunLengthEncoding.class.getSimpleName();
	
	private static int FIRST_HEIGHT = 600;
	private static int HEIGHT = 200;
	
	static int BUFFER_CAPACITY = 172032;
	
	public static byte[] encode(byte[] source, int width, int height) {
		// A lone 0x00 or 0xFF grows to two bytes, so the output can be up to twice as long as the
		// source; the buffer holds that, and at least BUFFER_CAPACITY bytes.
		ByteBuffer buffer = ByteBuffer.allocate(Math.max(BUFFER_CAPACITY, 2 * source.length));
		compress(source, buffer, source.length, 0, source.length);
		byte[] newArray = Arrays.copyOfRange(buffer.array(), 0, buffer.position());
		if (D) Log.i(TAG, "New array lenght: " + newArray.length);
		return newArray;
	}
	
	// Runs of 0x00 or 0xFF are written as the byte followed by the run length (at most 255);
	// all other bytes are copied as they are.
	private static int compress(byte[] source, ByteBuffer destination, int dataLength, int offset, int endPosition) {
	    int cnt = 0;
	    int index = 0;
	    while(index < dataLength) {
	        if(source[index + offset] == 0x00) {
	        	cnt = getCodeCount(source, (byte)0x00, index + offset, endPosition);
	        	destination.put((byte) 0x00);
	            destination.put((byte) cnt);
	        	// Together with the index++ below, this skips the whole run. For example, 600 zero
	        	// bytes become 00 FF 00 FF 00 5A, which is 255 + 255 + 90.
	        	index += (cnt - 1);
	        } else if((source[index + offset] & 0xff) == 0xff) {
	        	cnt = getCodeCount(source, (byte)0xff, index + offset, endPosition);
	        	destination.put((byte) 0xff);
	            destination.put((byte) cnt);
	        	index += (cnt - 1);
	        } else {
	        	destination.put(source[index + offset]);
	        }
	        index++;
	    }
	    return index;
	}
	
	/**
	 * start and end are absolute indices into source. The result is at least 1 when source[start]
	 * equals code, and at most 255, so the count fits one unsigned byte.
	 */
	private static int getCodeCount(byte[] source, byte code, int start, int end) {
		int cnt = 0;
		int index = start;
		
		while (index < end) {
			if (code != source[index])
				break;

			if (++cnt == 255) {
				break;
			}
			
			index++;
		}
		
		return cnt;
	}
}
