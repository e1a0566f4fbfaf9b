/*
 * Covers StringUtil's padding, ID-card, alphanumeric, hex-decoding and blank checks, including how
 * each behaves on null, empty and overlong input.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void padLeftFillsOrKeepsTheRightmostCharacters() {
		assertEquals("007", StringUtil.padLeft("7", "0", 3));
		// An input longer than the width is cut to its last three characters rather than returned
		// whole; null counts as empty, and an empty pad leaves the input as it is.
		assertEquals("345", StringUtil.padLeft("12345", "0", 3));
		assertEquals("00", StringUtil.padLeft(null, "0", 2));
		assertEquals("7", StringUtil.padLeft("7", "", 3));
	}

	@Test
	public void isIdCardTakesFifteenOrEighteenCharacters() {
		assertTrue(StringUtil.isIdCard("61010219900101123X"));
		assertTrue(StringUtil.isIdCard("610102900101123"));
		assertFalse(StringUtil.isIdCard("6101021990010112"));
		// Eighteen characters are refused when the X is anywhere but the last position.
		assertFalse(StringUtil.isIdCard("61010219900101X234"));
	}

	@Test
	public void isAlphanumericTakesOnlyLettersAndDigits() {
		assertTrue(StringUtil.isAlphanumeric("abcXYZ019"));
		assertFalse(StringUtil.isAlphanumeric("abc 123"));
		// Non-ASCII letters are refused as well as spaces, and the empty string does not count as
		// alphanumeric.
		assertFalse(StringUtil.isAlphanumeric("密码123"));
		assertFalse(StringUtil.isAlphanumeric(""));
	}

	@Test
	public void hexStringToBytesReadsBothCasesAndOddLength() {
		assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0x10}, StringUtil.hexStringToBytes("0aFF10"));
		// With an odd length the missing digit is a leading zero: "abc" reads as "0abc", which
		// gives 0x0a and 0xbc.
		assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, StringUtil.hexStringToBytes("abc"));
	}

	@Test
	public void isBlankTreatsNullAndWhitespaceAsBlank() {
		assertTrue(StringUtil.isBlank(null));
		assertTrue(StringUtil.isBlank(" \t"));
		assertFalse(StringUtil.isBlank(" a "));
	}
}
