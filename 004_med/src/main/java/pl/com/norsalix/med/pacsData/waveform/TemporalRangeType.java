/*
 * Temporal range kinds; annotation text is matched to these names exactly through valueOf.
 */
package pl.com.norsalix.med.pacsData.waveform;

public enum TemporalRangeType {
	POINT, MULTIPOINT, SEGMENT, MULTISEGMENT, BEGIN, END 
}
