/*
 * Builds the DICOM query identifier for a patient search pattern and picks which attribute groups
 * to fill from the pattern's query level. The configuration given at construction supplies the
 * default localized-search flag, the study ID location and the constant parameters added to each
 * dataset that has a handled level. The field-filling helpers come from the superclass.
 */
package pl.com.norsalix.med.pacsData.Query;

import org.apache.log4j.Logger;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.epc.PacsConfigTypeValidated;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;

public class QueryDatasetCreatorUniversal extends QueryDatasetCreator {
	private static Logger logger = Logger.getLogger(QueryDatasetCreatorUniversal.class);
	private PacsConfigTypeValidated cfg;

	public QueryDatasetCreatorUniversal(PacsConfigTypeValidated cfg){
		this.cfg = cfg;
	}

	@Override
	public DicomObject create(PatternPatient patternPatient) {
		// Delegates through the private overload so that the localized-search flag comes from the
		// configuration and not from the caller.
		return createPatternDataset(patternPatient);
	}

	private DicomObject createPatternDataset(PatternPatient patternPatient) {
		return createPatternDataset(patternPatient, cfg.isSearchLocalized());
	}

	@Override
	public DicomObject createPatternDataset(PatternPatient patternPatient, boolean searchLocalized) {
		DicomObject patternDataset = new BasicDicomObject();
		// The level is written as the enum constant's name, e.g. STUDY. A null query level throws
		// NullPointerException here, before any branch runs.
		patternDataset.putString(Tag.QueryRetrieveLevel, VR.CS, patternPatient.getQueryLevel().name());

		boolean handled = false;
		// PATIENT and STUDY both get study-level and patient-level fields. SERIES is filled with
		// false as its third argument, and IMAGE gets only instance fields.
		if (patternPatient.getQueryLevel() == PatientDataLevelType.PATIENT || patternPatient.getQueryLevel() == PatientDataLevelType.STUDY) {
			putStudyLevelFields(patternDataset, patternPatient, cfg.getStuIdLocation(), searchLocalized);
			putPatientLevelFields(patternDataset, patternPatient, searchLocalized);	//ToDo: check dla PatientLevel
			handled = true;
		} else if (patternPatient.getQueryLevel() == PatientDataLevelType.SERIES) {
			putSeriesLevelFields(patternDataset, patternPatient, false);
			handled = true;
		} else if (patternPatient.getQueryLevel() == PatientDataLevelType.IMAGE) {
			putInstanceLevelFields(patternDataset, patternPatient);
			handled = true;
		}
		// Constant parameters are added only for handled levels. For any other level the result is
		// null, so callers of create must handle a null dataset.
		if (handled) {
			addConstantQueryParams(patternDataset, extractParamsFromCfg(cfg));
			return patternDataset;
		}
		else {
			logger.warn("Unknown QueryRetrieveLevel: " + patternPatient.getQueryLevel());
			return null;
		}
	}
}
