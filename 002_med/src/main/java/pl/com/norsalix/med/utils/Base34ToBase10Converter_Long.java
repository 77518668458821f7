package pl.com.norsalix.med.utils;

import org.apache.log4j.Logger;

/**
 * Class used to convert a string of characters representing a number systems value into base 10
 * (decimal value). Can be used when converting number systems between base 10 and every other system
 * from base 2 to base 34. no +/- signs are accepted. only integers.
 *
 */
public class Base34ToBase10Converter_Long {

	private static Logger logger = Logger.getLogger(Base34ToBase10Converter_Long.class.getName());

	/**
	 * Convert a string of characters representing a number in base sys into base 10.
	 * no +/- signs are accepted inside inStr.
	 * only integers - no decimal point accepted.
	 */
	public static String convert(String inStr){
		// Uses the default base from Base34ToBase10Converter.
		return convert(inStr,Base34ToBase10Converter.getCharToDecBase());
	}

	/**
	 * Convert a string of characters representing a number in base sys into base 10.
	 * no +/- signs are accepted inside inStr.
	 * only integers - no decimal point accepted.
	 */
	public static String convert(String inStr,int sys){
		  // A null inStr throws NullPointerException here; an empty one returns "0".
		  int len = inStr.length();
		  // In base 34, twelve digits is the longest that fits a long: 34^12 is about 2.4e18, and
		  // 34^13 is about 7.8e19, past Long.MAX_VALUE.
		  if (len > 12) {
			  logger.warn("!!!Input string very long (length=" + len + ")- output my be invalid (overloaded)");
		  }
		  long retVal=0;
		for (int i = 0; i < len; i++){
		      char c = inStr.charAt(i);
		      // The lookup uses the lower-case character, so upper-case digits are accepted. A
		      // character with no entry gives null, and the unboxing below throws
		      // NullPointerException.
		      Integer value= Base34ToBase10Converter.getCharToDecHash().get(Character.toLowerCase(c));
		      // Digit i is weighted by sys^(len-i-1), so in a three-digit string the first digit
		      // counts sys squared times.
		      retVal += ((long)value)*((long)Math.pow(sys, len-i-1));
		   }

		  return (retVal + "");
	}
}
