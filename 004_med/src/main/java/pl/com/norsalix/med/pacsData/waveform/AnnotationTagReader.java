/*
 * Builds a waveform's annotation list from the dataset's waveform annotation sequence, producing
 * one WaveformAnnotationSequenceItem per sequence item in the same order. Each item gets its
 * scalar fields set directly and takes units and name from the first item of two nested code
 * sequences. Its four list fields are filled by helpers that append to the lists the item already
 * owns. Date-time strings that fail to parse are logged and skipped.
 */
package pl.com.norsalix.med.pacsData.waveform;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.utils.Utils;

public class AnnotationTagReader {
	
	private static final Logger LOGGER = Logger.getLogger(AnnotationTagReader.class);
	
	/**
	 * Only static helpers exist, so instances are blocked.
	 */
	private AnnotationTagReader(){
	}
	
	public static List<WaveformAnnotationSequenceItem> createAnnotations(DatasetReader datasetReader) {
		// (0040,B020) Waveform Annotation Sequence
		DicomDataElement wfAnnotationSequenceDataElement = datasetReader.getDicomDataElement(0x0040B020);
		
		// A missing sequence gives an empty, mutable list rather than null, so callers can iterate
		// without a check.
		if(wfAnnotationSequenceDataElement==null){
			return new ArrayList<WaveformAnnotationSequenceItem>();
		}
		List<DicomDataSet> items = wfAnnotationSequenceDataElement.getSubDataSet().getSubDatasets();
		
		List<WaveformAnnotationSequenceItem> waveformAnnotationSequences = new ArrayList<WaveformAnnotationSequenceItem>();
		
		for(DicomDataSet dds : items){
			WaveformAnnotationSequenceItem item = createWaveformAnnotationSequenceItem(dds);
			waveformAnnotationSequences.add(item);
		}
		
		return waveformAnnotationSequences;
	}
	
	private static WaveformAnnotationSequenceItem createWaveformAnnotationSequenceItem(DicomDataSet dds) {
		WaveformAnnotationSequenceItem item = new WaveformAnnotationSequenceItem();
		
		// Each annotation item must hold the referenced waveform channels element, because the
		// helper reads its bytes directly.
		createReferencedWaveformChannels(dds, item.getReferencedWaveformChannels());
		
		// (0040,A180) Annotation Group Number
		item.setAnnotationGroupNumber(dds.getIntValueForElement(0x0040A180));
		
		// (0070,0006) Unformatted Text Value
		String unformattedTextValue = dds.getStringValueForElement(0x00700006);
		
		item.setUnformattedTextValue(unformattedTextValue);
		
		// (0040,08EA) Measurement Units Code Sequence
		DicomDataElement measurementUnitsCodeSequenceDE = dds.getDicomDataElement(0x004008EA);
		
		// Only the first item of the code sequence is read; when the sequence is present it must
		// hold at least one item, or get(0) throws.
		if(measurementUnitsCodeSequenceDE!=null){
			// (0008,0100) Code Value
			String units = measurementUnitsCodeSequenceDE.getSubDataSet().getSubDatasets().get(0)
					.getStringValueForElement(0x00080100);
			item.setUnits(units);
		}
		
		// (0040,A043) Concept Name Code Sequence
		DicomDataElement conceptNameCodeSequenceDE = dds.getDicomDataElement(0x0040A043);
		
		if(conceptNameCodeSequenceDE!=null){
			// (0008,0104) Code Meaning
			String name = conceptNameCodeSequenceDE.getSubDataSet().getSubDatasets().get(0)
					.getStringValueForElement(0x00080104);
			item.setName(name);
		}
		
		// (0040,A30A) Numeric Value
		String numericValue = dds.getStringValueForElement(0x0040A30A);
		
		// Empty text counts as absent, so numericValue stays null instead of holding an empty
		// string.
		if(numericValue!=null && !numericValue.isEmpty()){
			item.setNumericValue(numericValue);
		}
		
		// (0040,A130) Temporal Range Type
		String temporalRangeValue = dds.getStringValueForElement(0x0040A130);
		
		// The text must equal a TemporalRangeType constant name exactly; otherwise valueOf throws
		// IllegalArgumentException, which ends the whole annotation read.
		if(temporalRangeValue!=null && !temporalRangeValue.isEmpty()){
			item.setTemporalRangeType(TemporalRangeType.valueOf(temporalRangeValue));
		}
		
		// These three helpers append to the item's own lists and leave them empty when their
		// element is absent.
		createReferencedSamplePositions(dds, item.getReferencedSamplePositions());
		createReferencedTimeOffsets(dds, item.getReferencedTimeOffsets());
		createReferencedDatetime(dds, item.getReferencedDatetime());
		
		return item;
	}
	
	private static void createReferencedDatetime(DicomDataSet dds, List<Long> referencedDatetime) {
		// (0040,A13A) Referenced DateTime
		String[] datetimes = dds.getStringsValueForElement(0x0040A13A, null);
		
		if(datetimes==null){
			return;
		}
		
		for(int i =0; i<datetimes.length;i++){
			
			// Each entry is parsed in its own try, so one bad string is dropped while the rest are
			// kept; list positions can then shift against the raw values.
			try{
				long millis = Utils.dicomDateTimePattern.parseDateTime(datetimes[i]).getMillis();
				referencedDatetime.add(millis);
			}
			catch(Exception e){
				String msg = "Can't parse datetime from string "+datetimes[i] + ", stack trace in debug.";
				LOGGER.warn(msg);
				// The stack trace is logged only at debug level, which keeps the warning to one
				// line.
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug(msg, e);
				}
			}
		}
		
	}

	private static void createReferencedTimeOffsets(DicomDataSet dds, List<Double> referencedTimeOffsets) {
		// (0040,A138) Referenced Time Offsets
		byte[] referencedTimeOffsetsRaw = dds.getBytesForElement(0x0040A138, null);
		
		if(referencedTimeOffsetsRaw==null){
			return;
		}
		
		double[] decimal16Values = Utils.bytes2Decimal16(referencedTimeOffsetsRaw);
		
		for(double d : decimal16Values){
			referencedTimeOffsets.add(d);
		}
		
	}

	private static void createReferencedSamplePositions(DicomDataSet dds, List<Integer> referencedSamplePositions) {
		// (0040,A132) Referenced Sample Positions
		byte[] referencedSamplePositionsRaw = dds.getBytesForElement(0x0040A132, null);
		
		if(referencedSamplePositionsRaw==null){
			return;
		}
		
		int[] int32Values = Utils.bytes2Ints(referencedSamplePositionsRaw);
		
		for(int i : int32Values){
			referencedSamplePositions.add(i);
		}
		
	}

	private static void createReferencedWaveformChannels(DicomDataSet dds, List<ReferencedWaveformChannel> referencedWaveformChannels) {
		// (0040,A0B0) Referenced Waveform Channels, stored as pairs of values
		DicomDataElement referencedWaveformChannelsDE = dds.getDicomDataElement(0x0040A0B0);
		short[] values = Utils.bytes2Shorts(referencedWaveformChannelsDE.getBytes());
		// Values are taken in pairs and a trailing unpaired value is dropped: 5 shorts give 2
		// channels, built from indices 0-1 and 2-3.
		for(int i = 0; i + 1 < values.length; i+=2){
			ReferencedWaveformChannel waveformChannel = new ReferencedWaveformChannel();
			waveformChannel.setOrdinaInWaveformSequence(values[i]);
			waveformChannel.setOrdinalInChannelDefinitionSequence(values[i+1]);
			referencedWaveformChannels.add(waveformChannel);
		}
	}

}
