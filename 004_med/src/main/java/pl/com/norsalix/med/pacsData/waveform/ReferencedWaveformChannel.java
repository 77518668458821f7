/*
 * Holds one pair of 16-bit values from an annotation's referenced waveform channels element;
 * AnnotationTagReader stores the first value of each pair in ordinaInWaveformSequence and the
 * second in ordinalInChannelDefinitionSequence, sign-extended to int.
 */
package pl.com.norsalix.med.pacsData.waveform;

import java.io.Serializable;

public class ReferencedWaveformChannel implements Serializable{
	private static final long serialVersionUID = -9055483462013187257L;
	private int ordinaInWaveformSequence;
	private int ordinalInChannelDefinitionSequence;

	public int getOrdinaInWaveformSequence() {
		return ordinaInWaveformSequence;
	}

	public void setOrdinaInWaveformSequence(int ordinaInWaveformSequence) {
		this.ordinaInWaveformSequence = ordinaInWaveformSequence;
	}

	public int getOrdinalInChannelDefinitionSequence() {
		return ordinalInChannelDefinitionSequence;
	}

	public void setOrdinalInChannelDefinitionSequence(int ordinalInChannelDefinitionSequence) {
		this.ordinalInChannelDefinitionSequence = ordinalInChannelDefinitionSequence;
	}
}
