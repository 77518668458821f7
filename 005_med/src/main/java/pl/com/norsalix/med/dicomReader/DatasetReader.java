/*
 * Declares getters that read a dataset element by its int tag as doubles, ints, shorts, strings,
 * bytes or pointers. It also gives access to the character set and the element itself.
 */
package pl.com.norsalix.med.dicomReader;

import org.apache.log4j.Logger;
import org.dcm4che2.data.SpecificCharacterSet;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;

public interface DatasetReader {

	/**
	 * Interface fields are implicitly public static final, so this one logger is shared by every
	 * implementation.
	 */
	static final Logger logger = Logger.getLogger(DatasetReader.class.getName());

	/**
	 * Overloads differ in whether the caller passes a fallback value; this boxed Double form also
	 * accepts null as that value.
	 */
	Double getDoubleValueForElement(int tag, Double defaultReturnValue);

	double[] getDoublesValueForElement(int tag, double[] defaultReturnValue);

	double getDoubleValueForElement(int tag);

	int getIntValueForElement(int tag);

	int getIntValueForElement(int tag, int defaultIfNotFound);

	int[] getIntsValueForElement(int tag, int[] defaultIfNotFound);

	short[] getShortsValueForElement(int tag, short[] defaultIfNotFound);

	String getStringValueForElement(int tag);

	String getStringValueForElement(int tag, String defaultValue);

	String[] getStringsValueForElement(int tag);

	String[] getStringsValueForElement(int tag, String[] defaultValue);
	
	void setFindRecursive(boolean findRecursive);
	
	SpecificCharacterSet getSpecificCharacterSet();
	
	byte[] getBytesForElement(int tag, byte[] defaultValue);
	
	int getPointerValueForElement(int tag);
	
	int getPointerValueForElement(int tag, int defaultValue) ;
	
	DicomDataElement getDicomDataElement(int tag);
}
