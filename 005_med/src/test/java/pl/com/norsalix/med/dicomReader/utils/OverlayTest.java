/*
 * Tests Overlay in two settings. First come the overlay groups 6000 and 6002 of a fixture image.
 * Second is a two-frame overlay plane built with DicomTagWriter. Each case checks which overlays
 * findOverlaysForFrame gives for a frame, and which points getWhitePoints lists for each overlay
 * frame.
 */
package pl.com.norsalix.med.dicomReader.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.DicomTagReaderTest;
import pl.com.norsalix.med.dicomReader.DicomTagWriter;

public class OverlayTest {

	/** Overlay 6000 draws the diagonal of the 4x4 image, overlay 6002 its first row. */
	@Test
	public void readsBothOverlayGroupsAndTheirWhitePoints() throws Exception {
		DicomTagReader tr = new DicomTagReader(DicomTagReaderTest.path("explicit-le-latin1"));
		tr.ReadAllTags();
		Overlay overlay = new Overlay();
		overlay.initOverlay(tr);

		// Frame 0 gets both single-frame overlays, group 6000 at index 0 and group 6002 at index
		// 1.
		List<OverlayXX> overlays = overlay.findOverlaysForFrame(0);
		assertEquals(2, overlays.size());
		assertEquals(4, overlays.get(1).getOverlayRows());
		// Points are {column, row}. The diagonal gives (i, i), while the first row gives (x, 0)
		// for x from 0 to 3.
		assertPoints(new int[][] { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 } }, overlays.get(0).getWhitePoints(0));
		assertPoints(new int[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 } }, overlays.get(1).getWhitePoints(0));
	}

	/** A 2-frame 4x4 plane from image frame 2: frames 1 and 2 list it, and each frame has its own bits. */
	@Test
	public void multiFramePlaneCoversItsFramesEachWithItsOwnBits() throws Exception {
		DicomTagWriter ds = new DicomTagWriter();
		// The plane has 4 rows, 4 columns, 2 frames, image frame origin 2 and 1 bit allocated.
		// With the origin counted from 1 and frames counted here from 0, it covers frames 1 and 2,
		// so frame 0 finds nothing.
		ds.put(0x60000010, 4L);
		ds.put(0x60000011, 4L);
		ds.put(0x60000015, "2");
		ds.put(0x60000051, 2L);
		ds.put(0x60000100, 1L);
		// Four bytes give 32 bits, 16 for each 4x4 frame, low bit first. Byte 0 = 1 sets bit 0,
		// which is (0,0) in overlay frame 0. Byte 3 = 0x80 sets bit 31, which is bit 15 of frame
		// 1, i.e. (3,3).
		ds.put(0x60003000, new byte[] { 1, 0, 0, (byte) 0x80 });
		Overlay overlay = new Overlay();
		overlay.initOverlay(ds);

		assertEquals(0, overlay.findOverlaysForFrame(0).size());
		assertEquals(1, overlay.findOverlaysForFrame(2).size());
		OverlayXX plane = overlay.findOverlaysForFrame(1).get(0);
		assertPoints(new int[][] { { 0, 0 } }, plane.getWhitePoints(0));
		assertPoints(new int[][] { { 3, 3 } }, plane.getWhitePoints(1));
	}

	/**
	 * Points are compared in list order, so the order getWhitePoints returns them in is part of
	 * the test.
	 */
	private static void assertPoints(int[][] expected, List<int[]> points) {
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], points.get(i));
	}
}
