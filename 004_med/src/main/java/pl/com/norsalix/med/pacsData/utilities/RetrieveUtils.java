/*
 * Detects whether a DICOM file holds patient or study data that no longer matches what is stored
 * in the database. The path and File overloads build a DicomTagReader and delegate to the core
 * method. That method can load five tags, compares them with the stored Patient and Study values,
 * and closes the reader's stream when asked.
 */
package pl.com.norsalix.med.pacsData.utilities;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.pacsData.Patient;
import pl.com.norsalix.med.pacsData.Study;

public final class RetrieveUtils {
  private static final Logger LOGGER = LoggerFactory.getLogger(RetrieveUtils.class);
  private RetrieveUtils()
  {
    
  }
  /**
   * Returns true if name, patient ID, birth date or accession number differ. The ID counts as
   * matching if it equals either the file's Patient ID or its Other Patient IDs. Any exception is
   * logged and yields false, so a failed read looks unchanged. The finally block closes the stream
   * on both paths when closeDicomStream is set.
   */
  public static boolean isStudyChanged(final Study dbStud, final DicomTagReader dtr, 
      final boolean closeDicomStream, final boolean readTags) throws IOException
  {
    try
    {
      // With readTags false, the caller must already have loaded these tags into dtr.
      if (readTags)
      {
        TreeSet<Integer> tagsSet = new TreeSet<>();
        tagsSet.add(1048592); // (0010,0010) Patient's Name
        tagsSet.add(1048608); // (0010,0020) Patient ID
        tagsSet.add(1052672); // (0010,1000) Other Patient IDs
        tagsSet.add(1048624); // (0010,0030) Patient's Birth Date
        tagsSet.add(524368); // (0008,0050) Accession Number
        dtr.ReadTags(tagsSet);
      }
      Patient patDb = dbStud.getParent();
      String patNameFromPatient = patDb.getPatName();
      Date patientBirthDateFromPatient = patDb.getBirthDate();
      String patIDFromPatient = patDb.getPatID();
      String accNumFromStudy = dbStud.getAccNum();
      
      // Only the name read from the file goes through Patient.unifyPatName. The stored name is
      // compared as it is.
      String patNameFromFile = Patient.unifyPatName(dtr.getStringValueForElement(1048592));
      String patIdFromFile = dtr.getStringValueForElement(1048608);
      String otherPatIdFromFile = dtr.getStringValueForElement(1052672);
      String accNumFromFile = dtr.getStringValueForElement(524368);
      Date patientBirthDateFromFile = Utils.parseDicomDateString(dtr.getStringValueForElement(1048624));
      
      boolean patientNameEquals = equalsTagsValue(patNameFromPatient,patNameFromFile);
      boolean patientIdEquals = equalsTagsValue(patIDFromPatient,patIdFromFile) || equalsTagsValue(patIDFromPatient,otherPatIdFromFile);
      boolean patientBirthDateEquals = equalsTagsValue(patientBirthDateFromPatient,patientBirthDateFromFile);
      boolean accNumEquals = equalsTagsValue(accNumFromStudy,accNumFromFile);
      
      return !patientNameEquals || !patientIdEquals || !patientBirthDateEquals || !accNumEquals;
    } catch (Exception e) {
      LOGGER.error("", e);
    } finally {
      if (closeDicomStream) {
        dtr.closeDicomStream();
      }
    }
    
    return false;
  }
  
  /**
   * Two nulls match, and null against a value does not. Non-null values use equals, so dates must
   * match exactly. For example, "" against null is a mismatch. Each mismatch logs a warning.
   */
  private static boolean equalsTagsValue(Object object1,Object object2)
  {
    boolean comparisonResult = (object1==null && object2==null ||
        object1 !=null && object1.equals(object2));
    if(!comparisonResult)  
      LOGGER.warn("Different values: \"{}\" and \"{}\"",object1,object2);
    return comparisonResult;
  }
  public static boolean isStudyChanged(final Study dbStud, final File file, 
      final boolean closeDicomStream, final boolean readTags) throws IOException
  {
    // A missing file is reported as unchanged, and no reader is created for it.
    if ( !file.exists() )
      return false;
    boolean studyChanged =  isStudyChanged(dbStud, new DicomTagReader(file.getAbsolutePath()), closeDicomStream,  readTags);
    if(studyChanged)
      LOGGER.warn("Not actual data in file {}", file);
    return studyChanged;
  }
  
  public static boolean isStudyChanged(final Study dbStud, final String path, 
      final boolean closeDicomStream, final boolean readTags) throws IOException
  {
    // Builds a File from the path and applies the same existence check.
    return isStudyChanged(dbStud, new File(path), closeDicomStream,  readTags);
  }
  
}
