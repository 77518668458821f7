// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.wavelet.synthesis.InverseWT (written from the project's callers).
package jj2006.j2k.wavelet.synthesis;

import jj2006.j2k.decoder.DecoderSpecs;
import jj2006.j2k.quantization.dequantizer.Dequantizer;

/** The inverse wavelet transform stage: jai-imageio-jpeg2000's {@code InverseWT}. */
public class InverseWT {

    private final jj2000.j2k.wavelet.synthesis.InverseWT transform;

    private InverseWT(jj2000.j2k.wavelet.synthesis.InverseWT transform) {
        this.transform = transform;
    }

    /** The inverse wavelet transform over the dequantised coefficients of src, as the specs say. */
    public static InverseWT createInstance(Dequantizer src, DecoderSpecs decSpec) {
        return new InverseWT(jj2000.j2k.wavelet.synthesis.InverseWT.createInstance(src.unwrap(), decSpec.unwrap()));
    }

    /** Sets the resolution level at which the image is reconstructed. */
    public void setImgResLevel(int resLevel) {
        transform.setImgResLevel(resLevel);
    }

    /** The jai-imageio object this stands for (for the other jj2006 stand-ins). */
    public jj2000.j2k.wavelet.synthesis.InverseWT unwrap() {
        return transform;
    }
}
