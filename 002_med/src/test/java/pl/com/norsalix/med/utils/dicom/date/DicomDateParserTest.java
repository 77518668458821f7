/*
 * Checks that DicomDateParser turns date and hour texts into DICOM query ranges: a date range
 * string and a time range string, each empty or open-ended when a bound is not given. Relative
 * periods are compared with dates computed from the current clock.
 */
package pl.com.norsalix.med.utils.dicom.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import pl.com.norsalix.med.utils.Utils;

public class DicomDateParserTest {

	/**
	 * Returns the query date and the query time of the pattern.
	 */
	private static String[] query(PatternDate pattern) {
		DicomQueryDateTimeObject q = DicomDateParser.getDicomQueryDateTimeObject(pattern);
		return new String[] { q.getDicomQueryDate(), q.getDicomQueryTime() };
	}

	private static String dicomDay(long daysBack) {
		// The date daysBack days of 24 hours before now, in the DICOM date format.
		return Utils.dicomDateFormat.format(new Date(System.currentTimeMillis() - daysBack * 24 * 3600 * 1000));
	}

	@Test
	public void parsesRangesOpenEndsHoursAndRelativeDays() throws Exception {
		// Months widen to their first and last days; with no hours the time range is empty.
		assertEquals("20120101-20120331", query(DicomDateParser.getFullPeriodPatternDate("2012-01", "2012-03"))[0]);
		assertEquals("", query(DicomDateParser.getFullPeriodPatternDate("2012-01", "2012-03"))[1]);
		assertEquals("20120101-20121231", query(DicomDateParser.getSinglePeriodPatternDate("2012"))[0]);
		// An end month alone gives an open start; February 2012 ends on the 29th.
		assertEquals("-20120229", query(DicomDateParser.getToPatternDate("2012-02"))[0]);
		String[] withHours = query(DicomDateParser.getFullPeriodPatternDate("2012-01-01", "08:15", "2012-01-02", "14"));
		assertEquals("20120101-20120102", withHours[0]);
		// The end hour "14" reads as 14:00 and is moved one minute on, to 14:01.
		assertEquals("081500-140100", withHours[1]);
		String[] from = query(DicomDateParser.getFromPatternDate("2012-01-01", "08"));
		assertEquals("20120101-" + dicomDay(0), from[0]);
		// A start alone runs to today, with the time closed at 23:59.
		assertEquals("080000-235900", from[1]);
		assertEquals(dicomDay(0) + "-" + dicomDay(0), query(DicomDateParser.getTodayPatternDate())[0]);
		assertEquals(dicomDay(1) + "-" + dicomDay(1), query(DicomDateParser.getYesterdayPatternDate())[0]);
		assertEquals(dicomDay(7) + "-" + dicomDay(0), query(DicomDateParser.getLastXDaysPatternDate(7))[0]);
		assertEquals("", query(DicomDateParser.getLastXDaysPatternDate(7))[1]);
		// the last 2 years run from the day 2 years ago up to today
		Calendar twoYearsAgo = Calendar.getInstance();
		twoYearsAgo.add(Calendar.YEAR, -2);
		assertEquals(Utils.dicomDateFormat.format(twoYearsAgo.getTime()) + "-" + dicomDay(0),
				query(DicomDateParser.getLastXYearPatternDate(2))[0]);
	}

	@Test
	public void endTimeGoesUpOneMinuteWithCarryAndTwoDigitHour() throws Exception {
		// 10:59 plus one minute carries to 11:00; 09:30 keeps its leading zero.
		assertEquals("-110000", query(DicomDateParser.getToPatternDate("2012-01-02", "10:59"))[1]);
		assertEquals("-093100", query(DicomDateParser.getToPatternDate("2012-01-02", "09:30"))[1]);
		assertEquals("-140600", query(DicomDateParser.getToPatternDate("2012-01-02", "14:05"))[1]);
	}

	@Test
	public void badDateFailsAndOneBadHourIsLeftOut() throws Exception {
		try {
			// Text that is not a date throws ParseException.
			DicomDateParser.getFromPatternDate("styczen");
			fail("date accepted");
		} catch (ParseException expected) {
		}
		try {
			// Both hours unreadable fail the parse.
			DicomDateParser.getFullPeriodPatternDate("2012-01-01", "x", "2012-01-02", "y");
			fail("hours accepted");
		} catch (ParseException expected) {
		}
		// With only the start hour unreadable, that hour is dropped, leaving an open start time.
		String[] q = query(DicomDateParser.getFullPeriodPatternDate("2012-01-01", "x", "2012-01-02", "10:00"));
		assertEquals("20120101-20120102", q[0]);
		assertEquals("-100100", q[1]);
	}
}
