/*
 * Checks PESEL validation: an eleven-digit number is accepted only with its right check digit,
 * after surrounding spaces are trimmed.
 */
package pl.com.norsalix.med.utils.pesel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PeselValidatorTest {

	private final PeselValidator validator = new PeselValidator();

	@Test
	public void acceptsRightCheckDigitOnly() {
		assertTrue(validator.validatePesel("44051401359"));
		// The same number with only its last digit changed.
		assertFalse(validator.validatePesel("44051401358"));
	}

	@Test
	public void trimsSpacesButRejectsWrongLengthAndLetters() {
		assertTrue(validator.validatePesel(" 44051401359 "));
		// Ten or twelve digits, or a letter in place of the check digit, are all refused.
		assertFalse(validator.validatePesel("4405140135"));
		assertFalse(validator.validatePesel("440514013590"));
		assertFalse(validator.validatePesel("4405140135X"));
	}
}
