// Stand-in for JJ2000 (jj2006 build) jj2006.j2k.codestream.reader.HeaderDecoder (written from the project's callers).
package jj2006.j2k.codestream.reader;

import java.io.IOException;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReadParamJava;

import jj2000.j2k.codestream.HeaderInfo;
import jj2006.j2k.decoder.DecoderSpecs;
import jj2006.j2k.entropy.decoder.EntropyDecoder;
import jj2006.j2k.io.RandomAccessIO;
import jj2006.j2k.quantization.dequantizer.Dequantizer;
import jj2006.j2k.roi.ROIDeScaler;
import jj2006.j2k.util.ParameterList;

/**
 * Reads the main header of a codestream and builds the decoder stages that follow it. The work is done by
 * jai-imageio-jpeg2000's {@code HeaderDecoder}; the options of the {@link ParameterList} are handed to it as
 * a {@code J2KImageReadParamJava}.
 */
public class HeaderDecoder {

    final jj2000.j2k.codestream.reader.HeaderDecoder decoder;
    final HeaderInfo headerInfo;

    /**
     * Reads the main header from the current position of ehs.
     *
     * @param ehs the codestream, positioned at its SOC marker
     * @param verbose not used: jai-imageio-jpeg2000's codestream report fails on tiled codestreams, so it stays off
     * @param pl the decoder options
     */
    public HeaderDecoder(RandomAccessIO ehs, boolean verbose, ParameterList pl) throws IOException {
        this.headerInfo = new HeaderInfo();
        this.decoder = new jj2000.j2k.codestream.reader.HeaderDecoder(ehs, readParam(pl), headerInfo);
    }

    /** The coding settings of the main header, to which the tile headers are added as they are read. */
    public DecoderSpecs getDecoderSpecs() {
        return new DecoderSpecs(decoder.getDecoderSpecs());
    }

    /** The number of components of the image. */
    public int getNumComps() {
        return decoder.getNumComps();
    }

    /** The bit depth that component c had before it was coded. */
    public int getOriginalBitDepth(int c) {
        return decoder.getOriginalBitDepth(c);
    }

    /** The entropy decoder over the code-blocks that src reads. */
    public EntropyDecoder createEntropyDecoder(BitstreamReaderAgent src, ParameterList pl) {
        return new EntropyDecoder(decoder.createEntropyDecoder(src.agent, readParam(pl)));
    }

    /** The ROI de-scaler over the entropy decoder's output ("Rno_roi" switches the de-scaling off). */
    public ROIDeScaler createROIDeScaler(EntropyDecoder src, ParameterList pl) {
        return new ROIDeScaler(decoder.createROIDeScaler(src.unwrap(), readParam(pl), decoder.getDecoderSpecs()));
    }

    /**
     * The dequantizer over the de-scaled coefficients.
     *
     * @param rb the original bit depth of each component
     */
    public Dequantizer createDequantizer(ROIDeScaler src, int[] rb) {
        return new Dequantizer(decoder.createDequantizer(src.unwrap(), rb, decoder.getDecoderSpecs()));
    }

    /**
     * The options of pl in the form jai-imageio-jpeg2000 reads them: "rate" (decoding rate in bits per pixel,
     * whole codestream when not positive), "parsing" (on/off) and "Rno_roi" (no ROI de-scaling when given,
     * unless "off").
     */
    static J2KImageReadParamJava readParam(ParameterList pl) {
        J2KImageReadParamJava param = new J2KImageReadParamJava();
        String rate = pl.getProperty("rate");
        if (rate != null) {
            double r = Double.parseDouble(rate.trim());
            if (r > 0)
                param.setDecodingRate(r);
        }
        param.setParsingEnabled(!"off".equalsIgnoreCase(pl.getProperty("parsing", "on").trim()));
        String noRoi = pl.getProperty("Rno_roi");
        param.setNoROIDescaling(noRoi != null && !"off".equalsIgnoreCase(noRoi.trim()));
        return param;
    }
}
