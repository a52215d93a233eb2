/*
 * Checks that CurrencyUtils turns a numeric code it knows into its letters and falls back to EUR
 * for an unknown number, non-numeric text or null.
 */
package com.jalletec.indoona.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CurrencyUtilsTest {

	@Test
	public void numericCodesGiveTheirLettersAndEverythingElseTheEuro() {
		assertEquals("USD", CurrencyUtils.getCurrencyCodeByName("840"));
		assertEquals("EUR", CurrencyUtils.getCurrencyCodeByName("123"));
		assertEquals("EUR", CurrencyUtils.getCurrencyCodeByName("abc"));
		assertEquals("EUR", CurrencyUtils.getCurrencyCodeByName(null));
	}
}
