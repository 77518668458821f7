/*
 * No-op observer, used by default in Anonymizer, that ignores export notifications.
 */
package pl.com.norsalix.med.anonimization;

public class LazyAnonymizationObserver implements AnonymizationObserver {
	@Override
	public void notifySummaryStudyExported(String patientName) {
	}
}
