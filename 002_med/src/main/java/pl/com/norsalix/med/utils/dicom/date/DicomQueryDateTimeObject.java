package pl.com.norsalix.med.utils.dicom.date;

import java.io.Serializable;

/**
 * 
 * Obiekt reprezentujacy date i czas zapytania DICOM
 *
 */
public class DicomQueryDateTimeObject implements Serializable {
	private static final long serialVersionUID = -8297439487654071206L;

	/**
	 * A DICOM date range built by DicomDateParser.parse, such as 20120101-20121231 or -20120131.
	 */
	String dicomQueryDate;

	/**
	 * Empty, or an HHmmss range such as 143000-143100.
	 */
	String dicomQueryTime;

	/**
	 * @return the dicomQueryDate
	 */
	public String getDicomQueryDate() {
		return dicomQueryDate;
	}

	/**
	 * @param dicomQueryDate the dicomQueryDate to set
	 */
	public void setDicomQueryDate(String dicomQueryDate) {
		this.dicomQueryDate = dicomQueryDate;
	}

	/**
	 * @return the dicomQueryTime
	 */
	public String getDicomQueryTime() {
		return dicomQueryTime;
	}

	/**
	 * @param dicomQueryTime the dicomQueryTime to set
	 */
	public void setDicomQueryTime(String dicomQueryTime) {
		this.dicomQueryTime = dicomQueryTime;
	}

}
