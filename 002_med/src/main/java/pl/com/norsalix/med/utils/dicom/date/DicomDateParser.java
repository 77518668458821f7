/*
 * Converts date and hour inputs into compact range patterns and those patterns into DICOM query
 * date and time ranges. The builder methods validate each part against the shared format lists,
 * then join the two ends with "<" and wrap each hour in brackets; a missing end leaves that side
 * open. parse reverses this: it splits at "<", separates hours with excludeHour and prepareTime,
 * and widens partial dates with parseDates. It then strips separators and appends seconds, storing
 * the result in a DicomQueryDateTimeObject. All state is static, so every caller shares the same
 * format instances from Utils.
 */
package pl.com.norsalix.med.utils.dicom.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.utils.Utils;

public class DicomDateParser {

	private static Logger logger = Logger
	.getLogger(DicomDateParser.class);

	
	/**
	 * Length of a complete date in parseDates: a shorter non-empty start is treated as partial and
	 * widened, while any other length is only logged.
	 */
	private static int GOOD_DATE_LENGTH = 10;

	private static final String FULL_DATE_SEPARATOR = "-";
	
	private static final String BLANK = "";


	private static final String LESS = "<";
	
	private static final String LEFT_BRACKET = "(";
	
	private static final String RIGHT_BRACKET = ")";
	
	private static final String COLON = ":";
	
	/**
	 * Serves as the default minutes, as the seconds appended to DICOM times, and, through
	 * substring(1), as a single leading zero.
	 */
	private static final String ZEROS = "00";

	/**
	 * Used as the first month and first day when padding a start date, and as the minute of a
	 * bare-hour end ("14" becomes "14:01").
	 */
	private static final String ZERO_ONE = "01";
	
	private static final String END_TIME = "23:59";
	
	private static final String SIXTY = "60";
	
	/**
	 * Any one of these characters separates year, month and day in the two padding helpers; their
	 * output always uses dashes.
	 */
	private static final String TOKENS = "-,|/";
	
	private static final String TWELVE = "12";
	
	private static final String THIRTY_ONE = "31";
	
	
	
	/**
	 * validateDateString tries these in list order, and the first format that parses decides both
	 * whether the input is accepted and its normalised text.
	 */
	private static final List<SimpleDateFormat> singleDateFormatList = new ArrayList<SimpleDateFormat>(){
		private static final long serialVersionUID = 201201231L;
	{
		add(Utils.chazonDateFormat);
		add(Utils.chazonSingleMonthDateFormat);
		add(Utils.chazonSingleYearDateFormat);
	}};
	
	/**
	 * Tried in order by validateTimeString, which only calls them for 2- or 5-character input.
	 */
	private static final List<SimpleDateFormat> singleTimeFormatList = new ArrayList<SimpleDateFormat>(){
		private static final long serialVersionUID = 201201232L;
	{
		add(Utils.chazonTimeFormat);
		add(Utils.chazonSingleHourTimeFormat);
	}};
	

	
	static DicomQueryDateTimeObject parse(PatternDate patternDate) {
		String dateTimeString = patternDate.getPatternDateString();
		String dateFrom = BLANK;
		String dateTo = BLANK;
		String timeFrom = ZEROS + COLON + ZEROS;
		String timeTo = END_TIME;
		
		// Examples: "2011-01-01<" splits into one part, because split drops trailing empty
		// strings, so the end becomes today. "<2011-02" gives an empty first part and no start.
		// "<" alone or "a<b<c" matches neither branch and keeps the blank dates and the 00:00 to
		// 23:59 defaults.
		if(dateTimeString.contains(LESS))
		{
			String[] parts = dateTimeString.split(LESS);
			if(parts.length==1)
			{
				String[] fromDateTime = excludeHour(parts[0],false);
				dateFrom = fromDateTime[0];
				timeFrom = fromDateTime[1];
				// with no hour on the start, the open end takes no time either
				if(timeFrom == null)
					timeTo = null;
				
				// timeTo stays 23:59 unless cleared above, so "2011-01-01(14:30)<" yields the time
				// range "143000-235900".
				Date currentDate = new Date();
				dateTo = Utils.chazonDateFormat.format(currentDate);				
			}
			else if(parts.length==2)
			{
				String[] fromDateTime = excludeHour(parts[0],false);
				dateFrom = fromDateTime[0];
				timeFrom = fromDateTime[1];
				String[] toDateTime = excludeHour(parts[1],true);
				dateTo = toDateTime[0];
				timeTo = toDateTime[1];
			}
		}
		else
		{
			// data ciagla bez zadnych < >
			String[] fromDateTime = excludeHour(dateTimeString,false);
			dateFrom = fromDateTime[0];
			timeFrom = fromDateTime[1];
			
			// The same text is read twice, as start and as end, so a single day or partial date
			// becomes a whole range and an hour such as "14" becomes 14:00 to 14:01.
			String[] toDateTime = excludeHour(dateTimeString,true);
			dateTo = toDateTime[0];
			timeTo = toDateTime[1];
		}
		
		List<String> dates = parseDates(dateFrom,dateTo);
		// A null entry, left when the start text began with a bracket, is turned into an empty
		// string here, leaving that side of the range open.
		String fromDicomDay = changeDateFormatToDicom(dates.get(0));
		String toDicomDay = changeDateFormatToDicom(dates.get(1));

		String fromDicomTime = changeTimeFormatToDicom(timeFrom);
		String toDicomTime = changeTimeFormatToDicom(timeTo);
		
		DicomQueryDateTimeObject dicomQueryDateTime = new DicomQueryDateTimeObject();
		dicomQueryDateTime.setDicomQueryDate(fromDicomDay + FULL_DATE_SEPARATOR + toDicomDay);
		// Both parts are empty when neither end carried an hour; the query time is then blank
		// instead of a lone "-".
		if(fromDicomTime.length() == 0 && toDicomTime.length() == 0){
			dicomQueryDateTime.setDicomQueryTime(BLANK);
		} else {
			dicomQueryDateTime.setDicomQueryTime(fromDicomTime + FULL_DATE_SEPARATOR
					+ toDicomTime);
		}
		return dicomQueryDateTime;
	}

