/*
 * Holds one range pattern string, built by DicomDateParser's factory methods and read back by its
 * parse method.
 */
package pl.com.norsalix.med.utils.dicom.date;

public class PatternDate {

	String patternDateString = "";
	
	public PatternDate(String patternDateString)
	{
		this.patternDateString = patternDateString;
	}
	
	public String getPatternDateString() {
		return patternDateString;
	}

	public void setPatternDateString(String patternDateString) {
		this.patternDateString = patternDateString;
	}
}
