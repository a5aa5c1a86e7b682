/*
 * Checks RunLengthEncoding.encode on rows of bytes. Runs of 0x00 or 0xff become the byte followed
 * by a count, any other byte is copied, a count never goes past 255, and the output can be longer
 * than the input.
 */
package com.bixolon.labelprinter.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunLengthEncodingTest {

	@Test
	public void encodesRunsOfBlankAndBlackAndCopiesOtherBytes() {
		byte[] source = {0, 0, 0, 0x12, (byte) 0xff, (byte) 0xff, 0x34, 0};

		// Three zeros give 0, 3 and the two 0xff give 0xff, 2, while 0x12 and 0x34 are copied. The
		// last lone zero still needs a count, 0, 1, so 8 input bytes give 8 output bytes.
		assertArrayEquals(new byte[]{0, 3, 0x12, (byte) 0xff, 2, 0x34, 0, 1},
				RunLengthEncoding.encode(source, 8, 1));
	}

	@Test
	public void splitsRunsLongerThan255() {
		// A count fits in one byte, so 600 zeros need three pairs: 255 + 255 + 90 = 600.
		assertArrayEquals(new byte[]{0, (byte) 255, 0, (byte) 255, 0, 90},
				RunLengthEncoding.encode(new byte[600], 600, 1));
	}

	@Test
	public void encodesALabelWhoseOutputOutgrowsTheSource() {
		// 1000 lines of 150 bytes in a fine pattern: each lone 0x00 takes two bytes
		byte[] source = new byte[150 * 1000];
		for (int i = 1; i < source.length; i += 2)
			source[i] = 0x55;

		// 75000 lone zeros take two bytes each (150000) and the 75000 bytes of 0x55 take one each,
		// which gives 225000 bytes from a 150000-byte source.
		assertEquals(225000, RunLengthEncoding.encode(source, 150, 1000).length);
	}
}
