/*
 * Rewrites a DICOM file's elements according to anonymizeDataset. Each element's processing is
 * re-run until its new value is not reported as existing by QueryPacs. The first accepted patient
 * ID and study UID, and a series UID for each original series UID, are kept in fields, so later
 * files handled by the same instance receive the same identifiers. SOP instance UIDs are checked
 * but not remembered, and each new one is also written to the media storage SOP instance UID
 * element.
 */
package pl.com.norsalix.med.anonimization;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;

public class SummaryStudyAnonymizer extends Anonymizer {
	private static Logger LOGGER = Logger
			.getLogger(SummaryStudyAnonymizer.class.getName());

	private String patientId;
	private String studyInstaceUid;
	private Map<String, String> seriesInstanceUidMap = new HashMap<>();

	public SummaryStudyAnonymizer(InputStream is) throws IOException {
		super(is);
	}

	/**
	 * Returns true when the candidate value already exists. Patient and study keep only the first
	 * free value, series values are keyed by the original value, and tags not listed here return
	 * false, so the caller's retry loop never runs for them.
	 */
	private boolean checkDuplicationAndSetStudyAttributes(int tag, String newValue, String oldValue) {
		QueryPacs queryPacs = getQueryPacs();
		boolean exist = false;
		switch (tag) {
		case 0x00100020: // Patient ID
			exist = queryPacs.checkPatientExists(newValue);
			if (!exist && patientId == null) {
				patientId = newValue;
			}
			break;
		case 0x0020000D: // Study Instance UID
			exist = queryPacs.checkStudyExists(newValue);
			if (!exist && studyInstaceUid == null) {
				studyInstaceUid = newValue;
			}
			break;
		case 0x0020000E: // Series Instance UID
			exist = queryPacs.checkSeriesExists(newValue);
			if (!exist && !seriesInstanceUidMap.containsKey(oldValue)) {
				seriesInstanceUidMap.put(oldValue, newValue);
			}
			break;
		case 0x00080018: // SOP Instance UID
			return queryPacs.checkSopInstanceExists(newValue);
		}
		return exist;
	}

	void setExportedPatientName(String patientName) {
		this.exportParam.notifySummaryStudyExported(patientName);
	}

	@Override
	protected int anonymize(DicomTagReader tr)
			throws NoSuchAlgorithmException, OperationNotSupportedException {
		// With no anonymization dataset the file is left untouched and zero changes are reported.
		if (anonymizeDataset == null)
			return 0;

		int changedCounter = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("Values changed for file: " + tr.getPath());

		for (MwlElement mwlElem : anonymizeDataset.values()) {

			DicomDataElement d = tr.findElement(mwlElem.getTag());

			// For force-send elements, a missing or null-valued element is recreated with a single
			// space so that processing has an input.
			if (mwlElem.isForceSend()) {
				if (d == null || d.getValue() == null) {
					tr.removeElement(mwlElem.getTag());
					d = tr.put(mwlElem.getTag(), " ");
				}
			} else {
				if (d == null || d.getValue() == null || d.getValue().length() == 0)
					continue;
			}

			String oldVal = d.getValue();
			// Setting the base to the file's value makes processValueSafe start from this file's
			// value rather than from a value left by an earlier file.
			mwlElem.setBaseValue(oldVal);
			mwlElem.processValueSafe();
			String newVal = mwlElem.getValue();
			// regenerate the value until it does not collide with one already in PACS; each pass
			// converts the value just refused, so the md5Modulo conversions give a new one too
			while (checkDuplicationAndSetStudyAttributes(mwlElem.getTag(), newVal, oldVal)) {
				mwlElem.setBaseValue(newVal);
				mwlElem.processValueSafe();
				newVal = mwlElem.getValue();
			}

			switch (mwlElem.getTag()) {
			case 0x00100010: // Patient Name
				setExportedPatientName(newVal);
				d.setValue(newVal);
				break;
			case 0x00100020: // Patient ID
				// The remembered patient ID is written instead of newVal, so every file processed
				// by this instance ends up with the same ID.
				if (patientId != null) {
					d.setValue(patientId);
				}
				break;
			case 0x0020000D: // Study Instance UID
				if (studyInstaceUid != null) {
					d.setValue(studyInstaceUid);
				}
				break;
			case 0x0020000E: // Series Instance UID
				// The lookup uses the original series UID, so files from one series share one
				// replacement and different series get different ones.
				if (seriesInstanceUidMap.containsKey(oldVal)) {
					d.setValue(seriesInstanceUidMap.get(oldVal));
				}
				break;
			case 0x00080018: // SOP Instance UID, given to the Media Storage SOP Instance UID too
				d.setValue(newVal);
				DicomDataElement media = tr.findElement(0x00020003);
				if (media != null)
					media.setValue(newVal);
				break;
			default:
				d.setValue(newVal);
				break;
			}
			sb.append("\n\t'");
			sb.append(oldVal);
			sb.append("' -> '");
			// The value is read back from the file, so the log shows the remembered identifier
			// that was actually written.
			sb.append(tr.findElement(mwlElem.getTag()).getValue());
			sb.append("' (" + mwlElem.getName() + ")");

			// Counts every element that was processed, even when its value ended up unchanged.
			changedCounter++;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(sb.toString());
		}

		return changedCounter;
	}
}