	/**
	 * Only dashes are removed: "2011-03-05" becomes "20110305".
	 */
	private static String changeDateFormatToDicom(String date)
	{
		if(date!=null)
		{
			return date.replace(FULL_DATE_SEPARATOR,BLANK);
		}
		return BLANK;
	}

	/**
	 * "14:30" becomes "143000": colons are dropped and 00 seconds appended.
	 */
	private static String changeTimeFormatToDicom(String time)
	{
		if(time!=null)
		{
			String changedTime = time.replace(COLON,BLANK);
			return changedTime + ZEROS;
		}
		return BLANK;
	}
	public static DicomQueryDateTimeObject getDicomQueryDateTimeObject(PatternDate patternDate) {
		return parse(patternDate);
	}
	
	
	/**
	 * Has no "<", so parse reads it as one day covering the whole day.
	 */
	public static PatternDate getTodayPatternDate()
	{
		Date currentDate = new Date();
		String dateString = Utils.chazonDateFormat.format(currentDate);
		return new PatternDate(dateString);
	}

	/**
	 * Subtracts a fixed 24 hours from now and formats only the date part, giving a single-day
	 * pattern.
	 */
	public static PatternDate getYesterdayPatternDate()
	{
		long milis = new Date().getTime();
		milis -= (1000l*60*60*24);
		Date currentDate = new Date(milis);
		String dateString = Utils.chazonDateFormat.format(currentDate);
		return new PatternDate(dateString);
	}

	/**
	 * The 1000l factor makes the multiplication long, so large day counts do not overflow int; the
	 * trailing "<" leaves the end open for parse to fill with today.
	 */
	public static PatternDate getLastXDaysPatternDate(int noOfDays)
	{
		long milis = new Date().getTime();
		milis -= noOfDays*(1000l*60*60*24);
		Date currentDate = new Date(milis);
		String dateString = Utils.chazonDateFormat.format(currentDate);
		dateString += LESS;
		return new PatternDate(dateString);
	}

	public static PatternDate getLastXHoursPatternDate(int noOfHours)
	{
		long milis = new Date().getTime();
		milis -= noOfHours*(1000l*60*60);
		Date currentDate = new Date(milis);
		// Formatted with Utils.roboClickDateTimeFormat rather than the plain date format; the
		// trailing "<" again runs the range to today.
		String dateString = Utils.roboClickDateTimeFormat.format(currentDate);
		dateString += LESS;
		return new PatternDate(dateString);
	}
	
	/**
	 * A null input becomes "", which no format parses, so null and invalid dates both end in a
	 * ParseException at offset 0.
	 */
	public static PatternDate getFromPatternDate (String from) throws ParseException
	{
		String fromString = switchToEmptyIfNull(from);		
		fromString = validateDateString(fromString);
		if(fromString==null)
		{
			throw new ParseException("Niepoprawny format daty",0);
		}
		String dateTimeString = fromString + LESS;
		return new PatternDate(dateTimeString);
	}

