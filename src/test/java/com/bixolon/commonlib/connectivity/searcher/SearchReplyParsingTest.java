/*
 * Feeds hand-built replies to the three reply parsers. A reply is accepted only if its header is
 * the one expected for the kind asked for, and only if it is long enough. Otherwise parser returns
 * false.
 */
package com.bixolon.commonlib.connectivity.searcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchReplyParsingTest {

	private static byte[] reply(String header, int length) {
		return ByteBuffer.allocate(length).put(header.getBytes()).put(new byte[]{0, 0x15, 0x0e, 1, 2, 3, (byte) 192, 0, 2, 9}).array();
	}

	@Test
	public void acceptsWholeRepliesWithTheirOwnHeaderOnly() {
		SearchResponse ethernet = new SearchResponse();
		// Kind 2 needs 30 bytes, since 29 is refused. Kind 1 needs 111, since 110 is refused.
		assertTrue(ethernet.parser(reply("IMIN", 30), 2));
		assertEquals("00:15:0e:01:02:03", ethernet.getMacAddress());
		assertEquals("192.0.2.9", ethernet.getIpAddress());

		assertFalse(new SearchResponse().parser(reply("IMIN", 29), 2));
		assertFalse(new SearchResponse().parser(reply("SETC", 30), 2));
		assertFalse(new SearchResponse().parser(reply("__[I_F]__[REG_RSP]", 110), 1));
		assertTrue(new SearchResponse().parser(reply("__[I_F]__[REG_RSP]", 111), 1));
		// The right length with another kind's header is still refused.
		assertFalse(new SearchResponse().parser(reply("IMIN", 111), 1));

		SetNetworkPrinterResponse set = new SetNetworkPrinterResponse();
		// The settings reply parser takes only SETC, and only at kind 2.
		assertFalse(set.parser(reply("__[I_F]__[REG_RSP]", 111), 1));
		assertTrue(set.parser(reply("SETC", 30), 2));
		assertEquals("00:15:0e:01:02:03", set.getMacAddress());
	}

	@Test
	public void acceptsIpv6RepliesOfWholeAddressEntries() {
		// An 82-byte base with the "bX_Sv6" header is followed by 18-byte entries. Each entry's
		// last 16 bytes are an address, so byte 84 is the first address's first byte and byte 117
		// is the second address's last byte.
		byte[] base = ByteBuffer.allocate(82).put("bX_Sv6".getBytes()).array();
		byte[] twoAddresses = Arrays.copyOf(base, 82 + 2 * 18);
		twoAddresses[82 + 2] = (byte) 0xfe;
		twoAddresses[82 + 18 + 17] = 1;

		IPv6SearchResponse response = new IPv6SearchResponse();
		assertTrue(response.parser(twoAddresses));
		// Java's IPv6 text form without zero compression.
		assertEquals(Arrays.asList("fe00:0:0:0:0:0:0:0", "0:0:0:0:0:0:0:1"), response.getIpAddresses());

		// 101 bytes leaves 19 bytes, not a whole entry, and 81 is shorter than the base, so both
		// are refused, as is a wrong header.
		assertFalse(new IPv6SearchResponse().parser(Arrays.copyOf(base, 101)));
		assertFalse(new IPv6SearchResponse().parser(Arrays.copyOf(base, 81)));
		byte[] foreign = base.clone();
		foreign[0] = 'X';
		assertFalse(new IPv6SearchResponse().parser(foreign));
	}
}
