/*
 * Holds one decoded annotation as filled by AnnotationTagReader. Its four list fields are created
 * in the constructor and have getters but no setters, so they are filled by adding to the returned
 * live lists. The scalar fields stay null or zero when their source element is missing or empty.
 */
package pl.com.norsalix.med.pacsData.waveform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WaveformAnnotationSequenceItem implements Serializable{

	private static final long serialVersionUID = 4500793496706123994L;
	private List<ReferencedWaveformChannel> referencedWaveformChannels;
	private int annotationGroupNumber;
	private String unformattedTextValue;
	private String units;
	private String name;
	/**
	 * Kept as the element text, not parsed to a number.
	 */
	private String numericValue;
	private TemporalRangeType temporalRangeType;
	/**
	 * Sample positions, time offsets and date-times come from three separate elements, so any of
	 * these lists may be empty while the others are filled.
	 */
	private List<Integer> referencedSamplePositions;
	private List<Double> referencedTimeOffsets;
	/**
	 * Epoch milliseconds from the date-time element; entries that fail to parse are absent.
	 */
	private List<Long> referencedDatetime;
	
	public WaveformAnnotationSequenceItem() {
		// The lists are never null, so the reader's helpers can append without checks.
		referencedWaveformChannels = new ArrayList<ReferencedWaveformChannel>();
		referencedSamplePositions = new ArrayList<Integer>();
		referencedTimeOffsets = new ArrayList<Double>();
		referencedDatetime = new ArrayList<Long>();
	}
	
	public List<ReferencedWaveformChannel> getReferencedWaveformChannels() {
		return referencedWaveformChannels;
	}

	public int getAnnotationGroupNumber() {
		return annotationGroupNumber;
	}

	public void setAnnotationGroupNumber(int annotationGroupNumber) {
		this.annotationGroupNumber = annotationGroupNumber;
	}

	public String getUnformattedTextValue() {
		return unformattedTextValue;
	}

	public void setUnformattedTextValue(String unformattedTextValue) {
		this.unformattedTextValue = unformattedTextValue;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumericValue() {
		return numericValue;
	}

	public void setNumericValue(String numericValue) {
		this.numericValue = numericValue;
	}

	public TemporalRangeType getTemporalRangeType() {
		return temporalRangeType;
	}

	public void setTemporalRangeType(TemporalRangeType temporalRangeType) {
		this.temporalRangeType = temporalRangeType;
	}

	public List<Integer> getReferencedSamplePositions() {
		return referencedSamplePositions;
	}

	public List<Double> getReferencedTimeOffsets() {
		return referencedTimeOffsets;
	}

	public List<Long> getReferencedDatetime() {
		return referencedDatetime;
	}
	
}
