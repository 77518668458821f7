/*
 * Checks the geometry computed for frames of the test tree built from DICOM files: the
 * pixel-to-patient mapping, frame corners, the normal vector, the line where two crossing planes
 * meet, the orientation letters on the image sides, and how XA pixel spacing switches with the
 * calibration mode flag. Both tests build the tree in a temporary folder through
 * QueryTestSupport.tree and pick frames by instance UID.
 */
package pl.com.norsalix.med.pacsData.Query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pl.com.norsalix.med.pacsData.Frame;
import pl.com.norsalix.med.pacsData.Frame.DescriptionIndex;
import pl.com.norsalix.med.utils.coords.Point3DDouble;

/**
 * Geometry of frames in the built tree. The MR study holds an axial series (4x4 pixels of
 * 1 mm from (-2,-2,0)) and a sagittal one in the plane x=0; the XA frames carry both pixel
 * spacings.
 */
public class FrameGeometryTest {

	private static final String MR = "1.2.826.0.1.3680043.9.7433.11.1";
	private static final String XA = "1.2.826.0.1.3680043.9.7433.11.2.1.1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Flattens a point into an array so assertArrayEquals can compare it with a tolerance.
	 */
	private static double[] xyz(Point3DDouble p) {
		return new double[] { p.x, p.y, p.z };
	}

	@Test
	public void locatesPixelsAndCrossesPlanesOfCrossingSeries() throws Exception {
		QuerySource qs = QueryTestSupport.tree(tmp.getRoot());
		Frame axial = qs.getInstance(MR + ".1.1").getFirstFrame();
		Frame sagittal = qs.getInstance(MR + ".2.1").getFirstFrame();

		// Pixel (3,1) from origin (-2,-2,0) at 1 mm steps lands at (-2+3, -2+1, 0) = (1,-1,0).
		assertArrayEquals(new double[] { 1, -1, 0 }, axial.getPatientPixelLocation(3, 1), 1e-9);
		// Corners come in 1-2-4-3 order. Index 2 is the corner opposite (-2,-2,0), at (1,1,0), the
		// same place pixel (3,3) maps to, so corners are pixel locations rather than outer edges.
		Point3DDouble[] corners = axial.getCorners1243();
		assertArrayEquals(new double[] { -2, -2, 0 }, xyz(corners[0]), 1e-9);
		assertArrayEquals(new double[] { 1, 1, 0 }, xyz(corners[2]), 1e-9);
		assertArrayEquals(new double[] { 0, 0, 1 }, xyz(axial.getNormalVector()), 1e-9);

		// the sagittal plane x=0 cuts the axial frame along its two edges y=-2 and y=1
		Point3DDouble[] cut = Frame.getPlanePlaneIntersetion(sagittal.getPosition(), sagittal.getNormalVector(), corners);
		assertArrayEquals(new double[] { 0, -2, 0 }, xyz(cut[0]), 1e-9);
		assertArrayEquals(new double[] { 0, 1, 0 }, xyz(cut[1]), 1e-9);

		assertEquals("R", axial.getImageSidesDescription(DescriptionIndex.LEFT));
		assertEquals("A", axial.getImageSidesDescription(DescriptionIndex.TOP));
		assertEquals("A", sagittal.getImageSidesDescription(DescriptionIndex.LEFT));
		assertEquals("S", sagittal.getImageSidesDescription(DescriptionIndex.TOP));
		assertTrue(axial.isSpaceDefined());
	}

	@Test
	public void pixelSpacingFollowsTheCalibrationMode() throws Exception {
		QuerySource qs = QueryTestSupport.tree(tmp.getRoot());
		// The file carries two spacings, 0.1 and 0.2, and the calibration flag chooses which one
		// getPixelSpacing reports.
		Frame xa = qs.getInstance(XA).getFrame2(1);
		assertTrue(xa.isDxFamilyIOD());
		assertEquals(0.1, xa.getPixelSpacing().pixelWidth, 1e-9);
		assertFalse(xa.getPixelSpacingCalibrationModeBoolean());

		// The setter returns the spacing now in effect, so one call both switches the mode and
		// reads the result.
		assertEquals(0.2, xa.setPixelSpacingCalibrationModeBoolean(true).pixelWidth, 1e-9);
		assertEquals(0.2, xa.getPixelSpacing().pixelWidth, 1e-9);
		assertTrue(xa.getPixelSpacingCalibrationModeBoolean());

		// Switching back gives 0.1 again, so the flag selects between the stored values and does
		// not overwrite either.
		xa.setPixelSpacingCalibrationModeBoolean(false);
		assertEquals(0.1, xa.getPixelSpacing().pixelWidth, 1e-9);
	}
}
