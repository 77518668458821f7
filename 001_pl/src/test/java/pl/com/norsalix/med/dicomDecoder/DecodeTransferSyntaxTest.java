/*
 * Checks that the DICOM reader turns each test file, in each transfer syntax, into the same
 * samples as an uncompressed original, whose values are rebuilt here from formulas by grid and mf.
 * The Enclosed runner runs both nested classes. Frames decodes one frame per parameter row and
 * compares it sample by sample within a tolerance, reading values through pixels. Others checks
 * what comes with a frame: its colour model, inverted LUT and window. It also checks how
 * unsupported or cut-short data is reported, that no error is logged, and the bytes that saving a
 * frame writes.
 */
package pl.com.norsalix.med.dicomDecoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Frames decoded per transfer syntax, compared with the pixels of the uncompressed originals
 * (files and commands: src/test/resources/decode/make.sh).
 */
@RunWith(Enclosed.class)
public class DecodeTransferSyntaxTest {

	/**
	 * Fills the array row by row, index y * w + x, so in an 8-wide grid the pixel at x=3, y=2
	 * lands at 19; this matches the order pixels reads an ImageProcessor in.
	 */
	static int[] grid(int w, int h, IntBinaryOperator value) {
		int[] v = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				v[y * w + x] = value.applyAsInt(x, y);
		return v;
	}

	/**
	 * Each frame differs from the next by 1000, so decoding the wrong frame fails. For example,
	 * frame 2 at x=1, y=1 is 100 + 10 + 2000 = 2110.
	 */
	static int[] mf(int f) {
		return grid(8, 8, (x, y) -> x * 100 + y * 10 + f * 1000);
	}

	/**
	 * The largest value, at x=7, y=7, is 56000 + 6300 + (49 % 5) * 13 = 62352, which fits in 16
	 * unsigned bits. The (x * y) % 5 term breaks the plain gradient.
	 */
	static final int[] G16 = grid(8, 8, (x, y) -> x * 8000 + y * 900 + (x * y) % 5 * 13);
	/**
	 * Stays within 8 bits: at most 7 * 30 + 7 * 4 = 238.
	 */
	static final int[] G8 = grid(8, 8, (x, y) -> x * 30 + y * 4);
	/** -32768, -1000, -1, 0, 1, 1000, 32767, -2 stored, as ImageJ holds them: +32768 */
	static final int[] S16 = { 0, 31768, 32767, 32768, 32769, 33768, 65535, 32766 };
	/**
	 * Covers both ends of the 8-bit range, 0 and 255.
	 */
	static final int[] M1 = { 0, 1, 2, 3, 100, 200, 254, 255 };
	/** R, G, B of each pixel */
	static final int[] RGB = { 0xc0, 0x20, 0x20, 0x20, 0xc0, 0x20, 0x20, 0x20, 0xc0, 0x80, 0x80, 0x80, 0x40, 0x60, 0x80, 0xff, 0, 0, 0,
			0xff, 0, 0, 0, 0xff, 0x10, 0x20, 0x30, 0xfe, 0xfd, 0xfc };
	/**
	 * Palette indices 0..3. Others reads entries 1 and 3 of the colour model decoded with them.
	 */
	static final int[] PAL = { 0, 1, 2, 3, 3, 2, 1, 0 };

	/**
	 * Reads from the classpath folder /decode; for a name that is not there, getResource returns
	 * null and toURI throws NullPointerException.
	 */
	static DicomImageReaderImpl reader(String name) throws Exception {
		return DicomImageReaderFactory.getDicomImageReader(new File(DecodeTransferSyntaxTest.class.getResource("/decode/" + name).toURI()));
	}

	/** The stored values, or R, G, B of each pixel of an RGB image. */
	static int[] pixels(ImagePlus imp) {
		// For colour, getRGB fills three byte planes that are then interleaved as R, G, B per
		// pixel: v[i] comes from plane i % 3 of pixel i / 3, so i=4 is the green of pixel 1. The &
		// 0xff turns signed bytes into 0..255.
		ImageProcessor ip = imp.getProcessor();
		if (ip instanceof ColorProcessor) {
			byte[][] rgb = new byte[3][ip.getPixelCount()];
			((ColorProcessor) ip).getRGB(rgb[0], rgb[1], rgb[2]);
			int[] v = new int[3 * rgb[0].length];
			for (int i = 0; i < v.length; i++)
				v[i] = rgb[i % 3][i / 3] & 0xff;
			return v;
		}
		// For grey images, get returns the stored value as ImageJ holds it, e.g. signed 16-bit
		// data shifted by +32768 as in S16.
		int[] v = new int[ip.getPixelCount()];
		for (int i = 0; i < v.length; i++)
			v[i] = ip.get(i);
		return v;
	}

