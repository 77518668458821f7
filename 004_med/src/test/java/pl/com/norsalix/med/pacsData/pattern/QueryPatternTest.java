package pl.com.norsalix.med.pacsData.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;

/**
 * Builds PatternPatient objects from tag-to-value tables and checks the derived date and time
 * query ranges, the text form, moving the patient ID to another tag, and QueryPatternValidator's
 * rule that a pattern, or a pattern above it, must narrow the search.
 */
public class QueryPatternTest {

	/**
	 * Takes alternating Integer tags and String values. An odd count throws
	 * ArrayIndexOutOfBoundsException, and Hashtable rejects a null value.
	 */
	private static Hashtable<Integer, String> table(Object... tagsAndValues) {
		Hashtable<Integer, String> map = new Hashtable<Integer, String>();
		for (int i = 0; i < tagsAndValues.length; i += 2)
			map.put((Integer) tagsAndValues[i], (String) tagsAndValues[i + 1]);
		return map;
	}

	@Test
	public void buildsQueryPatterns() {
		PatternPatient pp = new PatternPatient(table(0x00100010, "Kowalski", 0x00100020, "123", 0x00100030, "1970",
				0x00080020, "2023-01<2023-03", 0x00080061, "CT\\MR"), PatientDataLevelType.SERIES);

		// A year alone widens to the whole year, and "2023-01<2023-03" runs from the first day of
		// January to the last day of March.
		assertEquals("19700101-19701231", pp.getBirthDateQueryString());
		assertEquals("20230101-20230331", pp.getStudy().getDateQueryString());
		// With no time given, the time range is empty.
		assertEquals("", pp.getStudy().getTimeQueryString());
		// Only name, ID and modalities are printed, after the query level in brackets. Birth and
		// study dates do not appear.
		assertEquals("[SERIES] PatientName=Kowalski\nPatientID=123\nModalitiesInStudy=CT\\MR\n", pp.toString("\n"));

		// Returns a new pattern: the original still holds the ID, and the level drops from SERIES
		// to STUDY.
		PatternPatient moved = pp.movePatientIdToTag(0x00101000);
		assertEquals("123", moved.getOtherPatientId());
		assertEquals("", moved.getPatID());
		assertEquals(PatientDataLevelType.STUDY, moved.getQueryLevel());
		assertEquals("123", pp.getSearchTable().get(0x00100020));

		// scheduled procedure step dates give a range with hours
		PatternStudy sps = new PatternPatient(table(0x00400002, "2023-01-10", 0x00400003, "08:00", 0x00400004,
				"2023-01-12", 0x00400005, "16:30")).getStudy();
		assertEquals("20230110-20230112", sps.getDateQueryString());
		// The start time 08:00 becomes 080000, while the end time 16:30 comes out one minute later
		// as 163100.
		assertEquals("080000-163100", sps.getTimeQueryString());

		assertTrue(QueryPatternValidator.validate(pp));
		assertTrue(QueryPatternValidator.validateForQuery(pp));
		assertTrue(QueryPatternValidator.validateForRetrieve(pp));

		// The pattern's only fields are a two-character name and description, and it fails both
		// checks.
		PatternPatient tooWide = new PatternPatient(table(0x00100010, "Ko", 0x00081030, "ab"), PatientDataLevelType.IMAGE);
		assertFalse(QueryPatternValidator.validate(tooWide));
		assertFalse(QueryPatternValidator.validateForQuery(tooWide));
		// Modalities alone pass the query check at the default level.
		assertTrue(QueryPatternValidator.validateForQuery(new PatternPatient(table(0x00080061, "CT"))));
	}

	/**
	 * A lower-level pattern with no narrowing field of its own is narrow enough through the
	 * patterns above it.
	 */
	@Test
	public void lowerLevelsAreValidatedThroughTheirParents() {
		PatternPatient byPatient = new PatternPatient(table(0x00100020, "123"), PatientDataLevelType.IMAGE);
		assertTrue(QueryPatternValidator.validateForQuery(byPatient));
		// The instance-level pattern passes through the patient ID set at the top.
		assertTrue(QueryPatternValidator.validate(byPatient.getStudy().getSerie().getInstance()));

		PatternPatient byStudy = new PatternPatient(table(0x0020000D, "1.2.3.4"), PatientDataLevelType.SERIES);
		assertTrue(QueryPatternValidator.validateForQuery(byStudy));
		// the study UID keeps the patient ID out of the pattern
		PatternPatient uidAndId = new PatternPatient(table(0x0020000D, "12", 0x00100020, "123"), PatientDataLevelType.STUDY);
		assertFalse(QueryPatternValidator.validateForQuery(uidAndId));
	}
}
