/*
 * Rewrites one configured DICOM element value using a conversion named in its configuration:
 * MD5-derived letters or digits, a UID, the current date or time, a random number or an empty
 * string. processValue first runs that conversion, then adds the prefix and postfix, then
 * truncates to maxLen. The UID conversions set the prefix themselves, so they depend on this
 * order. The randUID counter is static and shared by every instance.
 */
package pl.com.norsalix.med.anonimization;

import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import pl.com.norsalix.exhibeon.configuration.jaxb.MwlElementType;
import pl.com.norsalix.med.utils.Md5;
import pl.com.norsalix.med.utils.Utils;

public class AnonyXmlElement extends MwlXmlElement {

	private static Logger logger = Logger.getLogger(AnonyXmlElement.class.getName());
	/**
	 * Last value returned by randUID; it starts at Long.MAX_VALUE, so the first call is limited
	 * only by the clock.
	 */
	private static long lastRandUID = Long.MAX_VALUE;
	
	public AnonyXmlElement(MwlElementType elem) throws SAXException {
		super(elem, " AS ");
	}

	@Override
	public MwlElement processValue() throws OperationNotSupportedException {
		try {
			MwlElement additionalElem=handleDicToDBConversion();
			if (prefix!=null) 
				setValue(prefix+getValue());
			
			if (postfix!=null)
				setValue(getValue()+postfix);

			// Truncation runs last, so a prefix set by a UID conversion counts toward maxLen and
			// the end of the generated digits is cut first.
			if (getValue().length()>maxLen) 
				setValue(getValue().substring(0, maxLen));

			return additionalElem;
		} catch(Exception ex) {
			throw new OperationNotSupportedException("Unable to process value in element: "+toString()+"\n\t"+ex.toString());
		}
	}

	public MwlElement handleDicToDBConversion() throws OperationNotSupportedException, NoSuchAlgorithmException {

		// With no conversion name the value is left unchanged. Names match ignoring case, and an
		// unknown name only logs a warning. Every branch returns null.
		if (dicToDbConvName==null || dicToDbConvName.length()==0)
			return null;

		if (dicToDbConvName.equalsIgnoreCase("md5ModuloString")) {
			return md5ModuloString();
		} else if (dicToDbConvName.equalsIgnoreCase("md5ModuloDigit")) {
			return md5ModuloDigit();
		} else if (dicToDbConvName.equalsIgnoreCase("md5ModuloUID")) {
			return md5ModuloUID();
		} else if (dicToDbConvName.equalsIgnoreCase("currentDate")) {
			return currentDate();
		} else if (dicToDbConvName.equalsIgnoreCase("currentTime")) {
			return currentTime();
		} else if (dicToDbConvName.equalsIgnoreCase("clear")) {
			return clear();
		} else if (dicToDbConvName.equalsIgnoreCase("rand")) {
			return rand();
		} else if (dicToDbConvName.equalsIgnoreCase("randUID")) {
			return randUID();
		} 

		logger.warn("Convert function not found: "+dicToDbConvName);
		return null;
	}


	private MwlElement currentTime() throws OperationNotSupportedException {
		setValue(Utils.dicomDateTimeSecFormat.format(new Date()));
		return null;
	}

	private MwlElement clear() throws OperationNotSupportedException {
		setValue("");
		return null;
	}

	private MwlElement rand() throws OperationNotSupportedException {
		long r=(long)(Math.random()*Long.MAX_VALUE);
		setValue(""+r);
		return null;
	}
  
	private MwlElement md5ModuloString() throws OperationNotSupportedException, NoSuchAlgorithmException {
		setValue(anonymize(getTag(), (getValue()), 26, 'a'));
		return null;
	}

	private MwlElement md5ModuloDigit() throws OperationNotSupportedException, NoSuchAlgorithmException {
		setValue(anonymize(getTag(), (getValue()), 10, '0'));
		return null;
	}

	//Object Identifier Base = 1.3.6.1.4.1.
	private MwlElement md5ModuloUID() throws OperationNotSupportedException, NoSuchAlgorithmException {
		prefix="1.3.6.1.4.1.22410.9999.";
		// a UID component must not start with 0
		String digits=anonymize(getTag(), (getValue()), 10, '0');
		setValue(digits!=null && digits.startsWith("0") ? "1"+digits.substring(1) : digits);
		return null;
	}

	/**
	 * Long.MAX_VALUE minus the current epoch milliseconds, lowered where needed so that every call
	 * gets a distinct value; the value gets smaller as time passes.
	 */
	private MwlElement randUID() throws OperationNotSupportedException, NoSuchAlgorithmException {
		prefix="1.3.6.1.4.1.22410.9999.";
		Date currentTime=new Date();
		long timestamp;
		synchronized (AnonyXmlElement.class) {
			// Taking the minimum with lastRandUID-1 keeps the values strictly decreasing within
			// one millisecond: two calls at the same instant give X and then X-1. The class lock
			// makes the read and the update one step across instances.
			timestamp=Math.min(Long.MAX_VALUE-currentTime.getTime(), lastRandUID-1);
			lastRandUID=timestamp;
		}
		setValue(String.valueOf(timestamp));
		return null;
	}

	private MwlElement currentDate() throws OperationNotSupportedException {
		setValue(Utils.dicomDateFormat.format(new Date()));
		return null;
	}

  
	public static String anonymize(int tag, String inVal, int charRange, int minCharValue) throws NoSuchAlgorithmException {
		// Null or empty input yields null. The input is trimmed before hashing, and each hash byte
		// becomes one character: its absolute value modulo charRange, added to minCharValue. With
		// range 10 from '0', a byte of -7 gives '7'.
		if (inVal==null || inVal.length()<=0)
			return null;
			
		byte md5[] = Md5.calculateMd5Sum(inVal.trim());
	
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<md5.length; i++) {
	  	char c = (char)((Math.abs(md5[i])%charRange)+minCharValue);
			sb.append(c);
	  }
		return sb.toString();
	}
}
