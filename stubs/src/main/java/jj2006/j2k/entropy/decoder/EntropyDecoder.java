// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.entropy.decoder.EntropyDecoder (written from the project's callers).
package jj2006.j2k.entropy.decoder;

/** The entropy decoding stage: jai-imageio-jpeg2000's {@code EntropyDecoder}, passed on to the next stage. */
public class EntropyDecoder {

    private final jj2000.j2k.entropy.decoder.EntropyDecoder decoder;

    public EntropyDecoder(jj2000.j2k.entropy.decoder.EntropyDecoder decoder) {
        this.decoder = decoder;
    }

    /** The jai-imageio object this stands for (for the other jj2006 stand-ins). */
    public jj2000.j2k.entropy.decoder.EntropyDecoder unwrap() {
        return decoder;
    }
}
