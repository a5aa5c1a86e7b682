/*
 * Maps a small input codepage index to one of the codepage constants declared here, falling back
 * to CODEPAGE_CP437 for any index it does not list. returnNewCodepage is a pure static lookup with
 * no state. Many constants equal the page number in their name, such as CODEPAGE_WPC1252 = 1252,
 * while others hold small codes or larger values.
 */
package com.bixolon.labelprinter.charset;

public class CharsetInterface {
    /**
     * The result uses the constants' numbering, not the input's. Of all listed inputs, only 42
     * comes back unchanged.
     */
    public static int returnNewCodepage(int oldCodepage) {
        switch (oldCodepage) {
            // Inputs 0 through 22 each map to a different single-byte page. For example, 6 gives
            // CODEPAGE_WPC1252, which is 1252.
            case 0:
                return CODEPAGE_CP437;
            case 1:
                return CODEPAGE_CP850;
            case 2:
                return CODEPAGE_CP852;
            case 3:
                return CODEPAGE_CP860;
            case 4:
                return CODEPAGE_CP863;
            case 5:
                return CODEPAGE_CP865;
            case 6:
                return CODEPAGE_WPC1252;
            case 7:
                // The result is 8651252, the digits 865 and 1252 from the constant's name joined
                // together.
                return CODEPAGE_CP865_1252;
            case 8:
                return CODEPAGE_CP857;
            case 9:
                return CODEPAGE_CP737;
            case 10:
                return CODEPAGE_WPC1250;
            case 11:
                return CODEPAGE_WPC1253;
            case 12:
                return CODEPAGE_WPC1254;
            case 13:
                return CODEPAGE_CP855;
            case 14:
                return CODEPAGE_CP862;
            case 15:
                return CODEPAGE_CP866;
            case 16:
                return CODEPAGE_WPC1251;
            case 17:
                return CODEPAGE_WPC1255;
            case 18:
                return CODEPAGE_CP928;
            case 19:
                return CODEPAGE_CP864;
            case 20:
                return CODEPAGE_CP775;
            case 21:
                return CODEPAGE_WPC1257;
            case 22:
                return CODEPAGE_CP858;
            // CODEPAGE_KHMER is itself 42, so this input is returned as is.
            case 42:
                return CODEPAGE_KHMER;
            // Seven inputs share one result: 75 and 97 through 102 all give 949.
            case 75:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
                return CODEPAGE_KSC5601;
            // Any value the outer cases miss reaches this second switch. Its own default also
            // gives CP437, so inputs such as 23, 43 or -1 return 437.
            default:
                switch (oldCodepage) {
                    // Both 66 and 110 give 950. Likewise 74 and 106 both give 932, and 71 gives
                    // 936.
                    case 66:
                    case 110:
                        return CODEPAGE_BIG5;
                    case 71:
                        return CODEPAGE_GB2312;
                    case 74:
                    case 106:
                        return CODEPAGE_SHIFTJIS;
                    default:
                        return CODEPAGE_CP437;
                }
        }
    }
    
    /**
     * These values are what returnNewCodepage returns. Some are also usable on their own.
     */
    public static final int CODEPAGE_CP437 = 437;
    public static final int CODEPAGE_CP737 = 737;
    public static final int CODEPAGE_CP775 = 775;
    public static final int CODEPAGE_CP850 = 850;
    public static final int CODEPAGE_CP852 = 852;
    public static final int CODEPAGE_CP855 = 855;
    public static final int CODEPAGE_CP857 = 857;
    public static final int CODEPAGE_CP858 = 858;
    public static final int CODEPAGE_CP860 = 860;
    public static final int CODEPAGE_CP862 = 862;
    public static final int CODEPAGE_CP863 = 863;
    public static final int CODEPAGE_CP864 = 864;
    public static final int CODEPAGE_CP865 = 865;
    public static final int CODEPAGE_CP866 = 866;
    public static final int CODEPAGE_CP874 = 874;
    public static final int CODEPAGE_CP928 = 928;
    public static final int CODEPAGE_CP865_1252 = 8651252;
    /**
     * These hold small codes rather than page numbers; for example, KATAKANA is 1.
     */
    public static final int CODEPAGE_FARSI = 27;
    public static final int CODEPAGE_HEBREW_OLD = 32;
    public static final int CODEPAGE_KATAKANA = 1;
    public static final int CODEPAGE_KHMER = 42;
    public static final int CODEPAGE_LATIN9 = 48;
    public static final int CODEPAGE_SHIFTJIS = 932;
    public static final int CODEPAGE_TCVN3 = 49;
    public static final int CODEPAGE_TCVN3_CAPITAL = 50;
    public static final int CODEPAGE_VISCII = 51;
    public static final int CODEPAGE_WPC1250 = 1250;
    public static final int CODEPAGE_WPC1251 = 1251;
    public static final int CODEPAGE_WPC1252 = 1252;
    public static final int CODEPAGE_WPC1253 = 1253;
    public static final int CODEPAGE_WPC1254 = 1254;
    public static final int CODEPAGE_WPC1255 = 1255;
    public static final int CODEPAGE_WPC1256 = 1256;
    public static final int CODEPAGE_WPC1257 = 1257;
    public static final int CODEPAGE_WPC1258 = 1258;
    /**
     * The number in each Thai name differs from its value; for example, THAI42 is 23.
     */
    public static final int CODEPAGE_THAI42 = 23;
    public static final int CODEPAGE_THAI16 = 39;
    public static final int CODEPAGE_THAI11 = 34;
    public static final int CODEPAGE_THAI18 = 35;
    public static final int CODEPAGE_THAI14 = 31;
    public static final int CODEPAGE_BIG5 = 950;
    public static final int CODEPAGE_KSC5601 = 949;
    public static final int CODEPAGE_GB2312 = 936;
    /**
     * The three Unicode entries use 997, 12000 and 65001.
     */
    public static final int CODEPAGE_UTF16 = 997;
    public static final int CODEPAGE_UTF32 = 12000;
    public static final int CODEPAGE_UTF8 = 65001;
}