	/**
	 * Each row of cases becomes the four constructor arguments, and the test name shows the file
	 * and frame.
	 */
	@RunWith(Parameterized.class)
	public static class Frames {

		@Parameters(name = "{0} frame {1}")
		public static Object[][] cases() {
			// A tolerance of 0 demands exact samples. The larger ones belong to the lossy or
			// near-lossless files. mf.dcm appears twice to cover both frame 0 and frame 2.
			return new Object[][] {
				// file, frame, pixels of the original, largest difference allowed
				{ "g16.dcm", 0, G16, 0 }, // implicit VR little endian
				{ "g16_bare.dcm", 0, G16, 0 }, // no meta group
				{ "g16_el.dcm", 0, G16, 0 },
				{ "g16_eb.dcm", 0, G16, 0 },
				{ "g16_df.dcm", 0, G16, 0 }, // deflated
				{ "g16_rle.dcm", 0, G16, 0 },
				{ "g16_57.dcm", 0, G16, 0 },
				{ "g16_70.dcm", 0, G16, 0 },
				{ "g16_80.dcm", 0, G16, 0 },
				{ "g16_81.dcm", 0, G16, 2 }, // near-lossless, maximum deviation 2
				{ "g16_90.dcm", 0, G16, 0 },
				{ "g16_91.dcm", 0, G16, 64 },
				{ "g8.dcm", 0, G8, 0 },
				{ "g8_50.dcm", 0, G8, 3 },
				{ "g8_57.dcm", 0, G8, 0 },
				{ "g8_70.dcm", 0, G8, 0 },
				{ "g8_80.dcm", 0, G8, 0 },
				{ "s16.dcm", 0, S16, 0 },
				{ "m1.dcm", 0, M1, 0 },
				{ "rgb.dcm", 0, RGB, 0 },
				{ "rgb_50.dcm", 0, RGB, 2 }, // rows of 15 bytes, which the JPEG loader pads to 16
				{ "rgb_57.dcm", 0, RGB, 0 }, // three components, predictor 6
				{ "rgb_80.dcm", 0, RGB, 0 },
				{ "pal.dcm", 0, PAL, 0 },
				{ "mf.dcm", 0, mf(0), 0 },
				{ "mf.dcm", 2, mf(2), 0 },
				{ "mf_70.dcm", 2, mf(2), 0 },
				{ "mf_90.dcm", 2, mf(2), 0 },
			};
		}

		private final String file;
		private final int frame;
		private final int[] expected;
		private final int tolerance;

		public Frames(String file, int frame, int[] expected, int tolerance) {
			this.file = file;
			this.frame = frame;
			this.expected = expected;
			this.tolerance = tolerance;
		}

		/**
		 * Sizes are compared first so a frame of the wrong size fails before indexing. Each sample
		 * may then differ by at most tolerance, e.g. in g16_81 a decoded 8002 against an expected
		 * 8000 passes with tolerance 2.
		 */
		@Test
		public void decodesThePixelsOfTheOriginal() throws Exception {
			int[] actual = pixels(reader(file).getFrame(frame));
			assertEquals("sample count", expected.length, actual.length);
			for (int i = 0; i < expected.length; i++) {
				if (Math.abs(actual[i] - expected[i]) > tolerance)
					fail("sample " + i + ": expected " + expected[i] + " but was " + actual[i]);
			}
		}
	}

	/**
	 * Single checks that do not fit the one-file-one-frame table.
	 */
	public static class Others {

		/**
		 * A fresh folder for each test, removed afterwards; savesTheStoredBytesOfAFrame writes
		 * into it.
		 */
		@Rule
		public TemporaryFolder tmp = new TemporaryFolder();

