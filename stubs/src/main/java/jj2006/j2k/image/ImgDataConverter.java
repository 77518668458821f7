// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.image.ImgDataConverter (written from the project's callers).
package jj2006.j2k.image;

import jj2006.j2k.wavelet.synthesis.InverseWT;

/**
 * Turns the reconstructed samples into integers at the given fixed point (jai-imageio-jpeg2000's
 * {@code ImgDataConverter}), and tells the image size.
 */
public class ImgDataConverter extends jj2000.j2k.image.ImgDataConverter {

    public ImgDataConverter(InverseWT imgSrc, int fixedPoint) {
        super(imgSrc.unwrap(), fixedPoint);
    }

    /** The image width in pixels at the reconstructed resolution. */
    public int getWidth() {
        return getImgWidth();
    }

    /** The image height in pixels at the reconstructed resolution. */
    public int getHeight() {
        return getImgHeight();
    }
}
