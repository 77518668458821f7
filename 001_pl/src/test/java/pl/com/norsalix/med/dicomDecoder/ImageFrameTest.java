package pl.com.norsalix.med.dicomDecoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.file;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.frame0;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The Swing viewer shows a decoded frame with its display range (needs a display: run under
 * xvfb-run, skipped when headless).
 */
public class ImageFrameTest {

	@Test
	public void showsAFrameInsideItsMargins() {
		assumeFalse("no display", GraphicsEnvironment.isHeadless());
		ImageFrame viewer = new ImageFrame();
		try {
			viewer.InsertImage(frame0(file("ct.dcm")));
			viewer.setVisible(true);
			assertEquals(new Dimension(4 + 20, 2 + 60), viewer.getSize());

			BufferedImage shot = new BufferedImage(24, 62, BufferedImage.TYPE_BYTE_GRAY);
			Graphics g = shot.getGraphics();
			viewer.paint(g);
			g.dispose();
			// the decoded window W400/L40 (HU -160 40 240 -1024) in ImageJ's own rendering
			assertArrayEquals(new int[] { 0, 128, 255, 0 }, shot.getRaster().getPixels(10, 30, 4, 1, (int[]) null));
		} finally {
			viewer.dispose();
		}
	}
}
