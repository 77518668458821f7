/*
 * A DicomDataSet made of up to four records, patient, study, series and image, added to
 * subDatasets in that order with null ones skipped, plus the path the search started from.
 */
package pl.com.norsalix.med.dicomReader.dicomData;

public class DicomDirObject extends DicomDataSet {

	private String startPath;

	public DicomDirObject(String startPath, DicomDataSet patientItem, DicomDataSet studyItem, DicomDataSet seriesItem,
			DicomDataSet imageItem) {
		super(false);
		this.startPath = startPath;

		if (patientItem != null) {
			this.subDatasets.add(patientItem);
		}

		if (studyItem != null) {
			this.subDatasets.add(studyItem);
		}

		if (seriesItem != null) {
			this.subDatasets.add(seriesItem);
		}

		if (imageItem != null) {
			this.subDatasets.add(imageItem);
		}

	}

	public String getStartPath() {
		return startPath;
	}

}
