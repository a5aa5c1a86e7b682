/*
 * returnNewCodepage maps legacy indices to codepages through two tables. An index in neither, such
 * as 23 or -1, falls back to CP437.
 */
package com.bixolon.labelprinter.charset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharsetInterfaceTest {

	@Test
	public void mapsLegacyIndicesToCodepages() {
		assertEquals(CharsetInterface.CODEPAGE_CP437, CharsetInterface.returnNewCodepage(0));
		// Some indices map to plain numbers rather than named constants, as with 7 here and 101
		// below.
		assertEquals(8651252, CharsetInterface.returnNewCodepage(7));
		assertEquals(CharsetInterface.CODEPAGE_CP858, CharsetInterface.returnNewCodepage(22));
		assertEquals(CharsetInterface.CODEPAGE_KHMER, CharsetInterface.returnNewCodepage(42));
		assertEquals(949, CharsetInterface.returnNewCodepage(101));
	}

	@Test
	public void mapsTheSecondTableAndFallsBackToCp437() {
		// Indices from the second table: 71, 106 and 110.
		assertEquals(CharsetInterface.CODEPAGE_BIG5, CharsetInterface.returnNewCodepage(110));
		assertEquals(CharsetInterface.CODEPAGE_GB2312, CharsetInterface.returnNewCodepage(71));
		assertEquals(CharsetInterface.CODEPAGE_SHIFTJIS, CharsetInterface.returnNewCodepage(106));
		assertEquals(CharsetInterface.CODEPAGE_CP437, CharsetInterface.returnNewCodepage(23));
		assertEquals(CharsetInterface.CODEPAGE_CP437, CharsetInterface.returnNewCodepage(-1));
	}
}
