// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.codestream.reader.BitstreamReaderAgent (written from the project's callers).
package jj2006.j2k.codestream.reader;

import java.io.IOException;

import jj2006.j2k.decoder.DecoderSpecs;
import jj2006.j2k.io.RandomAccessIO;
import jj2006.j2k.util.ParameterList;

/**
 * Reads the packets of the codestream's tiles and hands out their code-blocks: jai-imageio-jpeg2000's
 * {@code BitstreamReaderAgent}.
 */
public class BitstreamReaderAgent {

    final jj2000.j2k.codestream.reader.BitstreamReaderAgent agent;

    private BitstreamReaderAgent(jj2000.j2k.codestream.reader.BitstreamReaderAgent agent) {
        this.agent = agent;
    }

    /**
     * The reader of the codestream body that follows the main header hd has read.
     *
     * @param in the codestream
     * @param hd the decoder of its main header
     * @param pl the decoder options ("rate", "parsing")
     * @param decSpec the coding settings, from hd
     */
    public static BitstreamReaderAgent createInstance(RandomAccessIO in, HeaderDecoder hd, ParameterList pl,
            DecoderSpecs decSpec) throws IOException {
        return new BitstreamReaderAgent(jj2000.j2k.codestream.reader.BitstreamReaderAgent.createInstance(
                in, hd.decoder, HeaderDecoder.readParam(pl), decSpec.unwrap(), false, hd.headerInfo));
    }

    /** The resolution level at which the image is to be reconstructed. */
    public int getImgRes() {
        return agent.getImgRes();
    }
}
