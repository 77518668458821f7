/*
 * Callback that receives the patient name after a file's tags are anonymized.
 */
package pl.com.norsalix.med.anonimization;

public interface AnonymizationObserver {
	
	public void notifySummaryStudyExported(String patientName);

}
