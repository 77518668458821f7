/*
 * Pairs two points, p1 and p2, held by reference; the array form reads x, y, z of p1 from indices
 * 0-2 and of p2 from 3-5.
 */
package pl.com.norsalix.med.utils.coords;

import org.apache.log4j.Logger;

public class Vector3DDouble {
	public static Logger logger = Logger.getLogger(Vector3DDouble.class.getName());
    public Point3DDouble p1;
    public Point3DDouble p2;
    
    public Vector3DDouble(Point3DDouble p1, Point3DDouble p2) {
        this.p1 = p1;
        this.p2 = p2;     
    }
    
    // TODO create Point3DDoubleUtils class with related methods like this
    public Vector3DDouble(double[] points) {
    	// Any other length only logs and returns, leaving p1 and p2 null.
    	if (points.length != 6) {logger.info("Bad table size in pointdouble constructor (should be 6): " + points.length); return;}
        this.p1 = new Point3DDouble(points[0], points[1], points[2]);
        this.p2 = new Point3DDouble(points[3], points[4], points[5]);    
    }
}
