/*
 * Reads a DICOM structured report: the root content item through ContentItem, plus patient, study,
 * series and instance attributes and the completion and verification flags. The constructor takes
 * all of these from a DicomTagReader and rejects files whose modality is not SR. write() rebuilds
 * a data set from the stored fields. toString and toHtml render a patient header followed by the
 * content tree, and getContentDateTime combines content date and time for titles.
 */
package pl.com.norsalix.med.dicomReader.structuredReport;

import java.util.Date;

import javax.activation.UnsupportedDataTypeException;
import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.utils.DicomUtils;
import pl.com.norsalix.med.utils.Utils;

public class StructuredReport extends ContentItem  {

	private static final Logger LOGGER = Logger.getLogger(StructuredReport.class.getName());
    /**
     * Shared with CodeSequence, whose string constructor stamps these as the designator and
     * version of codes built in this program.
     */
    public static final String pixelCodingSchemeDesignator        = "PIXEL_TECHNOLOGY";
    public static final String pixelCodingSchemeVersion	        = "0.1";


    public enum CompletionFlag{
        PARTIAL, COMPLETE
    }
	public enum VerificationFlag{
		UNVERIFIED, VERIFIED
	}
	public enum ContinuityOfContent {
		SEPARATE, CONTINUOUS
	}

    /**
     * (0020,0013) Instance Number
     */
    protected int instanceNumber;
	/**
	 * (0020,0011)	Series Number
	 */
	protected int seriesNumber;
    /**
     * (0020,000E) Series Instance UID
     */
    protected String seriesInstanceUID;
    /**
     * (0008,0016) SOP Class UID
     */
    protected String sopClassUID;
    /**
     * (0008,0018) SOP Instance UID
     */
    protected String sopInstanceUID;
    /**
     * (0020,000D) Study Instance UID
     */
    protected String studyInstanceUID;
    /**
     * (0008,0050) Accession Number
     */
    protected String accessionNumber;
	/**
	 * (0020,0010) Study ID
	 */
	protected String studyID;
	/**
	 * (0008,0060) Modality
	 */
	protected String modality;
	/**
	 * (0010,0010) Patient's Name
	 */
	protected String patientName;
	/**
	 * (0010,0020) Patient ID
	 */
	protected String patientID;
	/**
	 * (0010,0040) Patient's Sex
	 */
	protected String patientSex;
	/**
	 * (0010,0030) Patient's Birth Date
	 */
	protected String patientBirthDate;
	/**
	 * (0040,A491)	Completion Flag
	 */
	protected CompletionFlag completionFlag;
	/**
	 * (0040,A493)	Verification Flag
	 */
	protected VerificationFlag verificationFlag;

	/**
	 * (0008,0090)	Referring Physician's Name
	 */
	protected String referringPhysicianName;
	/**
	 * (0008,1030)	Study Description
	 */
	protected String studyDescription;
	/**
	 * (0008,0023)	Content Date
	 */
	protected String contentDate;
	/**
	 * (0008,0033)	Content Time
	 */
	protected String contentTime;

	private String verifyingObserverName;

	/**
	 * Protected no-argument form that leaves every field at its Java default.
	 */
	protected StructuredReport() {

    }

