package pl.com.norsalix.med.dicomReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

/**
 * A Key Object Selection document (modality KO): its title, its description text and the SOP
 * Instance UIDs of the instances it selects.
 */
public class KeyObject implements Serializable {

	private static final long serialVersionUID = 4209725188301837263L;

	private String title;
	private String description;
	private List<String> referencedSopInstanceUids = new ArrayList<String>();
	private Date contentDate;
	private Date contentTime;

	public KeyObject(DicomTagReader tr) {
		// (0040,A043) Concept Name Code Sequence -> (0008,0104) Code Meaning
		DicomDataSet conceptName = firstItem(tr, 0x0040A043);
		title = conceptName != null ? conceptName.getStringValueForElement(0x00080104, "") : "";

		// (0040,A730) Content Sequence: the TEXT item (0040,A160) is the description
		StringBuilder text = new StringBuilder();
		for (DicomDataSet item : items(tr, 0x0040A730)) {
			String value = item.getStringValueForElement(0x0040A160, null);
			if (value != null && value.length() > 0) {
				if (text.length() > 0)
					text.append('\n');
				text.append(value);
			}
		}
		description = text.toString();

		// (0040,A375) Current Requested Procedure Evidence Sequence -> (0008,1115) Referenced
		// Series Sequence -> (0008,1199) Referenced SOP Sequence -> (0008,1155)
		for (DicomDataSet study : items(tr, 0x0040A375))
			for (DicomDataSet series : items(study, 0x00081115))
				for (DicomDataSet sop : items(series, 0x00081199)) {
					String uid = sop.getStringValueForElement(0x00081155, null);
					if (uid != null && uid.length() > 0)
						referencedSopInstanceUids.add(uid);
				}
	}

	/**
	 * The item data sets of one sequence, looked up only at the level of ds.
	 */
	private static List<DicomDataSet> items(DicomDataSet ds, int sequenceTag) {
		DicomDataSet sequence = ds.getSubDatasetFromElement(sequenceTag, true);
		return sequence != null ? sequence.getSubDatasets() : new ArrayList<DicomDataSet>();
	}

	private static DicomDataSet firstItem(DicomDataSet ds, int sequenceTag) {
		List<DicomDataSet> list = items(ds, sequenceTag);
		return list.isEmpty() ? null : list.get(0);
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getReferencedSopInstanceUids() {
		return referencedSopInstanceUids;
	}

	public Date getContentDate() {
		return contentDate;
	}

	public void setContentDate(Date contentDate) {
		this.contentDate = contentDate;
	}

	public Date getContentTime() {
		return contentTime;
	}

	public void setContentTime(Date contentTime) {
		this.contentTime = contentTime;
	}
}
