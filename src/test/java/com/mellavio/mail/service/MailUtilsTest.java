package com.mellavio.mail.service;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Checks that random passwords of 8 characters mix every character class, and that a request for 2
 * characters still yields 3.
 */
public class MailUtilsTest {

	@Test
	public void fullRandomHoldsEveryKindOfCharacter() {
		for (int i = 0; i < 50; i++) {
			String s = MailUtils.fullRandom(8);
			assertEquals(8, s.length());
			assertTrue(s, s.matches(".*[a-z].*") && s.matches(".*[A-Z].*") && s.matches(".*[0-9].*")
					&& s.matches(".*[~!@#$%^&*();:\\[\\]=].*"));
		}
	}

	@Test
	public void randomStrNeverGivesFewerThanThreeCharacters() {
		// The lookaheads require a lowercase letter, an uppercase letter and a digit within
		// exactly three characters.
		assertTrue(MailUtils.RandomStr(2).matches("(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).{3}"));
	}
}
