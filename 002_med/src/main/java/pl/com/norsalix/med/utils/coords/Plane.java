package pl.com.norsalix.med.utils.coords;

import org.apache.log4j.Logger;

/**
 * Plane description in 3d carthesian coordinate system. 
 *
 */
public class Plane {

	/**
	 * Position (First corner - rendered argb image data start) in 3d carthesian
	 * coordinate system
	 */
	Point3DDouble position;

	/**
	 * Row end point (shows width and direction) position in 3d carthesian
	 * coordinate system
	 */
	Point3DDouble corner1;

	/**
	 * Column end point (shows height and direction) position in 3d carthesian
	 * coordinate system
	 */
	Point3DDouble corner2;
	
	/**
	 * Corner opposite to position in 3d carthesian
	 * coordinate system (row orientation * width + col orientation * height + position vector)
	 */
	Point3DDouble corner3;

	/**
	 * Row orientation unity length vector in 3d carthesian coordinate system
	 */
	Point3DDouble rowOrientation;

	/**
	 * Col orientation unity length vector in 3d carthesian coordinate system
	 */
	Point3DDouble colOrientation;

	/**
	 * Normal unit vector calculated as  rowOrientation.crossProd(colOrientation) 
	 */
	Point3DDouble normalUnitVector;
	
	/**
	 * Width - length of corner1 vector
	 */
	double width;

	/**
	 * Height - length of corner2 vector
	 */
	double height;

	public static Logger logger = Logger.getLogger(Plane.class.getName());

	public Plane(Point3DDouble position, Point3DDouble rowOrientation,
			Point3DDouble colOrientation, double width, double height) {
		init(position, rowOrientation, colOrientation, width, height);
	}

	/**
	 * Sets only the orientations; position, corners, width and height stay null or zero, so
	 * getCorners returns nulls and equals needs a position.
	 */
	public Plane(Point3DDouble rowOrientation, Point3DDouble colOrientation) {
		this.colOrientation = colOrientation;
		this.rowOrientation = rowOrientation;
	}

	/**
	 * Example: position (0,0,0), row (1,0,0), col (0,1,0), width 4, height 3 give corner1 (4,0,0),
	 * corner2 (0,3,0), corner3 (4,3,0).
	 */
	private void init(Point3DDouble position, Point3DDouble rowOrientation,
			Point3DDouble colOrientation, double width, double height) {
		this.position = position;
		this.rowOrientation = rowOrientation;
		this.colOrientation = colOrientation;
		this.width = width;
		this.height = height;
		this.corner1 = new Point3DDouble(position.x + rowOrientation.x * width,
				position.y + rowOrientation.y * width, position.z
						+ rowOrientation.z * width);
		// corner3 is built from corner2, so corner2 must be assigned before it.
		this.corner2 = new Point3DDouble(position.x + colOrientation.x * height,
				position.y + colOrientation.y * height, position.z
						+ colOrientation.z * height);
		//TODO Implement normal calculation in constructor
		this.corner3 = new Point3DDouble(corner2.x+ rowOrientation.x * width,
				corner2.y + rowOrientation.y * width, corner2.z
						+ rowOrientation.z * width);				
	}

	/**
	 * Perimeter order (position, corner1, corner3, corner2), so consecutive entries share an edge
	 * and the last joins back to the first.
	 */
	public Point3DDouble[] getCorners() {
		Point3DDouble[] corners = new Point3DDouble[4];
		corners[0] = getPosition();
		corners[1] = corner1;
		corners[2] = corner3;
		corners[3] = corner2;
		return corners;
	}

	public Point3DDouble getPosition() {
		return this.position;
	}

	/**
	 * Corners are not recomputed, so they still describe the old position.
	 */
	public void setPosition(Point3DDouble position) {
		this.position = position;
	}

	public Point3DDouble getRowOrientation() {
		return rowOrientation;
	}

	public Point3DDouble getColOrientation() {
		return colOrientation;
	}

	public double getWidth() {
		return this.width;
	}

	public double getHeight() {
		return this.height;
	}

	/**
	 * Recomputed from the current orientations on every call. Parallel orientations give a zero
	 * cross product and NaN components after normalizing.
	 */
	public Point3DDouble getNormalUnitVector() {
		this.normalUnitVector = this.rowOrientation.crossProd(this.colOrientation);
		this.normalUnitVector = this.normalUnitVector.normalize();
		return this.normalUnitVector;
	}
	
	/**
	 * Overload, not an override of Object.equals. Comparison is exact and ignores width and
	 * height.
	 */
	public boolean equals(Plane plane) {
		if (!this.position.equals(plane.position)) {
			return false;
		}
		if (!this.rowOrientation.equals(plane.rowOrientation) ) {
			return false;
		}
		if (!this.colOrientation.equals(plane.colOrientation) ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Projects target on plane defined by normal and point (in place)<br>
	 * target = target + t * normal <br>
	 *  where t = dotProduct(normal, point - target)
	 * @param normal unit direction vector
	 * @param point point lying on the plane
	 * @param target point to be projected, modified in place
	 */
	static public void projectPointOnPlane(Point3DDouble normal, Point3DDouble point, Point3DDouble target) {
        // Example: normal (0,0,1), point (0,0,2), target (1,1,5) give t = -3 and target (1,1,2).
        // Without a unit normal the result misses the plane.
        double t = normal.dotProduct(point.substract(target));
        target.x += t * normal.x;
        target.y += t * normal.y;
        target.z += t * normal.z;
    }
	
	public void rotate(double angle) {
		logger.warn("Rotacja ramki do implementacji");
	}
}
