/*
 * Exercises DicomConverterImpl on the 4x2 test CT. It writes to a file or a stream in PNG, JPEG
 * and GIF, then reads each result back with ImageIO to compare grey levels. The window comes from
 * the header, from the pixels' own span or from the caller. The ROI is given as fractions or
 * millimetres, and output is fitted into a box. Flat images cached under a key must stay apart by
 * crop and by thread. Failures come back as text rather than exceptions.
 */
package pl.com.norsalix.med.dicomDecoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.CT_W400_L40;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.file;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.frame0;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.pixels;

import ij.ImagePlus;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.med.WLTools.WindowLevel;

/**
 * DicomConverterImpl on a 4x2 CT (columns 0.5 mm and rows 1 mm apart, so it is 2 mm square):
 * the convert overloads, and the window, ROI and scaling rules beneath them.
 */
public class DicomConverterTest {

	/**
	 * Fresh for each test, so output files never carry over.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so converter and out start empty in each; tests
	 * that convert twice call out.reset() in between.
	 */
	private final DicomConverterImpl converter = new DicomConverterImpl();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Decodes whatever the last conversion wrote to out.
	 */
	private BufferedImage written() throws IOException {
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void convertsAFileToAnImageFileFittedInTheBox() throws IOException {
		// The out subfolder does not exist yet; the test expects convert to succeed and write
		// there anyway.
		File png = new File(tmp.getRoot(), "out/ct.png");
		String result = new DicomConverterImpl(file("ct.dcm"), png.getPath(), "png", null, 8, 8, null,
				DicomConverterImpl.ROI_WHOLE_IMAGE).convert();

		// An empty string is success; failures come back as a message (see
		// aFileThatCannotBeReadDecodedOrWrittenIsReportedAsText).
		assertEquals("", result);
		BufferedImage img = ImageIO.read(png);
		// The CT is 2 mm square, so fitted into an 8x8 box it fills 8x8 even though it is stored
		// 4x2.
		assertEquals(8, img.getWidth());
		assertEquals(8, img.getHeight());
	}

	@Test
	public void convertsToAStreamWithTheHeaderWindowOrAGivenOne() throws IOException {
		converter.convert(file("ct.dcm"), "png", out, "ct");
		assertArrayEquals(CT_W400_L40, pixels(written()));

		// W2000/L0 in HU spans the stored values 24..2024
		out.reset();
		// With intercept -1024 (stored 864 is HU -160), the window starts at stored 24, so stored
		// 864 maps to (864 - 24) / 2000 * 255 ≈ 107. Stored 0 (HU -1024) lies below the window and
		// gives 0.
		converter.convert(file("ct.dcm"), "png", -1, new WindowLevel(2000.0, 0.0), -1, -1, out, "ct");
		assertArrayEquals(new int[] { 107, 132, 158, 0, 251, 119, 145, 132 }, pixels(written()));
	}

	@Test
	public void cropsToAnRoiGivenAsFractionsOrInMillimetres() throws IOException {
		// Columns 2 and 3 of each row of CT_W400_L40: 255, 0 from the first row and 190, 127 from
		// the second.
		int[] rightHalf = { 255, 0, 190, 127 };
		converter.convert(file("ct.dcm"), "png", -1, null, -1, -1, new double[] { 0.5, 0, 1, 1 }, out, null);
		assertArrayEquals(rightHalf, pixels(written()));

		out.reset();
		// The value 2 is outside 0..1, so this ROI is read in millimetres. On a 2 mm square image,
		// x from 1 to 2 mm is the same right half as the fractions above.
		converter.convert(file("ct.dcm"), "png", -1, null, -1, -1, new double[] { 1, 0, 2, 2 }, out, null);
		assertArrayEquals(rightHalf, pixels(written()));
	}

	@Test
	public void writesJpegAtTheGivenQuality() throws IOException {
		// Format names are accepted in upper case. Quality 100 shows up as a quantisation table of
		// all ones.
		converter.convert(file("ct.dcm"), "JPG", 100, null, -1, -1, out, null);
		assertEquals(4, written().getWidth());
		assertTrue(quantisationAllOnes(out.toByteArray()));

		out.reset();
		// The overload without a format still writes JPEG: quantisationAllOnes would throw without
		// a DQT marker. It also uses a quality below 100.
		converter.convert(file("ct.dcm"), out, null);
		assertEquals(2, written().getHeight());
		assertFalse(quantisationAllOnes(out.toByteArray()));

		// a writer that leaves flushing to the stream (GIF) writes all the same
		out.reset();
		converter.convert(file("ct.dcm"), "gif", -1, null, -1, -1, out, null);
		assertEquals(4, written().getWidth());
	}

	/** The first quantisation table (DQT) of a JPEG holds only ones at quality 100. */
	private static boolean quantisationAllOnes(byte[] jpeg) {
		// Finds the first FF DB marker and skips the marker (2 bytes), the segment length (2) and
		// the precision/table id byte (1), so entries start at i + 5. It then reads 64 one-byte
		// entries.
		for (int i = 0; i + 1 < jpeg.length; i++) {
			if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == 0xdb) {
				for (int k = i + 5; k < i + 5 + 64; k++) {
					if (jpeg[k] != 1) {
						return false;
					}
				}
				return true;
			}
		}
		throw new AssertionError("no DQT");
	}

