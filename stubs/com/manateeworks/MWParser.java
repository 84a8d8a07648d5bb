// Stand-in for the decoder library's result parser (com.manateeworks.MWParser): no parser is
// available here, so it parses nothing and answers with an empty text; callers then use their own
// fallback.
package com.manateeworks;

public class MWParser {
	public static String MWPgetJSON(int parserMask, byte[] code) {
		return "";
	}

	public static String MWPgetFormattedText(int parserMask, byte[] code) {
		return "";
	}
}
