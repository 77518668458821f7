/*
 * Checks vector arithmetic on Point3DDouble and a Plane built from a position, row and column
 * directions and two sizes: its corners, its normal and projecting a point onto it.
 */
package pl.com.norsalix.med.utils.coords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest {

	private static void assertPoint(double x, double y, double z, Point3DDouble p) {
		assertArrayEquals(new double[] { x, y, z }, p.toArray(), 1e-9);
	}

	@Test
	public void pointsAndPlaneGiveProductsCornersNormalAndProjection() {
		Point3DDouble row = new Point3DDouble(1, 0, 0);
		Point3DDouble col = new Point3DDouble(0, 1, 0);
		assertPoint(0, 0, 1, row.crossProd(col));
		// 1*3 + 2*1 + 3*(7/3) = 12.
		assertEquals(12.0, new Point3DDouble(1, 2, 3).dotProduct(new Point3DDouble(3, 1, 7.0 / 3)), 1e-9);
		assertPoint(0.6, 0.8, 0, new Point3DDouble(3, 4, 0).normalize());
		assertEquals(5.0, new Point3DDouble(3, 4, 0).magnitude(), 1e-9);

		// Corners run from the position 4 along the row and 3 along the column, in the order
		// origin, row end, far corner, column end.
		Plane plane = new Plane(new Point3DDouble(1, 1, 2), row, col, 4, 3);
		Point3DDouble[] corners = plane.getCorners();
		assertPoint(1, 1, 2, corners[0]);
		assertPoint(5, 1, 2, corners[1]);
		assertPoint(5, 4, 2, corners[2]);
		assertPoint(1, 4, 2, corners[3]);
		assertPoint(0, 0, 1, plane.getNormalUnitVector());

		Point3DDouble target = new Point3DDouble(3, 3, 7);
		// The target is changed in place, dropped along the normal to the plane's z of 2.
		Plane.projectPointOnPlane(plane.getNormalUnitVector(), plane.getPosition(), target);
		assertPoint(3, 3, 2, target);
	}

	@Test
	public void toleranceIsPerAxisAndDirectionIgnoresSign() {
		Point3DDouble p = new Point3DDouble(1, 1, 1);
		// Each axis differs by 0.1; the small extra covers 1.1 - 1 not being exactly 0.1 in
		// doubles.
		assertTrue(p.equalsTolerance(new Point3DDouble(1.1, 0.9, 1.1), 0.1 + 1e-9));
		assertFalse(p.equalsTolerance(new Point3DDouble(1.2, 1, 1), 0.1));
		// An opposite vector counts as the same direction.
		assertTrue(p.equalDirectionTolerance(new Point3DDouble(-1, -1, -1), 1e-9));
	}
}
