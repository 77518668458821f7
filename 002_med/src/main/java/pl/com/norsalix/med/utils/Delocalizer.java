/*
 * Replaces a fixed set of accented letters with plain ASCII letters, either in a single string or
 * across an object's String properties via reflection. The lookup table is a shared static map
 * that the first delocalize call builds. delocalizeAllFields reads each getter, passes its text
 * through delocalize and writes the result back through the matching setter.
 */
package pl.com.norsalix.med.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class Delocalizer {

	public static Logger logger = Logger.getLogger(Delocalizer.class.getName());

	/** delocalized chars table */
	public static Hashtable<Character, Character> delocalizedLetters;

	/**
	 * Method to convert polish chars and accents to normal
	 *
	 * @param obj
	 *            - any object
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public static void delocalizeAllFields(Object obj)
			throws InvocationTargetException, IllegalAccessException {
		// A null argument array lets invoke call a getter that takes no parameters.
		Object[] getParams = null;
		Method[] methods = obj.getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			try {
				Method method = methods[i];

				// Only methods declared on the object's own class are visited, not inherited ones.
				// A getter that needs arguments, returns null or lacks a declared setter taking
				// one String throws here, and the catch below logs it at debug level and moves on
				// to the next method.
				if (method.getName().startsWith("get")) {
					// delocalize the getter's value
					String newStr = delocalize(method.invoke(obj, getParams).toString());
					// find appropriate setter entry
					String setterName = "set" + method.getName().substring(3);

					Method setterMethod = obj.getClass().getDeclaredMethod(setterName, newStr.getClass());

					if (setterMethod != null) {
						setterMethod.invoke(obj, newStr);
					}
				}
			} catch (Exception e) {
				logger.debug("Problem when delocalizing: " + e.toString());
			}
		}
	}

	/**
	 * Remove polish signs
	 *
	 * @param toDelocalize
	 * @return
	 */
	public static String delocalize(String toDelocalize) {
		if (toDelocalize == null) {
			return null;
		}
		// The table is built lazily on the first call.
		if (delocalizedLetters == null) {
			fillDelocalizedLetters();
		}
		String toRet = "";
		// Characters with no entry in the table are copied unchanged.
		for (int i = 0; i < toDelocalize.length(); i++) {
			Character ch = toDelocalize.charAt(i);
			Character mappedCharacter = delocalizedLetters.get(ch);
			if (mappedCharacter != null) {
				toRet += mappedCharacter;
			} else {
				toRet += ch;
			}
		}
		return toRet;
	}

	public static void fillDelocalizedLetters() {
		// Builds a new table on every call, replacing any earlier one. It maps nine lowercase and
		// nine uppercase code points, each to one ASCII letter of the same case.
		delocalizedLetters = new Hashtable<Character, Character>();

		delocalizedLetters.put(new Character((char) 0x0105), new Character('a'));
		delocalizedLetters.put(new Character((char) 0x0107), new Character('c'));
		delocalizedLetters.put(new Character((char) 0x0119), new Character('e'));
		delocalizedLetters.put(new Character((char) 0x0142), new Character('l'));
		delocalizedLetters.put(new Character((char) 0x0144), new Character('n'));
		delocalizedLetters.put(new Character((char) 0x00f3), new Character('o'));
		delocalizedLetters.put(new Character((char) 0x015b), new Character('s'));
		delocalizedLetters.put(new Character((char) 0x017a), new Character('z'));
		delocalizedLetters.put(new Character((char) 0x017c), new Character('z'));

		delocalizedLetters.put(new Character((char) 0x0104), new Character('A'));
		delocalizedLetters.put(new Character((char) 0x0106), new Character('C'));
		delocalizedLetters.put(new Character((char) 0x0118), new Character('E'));
		delocalizedLetters.put(new Character((char) 0x0141), new Character('L'));
		delocalizedLetters.put(new Character((char) 0x0143), new Character('N'));
		delocalizedLetters.put(new Character((char) 0x00D3), new Character('O'));
		delocalizedLetters.put(new Character((char) 0x015A), new Character('S'));
		delocalizedLetters.put(new Character((char) 0x0179), new Character('Z'));
		delocalizedLetters.put(new Character((char) 0x017B), new Character('Z'));
	}

}
