/*
 * Checks that each clearThenSet helper zeroes the whole backing array and then writes from the
 * start, leaving the position at 0. For example, "ab" over six 9s gives a, b, 0, 0, 0, 0.
 */
package com.bixolon.commonlib.setting.wlan.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteBufferUtilsTest {

	@Test
	public void replacesTheWholeBufferAndRewindsIt() throws Exception {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[]{9, 9, 9, 9, 9, 9});

		ByteBufferUtils.clearThenSetStringToByteBuffer(buffer, "ab");
		assertArrayEquals(new byte[]{'a', 'b', 0, 0, 0, 0}, buffer.array());
		assertEquals(0, buffer.position());

		// A short is written big-endian, so 0x1234 becomes 0x12, 0x34.
		ByteBufferUtils.clearThenSetShortToByteBuffer(buffer, (short) 0x1234);
		assertArrayEquals(new byte[]{0x12, 0x34, 0, 0, 0, 0}, buffer.array());

		ByteBufferUtils.clearThenSetIpAddressToByteBuffer(buffer, InetAddress.getByName("192.0.2.10"));
		assertArrayEquals(new byte[]{(byte) 192, 0, 2, 10, 0, 0}, buffer.array());
		assertEquals(0, buffer.position());
	}
}