	/**
	 * A blank hour falls back to the date-only overload; otherwise the date and the hour must both
	 * validate.
	 */
	public static PatternDate getFromPatternDate (String from, String fromHour) throws ParseException
	{
		if(fromHour==null || fromHour.trim().length()==0)
		{
			return getFromPatternDate(from);
		}
		
		String fromString = switchToEmptyIfNull(from);
		String fromHourString = switchToEmptyIfNull(fromHour);
		fromString = validateDateString(fromString);
		fromHourString = validateTimeString(fromHourString);
		if(fromString==null || fromHourString==null)
		{
			throw new ParseException("Niepoprawny format daty lub godziny",0);
		}
		String dateTimeString = fromString + LEFT_BRACKET + fromHourString + RIGHT_BRACKET + LESS;
		return new PatternDate(dateTimeString);
	}

	/**
	 * The leading "<" gives a range with no start, so parse leaves the first half of the DICOM
	 * date empty.
	 */
	public static PatternDate getToPatternDate (String to) throws ParseException
	{
		String toString = switchToEmptyIfNull(to);
		toString = validateDateString(toString);
		if(toString==null)
		{
			throw new ParseException("Niepoprawny format daty",0);
		}
		String toDateTimeString = LESS + toString;
		return new PatternDate(toDateTimeString);
	}

	/**
	 * A blank hour falls back to the date-only form; a given hour is placed in brackets after the
	 * end date.
	 */
	public static PatternDate getToPatternDate (String to, String toHour) throws ParseException
	{
		if(toHour==null || toHour.trim().length()==0)
		{
			return getToPatternDate(to);
		}

		String toString = switchToEmptyIfNull(to);
		String toHourString = switchToEmptyIfNull(toHour);
		toString = validateDateString(toString);
		toHourString = validateTimeString(toHourString);
		if(toString==null || toHourString==null)
		{
			throw new ParseException("Niepoprawny format daty lub godziny",0);
		}
		String toDateTimeString = LESS + toString + LEFT_BRACKET + toHourString + RIGHT_BRACKET;
		return new PatternDate(toDateTimeString);
	}
	
	/**
	 * Has no "<", so parse expands a partial date, such as a year alone, to its first and last
	 * day.
	 */
	public static PatternDate getSinglePeriodPatternDate (String day)	throws ParseException
	{
		String dayString = switchToEmptyIfNull(day);
		dayString = validateDateString(dayString);
		if(dayString==null)
		{
			throw new ParseException("Niepoprawny format daty",0);
		}
		return new PatternDate(dayString);
	}
	
	public static PatternDate getFullPeriodPatternDate (String from, String to)	throws ParseException
	{
		String fromString = switchToEmptyIfNull(from);
		String toString = switchToEmptyIfNull(to);
		fromString = validateDateString(fromString);
		toString = validateDateString(toString);
		if(fromString==null || toString==null)
		{
			throw new ParseException("Niepoprawny format daty",0);
		}
		String fullDateTimeString = fromString + LESS + toString;
		return new PatternDate(fullDateTimeString);
	}


	/**
	 * A hour that is given but fails validation becomes null and is dropped from the pattern as
	 * long as the other hour is valid; a ParseException is thrown only when both fail. Example: a
	 * valid fromHour with a blank toHour produces the form D1(H1)<D2.
	 */
	public static PatternDate getFullPeriodPatternDate (String from, String fromHour, String to, String toHour)	throws ParseException
	{
		if((fromHour==null || fromHour.trim().length()==0) && (toHour==null || toHour.trim().length()==0))
		{
			return getFullPeriodPatternDate(from,to);
		}
		String fromString = switchToEmptyIfNull(from);
		String fromHourString = switchToEmptyIfNull(fromHour);
		String toString = switchToEmptyIfNull(to);
		String toHourString = switchToEmptyIfNull(toHour);
		fromString = validateDateString(fromString);
		toString = validateDateString(toString);
		fromHourString = validateTimeString(fromHourString);
		toHourString = validateTimeString(toHourString);
		
		if(fromString==null || toString==null || (fromHourString==null && toHourString==null))
		{
			throw new ParseException("Niepoprawny format daty lub godziny",0);
		}

		// od_data(od_godzina)<do_data(do_godzina)
		String fullDateTimeString;
		if (fromHourString!=null && toHourString!=null)
		{
			fullDateTimeString = fromString + LEFT_BRACKET + fromHourString + RIGHT_BRACKET + LESS + toString + LEFT_BRACKET + toHourString + RIGHT_BRACKET;
		}
		else
		if (fromHourString!=null)
		{
			fullDateTimeString = fromString + LEFT_BRACKET + fromHourString + RIGHT_BRACKET + LESS + toString;		
		}
		else
		{
			fullDateTimeString = fromString + LESS + toString + LEFT_BRACKET + toHourString + RIGHT_BRACKET;		
		}		
		return new PatternDate(fullDateTimeString);
	}

	
	/**
	 * Returns the input as re-formatted by the first list entry that parses it, or null when none
	 * does; unlike times, its length is not pre-checked.
	 */
	static String validateDateString(String dateString)
	{
		String recreated = null;
		int dateLen = dateString.length();
			for(SimpleDateFormat df:singleDateFormatList)
			{
				try
				{
					Date d = df.parse(dateString);
					recreated = df.format(d);
					break;
				}
				catch(ParseException pe)
				{
					continue;
				}			
			}
		return recreated;
	}
	
