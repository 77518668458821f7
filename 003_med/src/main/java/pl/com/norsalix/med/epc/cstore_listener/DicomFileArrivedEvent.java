/*
 * Bundles a received DICOM file with the study, series and SOP instance UIDs read from its dataset
 * and the remote AE title of its association, for delivery to DicomFileArrivedListener.
 */
package pl.com.norsalix.med.epc.cstore_listener;

import java.io.File;

import org.dcm4che2.net.Association;

import pl.com.norsalix.med.dicomReader.dicomData.Dcm4cheDataset;

public class DicomFileArrivedEvent{
	
	private File file;
	private String studyInstanceUID;
	private String seriesInstanceUID;
	private String sopInstanceUID;
	private String source;
	
	
	/**
	 * Both datasetReader and as must be non-null, since each is dereferenced here.
	 */
	public DicomFileArrivedEvent(Dcm4cheDataset datasetReader, File file, Association as) {
		super();
		this.file = file;
		// These constants are the DICOM tags for Study, Series and SOP Instance UID, matching the
		// fields they fill.
		this.studyInstanceUID = datasetReader.getStringValueForElement(0x0020000D);
		this.seriesInstanceUID = datasetReader.getStringValueForElement(0x0020000E);
		this.sopInstanceUID = datasetReader.getStringValueForElement(0x00080018);
		
		setSource(sourceString(as));
	}
	
	private String sourceString(Association as)
	{
		return as.getRemoteAET();
	}

	public File getFile() {
		return file;
	}

	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}

	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	public String getSopInstanceUID() {
		return sopInstanceUID;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}
	
}
