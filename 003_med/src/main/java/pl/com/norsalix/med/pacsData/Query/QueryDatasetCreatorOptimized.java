package pl.com.norsalix.med.pacsData.Query;

import org.apache.log4j.Logger;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

import pl.com.norsalix.med.epc.PacsConfigTypeValidated;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;

/**
 * Dataset creator for query operations.
 */
public class QueryDatasetCreatorOptimized extends QueryDatasetCreator {

  private static Logger logger = Logger.getLogger(QueryDatasetCreatorOptimized.class);
  private PacsConfigTypeValidated cfg;

  /**
   * Instantiates a new query dataset creator optimised.
   *
   * @param cfg the {@link PacsConfigTypeValidated}
   */
  public QueryDatasetCreatorOptimized(PacsConfigTypeValidated cfg) {
    super();
    this.cfg = cfg;
  }
 
  
  /**
   * Takes searchLocalized from the configuration.
   */
  @Override
  /**
   * Creates a pattern with demographic data
   * to use for findscu queries.<br>
   * Generate fields depending on query level.
   * 
   * @param patternPatient {@link PatternPatient} with data to add
   */
  public DicomObject create(PatternPatient patternPatient) {
    return createPatternDataset(patternPatient);
  }
  

  private DicomObject createPatternDataset(PatternPatient patternPatient) {
    return createPatternDataset(patternPatient, cfg.isSearchLocalized());
  }
  
  @Override
  /**
   * Creates a dataset with demographic data
   * to use for findscu queries.<br>
   * Generate fields depending on query level.
   * 
   * @param patternPatient {@link PatternPatient} with data to add
   * @param searchLocalized True to search in 'ISO_IR 192'
   */
  public DicomObject createPatternDataset(PatternPatient patternPatient, boolean searchLocalized) {

    DicomObject patternDataset = new BasicDicomObject(); 

    // Determine query level based on the value in query level in patternPatient
    // [0008:0052] QueryRetrieveLevel

    switch (patternPatient.getQueryLevel()) {
    // The cases fall through on purpose: each level also fills every level above it. ALL is
    // handled like IMAGE and ROOT like PATIENT. Later steps overwrite shared tags, so PatientName,
    // SpecificCharacterSet (ISO_IR 192), BodyPartExamined (CS) and ProtocolName end with the study
    // or patient level values.
    case ALL:
    case IMAGE: // compose appropriate query for IMAGE level
      putInstanceLevelFields( patternDataset, patternPatient );
      // and go on with filling other fields for superordinate level
    case SERIES:
      // compose appropriate query for SERIES level
      putSeriesLevelFields( patternDataset, patternPatient, true/*putModalityAsCriteria*/ );
      // and go on with filling other fields for superordinate level
    case STUDY:
      // compose appropriate query for STUDY level
      putStudyLevelFields( patternDataset, patternPatient, cfg.getStuIdLocation(), searchLocalized);
      // and go on with filling other fields for superordinate level
    case PATIENT:
    case ROOT:
      // compose appropriate query for PATIENT level
      putPatientLevelFields( patternDataset, patternPatient, searchLocalized);
      break;

    // Any other level gets only QueryRetrieveLevel and the constant params.
    default:
      break;
    }
    // [0008:0052] Query Retrieve Level
    patternDataset.putString(Tag.QueryRetrieveLevel, VR.CS, patternPatient.getQueryLevel().name());

    // Constant params are added last, so they replace any tag set above.
    addConstantQueryParams(patternDataset, extractParamsFromCfg(cfg));
    
    return patternDataset;
  }
}