	/**
	 * @param tr input DICOM stream
	 * @throws MissingSectionException
	 * @throws UnsupportedDataTypeException
	 */
    public StructuredReport(DicomTagReader tr) throws MissingSectionException, UnsupportedDataTypeException {
		// The reader is handed to ContentItem(DicomDataSet), so the root item's concept name, type
		// and value are parsed before any header attributes.
		super(tr);

		instanceNumber	    = tr.getIntValueForElement(0x00200013);
		seriesNumber		= tr.getIntValueForElement(0x00200011);
		seriesInstanceUID   = tr.getStringValueForElement(0x0020000E);
		sopClassUID         = tr.getStringValueForElement(0x00080016);
		sopInstanceUID      = tr.getStringValueForElement(0x00080018);
		studyInstanceUID    = tr.getStringValueForElement(0x0020000D);
		accessionNumber		= tr.getStringValueForElement(0x00080050);
		studyID		        = tr.getStringValueForElement(0x00200010);
		modality		    = tr.getStringValueForElement(0x00080060);
		patientName		    = tr.getStringValueForElement(0x00100010);
		patientID		    = tr.getStringValueForElement(0x00100020);
		patientSex		    = tr.getStringValueForElement(0x00100040);
		patientBirthDate	= tr.getStringValueForElement(0x00100030);

		String completingFlagString	= tr.getStringValueForElement(0x0040A491);
		if(completingFlagString!=null && !completingFlagString.isEmpty()){
			// Unlike in ContentItem, valueOf is not wrapped here, so a flag string that is not an
			// exact enum name propagates IllegalArgumentException out of the constructor.
			this.completionFlag	= CompletionFlag.valueOf(completingFlagString);
		}
		String verificationFlagString	= tr.getStringValueForElement(0x0040A493);
		if(verificationFlagString!=null && !verificationFlagString.isEmpty()){
			this.verificationFlag	= VerificationFlag.valueOf(verificationFlagString);
		}
		referringPhysicianName	= tr.getStringValueForElement(0x00080090);
		studyDescription	= tr.getStringValueForElement(0x00081030);
		contentDate = tr.getStringValueForElement(0x00080023);
		contentTime = tr.getStringValueForElement(0x00080033);
		//(0040,A073) Verifying Observer Sequence
		DicomDataSet verifyingObserverSequence = tr.getSubDatasetFromElement(0x0040A073, true);
		if(verifyingObserverSequence!=null) {
			// Recursive lookup is switched on before reading the name, which sits inside an item
			// of the sequence rather than directly in it.
			verifyingObserverSequence.setFindRecursive(true);
			//(0040,A075) Verifying Observer Name
			verifyingObserverName = verifyingObserverSequence.getStringValueForElement(0x0040A075);
		}

		// Checked only after every field is read, and case-insensitively, so "sr" is accepted; any
		// other modality throws UnsupportedDataTypeException naming the file.
		if (!modality.equalsIgnoreCase("SR")) {
			throw new UnsupportedDataTypeException("File '"+tr.getFileName()+"' is not type of StructuredReport (Modality="+modality+")");
		}
	}

	/**
	 * Writes with neither item nor sequence delimiters.
	 */
	public void write(DicomDataSet ds) throws OperationNotSupportedException {
		write(ds,false,false);
	}

	/**
	 * Writes the content tree first, then the File Meta group and the top-level attributes. The
	 * observer name is read by the constructor but is not written here.
	 */
	public void write(DicomDataSet ds,boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
		// Captured once, so Instance Creation Date and Time come from the same instant.
		Date now = new Date();
		super.write(ds,putItemDelims,putSeqDelims);
		//(0002,0000) Group Length

		ds.put(DicomUtils.parseTagString("(0002,0000) Group Length"));
		//(0002,0001) File Meta Information Version
		ds.put(0x00020001, new byte[] { 0, 1 });
		//(0002,0002) Media Storage SOP Class UID, (0002,0003) Media Storage SOP Instance UID
		ds.put(0x00020002, sopClassUID);
		ds.put(0x00020003, sopInstanceUID);
		ds.put(131088, "1.2.840.10008.1.2.1");

		ds.put(0x00080023,contentDate);
		ds.put(0x00080033,contentTime);
		//(0008,0012) Instance Creation Date
		ds.put(0x00080012,DicomUtils.DICOM_DATE_FORMAT.format(now));
		//(0008,0013) Instance Creation Time
		ds.put(0x00080013,DicomUtils.dicomTimeFormat.format(now));
		//(0008,0090) Referring Physician's Name
		ds.put(0x00080090,referringPhysicianName);
		//(0008,1030) Study Description
		ds.put(0x00081030,studyDescription);
		//(0008,1110) Referenced Study Sequence
		DicomDataElement refStudySeq = ds.put(0x00081110);
		//(FFFE,E0DD) Sequence Delimitation Item
		refStudySeq.getSubDataSet().put(0xFFFEE0DD);
		//(0010,0010) Patient's Name
		ds.put(0x00100010,patientName);
		//(0010,0020) Patient's ID
		ds.put(0x00100020,patientID);

		ds.put(0x00100040,patientSex);
		//(0010,0030) Patient's Birth Date
		ds.put(0x00100030,patientBirthDate);
		//(0020,000D) Study Instance UID
		ds.put(0x0020000D,studyInstanceUID);
		//(0008,0050) Accession Number
		ds.put(0x00080050,accessionNumber);
		//(0020,0010) Study ID
		ds.put(0x00200010,studyID);
		//(0008,0060) Modality
		ds.put(0x00080060,	modality);
		//(0020,000e) Series Instance UID
		ds.put(0x0020000E,seriesInstanceUID);
		//(0020,0011) Series Number
		ds.put(0x00200011,seriesNumber);
		//(0008,0016) SOP Class UID
		ds.put(0x00080016,sopClassUID);
		//(0008,0018) SOP Instance UID
		ds.put(0x00080018,sopInstanceUID);
		//(0020,0013) Instance Number
		ds.put(0x00200013,instanceNumber);
		//(0040,A491) Completion Flag, (0040,A493) Verification Flag
		ds.put(0x0040A491,completionFlag,true);
		ds.put(0x0040A493,verificationFlag,true);
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		toString(sb,"\t");
		return sb.toString();
	}
	/**
	 * Falls back to the SOP Instance UID whenever getContentDateTime returns null, that is, when
	 * date or time is missing or does not parse.
	 */
	public String getTitleString(){

		StringBuilder sb = new StringBuilder();
		DateTime contentDateTime = getContentDateTime();
		if(contentDateTime!=null){
			sb.append(contentDateTime.toString(contentDateTime.toString(Utils.dateTimeFormatter)));
		}else{
			sb.append(sopInstanceUID);
		}
		return sb.toString();
	}

