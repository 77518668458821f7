/*
 * Sample interpretation codes; group text is matched to these names exactly through valueOf.
 */
package pl.com.norsalix.med.pacsData.waveform;

public enum WaveformSampleInterpretation {
	SB, SS, UB, MB, AB, US
}