	@Test
	public void windowModesTakeTheHeaderThePixelsOrTheGivenValues() {
		// WindowLevel's default takes the header's W400/L40 and auto takes the pixels' span. With
		// auto, stored 864 over 0..2000 gives 864 / 2000 * 255 ≈ 110.
		ImagePlus ct = frame0(file("ct.dcm"));
		double[] all = DicomConverterImpl.ROI_WHOLE_IMAGE;
		assertArrayEquals(CT_W400_L40,
				pixels(DicomConverterImpl.getFlatImage(ct, WindowLevel.createDefaultWindowLevel(), -1, -1, all, null)));
		// the pixels span the stored values 0..2000
		assertArrayEquals(new int[] { 110, 135, 161, 0, 255, 122, 148, 135 },
				pixels(DicomConverterImpl.getFlatImage(ct, WindowLevel.createAutoWindowLevel(), -1, -1, all, null)));
		assertArrayEquals(CT_W400_L40,
				pixels(DicomConverterImpl.getFlatImage(ct, new WindowLevel(400.0, 40.0), -1, -1, all, null)));
	}

	@Test
	public void aBoxMatchingTheShapeStillResizesAndEachCropKeepsItsOwnCache() {
		// Rows are 1 mm and columns 0.5 mm apart, so a 4x4 box keeps 4 columns and doubles each
		// row, with nearest-neighbour copies. The corner crop {0, 0, 0.5, 0.5} covers stored 0 and
		// 127 of row 0, stretched to 0, 0, 127, 127. Asking for the whole image again under the
		// same key "k" must not return the corner, so cached entries differ by crop as well as
		// key.
		ImagePlus ct = frame0(file("ct.dcm"));
		double[] whole = { 0, 0, 1, 1 };
		double[] corner = { 0, 0, 0.5, 0.5 };
		BufferedImage first = DicomConverterImpl.getFlatImage(ct, null, 4, 4, whole, "k", "nearest");
		// the pixels are twice as high as wide: 4x2 stored becomes 4x4
		assertArrayEquals(new int[] { 0, 127, 255, 0, 0, 127, 255, 0, 255, 63, 190, 127, 255, 63, 190, 127 }, pixels(first));
		// another crop from the same corner into the same box, then the first again
		assertArrayEquals(new int[] { 0, 0, 127, 127 },
				Arrays.copyOf(pixels(DicomConverterImpl.getFlatImage(ct, null, 4, 4, corner, "k", "nearest")), 4));
		assertArrayEquals(pixels(first), pixels(DicomConverterImpl.getFlatImage(ct, null, 4, 4, whole, "k", "nearest")));
	}

