package pl.com.norsalix.med.dicomReader.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.DicomTagReaderTest;

public class OverlayTest {

	/** Overlay 6000 draws the diagonal of the 4x4 image, overlay 6002 its first row. */
	@Test
	public void readsBothOverlayGroupsAndTheirWhitePoints() throws Exception {
		DicomTagReader tr = new DicomTagReader(DicomTagReaderTest.path("explicit-le-latin1"));
		tr.ReadAllTags();
		Overlay overlay = new Overlay();
		overlay.initOverlay(tr);

		List<OverlayXX> overlays = overlay.findOverlaysForFrame(0);
		assertEquals(2, overlays.size());
		assertEquals(4, overlays.get(1).getOverlayRows());
		assertPoints(new int[][] { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 } }, overlays.get(0).getWhitePoints(0));
		assertPoints(new int[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 } }, overlays.get(1).getWhitePoints(0));
	}

	private static void assertPoints(int[][] expected, List<int[]> points) {
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], points.get(i));
	}
}
