/*
 * Shared constants: a dotted UID root, four-character UID element strings, one fixed series
 * number, and integer level codes for patient, study, series and instance records.
 */
package pl.com.norsalix.med;

public class PixelUids {

	/** PIXEL UID CONSTS */
	public final static String pixelUidRoot="1.3.6.1.4.1.22410";
	public final static String pixelDicomizeUidElem="0000";
	public final static String pixelSrUidElem="1111";
	public final static String pixelAnonyUidElem="9999";
	public final static String pixelMediaStorageSopIns="2222";
	public final static String pixelTestUID = "5555";

	/** PIXEL SPECIFIC SERIES NUMBERS */
	public final static int structuredReportSeriesNumber = 998;
	
	/** PIXEL ANONY DB FIELDS */
	public final static int patientLevelUID = 20;
	public final static int studyLevelUID = 30;
	public final static int seriesLevelUID = 40;
	public final static int instanceLevelUID = 50;
}
