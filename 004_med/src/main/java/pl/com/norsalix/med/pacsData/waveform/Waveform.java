/*
 * Root result of WaveformTagReader.createWaveform, grouping fixed header info with a list of
 * multiplex groups and a list of annotations; only the info getter carries @JsonProperty.
 */
package pl.com.norsalix.med.pacsData.waveform;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Waveform implements Serializable{

	private static final long serialVersionUID = 8901811640242839773L;
	private WaveformInfo waveformInfo;
	
	/**
	 * Both lists start empty and the getters return the live lists: the reader appends groups in
	 * place but replaces the annotation list through its setter.
	 */
	private List<WaveformSequenceItem> waveFormSequence = new ArrayList<WaveformSequenceItem>();
	private List<WaveformAnnotationSequenceItem> waveformAnnotationSequence = new ArrayList<WaveformAnnotationSequenceItem>();
	
	/**
	 * There is no setter for the info, so it is fixed here.
	 */
	public Waveform(WaveformInfo waveformInfo) {
		this.waveformInfo = waveformInfo;
	}

	public List<WaveformSequenceItem> getWaveFormSequence() {
		return waveFormSequence;
	}

	public void setWaveFormSequence(List<WaveformSequenceItem> waveFormSequence) {
		this.waveFormSequence = waveFormSequence;
	}

	public List<WaveformAnnotationSequenceItem> getWaveformAnnotationSequence() {
		return waveformAnnotationSequence;
	}

	public void setWaveformAnnotationSequence(List<WaveformAnnotationSequenceItem> waveformAnnotationSequence) {
		this.waveformAnnotationSequence = waveformAnnotationSequence;
	}

	@JsonProperty
	public WaveformInfo getWaveformInfo() {
		return waveformInfo;
	}

}