		@Test
		public void framesComeWithTheirColoursAndWindow() throws Exception {
			// The cast requires an indexed colour model for palette data; any other model throws
			// ClassCastException.
			IndexColorModel palette = (IndexColorModel) reader("pal.dcm").getFrame(0).getProcessor().getColorModel();
			assertEquals(0xff, palette.getRed(1));
			assertEquals(0x30, palette.getBlue(3));
			assertTrue(reader("m1.dcm").getFrame(0).getProcessor().isInvertedLut());
			// window centre 0, width 2000 of signed data, held +32768
			ImageProcessor signed = reader("s16.dcm").getFrame(0).getProcessor();
			// Centre 0, width 2000 spans -1000..1000 in signed values, which is 31768..33768 once
			// shifted by +32768.
			assertEquals(31768, signed.getMin(), 0);
			assertEquals(33768, signed.getMax(), 0);
		}

		@Test
		public void jpegExtended12BitFailsWithAClearMessage() throws Throwable {
			// getFrameUncaught lets the IOException out with its message, while getFrame(1) on the
			// same reader gives a blank frame of EMPTYIMAGESIZE width instead of throwing.
			DicomImageReaderImpl reader = reader("mf_51.dcm");
			try {
				reader.getFrameUncaught(0);
				fail("12-bit JPEG decoded");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("12-bit"));
			}
			ImagePlus blank = reader.getFrame(1);
			assertEquals(DicomImageReaderImpl.EMPTYIMAGESIZE, blank.getWidth());
		}

		/** flat_70.dcm has a Huffman table of one code, which decodes exactly with no error reported. */
		@Test
		public void losslessWithASmallTableReportsNoError() throws Exception {
			// Collects every message logged to the LosslessReader logger while the frame is
			// decoded. The handler is removed in finally so a failing assertion does not leave it
			// attached for later tests.
			List<String> errors = new ArrayList<String>();
			Handler handler = new Handler() {
				public void publish(LogRecord r) { errors.add(r.getMessage()); }
				public void flush() {}
				public void close() {}
			};
			Logger log = Logger.getLogger("LosslessReader");
			log.addHandler(handler);
			try {
				assertArrayEquals(new int[] { 5, 5, 5, 5, 5, 5, 5, 5 }, pixels(reader("flat_70.dcm").getFrame(0)));
			} finally {
				log.removeHandler(handler);
			}
			assertEquals(new ArrayList<String>(), errors);
		}

		/** cut_70.dcm ends after its SOI marker and a comment: decoding ends at the end of the data. */
		@Test(timeout = 20000)
		public void losslessCutShortGivesABlankFrame() throws Exception {
			// The timeout of 20 seconds turns a decoder that never stops at the end of the data
			// into a failure rather than a hang.
			assertEquals(DicomImageReaderImpl.EMPTYIMAGESIZE, reader("cut_70.dcm").getFrame(0).getWidth());
		}

		@Test
		public void mpeg2FailsAsNotImplemented() throws Throwable {
			try {
				reader("mpg.dcm").getFrameUncaught(0);
				fail("MPEG-2 decoded");
			} catch (IOException e) {
				assertEquals("Method not implemented", e.getMessage());
			}
		}

		@Test
		public void savesTheStoredBytesOfAFrame() throws Exception {
			// Frame 1 of mf.dcm is written to mf.dcm_01.dat as its stored little-endian 16-bit
			// words. Joining bytes 0xE8, 0x03 gives 0x03E8 = 1000, which is mf(1) at x=0, y=0.
			String dir = tmp.getRoot().getPath();
			assertTrue(reader("mf.dcm").savePixelDataToFile(dir, 1));
			byte[] raw = Files.readAllBytes(new File(dir, "mf.dcm_01.dat").toPath());
			int[] words = new int[raw.length / 2];
			for (int i = 0; i < words.length; i++)
				words[i] = (raw[2 * i] & 0xff) | (raw[2 * i + 1] & 0xff) << 8;
			assertArrayEquals(mf(1), words);

			// For a JPEG-compressed file the saved data keeps its compressed form, so the file
			// starts with the JPEG start-of-image marker 0xFFD8.
			assertTrue(reader("g16_70.dcm").savePixelDataToFile(dir));
			byte[] jpeg = Files.readAllBytes(new File(dir, "g16_70.dcm.jpg").toPath());
			assertEquals(0xFFD8, (jpeg[0] & 0xff) << 8 | (jpeg[1] & 0xff));
		}
	}
}
