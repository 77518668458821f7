/*
 * Mutable 3D point or vector with public x, y and z fields, used both as a position and as a
 * direction. Arithmetic such as crossProd, substract, add, normalize and copy returns new objects,
 * while reverse(), normalizeIt, the setters and copyTo change a point in place, so callers sharing
 * one instance see those changes. Lengths and distances all come from the private Euclidean
 * getDistance, and index 0, 1, 2 maps to x, y, z.
 */
package pl.com.norsalix.med.utils.coords;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class Point3DDouble implements Serializable {
	private static final long serialVersionUID = 1457681584140335008L;
	public static Logger logger = Logger.getLogger(Point3DDouble.class.getName());
	
	public double x;
	public double y;
	public double z;
	
	public Point3DDouble(){
		
	}
	
	public Point3DDouble(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * A length other than 3 only logs and returns, leaving all coordinates at 0.0; for example {1,
	 * 2} gives (0, 0, 0).
	 */
	public Point3DDouble(double[] point) {
		if (point.length != 3) {
			if (logger.isInfoEnabled()) logger.info("Bad table size in point3Ddouble constructor (should be 3): " + point.length);
			return;
		}
		this.x = point[0];
		this.y = point[1];
		this.z = point[2];
	}
	
	/**
	 * Cross product - vector product
	 * 
	 *  | x y z |
	 *  | a b c |
	 *  | d e f |
	 * 
	 * Centraler point in 3d is always the (0,0,0) point.
	 * So: <br> 
	 *  result.a = b*f - c*e <br>
	 *  result.b = c*d - a*f <br>
	 *  result.c = a*e - b*d <br> 
	 * 
	 * @param input vector N=[d, e, f]
	 * @return cross product of this vector [a, b, c] and input
	 */
	public Point3DDouble crossProd(Point3DDouble input) {
		// Right-handed cross product of this and input; for example (1,0,0) x (0,1,0) gives
		// (0,0,1).
		double a = this.y*input.z-this.z*input.y;
		double b = this.z*input.x-this.x*input.z;
		double c = this.x*input.y-this.y*input.x;
		return new Point3DDouble(a, b, c);
	}
	
    /**
     * Same formula on a plain array; input needs at least three entries or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public double[] crossProd(double[] input) {
        double[] ret= new double[3];
        ret[0] = this.y * input[2] - this.z * input[1];
        ret[1] = this.z * input[0] - this.x * input[2];
        ret[2] = this.x * input[1] - this.y * input[0];

        return ret;
    }

	
	public double dotProduct(Point3DDouble point) {
		return (x*point.x + y*point.y + z*point.z);
	}
	
    /**
     * No bounds check: any index below 1 yields x and any above 1 yields z, so -5 gives x and 7
     * gives z.
     */
    public double getCoordinte(int index) {
    	double result = this.x; 
        if (index < 1) {
        	result = this.x;
        } else if(index > 1) {
        	result = this.z;
        } else {
        	result = this.y;
        }
        return result;
    }
    
    public void setCoordinte(int index, double coordinte) {
        if (index < 1) {
        	this.x = coordinte;
        } else if(index > 1) {
        	 this.z = coordinte;
        } else {
        	this.y = coordinte;
        }
    }
	
	public Point3DDouble substract(Point3DDouble input) {
		double a = this.x-input.x;
		double b = this.y-input.y;
		double c = this.z-input.z;
		return new Point3DDouble(a, b, c);
	}
	
	public void substract(Point3DDouble input, Point3DDouble output) {
		output.x = this.x-input.x;
		output.y = this.y-input.y;
		output.z = this.z-input.z;
	}
	
	public Point3DDouble add(Point3DDouble point) {
		double a = this.x+point.x;
		double b = this.y+point.y;
		double c = this.z+point.z;
		return new Point3DDouble(a, b, c);
	}
	
	/**
	 * The scalar is boxed, so a null argument throws NullPointerException on unboxing.
	 */
	public Point3DDouble multiplyByCopy(Double scalar) {
		return new Point3DDouble(this.x*scalar, this.y*scalar, this.z*scalar);
	}
	
	/**
	 * Negates the argument, not this; the instance's own coordinates are not used.
	 */
	public Point3DDouble reverse(Point3DDouble input) {
		return new Point3DDouble(-input.x, -input.y, -input.z);
	}
	
	public Point3DDouble reversedCopy() {
		return new Point3DDouble(-this.x, -this.y, -this.z);
	}
	
	
	public void reverse() {
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
	}
	
	/**
	 * Divides by the magnitude, so a zero vector yields NaN components.
	 */
	public Point3DDouble normalize() {
		double magnitude = magnitude();
		double a = this.x/magnitude;
		double b = this.y/magnitude;
		double c = this.z/magnitude;
		return new Point3DDouble(a, b, c);
	}
	
	public void normalizeIt() {
		double magnitude = magnitude();
		this.x = this.x/magnitude;
		this.y = this.y/magnitude;
		this.z = this.z/magnitude;
	}
	
	public double getDistance(Point3DDouble point)
	{
		return getDistance(point.x, point.y, point.z);
	}
	
	private double getDistance(double x, double y, double z) {
		return Math.sqrt(Math.pow(this.x-x, 2)+Math.pow(this.y-y, 2)+Math.pow(this.z-z, 2));

	}
	
	public double getOriginDistance() {
		return getDistance(0, 0, 0);
	}
	
	public double magnitude() {
		return getOriginDistance();
	}
	
	/**
	 * Per-component check, a box rather than a sphere: a difference of (0.1, 0.1, 0.1) passes
	 * tolerance 0.1 although its length is about 0.17.
	 */
	public boolean equalsTolerance(Point3DDouble input, double tolerance) {
		Point3DDouble tmp = substract(input);
		// TODO maybe use here sqrt(tmp.x^2 + tmp.y^2 + tmp.z^2) <= tolerance
		// why we need to check each of them ?
				if (Math.abs(tmp.x) > tolerance) return false;
				if (Math.abs(tmp.y) > tolerance) return false;
				if (Math.abs(tmp.z) > tolerance) return false;
		return true;
	}
	
	public boolean equalDirectionTolerance(Point3DDouble input, double tolerance) {
		// Treats opposite vectors as the same direction: (1,0,0) matches (-1,0,0), but (2,0,0)
		// does not match (1,0,0) because lengths are not normalized first.
		if ( !this.equalsTolerance(input, tolerance) && !this.equalsTolerance(input.reverse(input), tolerance)) return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Values are rounded to two decimals using the default locale's number format.
		return String.format("Point3DDouble [x=%.2f y=%.2f z=%.2f]", x, y, z);
	}

	public double[] toArray() {
		double[] coord = new double[3]; 
		coord[0] = x;
		coord[1] = y;
		coord[2] = z;
		return coord;
	}
	
	public void setPosition(double[] newPosition) {
		this.x = newPosition[0];
		this.y = newPosition[1];
		this.z = newPosition[2];
	}

	public void setPosition(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Returns a fresh copy without calling super.clone.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	public Point3DDouble copy() {
		return new Point3DDouble(this.x, this.y, this.z);
	}
	
    public void copyTo(Point3DDouble newPoint) {
       newPoint.x = this.x ;
       newPoint.y = this.y ;
       newPoint. z = this.z ;
    }

	/**
	 * Exact == comparison per component; this overloads rather than overrides Object.equals, so
	 * only calls whose argument is typed as Point3DDouble reach it.
	 */
	public boolean equals(Point3DDouble coord) {
		if (coord == null) return false;
		if(coord.x == this.x && coord.y == this.y && coord.z == this.z) {
			return true;
		}
		return false;
	}
	
	/**
	 * Starting below any absolute value makes index 0 win the first pass, and strict > keeps the
	 * earliest index on ties, so (3, -5, 5) gives 1.
	 */
	public int getMostSignificantComponentIndex() {
		int mostSignificantIndex = 0;
		double mostSignificantCoordinate = -Double.MAX_VALUE; 
		for (int i =0 ; i < 3; i++) {
			double absoluteCoord = Math.abs(getCoordinte(i));
			if ( absoluteCoord > mostSignificantCoordinate) {
				mostSignificantCoordinate = absoluteCoord;
				mostSignificantIndex = i;
			}
		}
		return mostSignificantIndex;
	}
}
