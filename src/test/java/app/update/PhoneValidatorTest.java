/*
 * Checks PhoneValidator.isPhone on accepted and refused numbers: eleven-digit strings whose first
 * two digits are in the accepted set, eight-digit strings with an accepted first digit, and inputs
 * with the wrong length or a non-digit.
 */
package app.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneValidatorTest {

	@Test
	public void isPhoneTakesElevenDigitMobilesAndEightDigitLocalNumbers() {
		assertTrue(PhoneValidator.isPhone("13912345678"));
		assertTrue(PhoneValidator.isPhone("19912345678"));
		// A leading 1 is not enough on its own: with 2 as the second digit the number is refused.
		assertFalse(PhoneValidator.isPhone("12912345678"));
		assertFalse(PhoneValidator.isPhone("1391234567"));
		assertFalse(PhoneValidator.isPhone("139123456789"));
		assertFalse(PhoneValidator.isPhone("1391234567a"));
		assertTrue(PhoneValidator.isPhone("88123456"));
		assertTrue(PhoneValidator.isPhone("51234567"));
		assertFalse(PhoneValidator.isPhone("78123456"));
		assertFalse(PhoneValidator.isPhone("8812345"));
	}
}
