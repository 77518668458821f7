/*
 * Holds one multiplex group decoded by WaveformTagReader: timing offsets, layout counts, bits per
 * sample, sample interpretation, a label, and one Channel per channel definition. The counts and
 * bits must be set before the channel list is filled, because createChannel reads them to split
 * the interleaved data.
 */
package pl.com.norsalix.med.pacsData.waveform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WaveformSequenceItem implements Serializable{
	
	private static final long serialVersionUID = -6877727232384111638L;
	private int multiplexGroupTimeOffset;
	private int triggerTimeOffset;
	/**
	 * The channel count sets the stride through the interleaved data, and the sample count caps
	 * how many samples each channel keeps.
	 */
	private int numberOfWaveformChannels;
	private int numberOfWaveformSamples;
	private int samplingFrequency;
	/**
	 * Divided by 8 to get bytes per sample: 8 gives 1 byte and 16 gives 2; createChannel returns
	 * null for 0.
	 */
	private int waveformBitsAllocated;
	/**
	 * Null when the source element is absent or empty.
	 */
	private WaveformSampleInterpretation waveformSampleInterpretation;
	private String multiplexGroupLabel;
	/**
	 * Follows channel definition order; an entry is null when createChannel rejects the layout
	 * values.
	 */
	private List<Channel> channels;

	public WaveformSequenceItem() {
		channels = new ArrayList<Channel>();
	}

	public int getMultiplexGroupTimeOffset() {
		return multiplexGroupTimeOffset;
	}

	public void setMultiplexGroupTimeOffset(int multiplexGroupTimeOffset) {
		this.multiplexGroupTimeOffset = multiplexGroupTimeOffset;
	}

	public int getTriggerTimeOffset() {
		return triggerTimeOffset;
	}

	public void setTriggerTimeOffset(int triggerTimeOffset) {
		this.triggerTimeOffset = triggerTimeOffset;
	}

	public int getNumberOfWaveformChannels() {
		return numberOfWaveformChannels;
	}

	public void setNumberOfWaveformChannels(int numberOfWaveformChannels) {
		this.numberOfWaveformChannels = numberOfWaveformChannels;
	}

	public int getNumberOfWaveformSamples() {
		return numberOfWaveformSamples;
	}

	public void setNumberOfWaveformSamples(int numberOfWaveformSamples) {
		this.numberOfWaveformSamples = numberOfWaveformSamples;
	}

	public int getSamplingFrequency() {
		return samplingFrequency;
	}

	public void setSamplingFrequency(int samplingFrequency) {
		this.samplingFrequency = samplingFrequency;
	}

	public int getWaveformBitsAllocated() {
		return waveformBitsAllocated;
	}

	public void setWaveformBitsAllocated(int waveformBitsAllocated) {
		this.waveformBitsAllocated = waveformBitsAllocated;
	}

	public WaveformSampleInterpretation getWaveformSampleInterpretation() {
		return waveformSampleInterpretation;
	}

	public void setWaveformSampleInterpretation(WaveformSampleInterpretation waveformSampleInterpretation) {
		this.waveformSampleInterpretation = waveformSampleInterpretation;
	}

	public String getMultiplexGroupLabel() {
		return multiplexGroupLabel;
	}

	public void setMultiplexGroupLabel(String multiplexGroupLabel) {
		this.multiplexGroupLabel = multiplexGroupLabel;
	}

	public List<Channel> getChannels() {
		return channels;
	}

	public void setChannels(List<Channel> channels) {
		this.channels = channels;
	}
}
