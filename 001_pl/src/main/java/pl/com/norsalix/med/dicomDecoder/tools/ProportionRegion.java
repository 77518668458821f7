/*
 * Holds a region as fractions of image size, with corners sorted so that p1 is top-left and p2
 * bottom-right, and scales it to a crop rectangle in pixels.
 */
package pl.com.norsalix.med.dicomDecoder.tools;

import java.awt.Rectangle;

public class ProportionRegion {
    double p1x, p1y;
    double p2x, p2y;


    public ProportionRegion(double x1, double y1, double x2, double y2) {
        p1x = Math.min(x1, x2);
        p1y = Math.min(y1, y2);
        p2x = Math.max(x1, x2);
        p2y = Math.max(y1, y2);
    }


    public Rectangle getCropRectangle(int width, int height) {
        // Fractions are scaled by size minus one, so 1.0 maps to the last pixel index; for example
        // width 101 with p1x 0.25 and p2x 0.75 gives x 25 and w 50.
        int x = (int) Math.round((width - 1.0) * p1x);
        int y = (int) Math.round((height - 1.0) * p1y);
        int w = (int) Math.round((width - 1.0) * (p2x - p1x));
        int h = (int) Math.round((height - 1.0) * (p2y - p1y));
        return new Rectangle(x, y, w, h);
    }


    @Override
    public String toString() {
        return "ProportionRegion p1x " + p1x + " p1y " + p1y + " p2x " + p2x + " p2y " + p2y;
    }
}