	/**
	 * Only 5- or 2-character text, such as "14:30" or "14", is parsed; any other length returns
	 * null at once.
	 */
	private static String validateTimeString(String timeString)
	{
		String recreated = null;
		int dateLen = timeString.length();
		if(dateLen == 5 || dateLen == 2)
		{
			for(SimpleDateFormat df:singleTimeFormatList)
			{
				try
				{
					Date d = df.parse(timeString);
					recreated = df.format(d);
					break;
				}
				catch(ParseException pe)
				{
					continue;
				}
				
			}
		}
		return recreated;
	}

	/**
	 * Replaces null with an empty string.
	 */
	private static String switchToEmptyIfNull(String date) {
		if(date==null)
			date = "";
		return date;
	}
	
	/**
	 * Example: ("2011", "") copies the start into the end and recurses, and the second branch
	 * widens them to "2011-01-01" and "2011-12-31". A 10-character start with an empty end stays a
	 * single day. An empty or over-long start is only logged and returned unchanged.
	 */
	static List<String> parseDates(String dateFrom, String dateTo)
	{
		if(dateTo.length()==0)
		{
			dateTo = dateFrom;

			if(dateFrom.length()<GOOD_DATE_LENGTH && dateFrom.length()>0)
			{
				return parseDates(dateFrom, dateTo);
			}
			else if(dateFrom.length()!=GOOD_DATE_LENGTH)
			{
				logger.warn("NIEPOPRAWNA DLUGOSC DATY OD: \""+dateFrom+"\"");
			}
		}
		else
		{
			// The start is padded even at full length, which only reassembles its three parts; the
			// end is padded only when its length is not 10.
			if(dateFrom!=null && dateFrom.length()!=0)
			{
				dateFrom = dopelnijDateDoMinimum(dateFrom);
			}

			if(dateTo.length()!=GOOD_DATE_LENGTH)
			{
				dateTo = dopelnijDateDoMaksimum(dateTo);
			}
		}
		List<String> dates = new ArrayList<String>();
		dates.add(dateFrom);
		dates.add(dateTo);
		return dates;
	}
	
	/**
	 * Returns {date, time}. "2011-01-01(14:30)" gives the trimmed date and the time from
	 * prepareTime. Text that starts with "(" leaves the date null, and text with no "(" leaves the
	 * time null, which later means no hour on that side.
	 */
	private static String[] excludeHour(String dateTime, boolean doMax)
	{
		String[] dateHour = new String[2];
		if(dateTime.contains(LEFT_BRACKET))
		{
			if(dateTime.startsWith(LEFT_BRACKET))
			{
				dateHour[1] = prepareTime(dateTime,doMax);
			}
			else
			{
				StringTokenizer st = new StringTokenizer(dateTime, LEFT_BRACKET);
				dateHour[0] = st.nextToken().trim();
				dateHour[1] = prepareTime(st.nextToken().replace(RIGHT_BRACKET, BLANK),doMax);
			}
		}
		else
		{
			dateHour[0] = dateTime;
		}
		return dateHour;
	}

