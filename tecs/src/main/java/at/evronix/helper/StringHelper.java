package at.evronix.helper;

import java.util.regex.Pattern;

/**
 * String checks and formatting shared by the ECR clients.
 */
public class StringHelper
{
	/**
	 * Letters, digits and the special characters -_+*#.()/%!"$\=?:,;{[]}~<>| , at most 20 of them.
	 */
	private static final Pattern REFERENCE = Pattern.compile("[A-Za-z0-9\\-_+*#.()/%!\"$\\\\=?:,;{\\[\\]}~<>|]{0,20}");

	/**
	 * Replaces the characters from start up to, not including, end by the mask character; both
	 * bounds are cut to the string's length.
	 *
	 * @param text the string to mask
	 * @param start the first index to mask
	 * @param end the index after the last one to mask
	 * @param mask the character that replaces them
	 * @return the masked string
	 */
	public static String maskString(String text, int start, int end, char mask)
	{
		// Both bounds are clamped to 0..length, and end is held at or above start, so out-of-range
		// or reversed bounds never throw. maskString("123456", 2, 99, '*') gives "12****", and an
		// end below start masks nothing.
		int from = Math.max(0, Math.min(start, text.length()));
		int to = Math.max(from, Math.min(end, text.length()));
		return text.substring(0, from) + String.valueOf(mask).repeat(to - from) + text.substring(to);
	}

	/**
	 * @param reference the merchant reference of a request
	 * @return <code>true</code> if it has at most 20 characters, each a letter, a digit or one of
	 *         the allowed special characters; the empty string is allowed
	 */
	public static boolean checkReference(String reference)
	{
		// A null reference gives false instead of throwing.
		return reference != null && REFERENCE.matcher(reference).matches();
	}
}
