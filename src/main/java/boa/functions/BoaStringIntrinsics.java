/*
 * Gives queries direct pass-throughs to the Java string and regex library.
 */
package boa.functions;

import java.util.regex.Pattern;

public class BoaStringIntrinsics {
	public static String lowerCase(final String s) {
		return s.toLowerCase();
	}

	// Whether the regex is found anywhere in s.
	public static boolean match(final String regex, final String s) {
		return Pattern.compile(regex).matcher(s).find();
	}

	public static int indexOf(final String needle, final String haystack) {
		// The needle comes first and the haystack second; the result is -1 when the needle is
		// absent.
		return haystack.indexOf(needle);
	}
}
