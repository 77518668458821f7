/*
 * Tests that FileInfo, built from a DicomTagReader, picks up the transfer syntax, pixel type,
 * frame size, rescale, window or VOI LUT, pixel spacing modes, palette and planar RGB from small
 * test files. A second test hands the FileInfo to ImageJ's FileOpener, with the DICOM stream
 * positioned at a chosen frame, and checks the decoded pixel values.
 */
package pl.com.norsalix.med.dicomReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.io.FileOpener;

import java.io.IOException;

import org.junit.Test;

import pl.com.norsalix.med.dicomReader.FileInfo.PixelSpacingCalibrationMode;
import pl.com.norsalix.med.pacsData.LocalTestSource;

public class FileInfoTest {

	/**
	 * All tags must be read before FileInfo takes its values from the reader.
	 */
	static FileInfo read(String name) throws IOException {
		DicomTagReader tr = new DicomTagReader(LocalTestSource.resource(name));
		tr.ReadAllTags();
		return new FileInfo(tr);
	}

	@Test
	public void fileInfoFromTagReader() throws IOException {
		FileInfo mr = read("mr8.dcm");
		assertEquals("1.2.840.10008.1.2.1", mr.transferSyntaxUid);
		assertEquals(FileInfo.GRAY8, mr.fileType);
		// At one byte per 8-bit gray pixel, 4 bytes per frame means four pixels.
		assertEquals(4, mr.bytesPerFrame);
		assertEquals(2.0, mr.rescaleSlope, 0);
		assertEquals(5.0, mr.rescaleIntercept, 0);
		assertEquals(40.0, mr.windowCenter, 0);
		assertEquals(400.0, mr.windowWidth, 0);
		assertEquals(PixelSpacingCalibrationMode.PIXEL_SPACING, mr.initialPixelSpacingMode);
		assertEquals(0.25, mr.pixelWidth, 0);
		assertEquals(0.5, mr.pixelHeight, 0);
		assertEquals(3.0, mr.pixelDepth, 0);
		assertArrayEquals(new double[] { -10, -20, 30 }, mr.imagePositionPatient, 0);
		assertFalse(mr.isImageOrientationIncorrect());

		FileInfo ct = read("ct16s.dcm");
		assertEquals(FileInfo.GRAY16_SIGNED, ct.fileType);
		assertTrue(ct.whiteIsZero);
		assertEquals(-1024, ct.rescaleIntercept, 0);
		// No window centre in the file leaves the field null; the VOI LUT is used instead.
		assertNull(ct.windowCenter);
		assertEquals(4, ct.getVoiLut().getSize());
		assertEquals(3000, ct.getVoiLut().getMax());
		assertEquals(PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING, ct.initialPixelSpacingMode);
		// No Pixel Spacing attribute, yet pixelWidth comes from the imager pixel spacing.
		assertNull(ct.pixelSpacing);
		assertEquals(0.1, ct.pixelWidth, 0);
		assertTrue(ct.isImagePositionIncorrect());
		assertEquals(12.5, ct.gantryTilt, 0);

		FileInfo xa = read("xa16mf.dcm");
		assertEquals(FileInfo.GRAY16_UNSIGNED, xa.fileType);
		assertEquals(3, xa.numberOfFrames);
		// At two bytes per pixel, 8 bytes per frame means a 2 by 2 frame.
		assertEquals(8, xa.bytesPerFrame);
		assertEquals(PixelSpacingCalibrationMode.PIXEL_SPACING, xa.initialPixelSpacingMode);
		// The default mode is PIXEL_SPACING, while the imager mode gives a different width of 0.4.
		assertEquals(0.4, xa.getPixelSpacing(PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING).pixelWidth, 0);

		FileInfo pal = read("pal8.dcm");
		assertEquals(FileInfo.COLOR8, pal.fileType);
		assertEquals(4, pal.lutSize);
		assertArrayEquals(new byte[] { 0, (byte) 0xff, 0, (byte) 0x80 }, pal.reds);
		assertArrayEquals(new byte[] { 0, 0, 0, (byte) 0xff }, pal.blues);

		FileInfo rgb = read("rgbp.dcm");
		assertEquals(FileInfo.RGB_PLANAR, rgb.fileType);
		// Planar RGB uses three bytes per pixel, so 6 bytes per frame means two pixels.
		assertEquals(6, rgb.bytesPerFrame);
	}

	/**
	 * Real ImageJ reads one frame at the decoder's stream position: nImages and offset must stay
	 * 1 and 0, and the signed type shifts by 32768.
	 */
	@Test
	public void imageJReadsFramesThroughTheFileInfo() throws IOException {
		FileInfo xa = read("xa16mf.dcm");
		// Frames are counted from 0, so skipping 2 × 8 = 16 bytes past the start of the pixel data
		// lands on the third frame.
		xa.getDicomStream().seek(xa.getPixelDataElement().getValueOffset() + 2 * xa.bytesPerFrame);
		// FileOpener reads from inputStream at its current position.
		xa.inputStream = xa.getDicomStream();
		ImagePlus frame = new FileOpener(xa).open(false);
		assertEquals(8, frame.getProcessor().getPixel(0, 0));
		assertEquals(11, frame.getProcessor().getPixel(1, 1));

		FileInfo ct = read("ct16s.dcm");
		ct.getDicomStream().seek(ct.getPixelDataElement().getValueOffset());
		ct.inputStream = ct.getDicomStream();
		ImagePlus signed = new FileOpener(ct).open(false);
		// Stored values of -1000 and 2000 come back shifted by 32768.
		assertEquals(32768 - 1000, signed.getProcessor().getPixel(0, 0));
		assertEquals(32768 + 2000, signed.getProcessor().getPixel(1, 1));
		// Closes the stream that the test opened through the FileInfo.
		ct.closeDicomStream();
	}
}