	private static String prepareTime(String timePart, boolean doMax) {
		String retValue = timePart.replace(LEFT_BRACKET, BLANK);
		retValue = retValue.replace(RIGHT_BRACKET, BLANK);
		// "14" becomes "14:00" as a start and "14:01" as an end. For an end in "HH:mm" form, a
		// colon is required and the minute goes up by one: "14:30" becomes "14:31", while "23:59"
		// stays "23:59" so the hour never reaches 24.
		if(retValue.length()==2)
		{
			if(doMax)
			{
				retValue = retValue.concat(COLON + ZERO_ONE);			}
			else
			{
				retValue = retValue.concat(COLON + ZEROS);
			}
		}
		else if(doMax)
		{
			String[] timeSplit = retValue.split(COLON);
			String strHour = timeSplit[0];
			int hour = Integer.parseInt(strHour);
			int plusMinMinute = Integer.parseInt(timeSplit[1]) + 1;
			String minString = String.valueOf(plusMinMinute);
			if(minString.length()==1)
			{
				// Restores the leading zero, e.g. an end of "14:05" becomes minute "06".
				minString = ZEROS.substring(1) + minString;
			}
			else if(minString.equals(SIXTY))
			{
				if(hour < 23)
				{
					minString = ZEROS;
					hour++;
				}
				else
				{
					minString = "59";
				}
			}
			// %02d restores the leading zero that parseInt dropped from the hour; with a carry,
			// "09:59" becomes "10:00".
			retValue = String.format("%02d", hour)+COLON+minString;
		}
		return retValue;
	}


	/**
	 * Fills missing parts with 01: "2011" becomes "2011-01-01" and "2011-03" becomes "2011-03-01".
	 */
	private static String dopelnijDateDoMinimum(String date)
	{
		StringTokenizer stringTokenizer = new StringTokenizer(date,TOKENS);
		List<String> elements = new ArrayList<String>();
		while(stringTokenizer.hasMoreTokens())
		{
			elements.add(stringTokenizer.nextToken());
		}
		String year = null;
		String month = null;
		String day = null;
		if(elements.size()==3)
		{
			year = elements.get(0);
			month = elements.get(1);
			day = elements.get(2);
		}
		else if(elements.size()==2)
		{
			year = elements.get(0);
			month = elements.get(1);
		}
		else if(elements.size()==1)
		{
			year = elements.get(0);
		}

		if (month==null)
		{
			month = ZERO_ONE;
			if(day==null)
				day = ZERO_ONE;
		}
		else
		{
			if(day==null)
				day = ZERO_ONE;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(year).append(FULL_DATE_SEPARATOR).append(month).append(FULL_DATE_SEPARATOR).append(day);		
		return sb.toString();
	}

	
	/**
	 * Fills missing parts with the latest value: "2011" becomes "2011-12-31" and "2012-02" becomes
	 * "2012-02-29".
	 */
	private static String dopelnijDateDoMaksimum(String date)
	{
		StringTokenizer stringTokenizer = new StringTokenizer(date,TOKENS);
		List<String> elements = new ArrayList<String>();
		while(stringTokenizer.hasMoreTokens())
		{
			elements.add(stringTokenizer.nextToken());
		}
		String year = null;
		String month = null;
		String day = null;
		if(elements.size()==3)
		{
			year = elements.get(0);
			month = elements.get(1);
			day = elements.get(2);
		}
		else if(elements.size()==2)
		{
			year = elements.get(0);
			month = elements.get(1);
		}
		else if(elements.size()==1)
		{
			year = elements.get(0);
		}
		if (month==null)
		{
			month = TWELVE;
			if(day==null)
				day = THIRTY_ONE;
		}
		else
		{
			if(day==null)
			{
				// last day of the given month
				Calendar cal = Calendar.getInstance();
				// The day is set to 1 before the maximum is read, so today's day of month cannot
				// roll the month over, e.g. a 31 against February.
				cal.set(Integer.parseInt(year), Integer.parseInt(month)-1, 1);
				day = Integer.toString(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
				
		}
		StringBuilder sb = new StringBuilder();
		sb.append(year).append(FULL_DATE_SEPARATOR).append(month).append(FULL_DATE_SEPARATOR).append(day);		
		return sb.toString();
	}
	
	
	/**
	 * Calendar subtracts whole calendar years, so the 29th of February maps to the 28th; the
	 * trailing "<" runs the range to today.
	 */
	public static PatternDate getLastXYearPatternDate(int noOfYears) {
		Date current = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(current);
		cal.add(Calendar.YEAR, -noOfYears);
		Date currentDate = cal.getTime();
		String dateString = Utils.chazonDateFormat.format(currentDate);
		dateString += LESS;
		return new PatternDate(dateString);
	}
	
}