	@Test
	public void twoThreadsWindowingOneCachedImageEachGetTheirOwnWindow() throws Exception {
		// Both threads window the same image under key "k", one with W2000/L0 and one with
		// W400/L40, 2000 times each. Any result with the other thread's window counts as wrong.
		// The last assertion shows the two windows really give different pixels, so a mix-up would
		// be seen.
		ImagePlus ct = frame0(file("ct.dcm"));
		double[] whole = DicomConverterImpl.ROI_WHOLE_IMAGE;
		int[] wide = pixels(DicomConverterImpl.getFlatImage(ct, new WindowLevel(2000.0, 0.0), -1, -1, whole, "k", null));
		Thread other = new Thread(() -> {
			for (int i = 0; i < 2000; i++) {
				DicomConverterImpl.getFlatImage(ct, new WindowLevel(2000.0, 0.0), -1, -1, whole, "k", null);
			}
		});
		other.start();
		int wrong = 0;
		for (int i = 0; i < 2000; i++) {
			if (!Arrays.equals(CT_W400_L40, pixels(DicomConverterImpl.getFlatImage(ct, new WindowLevel(400.0, 40.0), -1, -1, whole, "k", null)))) {
				wrong++;
			}
		}
		other.join();
		assertEquals(0, wrong);
		assertFalse(Arrays.equals(CT_W400_L40, wide));
	}

	@Test
	public void aFileThatCannotBeReadDecodedOrWrittenIsReportedAsText() throws Exception {
		String result = new DicomConverterImpl(new File(tmp.getRoot(), "none.dcm").getPath(),
				new File(tmp.getRoot(), "none.png").getPath(), "png", null, 8, 8, null, DicomConverterImpl.ROI_WHOLE_IMAGE).convert();
		assertTrue(result, result.startsWith("Unable to read/write file"));

		// 12-bit JPEG: no blank image in its place
		String jpeg12 = new File(getClass().getResource("/decode/mf_51.dcm").toURI()).getPath();
		// getFrame would give a blank frame for this file; the conversion must report the failure
		// instead of writing that blank image.
		result = new DicomConverterImpl(jpeg12, new File(tmp.getRoot(), "mf.png").getPath(), "png", null, 8, 8, null,
				DicomConverterImpl.ROI_WHOLE_IMAGE).convert();
		assertTrue(result, result.startsWith("Unable to read/write file"));

		// A file that is not DICOM at all is reported with the same prefix.
		File text = tmp.newFile("text.dcm");
		Files.write(text.toPath(), "not DICOM".getBytes("US-ASCII"));
		result = new DicomConverterImpl(text.getPath(), new File(tmp.getRoot(), "text.png").getPath(), "png", null, 8, 8, null,
				DicomConverterImpl.ROI_WHOLE_IMAGE).convert();
		assertTrue(result, result.startsWith("Unable to read/write file"));

		// no image writer for the format
		result = new DicomConverterImpl(file("ct.dcm"), new File(tmp.getRoot(), "ct.xyz").getPath(), "xyz", null, 8, 8, null,
				DicomConverterImpl.ROI_WHOLE_IMAGE).convert();
		// With no ImageIO writer for the format, the message names the format exactly.
		assertEquals("No image writer for format: xyz", result);
	}

	/** The README's example. */
	@Test
	public void readmeExample() throws IOException {
		String dicomFile = file("ct.dcm");
		File pngFile = new File(tmp.getRoot(), "ct.png");

		DicomImageReaderImpl reader = DicomImageReaderFactory.getDicomImageReader(dicomFile);
		ImagePlus frame = reader.getFrame(0);
		// The frame is still used after the stream is closed, so getFrame has already read what it
		// needs.
		reader.closeDicomStream();
		BufferedImage image = DicomConverterImpl.getFlatImage(frame, new WindowLevel(400.0, 40.0), 512, 512,
				DicomConverterImpl.ROI_WHOLE_IMAGE, null);
		ImageIO.write(image, "png", pngFile);

		// A 2 mm square image fitted into 512x512 comes out 512 high.
		assertEquals(512, ImageIO.read(pngFile).getHeight());
	}
}
