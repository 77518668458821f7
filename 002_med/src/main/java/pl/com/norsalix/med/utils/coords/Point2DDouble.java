package pl.com.norsalix.med.utils.coords;

import java.io.Serializable;

/**
 * A point on a plane, e.g. a position in millimetres along a frame's row and column axes.
 */
public class Point2DDouble implements Serializable {
	private static final long serialVersionUID = -2915731280763318164L;

	public double x;
	public double y;

	public Point2DDouble(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
