/*
 * Converts frames taken from a tree built by TestFiles.instance and compares the written PNG grey
 * levels. It checks that the frame's pixels and overlay are decoded when first used and that flips
 * change what is converted next. For a multi-frame file, each frame must draw its own part of the
 * overlay.
 */
package pl.com.norsalix.med.dicomDecoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.CT_W400_L40;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.file;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.pixels;

import ij.process.ImageProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

import pl.com.norsalix.med.pacsData.Frame;
import pl.com.norsalix.med.pacsData.Instance;

/**
 * A frame of a tree built by Source.addFile: converted with its instance's window, decoded on
 * demand, with its overlay, and flipped.
 */
public class FrameConversionTest {

	/**
	 * No window is passed here, yet the result matches the header's W400/L40.
	 */
	private static int[] convert(Frame frame) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DicomConverterImpl().convert(frame, "png", -1, null, -1, -1, DicomConverterImpl.ROI_WHOLE_IMAGE, out, null);
		return pixels(ImageIO.read(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	public void convertsAFrameWithItsOverlayAndFlips() throws IOException {
		Frame frame = TestFiles.instance(file("ct.dcm")).getFirstFrame();

		assertArrayEquals(CT_W400_L40, convert(frame));
		// The frame's image exists after the conversion, read from the file on demand.
		assertEquals(2, frame.getImagePlus().getHeight());
		// overlay bits 0 and 7 of the 4x2 plane
		ImageProcessor overlay = frame.getOverlayImagePlus().getProcessor();
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0, 1 }, marked(overlay));

		// The horizontal flip reverses each row, so 0, 127, 255, 0 becomes 0, 255, 127, 0. The
		// vertical flip then swaps the two rows; the flips add up rather than replace each other.
		frame.flipHorizontalImage();
		assertArrayEquals(new int[] { 0, 255, 127, 0, 127, 190, 63, 255 }, convert(frame));
		frame.flipVerticalImage();
		assertArrayEquals(new int[] { 127, 190, 63, 255, 0, 255, 127, 0 }, convert(frame));
	}

	@Test
	public void eachFrameDrawsItsOwnOverlayFrame() throws IOException {
		Instance instance = TestFiles.instance(file("mfo.dcm"));
		Frame first = instance.getFirstFrame();
		Frame second = (Frame) instance.getFrame(1);
		// Both frames are converted before their overlays are read.
		convert(first);
		convert(second);

		assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 },
				marked(first.getOverlayImagePlus().getProcessor()));
		assertArrayEquals(new int[] { 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0 },
				marked(second.getOverlayImagePlus().getProcessor()));
	}

	/**
	 * Reduces the overlay to 1 where any value is set and 0 elsewhere, so the test does not depend
	 * on the value used for marked pixels.
	 */
	private static int[] marked(ImageProcessor ip) {
		int[] marks = new int[ip.getPixelCount()];
		for (int i = 0; i < marks.length; i++) {
			marks[i] = ip.getf(i) != 0 ? 1 : 0;
		}
		return marks;
	}
}
