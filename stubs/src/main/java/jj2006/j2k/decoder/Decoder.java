// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.decoder.Decoder (written from the project's callers).
package jj2006.j2k.decoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;

/**
 * The JPEG 2000 decoder's option table. Only {@link #getAllParameters()} is used: the caller fills a
 * {@code ParameterList} of defaults from it.
 */
public class Decoder {

    /**
     * The decoder's own options. The decoder stages read them through the jj2006 HeaderDecoder, which hands them
     * to jai-imageio-jpeg2000 as a {@code J2KImageReadParamJava}. The image is always reconstructed at its full
     * resolution: at a lower one the jar's stages report full-size tiles.
     */
    private static final String[][] DECODER_PARAMETERS = {
        { "rate", "<decoding rate in bits per pixel>",
          "Decodes the codestream only up to this rate. -1 decodes the whole codestream.", "-1" },
        { "parsing", "[on|off]",
          "Whether the bit stream reader parses the codestream when it is read up to a rate.", "on" },
    };

    private Decoder() {
    }

    /**
     * All options of the decoder and of its stages, one row each: name, synopsis, description, default
     * (null where there is none). The stages' rows are those jai-imageio-jpeg2000 gives.
     */
    public static String[][] getAllParameters() {
        List<String[]> rows = new ArrayList<String[]>(Arrays.asList(DECODER_PARAMETERS));
        String[][][] stages = {
            HeaderDecoder.getParameterInfo(),
            BitstreamReaderAgent.getParameterInfo(),
            EntropyDecoder.getParameterInfo(),
            ROIDeScaler.getParameterInfo(),
            Dequantizer.getParameterInfo(),
            InvCompTransf.getParameterInfo(),
        };
        for (String[][] stage : stages) {
            if (stage != null)
                rows.addAll(Arrays.asList(stage));
        }
        return rows.toArray(new String[rows.size()][]);
    }
}
