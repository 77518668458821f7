/*
 * Declares one method, tr2, that maps a given String to a String.
 */
package pl.com.norsalix.med.utils;

public interface Translate {

	public String tr2(String text);
}
