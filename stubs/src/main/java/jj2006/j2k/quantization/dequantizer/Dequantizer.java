// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.quantization.dequantizer.Dequantizer (written from the project's callers).
package jj2006.j2k.quantization.dequantizer;

/** The dequantisation stage: jai-imageio-jpeg2000's {@code Dequantizer}, passed on to the inverse wavelet transform. */
public class Dequantizer {

    private final jj2000.j2k.quantization.dequantizer.Dequantizer dequantizer;

    public Dequantizer(jj2000.j2k.quantization.dequantizer.Dequantizer dequantizer) {
        this.dequantizer = dequantizer;
    }

    /** The jai-imageio object this stands for (for the other jj2006 stand-ins). */
    public jj2000.j2k.quantization.dequantizer.Dequantizer unwrap() {
        return dequantizer;
    }
}
