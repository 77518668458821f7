package pl.com.norsalix.med.pacsData.Query;

import java.lang.reflect.Field;
import java.nio.charset.Charset;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

import pl.com.norsalix.exhibeon.configuration.jaxb.QueryParamType;
import pl.com.norsalix.exhibeon.configuration.jaxb.StuIdLocationType;
import pl.com.norsalix.med.epc.PacsConfigTypeValidated;
import pl.com.norsalix.med.pacsData.Patient;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.pattern.PatternStudy;
import pl.com.norsalix.med.pacsData.utilities.Utils;

/**
 * Dataset creator for query operations.
 */
public abstract class QueryDatasetCreator {

  /**
   * Builds the C-FIND identifier for the pattern's query level.
   */
  public abstract DicomObject create(PatternPatient patternPatient);
  
  public abstract DicomObject createPatternDataset(PatternPatient patternPatient, boolean searchLocalized);
  
  /**
   * Add constant query param to {@link DicomObject}
   * 
   * @param patternDataset {@link DicomObject} to which constnat fields will be added
   * @param queryParamType Values of constant query params
   */
  public static void addConstantQueryParams( DicomObject patternDataset , QueryParamType... queryParamType){
    // Empty varargs adds nothing.
    if(queryParamType.length > 0){
      for(QueryParamType qp : queryParamType ){
        // The tag number is hex text, e.g. "00100020" becomes 0x00100020. A non-hex value throws
        // outside the try and stops the remaining params.
        int tag = Integer.parseInt(qp.getTagNumber(),16);
        try{
          Field f;
          // The VR name is resolved by reflection against VR's public static fields after
          // upper-casing, so "lo" gives VR.LO.
          f = VR.class.getField(qp.getVr().toUpperCase());
          VR vr= (VR) f.get(null);
          patternDataset.putString(tag,vr, qp.getTagValue());
        }catch(Throwable e){
          // Any failure in lookup or put only prints and skips this param. The remaining params
          // are still added.
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Adds {@link Tag} for patient level on {@link DicomObject}
   *
   * @param patternDataset the {@link DicomObject} to add values into
   * @param patternPatient {@link PatternPatient} with data to add
   * @param searchLocalized If true - then search field {@link Patient#diacriticPatNameTag} will be set.
   * Otherwise - {@link Tag#PatientName} will be set instead of {@link Patient#diacriticPatNameTag}
   */
  protected static void putPatientLevelFields(DicomObject patternDataset, PatternPatient patternPatient, 
      boolean searchLocalized) {
    // patient level dicom fields
    PatternPatient pat = patternPatient;
    // patient name
    putLocalizedPatientName(patternDataset, patternPatient, searchLocalized);
    //pat id
    patternDataset.putString(Tag.PatientID, VR.LO, pat.getPatID());
    //other pat id
    patternDataset.putString(Tag.OtherPatientIDs, VR.LO,pat.getOtherPatientId());
    //pat birth date
    patternDataset.putString(Tag.PatientBirthDate, VR.DA,patternPatient.getBirthDateQueryString());
    // empty fields
    patternDataset.putNull(Tag.PatientBirthTime, VR.TM);
    // Empty attributes in a C-FIND identifier ask the peer to return them rather than match on
    // them.
    patternDataset.putString(Tag.PatientSex, VR.CS, pat.getPatSex());
    patternDataset.putNull(Tag.IssuerOfPatientID, VR.LO);
    patternDataset.putNull(Tag.NumberOfPatientRelatedStudies, VR.IS);
    patternDataset.putNull(Tag.NumberOfPatientRelatedSeries, VR.IS);
    patternDataset.putNull(Tag.NumberOfPatientRelatedInstances, VR.IS);
  }

  /**
   * Adds {@link Tag} for study level on {@link DicomObject}
   *
   * @param patternDataset the {@link DicomObject} to add values into
   * @param patternPatient {@link PatternPatient} with data to add
   * @param stuIdLocation The location of StuId - set dcm4che tag to StudyID or AcccesionNumber depending on this value
   * @param searchLocalized If true - then search field {@link Patient#diacriticPatNameTag} will be set.
   * Otherwise - {@link Tag#PatientName} will be set instead of {@link Patient#diacriticPatNameTag}
   */
  protected static void putStudyLevelFields(DicomObject patternDataset, PatternPatient patternPatient, 
      StuIdLocationType stuIdLocation, boolean searchLocalized) {
    // study level dicom fields
    patternDataset.putString(Tag.PatientID, VR.LO, patternPatient.getPatID());
    // patient name
    putLocalizedPatientName(patternDataset, patternPatient, searchLocalized);
    PatternStudy stu = patternPatient.getStudy();
    // study date
    patternDataset.putString(Tag.StudyDate, VR.DA, stu.getDateQueryString());
    // study time
    patternDataset.putString(Tag.StudyTime, VR.TM, stu.getTimeQueryString());
    //Stu Id
    String stuIdPattern  =  pl.com.norsalix.med.pacsData.utilities.Utils.formatAsDcm4cheUID(stu.getStuID());
    // Only STUDY_ID puts the ID into StudyID. Any other location, including null, puts it into
    // AccessionNumber.
    if (stuIdLocation == StuIdLocationType.STUDY_ID) {
      patternDataset.putString(Tag.StudyID, VR.SH, stuIdPattern);
    }
    else {
      patternDataset.putString(Tag.AccessionNumber, VR.SH, stuIdPattern);
    }
// Add Accession Number if not set yet
    final String accNum = patternDataset.getString(Tag.AccessionNumber);
      // The pattern's accession number fills AccessionNumber only when the step above left it
      // empty, so in accession location the stu ID wins. getAccNum() must not return null.
      if ((accNum == null || accNum.isEmpty()) && ! stu.getAccNum().isEmpty()){
        patternDataset.putString(Tag.AccessionNumber, VR.SH, stu.getAccNum());
      }
        // uid
    patternDataset.putString(Tag.StudyInstanceUID, VR.UI, stu.getStuInsUID());
    // physician
    patternDataset.putString(Tag.ReferringPhysicianName, VR.PN, pl.com.norsalix.med.pacsData.utilities.Utils.formatAsDcm4cheDescription(stu.getPhysician()));
     // study description
    putLocalizedStudyDescription(patternDataset, patternPatient, searchLocalized);
    // empty fields
    patternDataset.putNull(Tag.PatientAge, VR.AS);
    // Return keys only: these are requested back, not matched.
    patternDataset.putNull(Tag.PatientSize, VR.DS);
    patternDataset.putNull(Tag.PatientWeight, VR.DS);
    patternDataset.putNull(Tag.NumberOfStudyRelatedSeries, VR.IS);
    patternDataset.putNull(Tag.NumberOfStudyRelatedInstances, VR.IS);
    patternDataset.putNull(Tag.ContentDate, VR.DA);
    patternDataset.putNull(Tag.ContentTime, VR.TM);
    patternDataset.putNull(Tag.BodyPartExamined, VR.CS);
    patternDataset.putString(Tag.RequestingService, VR.LO, pl.com.norsalix.med.pacsData.utilities.Utils.formatAsDcm4cheDescription(stu.getRequestingService()));
    patternDataset.putString(Tag.ProtocolName, VR.LO, pl.com.norsalix.med.pacsData.utilities.Utils.formatAsDcm4cheDescription(stu.getProtocolName()));
    patternDataset.putNull(Tag.InstanceAvailability, VR.CS);
    patternDataset.putString(Tag.ModalitiesInStudy, VR.CS, patternPatient.getModalitiesInStudy());
    patternDataset.putNull(Tag.InstitutionName, VR.LO);
    patternDataset.putNull(Tag.InstitutionalDepartmentName, VR.LO);
    patternDataset.putNull(Tag.SOPClassesInStudy, VR.UI);
    
    
    // Study ID issuer is sent as a match key.
    patternDataset.putString(Tag.StudyIDIssuer, VR.LO, patternPatient.getStudyIDIssuer());//query by study ID issuer

  }

  /**
   * Adds {@link Tag} for series level on {@link DicomObject}
   *
   * @param patternDataset the {@link DicomObject} to add values into
   * @param patternPatient {@link PatternPatient} with data to add
   * @param putModalityAsCriteria If modality should be used as a criteria for finding results
   */
  protected static void putSeriesLevelFields(DicomObject patternDataset, PatternPatient patternPatient, boolean putModalityAsCriteria) {
    // series level dicom fields
    patternDataset.putString(Tag.SpecificCharacterSet, VR.CS,patternPatient.getSpecificCharacterSetCode());
    // PatientName here is not localized. At SERIES level and below, the study and patient steps
    // run after this and overwrite it.
    patternDataset.putString(Tag.PatientID, VR.LO, patternPatient.getPatID());
    patternDataset.putString(Tag.PatientName, VR.PN, pl.com.norsalix.med.pacsData.utilities.Utils.formatAsDcm4chePatientUnique(patternPatient.getPatName()));
    patternDataset.putString(Tag.StudyInstanceUID, VR.UI, patternPatient.getStudy().getStuInsUID());
    patternDataset.putString(Tag.SeriesInstanceUID, VR.UI, patternPatient.getStudy().getSerie().getSerInsUID());
    patternDataset.putString(Tag.RequestingService, VR.LO, pl.com.norsalix.med.pacsData.utilities.Utils.formatAsDcm4cheDescription(patternPatient.getStudy().getRequestingService()));
    // When false, Modality becomes a return key instead of a match criterion.
    if (putModalityAsCriteria){
      patternDataset.putString(Tag.Modality, VR.CS, patternPatient.getStudy().getSerie().getModalityString());
    }
    else {
      patternDataset.putNull(Tag.Modality, VR.CS);
    }
    patternDataset.putNull(Tag.SeriesNumber, VR.IS);
    patternDataset.putNull(Tag.SeriesDescription, VR.LO);
    patternDataset.putNull(Tag.BodyPartExamined, VR.LO);
    patternDataset.putNull(Tag.NumberOfSeriesRelatedInstances, VR.IS);
    patternDataset.putString(Tag.ProtocolName, VR.LO, pl.com.norsalix.med.pacsData.utilities.Utils.formatAsDcm4cheDescription(patternPatient.getStudy().getProtocolName()));
    
  }

  /**
   * Adds {@link Tag} for instance level on {@link DicomObject}
   *
   * @param patternDataset the {@link DicomObject} to add values into
   * @param patternPatient {@link PatternPatient} with data to add
   */
  protected static void putInstanceLevelFields(DicomObject patternDataset, PatternPatient patternPatient) {
    // image level dicom fields
    patternDataset.putString(Tag.SpecificCharacterSet, VR.CS,patternPatient.getSpecificCharacterSetCode());
    patternDataset.putString(Tag.PatientID, VR.LO, patternPatient.getPatID());
    patternDataset.putString(Tag.PatientName, VR.PN, pl.com.norsalix.med.pacsData.utilities.Utils.formatAsDcm4chePatientUnique(patternPatient.getPatName()));
    patternDataset.putString(Tag.StudyInstanceUID, VR.UI, patternPatient.getStudy().getStuInsUID());
    patternDataset.putString(Tag.SeriesInstanceUID, VR.UI, patternPatient.getStudy().getSerie().getSerInsUID());
    patternDataset.putString(Tag.SOPInstanceUID, VR.UI, patternPatient.getStudy().getSerie().getInstance().getSOPInsUID());
    // Return keys for the instance level.
    patternDataset.putNull(Tag.InstanceNumber, VR.IS);
    patternDataset.putNull(Tag.SOPClassUID, VR.UI);
    patternDataset.putNull(Tag.NumberOfFrames, VR.IS);
  }


  /**
   * Adds {@link Tag#PatientName} or {@link Patient#diacriticPatNameTag} depending on parameter value.
   *
   * @param patternDataset the {@link DicomObject} to add values into
   * @param patternPatient {@link PatternPatient} with data to add
   * @param searchLocalized If true - then search field {@link Patient#diacriticPatNameTag} will be set.
   * Otherwise - {@link Tag#PatientName} will be set instead of {@link Patient#diacriticPatNameTag}
   */
  protected static void putLocalizedPatientName(DicomObject patternDataset, PatternPatient patternPatient, boolean searchLocalized) {

    String val = patternPatient.getPatName();
    
    // Both branches declare ISO_IR 192 (UTF-8). Exactly one of PatientName and the diacritic tag
    // carries the value, and the other is left empty. The format calls differ only in the first
    // flag.
    if (searchLocalized) {
      patternDataset.putString(Tag.SpecificCharacterSet, VR.CS,"ISO_IR 192");
      
      patternDataset.putNull(Tag.PatientName, VR.PN);
      val = Utils.formatForDcm4cheQuery(val, false, true, false, true, true);
      // Encoded explicitly as UTF-8 to match the ISO_IR 192 declared above.
      byte[] dbytes = val.getBytes(Charset.forName("UTF-8"));
      patternDataset.putBytes(Patient.diacriticPatNameTag, VR.PN,dbytes);
    } else {
      patternDataset.putString(Tag.SpecificCharacterSet, VR.CS,"ISO_IR 192");
      patternDataset.putString(Tag.PatientName, VR.PN, Utils.formatForDcm4cheQuery(val, true, true, false, true, true));
      patternDataset.putNull(Patient.diacriticPatNameTag, VR.PN);
    }
  }

  /**
   * Adds {@link Tag#StudyDescription} or {@link Study#diacriticStudyDescriptionTag} depending on parameter value.
   *
   * @param patternDataset the {@link DicomObject} to add values into
   * @param patternPatient {@link PatternPatient} with data to add
   * @param searchLocalized If true - then search field {@link Study#diacriticStudyDescriptionTag} will be set.
   * Otherwise - {@link Tag#StudyDescription} will be set instead of {@link Study#diacriticStudyDescriptionTag}
   */
  protected static void putLocalizedStudyDescription(DicomObject patternDataset, PatternPatient patternPatient, boolean searchLocalized) {

    String val = patternPatient.getStudy().getStudyDescription();
    
    // Unlike the patient name, the non-localized branch does not set SpecificCharacterSet. The
    // diacritic requesting service tag is left empty in both branches.
    if (searchLocalized) {
      patternDataset.putString(Tag.SpecificCharacterSet, VR.CS,"ISO_IR 192");
      patternDataset.putNull(Tag.StudyDescription, VR.LO);
      val = Utils.formatForDcm4cheQuery(val, false, true, true, true, true);
      byte[] dbytes = val.getBytes(Charset.forName("UTF-8"));
      patternDataset.putBytes(Study.diacriticStudyDescriptionTag, VR.LO,dbytes);
      patternDataset.putNull(Study.diacriticRequestingServiceTag, VR.PN);//not searched in localized mode

    } else {
      patternDataset.putString(Tag.StudyDescription, VR.LO, Utils.formatForDcm4cheQuery(val, true, true, true, true, true));
      patternDataset.putNull(Study.diacriticStudyDescriptionTag, VR.LO);
      patternDataset.putNull(Study.diacriticRequestingServiceTag, VR.PN);
    }
  }
  
  /**
   * Extracts constant query params from the configuration.
   *
   * @param cfg the {@link PacsConfigTypeValidated}
   * @return the constant query params, or an empty array if none can be read
   */
  protected QueryParamType[] extractParamsFromCfg(PacsConfigTypeValidated cfg){
      // Any failure reading the constant params yields an empty array, so no constant params are
      // added.
      try{
        return cfg.getConstantQueryParams().getQueryParam().toArray(new QueryParamType[0]);
      }catch (Throwable e) {
        return new QueryParamType[]{};
      }
  }
}