	/**
	 * Prints each labelled header field on its own prefixed line, then the content tree via
	 * ContentItem.toString. Null fields appear as the text "null" through StringBuilder.append.
	 */
	public void toString(StringBuilder sb,String prefix){
		final String name = "patientName";
		final String id = "patientID";
		final String birthDate = "patientBirthDate";
		final String completion = "completionFlag";
		final String verf = "verificationFlag";
		final String verfOb = "verifyingObserverName";
		final String continuityOfContent = "continuityOfContent";
		sb.append("\n"+prefix);
		sb.append(name + ": ");
		sb.append(patientName);
		sb.append("\n"+prefix);
		sb.append(id + ": ");
		sb.append(patientID);
		sb.append("\n"+prefix);
		sb.append(birthDate + ": ");
		sb.append(patientBirthDate);
		sb.append("\n"+prefix);
		sb.append(completion + ": ");
		sb.append(completionFlag);
		sb.append("\n"+prefix);
		sb.append(verf + ": ");
		sb.append(verificationFlag);
		sb.append("\n"+prefix);
		sb.append(verfOb + ": ");
		sb.append(verifyingObserverName);
		sb.append("\n"+prefix);
		sb.append(continuityOfContent + ": ");
		sb.append(this.continuityOfContent);
		super.toString(sb,prefix);
	}
	/**
	 * Opens the html and font tags and renders with "<li>" as the line prefix, so each field
	 * becomes a list entry; then it closes html.
	 */
	public String toHtml(){
		StringBuilder sb = new StringBuilder("<html>\n<font face=\"Verdana\">");
		toHtml(sb,"<li>");
		sb.append("\n</html>");
		return sb.toString();
	}
	/**
	 * Fields are escaped before insertion. Patient fields print as "null" when missing, while the
	 * observer line is left out entirely when absent. super.toHtml adds the root concept and value
	 * as one more entry inside the same list.
	 */
	public void toHtml(StringBuilder sb,String prefix){
		sb.append("<ul>");
		sb.append("\n"+prefix);
		final String name = "patientName";
		final String id = "patientID";
		final String birthDate = "patientBirthDate";
		final String verfOb = "verifyingObserverName";
		sb.append("<b>");
		sb.append(name+": ");
		sb.append("</b>");
		sb.append(escapeHtml(patientName));
		sb.append("\n"+prefix);
		sb.append("<b>");
		sb.append(id+": ");
		sb.append("</b>");
		sb.append(escapeHtml(patientID));
		sb.append("\n"+prefix);
		sb.append("<b>");
		sb.append(birthDate+": ");
		sb.append("</b>");
		sb.append(escapeHtml(patientBirthDate));
		if (this.verifyingObserverName != null) {
			sb.append("\n" + prefix);
			sb.append("<b>");
			sb.append(verfOb + ": ");
			sb.append("</b>");
			sb.append(escapeHtml(verifyingObserverName));
		}

		super.toHtml(sb, "<li>");
		sb.append("\n</ul>\n");
	}

	/**
	 * Uses the same entity replacement as CodeSequence: &, <, >, and double and single quotes
	 * become entities, and null passes through.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public DateTime getContentDateTime() {
		try {
			// The content date must be exactly 8 characters, the DICOM YYYYMMDD form; a
			// 10-character value with separators returns null without parsing.
			if (contentDate == null || contentTime == null || contentDate.length() != 8) {
				return null;
			}
			// Date and time are joined into one string, so "YYYYMMDD" plus "HHMMSS" gives 14
			// characters, which are parsed with the shared pattern from Utils. A mismatch throws
			// IllegalArgumentException, which is logged and turned into null.
			return Utils.dicomDateTimePattern.parseDateTime(contentDate + contentTime);
		} catch (IllegalArgumentException e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}
	public synchronized String getPatientName() {
		return patientName;
	}
}
