package pl.com.norsalix.med.utils.dicom;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 
 * Dictionary of Transfer Syntax 
 * 
 */

public class TransferSyntaxDictionary extends Hashtable<String,String> {
	/**
	 * Logger
	 */
	public static Logger logger = 
		Logger.getLogger(TransferSyntaxDictionary.class.getName());
	/**
	 * SUID
	 */
	static final long serialVersionUID = 0x01;
	/**
	 * Dictionary infomration
	 */
	String[] dict = {
			"ImplicitVRLittleEndian"	,			"1.2.840.10008.1.2",
			"ExplicitVRLittleEndian"	,			"1.2.840.10008.1.2.1",
			"ExplicitVRBigEndian"		,			"1.2.840.10008.1.2.2",
			"DeflatedExplicitVRLittleEndian"	,	"1.2.840.10008.1.2.1.99",
			"JPEGBaseline"				,			"1.2.840.10008.1.2.4.50",
			"JPEGExtended"				,			"1.2.840.10008.1.2.4.51",
			"JPEGLossless"				,			"1.2.840.10008.1.2.4.57",
			"JPEGLosslessSV1"			,			"1.2.840.10008.1.2.4.70",
			"JPEGLS"					,			"1.2.840.10008.1.2.4.80",
			"JPEGNLS"					,			"1.2.840.10008.1.2.4.81",
			"JPEG2000Lossless"			,			"1.2.840.10008.1.2.4.90",				
			"JPEG2000"					,			"1.2.840.10008.1.2.4.91",
			"MPEG2MPML"					,			"1.2.840.10008.1.2.4.100",
			"RunLength"					,			"1.2.840.10008.1.2.5",
			
			// Private Custom Transfer Syntax
			"PixelMedBzip2ExplicitVRLittleEndian",	"1.3.6.1.4.1.5962.300.1",
			"PixelMedEncapsulatedRawLittleEndian",	"1.3.6.1.4.1.5962.300.2"
	} ;
		
	/**
	 * Creates Default Dictionary
	 */
	public TransferSyntaxDictionary() {
		// dict holds name/UID pairs, so the loop steps by two and keys the map by the UID. Lookups
		// therefore go from UID to name. An odd dict length would throw here.
		for(int i=0;i<dict.length;i+=2)
			super.put(dict[i+1], dict[i]);
	}	
		
	/**
	 * Returns description of Transfer Syntax UID
	 * 
	 * @param transferSyntaxUid Transfer Syntax UID
	 * 
	 * @return Transfer Syntax description or the given UID if it is unknown
	 */
	public String get(String transferSyntaxUid) {
		// Unknown UIDs come back unchanged instead of null. This method overloads get(Object) and
		// does not override it, so a call through a Hashtable or Map reference still returns null.
		String s = super.get(transferSyntaxUid);
		if(s==null)
			return transferSyntaxUid;
		return s;
	}
}
