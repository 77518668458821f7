/*
 * Turns a DICOM dataset into a Waveform. Header strings go into WaveformInfo, each waveform
 * sequence item becomes a WaveformSequenceItem, and each group's interleaved sample bytes are
 * split into one short array per channel. Annotations from AnnotationTagReader are attached last.
 * Two-byte samples are read little-endian and one-byte samples are sign-extended.
 */
package pl.com.norsalix.med.pacsData.waveform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class WaveformTagReader {

	public static Waveform createWaveform(DatasetReader dr) {
		
		WaveformInfo waveformInfo = new WaveformInfo(
				dr.getStringValueForElement(0x00080018), // SOP Instance UID
				dr.getStringValueForElement(0x00100010), // Patient Name
				dr.getStringValueForElement(0x00100030), // Patient Birth Date
				dr.getStringValueForElement(0x0008103E), // Series Description
				dr.getStringValueForElement(0x00080020), // Study Date
				dr.getStringValueForElement(0x00080022), // Acquisition Date
				dr.getStringValueForElement(0x00100020)); // Patient ID
			
		Waveform waveform = new Waveform(waveformInfo);
		
		// (5400,0100) Waveform Sequence
		DicomDataElement multiplexGroupDDE = dr.getDicomDataElement(0x54000100);
		
		// Without the waveform sequence the result is null rather than an empty waveform, and
		// annotations are not read.
		if(multiplexGroupDDE==null){
			return null;
		}
		
		List<DicomDataSet> multiplexGroupDTs = multiplexGroupDDE.getSubDataSet().getSubDatasets();
		
		for(DicomDataSet dds : multiplexGroupDTs){
			WaveformSequenceItem createWaveformSequenceItem = createWaveformSequenceItem(dds);
			waveform.getWaveFormSequence().add(createWaveformSequenceItem);
		}
		
		// Annotations come from the top-level dataset, not from each group, and replace the empty
		// list Waveform starts with.
		waveform.setWaveformAnnotationSequence(AnnotationTagReader.createAnnotations(dr));
		return waveform;
	}

	public static WaveformSequenceItem createWaveformSequenceItem(DicomDataSet dds) {
		
		WaveformSequenceItem item = new WaveformSequenceItem();
		item.setMultiplexGroupTimeOffset(dds.getIntValueForElement(0x00181068)); // Multiplex Group Time Offset
		item.setTriggerTimeOffset(dds.getIntValueForElement(0x00181069)); // Trigger Time Offset
		item.setNumberOfWaveformChannels(dds.getIntValueForElement(0x003A0005)); // Number of Waveform Channels
		item.setNumberOfWaveformSamples(dds.getIntValueForElement(0x003A0010)); // Number of Waveform Samples
		item.setSamplingFrequency(dds.getIntValueForElement(0x003A001A)); // Sampling Frequency
		item.setWaveformBitsAllocated(dds.getIntValueForElement(0x54001004)); // Waveform Bits Allocated
		// (5400,1006) Waveform Sample Interpretation
		String wsiValue = dds.getStringValueForElement(0x54001006);
		if(wsiValue!=null && !wsiValue.isEmpty()){
			item.setWaveformSampleInterpretation(WaveformSampleInterpretation.valueOf(wsiValue));
		}
		// (003A,0020) Multiplex Group Label
		item.setMultiplexGroupLabel(dds.getStringValueForElement(0x003A0020));
		
		// (003A,0200) Channel Definition Sequence
		List<DicomDataSet> channels = dds.getDicomDataElement(0x003A0200).getSubDataSet().getSubDatasets();
		// (5400,1010) Waveform Data
		byte[] waveformSamples = dds.getBytesForElement(0x54001010, null);
		
		// The layout values come from the item, so they must be set above before this loop runs.
		for(int i = 0; i< channels.size(); i++){
			Channel channel = createChannel(channels.get(i), waveformSamples, i, item.getWaveformBitsAllocated(), item.getNumberOfWaveformSamples(), item.getNumberOfWaveformChannels());
			item.getChannels().add(channel);
		}
		
		return item;
	}

	public static Channel createChannel(DicomDataSet dds, byte[] waveFormData, int channelIndex, int bitsAllocated, int numberOfSamples, int numberOfChannels) {
		if(bitsAllocated==0){
			// without bits allocated the sample size is unknown
			return null;
		}
		
		Channel channel = new Channel();
		// (003A,0203) Channel Label
		channel.setChannelLabel(dds.getStringValueForElement(0x003A0203));
		// Integer division: 16 bits give 2 bytes, 8 give 1, and fewer than 8 give 0, which is
		// rejected next.
		int byteSize = bitsAllocated/8;
		if(byteSize <= 0 || numberOfChannels <= 0 || numberOfSamples < 0){
			return null;
		}
		// Bytes between two samples of the same channel; long keeps the products from overflowing
		// int.
		long skipSize = (long) numberOfChannels * byteSize;
		long j = (long) channelIndex * byteSize;
		// Counts the whole samples that fit from j in steps of skipSize: 3 channels of 2 bytes, 20
		// data bytes and channel 2 give skipSize 6, j 4 and (20-4-2)/6+1 = 3 samples at offsets 4,
		// 10 and 16.
		long available = (j + byteSize <= waveFormData.length) ? (waveFormData.length - j - byteSize) / skipSize + 1 : 0;
		// Capped at the declared sample count, so a short data array yields fewer samples instead
		// of reading past its end.
		int sampleCount = (int) Math.min(numberOfSamples, available);
		int k = 0;
		short[] shorts = new short[sampleCount]; 
		
		// samples of all channels are interleaved
		while(k < sampleCount){
			shorts[k] = convert2Short(waveFormData, (int) j, byteSize);
			j+=skipSize;
			k++;
		}
		
		channel.setWaveformDataForChannel(shorts);
		
		return channel;
	}

	/**
	 * Sizes other than 1 or 2 bytes throw, so 24 or 32 bits allocated fail here; a 2-byte sample
	 * 0x34, 0x12 reads as 0x1234.
	 */
	public static short convert2Short(byte[] bytes, int offset, int bytesToGet) {
		if(bytesToGet==1){
			return bytes[offset];
		}
		else if(bytesToGet==2){
			ByteBuffer bb = ByteBuffer.allocate(2);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.put(bytes[offset]);
			bb.put(bytes[offset+1]);
			return bb.getShort(0);
		}
		throw new IllegalArgumentException("Unsupported sampleSize "+bytesToGet);
	}
}
