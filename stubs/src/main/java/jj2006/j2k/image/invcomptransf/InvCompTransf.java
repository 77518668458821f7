// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.image.invcomptransf.InvCompTransf (written from the project's callers).
package jj2006.j2k.image.invcomptransf;

import jj2006.j2k.decoder.DecoderSpecs;
import jj2006.j2k.image.ImgDataConverter;

/**
 * Undoes the component transform (reversible or irreversible colour transform) where the codestream used one:
 * jai-imageio-jpeg2000's {@code InvCompTransf}. The in-memory writers read the image from it.
 */
public class InvCompTransf extends jj2000.j2k.image.invcomptransf.InvCompTransf {

    /**
     * @param imgSrc the converted samples
     * @param decSpec the codestream's coding settings
     * @param utdepth the original bit depth of each component
     */
    public InvCompTransf(ImgDataConverter imgSrc, DecoderSpecs decSpec, int[] utdepth) {
        super(imgSrc, decSpec.unwrap(), utdepth);
    }
}
