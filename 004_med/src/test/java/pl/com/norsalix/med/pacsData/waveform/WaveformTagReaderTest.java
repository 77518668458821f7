package pl.com.norsalix.med.pacsData.waveform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.pacsData.LocalTestSource;

/**
 * Reads the ECG fixture and checks how WaveformTagReader splits interleaved samples into channels,
 * and how AnnotationTagReader reads three annotations: free text, a measurement with units and a
 * referenced channel, and a point in time with a sample position and time offset.
 */
public class WaveformTagReaderTest {

	@Test
	public void readsChannelsAndAnnotationsOfAnEcg() throws Exception {
		DicomTagReader tr = new DicomTagReader(LocalTestSource.resource("ecg.dcm"));
		tr.ReadAllTags();

		Waveform waveform = WaveformTagReader.createWaveform(tr);
		WaveformSequenceItem group = waveform.getWaveFormSequence().get(0);
		assertEquals(500, group.getSamplingFrequency());
		// SS marks signed 16-bit samples, which is why the channel data are short arrays holding
		// negative values.
		assertEquals(WaveformSampleInterpretation.SS, group.getWaveformSampleInterpretation());
		assertEquals("Lead II", group.getChannels().get(1).getChannelLabel());
		// samples are stored interleaved: 1,-1,2,-2,3,-3
		assertArrayEquals(new short[] { 1, 2, 3 }, group.getChannels().get(0).getWaveformDataForChannel());
		assertArrayEquals(new short[] { -1, -2, -3 }, group.getChannels().get(1).getWaveformDataForChannel());

		List<WaveformAnnotationSequenceItem> annotations = AnnotationTagReader.createAnnotations(tr);
		assertEquals(3, annotations.size());
		assertEquals("Sinus rhythm", annotations.get(0).getUnformattedTextValue());
		assertEquals("Heart rate", annotations.get(1).getName());
		assertEquals("/min", annotations.get(1).getUnits());
		assertEquals("72", annotations.get(1).getNumericValue());
		// The ordinal is 1-based, so 2 refers to the second channel definition, "Lead II" at list
		// index 1.
		assertEquals(2, annotations.get(1).getReferencedWaveformChannels().get(0).getOrdinalInChannelDefinitionSequence());
		WaveformAnnotationSequenceItem point = annotations.get(2);
		assertEquals(TemporalRangeType.POINT, point.getTemporalRangeType());
		assertEquals(Arrays.asList(2), point.getReferencedSamplePositions());
		// The offset matches sample position 2 at 500 Hz: 2 / 500 = 0.004 s.
		assertEquals(Arrays.asList(0.004), point.getReferencedTimeOffsets());
		// The waveform holds the same three annotations that AnnotationTagReader returned
		// separately.
		assertEquals(3, waveform.getWaveformAnnotationSequence().size());
	}
}
