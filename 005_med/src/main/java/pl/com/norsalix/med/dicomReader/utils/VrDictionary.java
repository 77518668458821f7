/*
 * Table keyed by the int that Converter.string2int gives for each two-letter VR code, with the
 * code itself as the value. DicomUtils holds one shared instance, built by the package-private
 * constructor.
 */
package pl.com.norsalix.med.dicomReader.utils;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.utils.Converter;

public class VrDictionary extends Hashtable<Integer,String> {
    public static Logger logger = Logger.getLogger(VrDictionary.class.getName());
    public volatile static int[] msgTab = null;

    static final long serialVersionUID = 1;

    VrDictionary() {
	// Instance field initializers run before the constructor body, so dict is already filled when
	// this loop reads it.
	for(int i=0;i<dict.length;i++) {
	    int val = Converter.string2int(dict[i]);
	    Integer I = new Integer(val);
	    super.put(I, dict[i]);
	}
    }

    /**
     * Overloads taking an int or a String box or pass the argument on to the Hashtable lookups.
     */
    public boolean containsKey(int val) {
	return super.containsKey(new Integer(val));
    }

    public boolean containsValue(String value) {
	return super.containsValue(value);
    }

    String[] dict = new String[] {
	"AE",
	"AS",
	"AT",
	"CS",
	"DA",
	"DS",
	"DT",
	"FD",
	"FL",
	"IS",
	"LO",
	"LT",
	"PN",
	"SH",
	"SL",
	"SS",
	"ST",
	"TM",
	"UI",
	"UL",
	"US",
	"UT",
	"OB",
	"OW",
	"SQ",
	"UN",
	"QQ" 
   };
}
