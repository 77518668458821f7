/*
 * Anonymization levels, each mapped to the XML driver resource that AnonymizationTools loads;
 * callers pass the constant name as the level.
 */
package pl.com.norsalix.med.anonimization;

public enum AnonymizationType {
	ANONYMIZE_DRIVER_ALL("anonymizeDriverAll.xml"), // anonymize all phi
	ANONYMIZE_DRIVER_PAT_NAME("anonymizeDriverPatName.xml"), // anonymize only patient name
	ANONYMIZE_DRIVER_PAT_NAME_DATE("anonymizeDriverPatNameDate.xml"),
	ANONYMIZE_SER_IUID("anonymizeSerIUID.xml"),
	ANONYMIZE_DRIVER_SUMMARY_STUDY("anonymizeDriverAllStudySummary.xml")
	;
	
	private final String fileName;
	
	private AnonymizationType(String fileName) {
		this.fileName=fileName;
	}
	
	public String getFileName() {
		return fileName;
	}
}
