/*
 * Converts between Java strings and printer bytes using a numbered code page, where codes 0 to 22
 * each select one charset object from the charset package. Both getBytes overloads and getStrings
 * share that numbering and differ only in what happens outside it. The two-argument getBytes picks
 * an encoding from the default locale for unknown codes. The three-argument overload lets a font
 * number override the code page with a double-byte encoding. Each call builds a new charset
 * object, so the class keeps no state and its methods can be called in any order.
 */
package com.bixolon.labelprinter.property;

import com.bixolon.labelprinter.charset.Cp437;
import com.bixolon.labelprinter.charset.Cp737;
import com.bixolon.labelprinter.charset.Cp775;
import com.bixolon.labelprinter.charset.Cp850;
import com.bixolon.labelprinter.charset.Cp852;
import com.bixolon.labelprinter.charset.Cp855;
import com.bixolon.labelprinter.charset.Cp857;
import com.bixolon.labelprinter.charset.Cp858;
import com.bixolon.labelprinter.charset.Cp860;
import com.bixolon.labelprinter.charset.Cp862;
import com.bixolon.labelprinter.charset.Cp863;
import com.bixolon.labelprinter.charset.Cp864;
import com.bixolon.labelprinter.charset.Cp865;
import com.bixolon.labelprinter.charset.Cp865AndWindows1252;
import com.bixolon.labelprinter.charset.Cp866;
import com.bixolon.labelprinter.charset.Cp928;
import com.bixolon.labelprinter.charset.Windows1250;
import com.bixolon.labelprinter.charset.Windows1251;
import com.bixolon.labelprinter.charset.Windows1252;
import com.bixolon.labelprinter.charset.Windows1253;
import com.bixolon.labelprinter.charset.Windows1254;
import com.bixolon.labelprinter.charset.Windows1255;
import com.bixolon.labelprinter.charset.Windows1257;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class CodePageManager {
	
	public static final byte DOUBLE_BYTE_FONT_KOREAN = (byte) 0x7C;
	public static final byte DOUBLE_BYTE_FONT_CHINESE_BIG5 = (byte) 0x7D;
	public static final byte DOUBLE_BYTE_FONT_CHINESE_GB2312 = (byte) 0x7E;
	public static final byte DOUBLE_BYTE_FONT_JAPANESE = (byte) 0x7F;
	
	/**
	 * Encodes data with the charset for codePage; a null data throws NullPointerException from
	 * String.getBytes. For a code outside 0 to 22, such as -1 or 23, the result depends on the
	 * device locale rather than on the argument.
	 */
	public static byte[] getBytes(String data, int codePage) {
		byte[] transdata = null;
		
		switch (codePage) {
		case 0:
			transdata = data.getBytes(new Cp437());
			break;
		case 1:
			transdata = data.getBytes(new Cp850());
			break;
		case 2:
			transdata = data.getBytes(new Cp852());
			break;
		case 3:
			transdata = data.getBytes(new Cp860());
			break;
		case 4:
			transdata = data.getBytes(new Cp863());
			break;
		case 5:
			transdata = data.getBytes(new Cp865());
			break;
		case 6:
			transdata = data.getBytes(new Windows1252());
			break;
		case 7:
			transdata = data.getBytes(new Cp865AndWindows1252());
			break;
		case 8:
			transdata = data.getBytes(new Cp857());
			break;
		case 9:
			transdata = data.getBytes(new Cp737());
			break;
		case 10:
			transdata = data.getBytes(new Windows1250());
			break;
		case 11:
			transdata = data.getBytes(new Windows1253());
			break;
		case 12:
			transdata = data.getBytes(new Windows1254());
			break;
		case 13:
			transdata = data.getBytes(new Cp855());
			break;
		case 14:
			transdata = data.getBytes(new Cp862());
			break;
		case 15:
			transdata = data.getBytes(new Cp866());
			break;
		case 16:
			transdata = data.getBytes(new Windows1251());
			break;
		case 17:
			transdata = data.getBytes(new Windows1255());
			break;
		case 18:
			// Code 18 encodes with Cp928, as getStrings decodes it.
			transdata = data.getBytes(new Cp928());
			break;
		case 19:
			transdata = data.getBytes(new Cp864());
			break;
		case 20:
			transdata = data.getBytes(new Cp775());
			break;
		case 21:
			transdata = data.getBytes(new Windows1257());
			break;
		case 22:
			transdata = data.getBytes(new Cp858());
			break;
		default:
			// The encoding comes from the default locale: Korean gives EUC_KR, Japanese SHIFT_JIS,
			// Chinese EUC_CN in country CN and GB2312 elsewhere, and any other language the
			// platform default charset. For example, with a zh_TW default locale and codePage 30,
			// the text is encoded as GB2312.
			Locale l = Locale.getDefault();
			String language = l.getLanguage();
			String country = l.getCountry();
			try {
				if (language.equals(new Locale("ko").getLanguage())) {
					transdata = data.getBytes("EUC_KR");
				} else if (language.equals(new Locale("ja").getLanguage())) {
					transdata = data.getBytes("SHIFT_JIS");
				} else if (language.equals(new Locale("zh").getLanguage())) {

					if (country.equals("CN"))
						transdata = data.getBytes("EUC_CN");
					else
						transdata = data.getBytes("GB2312");
				} else {
					transdata = data.getBytes();
				}
			} catch (UnsupportedEncodingException e) {
				// An encoding name the runtime does not support is not fatal: the stack trace is
				// printed and the text is encoded with the platform default charset instead.
				e.printStackTrace();
				transdata = data.getBytes();
			}
			break;
		}
		
		return transdata;
	}
	
	/**
	 * The font decides the encoding first: 0 uses the code page table, 1 EUC_KR, 2 EUC_CN or
	 * GB2312 by the locale's country, and 3 SHIFT_JIS, with codePage ignored for fonts 1 to 3. Any
	 * other font leaves transdata unset, so the method returns null. Example: getBytes("a", 5, 1)
	 * encodes as EUC_KR, not Cp865.
	 */
	public static byte[] getBytes(String data, int codePage, int font) {
		byte[] transdata = null;

		try {
			if (font == 0) {
				switch (codePage) {
				case 0:
					transdata = data.getBytes(new Cp437());
					break;
				case 1:
					transdata = data.getBytes(new Cp850());
					break;
				case 2:
					transdata = data.getBytes(new Cp852());
					break;
				case 3:
					transdata = data.getBytes(new Cp860());
					break;
				case 4:
					transdata = data.getBytes(new Cp863());
					break;
				case 5:
					transdata = data.getBytes(new Cp865());
					break;
				case 6:
					transdata = data.getBytes(new Windows1252());
					break;
				case 7:
					transdata = data.getBytes(new Cp865AndWindows1252());
					break;
				case 8:
					transdata = data.getBytes(new Cp857());
					break;
				case 9:
					transdata = data.getBytes(new Cp737());
					break;
				case 10:
					transdata = data.getBytes(new Windows1250());
					break;
				case 11:
					transdata = data.getBytes(new Windows1253());
					break;
				case 12:
					transdata = data.getBytes(new Windows1254());
					break;
				case 13:
					transdata = data.getBytes(new Cp855());
					break;
				case 14:
					transdata = data.getBytes(new Cp862());
					break;
				case 15:
					transdata = data.getBytes(new Cp866());
					break;
				case 16:
					transdata = data.getBytes(new Windows1251());
					break;
				case 17:
					transdata = data.getBytes(new Windows1255());
					break;
				case 18:
					transdata = data.getBytes(new Cp928());
					break;
				case 19:
					transdata = data.getBytes(new Cp864());
					break;
				case 20:
					transdata = data.getBytes(new Cp775());
					break;
				case 21:
					transdata = data.getBytes(new Windows1257());
					break;
				case 22:
					transdata = data.getBytes(new Cp858());
					break;
				default:
					// Here an unknown code page falls back to Windows1252, unlike the locale-based
					// choice of the two-argument getBytes and the Cp437 default of getStrings.
					transdata = data.getBytes(new Windows1252());
					break;
				}
			} else if (font == 1) {
				transdata = data.getBytes("EUC_KR");
			} else if (font == 2) {
				// Only the country is consulted, because the font already fixed the script; a
				// non-Chinese locale therefore still gets GB2312.
				Locale l = Locale.getDefault();
				String country = l.getCountry();
				if (country.equals("CN"))
					transdata = data.getBytes("EUC_CN");
				else
					transdata = data.getBytes("GB2312");
			} else if (font == 3) {
				transdata = data.getBytes("SHIFT_JIS");
			}
		} catch (UnsupportedEncodingException e) {
			// On an unsupported encoding name, platform default bytes are returned rather than
			// null, as in the two-argument overload.
			e.printStackTrace();
			transdata = data.getBytes();
		}

		return transdata;
	}
	
	/**
	 * Uses the same numbering as getBytes. Unknown codes decode as Cp437.
	 */
	public static String getStrings(byte[] data, int codePage) {
		String transdata = null;
		
		// Each case must use the same charset as the matching case of getBytes, so that bytes
		// encoded with a code decode back to the same text; only the defaults differ.
		switch (codePage) {
		case 0:
			transdata = new String(data, new Cp437());
			break;
		case 1:
			transdata = new String(data, new Cp850());
			break;
		case 2:
			transdata = new String(data, new Cp852());
			break;
		case 3:
			transdata = new String(data, new Cp860());
			break;
		case 4:
			transdata = new String(data, new Cp863());
			break;
		case 5:
			transdata = new String(data, new Cp865());
			break;
		case 6:
			transdata = new String(data, new Windows1252());
			break;
		case 7:
			transdata = new String(data, new Cp865AndWindows1252());
			break;
		case 8:
			transdata = new String(data, new Cp857());
			break;
		case 9:
			transdata = new String(data, new Cp737());
			break;
		case 10:
			transdata = new String(data, new Windows1250());
			break;
		case 11:
			transdata = new String(data, new Windows1253());
			break;
		case 12:
			transdata = new String(data, new Windows1254());
			break;
		case 13:
			transdata = new String(data, new Cp855());
			break;
		case 14:
			transdata = new String(data, new Cp862());
			break;
		case 15:
			transdata = new String(data, new Cp866());
			break;
		case 16:
			transdata = new String(data, new Windows1251());
			break;
		case 17:
			transdata = new String(data, new Windows1255());
			break;
		case 18:
			transdata = new String(data, new Cp928());
			break;
		case 19:
			transdata = new String(data, new Cp864());
			break;
		case 20:
			transdata = new String(data, new Cp775());
			break;
		case 21:
			transdata = new String(data, new Windows1257());
			break;
		case 22:
			transdata = new String(data, new Cp858());
			break;
		default:
			transdata = new String(data, new Cp437());
			break;
		}
		return transdata;
	}
}
