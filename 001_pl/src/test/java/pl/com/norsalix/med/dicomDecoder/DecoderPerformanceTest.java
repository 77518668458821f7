package pl.com.norsalix.med.dicomDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.file;

import ij.ImagePlus;

import org.junit.Test;

import pl.com.norsalix.med.dicomDecoder.tools.DecoderPerformance;

/** The timing harness decodes frame 0 of each reader it is handed, also of one handed later. */
public class DecoderPerformanceTest {

	@Test
	public void decodesEachReaderItIsHanded() throws InterruptedException {
		DicomImageReaderImpl[] readers = { DicomImageReaderFactory.getDicomImageReader(file("ct.dcm")), null };
		ImagePlus[] images = new ImagePlus[2];
		Thread harness = new Thread(new DecoderPerformance(readers, images));
		harness.start();
		readers[1] = DicomImageReaderFactory.getDicomImageReader(file("dsa.dcm"));
		harness.join(10000);

		assertEquals(4, images[0].getWidth());
		// frame 0 of the XA: the mask 300 300 / 400 400
		assertEquals(300, images[1].getProcessor().get(1, 0));
		assertNull(readers[1]);
	}
}
