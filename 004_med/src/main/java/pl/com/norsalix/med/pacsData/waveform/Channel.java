/*
 * Holds one channel of a multiplex group: its label and the samples WaveformTagReader picked out
 * of the interleaved data, each stored as a signed 16-bit value whatever the source width.
 */
package pl.com.norsalix.med.pacsData.waveform;

import java.io.Serializable;

public class Channel implements Serializable {
	private static final long serialVersionUID = -8635370359339190930L;

	private String channelLabel;
	private short[] waveformDataForChannel;

	public String getChannelLabel() {
		return channelLabel;
	}

	public void setChannelLabel(String channelLabel) {
		this.channelLabel = channelLabel;
	}

	public short[] getWaveformDataForChannel() {
		return waveformDataForChannel;
	}

	public void setWaveformDataForChannel(short[] waveformDataForChannel) {
		this.waveformDataForChannel = waveformDataForChannel;
	}
}
