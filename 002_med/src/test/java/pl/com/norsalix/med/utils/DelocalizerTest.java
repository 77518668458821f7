/*
 * Checks that Polish diacritics become plain Latin letters, both in a single string and in every
 * String field of an object, which delocalizeAllFields rewrites in place. A null field or a null
 * text passes through unchanged.
 */
package pl.com.norsalix.med.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DelocalizerTest {

	/**
	 * Bean whose three fields all start out holding Polish letters, so each one is changed by
	 * delocalizeAllFields and checked through its getter.
	 */
	public static class Report {
		private String author = "\u0141ukasz \u017b\u00f3\u0142\u0107";
		private String text = "Tre\u015b\u0107";
		private String title = "Opis bada\u0144";
		public String getAuthor() { return author; }
		public void setAuthor(String author) { this.author = author; }
		public String getText() { return text; }
		public void setText(String text) { this.text = text; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
	}

	@Test
	public void stripsPolishLettersFromTextAndEachField() throws Exception {
		// Lower and upper case forms of all nine Polish letters in one string; each maps to a
		// single ASCII letter, so the length is kept.
		assertEquals("Zazolc gesla jazn ZAZOLC GESLA JAZN",
				Delocalizer.delocalize("Za\u017c\u00f3\u0142\u0107 g\u0119\u015bl\u0105 ja\u017a\u0144 "
						+ "ZA\u017b\u00d3\u0141\u0106 G\u0118\u015aL\u0104 JA\u0179\u0143"));
		Report report = new Report();
		Delocalizer.delocalizeAllFields(report);
		assertEquals("Lukasz Zolc", report.getAuthor());
		assertEquals("Opis badan", report.getTitle());
		assertEquals("Tresc", report.getText());
	}

	@Test
	public void nullFieldIsSkippedAndNullTextStaysNull() throws Exception {
		Report report = new Report();
		// A null field must be skipped rather than fail, while the other fields are still
		// converted.
		report.setText(null);
		Delocalizer.delocalizeAllFields(report);
		assertNull(report.getText());
		assertEquals("Lukasz Zolc", report.getAuthor());
		assertEquals("Opis badan", report.getTitle());
		assertNull(Delocalizer.delocalize(null));
	}
}
