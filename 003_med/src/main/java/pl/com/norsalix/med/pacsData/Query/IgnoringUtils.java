/*
 * Filters DICOM data against a process-wide list of ignored SOP class UIDs that is held in a
 * static field and set through the setter. Until that list is set, nothing counts as ignored.
 * Single datasets are checked by their SOP class UID. Study lists lose their matching instances,
 * and each study carries a flag so it is pruned only once. A second overload drops whole studies
 * whose value for a configured tag differs from a constant query value, and removal counts are
 * logged as warnings.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import pl.com.norsalix.exhibeon.configuration.jaxb.ConstantQueryParamsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.exhibeon.configuration.jaxb.QueryParamType;
import pl.com.norsalix.exhibeon.configuration.jaxb.UidListType;
import pl.com.norsalix.med.dicomReader.dicomData.Dcm4cheDataset;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;

/**
 * The Class IgnoringUtils. Here we decide about objects which should be retrieved or not
 */
public class IgnoringUtils{
  
  private static final Logger LOGGER = Logger.getLogger(IgnoringUtils.class);
  
  /** The ignored store scp sop class uids. */
  private static UidListType ignoredStoreScpSopClassUIDs;

  /**
   * Check if ignore object
   *
   * @param datasetReader the dataset reader
   * @return true, if successful
   */
  public static boolean checkIfIgnored(Dcm4cheDataset datasetReader) {
    // The string value of element 0x080016 is the UID that is looked up in the ignore list.
    String sopClassUID = datasetReader.getStringValueForElement(0x08_0016);
    return haveIgnoredStoreScpSopClassUIDs(sopClassUID);
  }
  
  /**
   * Gets the ignored store scp sop class uids.
   *
   * @param scpStoreSopClassUID the scp store sop class uid
   * @return true, if successful
   */
  private static boolean haveIgnoredStoreScpSopClassUIDs(String scpStoreSopClassUID) {
    // When no list has been configured, every object is kept.
    if (ignoredStoreScpSopClassUIDs == null) {
      return false;
    }
    return ignoredStoreScpSopClassUIDs.getUid().contains(scpStoreSopClassUID);
  }

  /**
   * Removes ignored data
   * 
   * @param studiesToCheck the studies list 
   * @throws Exception
   */
  public static void removeIgnoredData(ArrayList<Study> studiesToCheck) throws IOException, Exception {

    // With no configured list the studies are left untouched and none is flagged.
    if (getIgnoredStoreScpSopClassUIDs() == null) {
      return;
    }    
    
    List<String> ignoredStoreScpSopClassUIDs = getIgnoredStoreScpSopClassUIDs().getUid();
    
    // An empty list also returns early, so no study gets its removed flag.
    if (ignoredStoreScpSopClassUIDs.isEmpty()) {
      return;
    }  
    
    int ignoredInstancesCount = 0; 
    for (Study study : studiesToCheck) {
      // Studies pruned in an earlier call are skipped, so calling this again on the same list does
      // not rescan them.
      if (study.isIgnoredDataRemoved()) {
        continue;
      }
      // The study's summary of SOP classes is checked first, and only studies that list at least
      // one ignored class go on to the scan of each instance.
      List<String> sopClassesInStudy = study.getSOPClassesInStudy();
      boolean studyHaveIgnoredSopClass = false;
      for (String ignoredStoreScpSopClassUID : ignoredStoreScpSopClassUIDs) {
        if (sopClassesInStudy.contains(ignoredStoreScpSopClassUID)) {
          studyHaveIgnoredSopClass = true;
          break;
        }
      }
      if (studyHaveIgnoredSopClass) {
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("Study" +  study.getStuInsUID() + " have ignored sop class");
        }
        study.grantSearched(PatientDataLevelType.IMAGE, false);
        ArrayList<Instance> instances = study.getInstanceList(ThumbsOrFramesMode.FramesMode);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Prepare instances list for study: " + study.getStuInsUID() + 
              " with SOPClassesInStudy: " + sopClassesInStudy + " list size " + instances.size());
        }
        for (Instance instance : instances) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("sopClass: " + instance.getSOPClassUID() + " in instance: " + instance.getSOPInsUID());
          }
          // An instance whose own SOP class is ignored is detached from its parent, and only
          // removals that succeed are counted.
          if (ignoredStoreScpSopClassUIDs.contains(instance.getSOPClassUID())) {            
            boolean removeChild = instance.getParent().removeChild(instance);
            if (removeChild) {
              ignoredInstancesCount++;
            } else {
              LOGGER.warn("Can't remove " + instance + " from parent");
            }
          }
        }
        // The flag is set only for studies that had an ignored class, so studies without one are
        // checked again on every call.
        study.setIgnoredDataRemoved(true);
      }      
    }
    // For example, removing 3 instances across 2 studies logs "Ignored instances: 3", and a zero
    // count logs nothing.
    if (ignoredInstancesCount != 0) {
      LOGGER.warn("Ignored instances: " + ignoredInstancesCount);
    }
  } 
  
  /**
   * Gets the ignored store scp sop class uids.
   *
   * @return the ignoredStoreScpSopClassUIDs
   */
  public static UidListType getIgnoredStoreScpSopClassUIDs() {
    return ignoredStoreScpSopClassUIDs;
  }

  /**
   * Sets the ignored store scp sop class uids.
   *
   * @param ignoredStoreScpSopClassUIDs the ignoredStoreScpSopClassUIDs to set
   */
  public static void setIgnoredStoreScpSopClassUIDs(UidListType ignoredStoreScpSopClassUIDs) {
    IgnoringUtils.ignoredStoreScpSopClassUIDs = ignoredStoreScpSopClassUIDs;
  }

  /**
   * Removes ignored data
   * 
   * @param constantQueryParams
   * @param studyList
   */
  public static void removeIgnoredData(ConstantQueryParamsType constantQueryParams, ArrayList<Study> studyList) {
    // A null parameter set means no constant filtering is applied.
    if(constantQueryParams == null){
      return;
    }
    List<QueryParamType> params = constantQueryParams.getQueryParam();
    int ignoredCount = 0; 
    for (QueryParamType param : params) {
      for (Study study : studyList) {
        String val = study.getPropertyByTag(param.getTagNumber());
        // A study is removed when it has a value for the tag, the parameter value is non-empty,
        // and the two differ. With a parameter value "CT", a study holding "MR" is removed, while
        // a study with no value, or a parameter with an empty value, keeps it.
        if(val != null && !param.getTagValue().isEmpty() && !param.getTagValue().equals(val)){
            DicomData source = study.getParentSource();
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug(" to badanie trzeba usunac " + study);
            }
            // Removal goes through the study's source, which is given the study's parent together
            // with the study.
            source.removeChild(study.getParent(), study);
            ignoredCount++;
        }
      }
    }
    if (ignoredCount != 0) {
      LOGGER.warn("Ignored studies: " + ignoredCount);
    }
  } 
}
