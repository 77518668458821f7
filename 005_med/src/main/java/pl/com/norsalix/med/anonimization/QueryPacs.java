/*
 * Existence checks by identifier for patients, studies, series and SOP instances, which the
 * anonymizer uses to reject generated values that collide.
 */
package pl.com.norsalix.med.anonimization;

public interface QueryPacs {

    boolean checkPatientExists(String patientId);

    boolean checkStudyExists(String studyInstaceUid);

    boolean checkSeriesExists(String seriesInstanceUid);

    boolean checkSopInstanceExists(String sopInstanceUid);

}
