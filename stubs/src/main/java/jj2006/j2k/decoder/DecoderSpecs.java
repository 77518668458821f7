// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.decoder.DecoderSpecs (written from the project's callers).
package jj2006.j2k.decoder;

/**
 * The coding settings that the main and tile headers of a codestream give, per tile and component. It stands for
 * jai-imageio-jpeg2000's {@code jj2000.j2k.decoder.DecoderSpecs}, which the decoder stages read.
 */
public class DecoderSpecs {

    private final jj2000.j2k.decoder.DecoderSpecs specs;

    public DecoderSpecs(jj2000.j2k.decoder.DecoderSpecs specs) {
        this.specs = specs;
    }

    /** The jai-imageio object this stands for (for the other jj2006 stand-ins). */
    public jj2000.j2k.decoder.DecoderSpecs unwrap() {
        return specs;
    }
}
