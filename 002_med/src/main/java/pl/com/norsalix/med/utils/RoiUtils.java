package pl.com.norsalix.med.utils;

public class RoiUtils {

	/**
	 * A ROI {x1, y1, x2, y2} is proportional when every value lies in 0..1, i.e. it is given as
	 * fractions of the image size; otherwise it is taken as millimetres. Example: {0.25, 0, 0.75, 1}
	 * is proportional, {10, 10, 60, 60} is not.
	 */
	public static boolean isRoiProportional(double[] roi) {
		for (double value : roi) {
			if (value < 0 || value > 1) {
				return false;
			}
		}
		return true;
	}
}
