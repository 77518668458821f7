// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.roi.ROIDeScaler (written from the project's callers).
package jj2006.j2k.roi;

/** The region-of-interest de-scaling stage: jai-imageio-jpeg2000's {@code ROIDeScaler}, passed on to the next stage. */
public class ROIDeScaler {

    private final jj2000.j2k.roi.ROIDeScaler descaler;

    public ROIDeScaler(jj2000.j2k.roi.ROIDeScaler descaler) {
        this.descaler = descaler;
    }

    /** The jai-imageio object this stands for (for the other jj2006 stand-ins). */
    public jj2000.j2k.roi.ROIDeScaler unwrap() {
        return descaler;
    }
}
