/*
 * Overwrites a fixed-capacity ByteBuffer with a string, a short or an IP address. Each helper
 * first fills the whole capacity with zeros, then writes the value from offset 0 and rewinds, so
 * unused bytes read as zero.
 */
package com.bixolon.commonlib.setting.wlan.utils;

import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferUtils {
    public static void clearThenSetStringToByteBuffer(ByteBuffer dest, String value) {
        clearByteBuffer(dest);
        // Uses the platform default charset. Bytes beyond the capacity cause a
        // BufferOverflowException.
        dest.put(value.getBytes());
        ((Buffer) dest).rewind();
    }

    public static void clearThenSetShortToByteBuffer(ByteBuffer dest, short value) {
        clearByteBuffer(dest);
        dest.put(new byte[dest.capacity()]);
        ((Buffer) dest).rewind();
        // Writes two bytes in the buffer's byte order; the rest stays zero.
        dest.putShort(value);
        ((Buffer) dest).rewind();
    }

    public static void clearThenSetIpAddressToByteBuffer(ByteBuffer dest, InetAddress value) {
        clearByteBuffer(dest);
        dest.put(new byte[dest.capacity()]);
        ((Buffer) dest).rewind();
        // Writes 4 bytes for IPv4 or 16 for IPv6, starting at offset 0.
        dest.put(value.getAddress());
        ((Buffer) dest).rewind();
    }

    private static void clearByteBuffer(ByteBuffer dest) {
        ((Buffer) dest).clear();
        dest.put(new byte[dest.capacity()]);
        ((Buffer) dest).rewind();
    }

}
