/*
 * Descriptive header of a waveform: an identifier used as the label plus patient, series, study
 * and acquisition fields, all kept as the raw element strings.
 */
package pl.com.norsalix.med.pacsData.waveform;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class WaveformInfo implements Serializable{
	
	private static final long serialVersionUID = -2291132562245941302L;
	private String label;
	private String patientName;
	private String patientBirthDate;
	private String seriesDescription;
	private String studyDate;
	private String acquisitionDate;
	private String patientID;
	
	/**
	 * Argument order must match the reader's call, label first and patient ID last; a swap still
	 * compiles because every parameter is a String.
	 */
	public WaveformInfo(String label, String patientName, String patientBirthDate, String seriesDescription,
			String studyDate, String acquisitionDate, String patientID) {
		this.label = label;
		this.patientName = patientName;
		this.patientBirthDate = patientBirthDate;
		this.seriesDescription = seriesDescription;
		this.studyDate = studyDate;
		this.acquisitionDate = acquisitionDate;
		this.patientID = patientID;
	}

	/**
	 * Of the getters, only this one is annotated for Jackson.
	 */
	@JsonProperty
	public String getLabel() {
		return label;
	}
	
	/**
	 * The only mutator; every other field is fixed at construction.
	 */
	public void setLabel(String label){
		this.label = label;
	}

	public String getPatientName() {
		return patientName;
	}

	public String getPatientBirthDate() {
		return patientBirthDate;
	}

	public String getSeriesDescription() {
		return seriesDescription;
	}

	public String getStudyDate() {
		return studyDate;
	}

	public String getAcquisitionDate() {
		return acquisitionDate;
	}

	public String getPatientID() {
		return patientID;
	}
}
