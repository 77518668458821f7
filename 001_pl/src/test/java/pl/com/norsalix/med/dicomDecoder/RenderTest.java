package pl.com.norsalix.med.dicomDecoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.file;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.frame0;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.pixels;

import ij.ImagePlus;

import java.awt.Dimension;

import org.junit.Test;

import pl.com.norsalix.med.WLTools.WLTools;
import pl.com.norsalix.med.WLTools.WindowLevel;
import pl.com.norsalix.med.dicomDecoder.ProcessorOps.ImageByteResult;
import pl.com.norsalix.med.dicomReader.FileInfo;

/**
 * In-memory images rendered with and without their VOI LUT, as images and as bytes, and the
 * digital subtraction of a mask frame.
 */
public class RenderTest {

	private static final double[] ALL = DicomConverterImpl.ROI_WHOLE_IMAGE;

	@Test
	public void rendersWithAndWithoutTheVoiLut() {
		// stored 0..3, VOI LUT 0, 100, 200, 4000; the VOI LUT's window spans 0..4000
		ImagePlus imp = frame0(file("voi.dcm"));
		WindowLevel voiWindow = WLTools.getWL(imp.getProcessor(), null, FileInfo.of(imp));
		assertArrayEquals(new int[] { 0, 6, 12, 255 },
				pixels(DicomConverterImpl.getFlatImage(imp, voiWindow, -1, -1, ALL, null)));
		WindowLevel stored = new WindowLevel(3.0, 1.5);
		assertArrayEquals(new int[] { 0, 63, 127, 255 },
				pixels(DicomConverterImpl.getFlatBufferedImage(imp, stored, -1, -1, ALL, false, null, null, null, null, "nearest")));

		// the caller's size becomes the size written: 4x1 fitted into 8x8
		Dimension dim = new Dimension(8, 8);
		ImageByteResult bytes = DicomConverterImpl.getFlatImageBytes(imp, voiWindow, dim, ALL, true, null);
		assertEquals(new Dimension(8, 2), dim);
		assertEquals(16, bytes.getBytes().length);
		assertTrue(bytes.isUseVoiLut());

		dim = new Dimension(-1, -1);
		bytes = DicomConverterImpl.getFlatImageBytes(imp, stored, dim, ALL, false, null);
		assertEquals(new Dimension(4, 1), dim);
		assertArrayEquals(new byte[] { 0, 63, 127, (byte) 255 }, bytes.getBytes());
		assertFalse(bytes.isUseVoiLut());
	}

	@Test
	public void subtractsTheMaskFrame() {
		// mask 300 300 / 400 400, live the same with 250 at (1,0)
		DicomImageReaderImpl reader = DicomImageReaderFactory.getDicomImageReader(file("dsa.dcm"));
		ImagePlus mask = reader.getFrame(0);
		ImagePlus live = reader.getFrame(1);
		WindowLevel wl = new WindowLevel(200.0, 100.0);
		assertArrayEquals(new int[] { 255, 255, 255, 255 },
				pixels(DicomConverterImpl.getFlatBufferedImage(live, wl, -1, -1, ALL, false, null, null, null, null, null)));
		// what did not change sits at the window's centre, the contrast below it
		assertArrayEquals(new int[] { 126, 63, 126, 126 },
				pixels(DicomConverterImpl.getFlatBufferedImage(live, wl, -1, -1, ALL, false, null, null, mask, null, null)));
	}
}
