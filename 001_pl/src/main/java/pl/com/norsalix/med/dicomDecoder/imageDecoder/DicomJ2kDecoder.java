/*
 * Decodes one JPEG 2000 frame of DICOM pixel data into an ImageJ ImagePlus, using the positioning
 * and colour-model helpers it inherits. decode first tries a JPEG 2000 ImageIO reader wrapped in
 * DcmImageReaderExt, which reads the frame held in currentFrame from its own stream opened on the
 * file path. If that attempt throws, the error is logged and decodeUsingExjj2006 decodes the
 * codestream from dicomStream instead. Both paths overwrite imageInfo.width and imageInfo.height
 * with the decoded size, so the shared FileInfo reflects the image actually produced.
 */
package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReader;
import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderSpi;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.MemoryCacheImageInputStream;

import jj2006.j2k.codestream.reader.BitstreamReaderAgent;
import jj2006.j2k.codestream.reader.HeaderDecoder;
import jj2006.j2k.decoder.Decoder;
import jj2006.j2k.decoder.DecoderSpecs;
import jj2006.j2k.entropy.decoder.EntropyDecoder;
import jj2006.j2k.fileformat.reader.FileFormatReader;
import jj2006.j2k.image.ImgDataConverter;
import jj2006.j2k.image.invcomptransf.InvCompTransf;
import jj2006.j2k.image.output.ImgWriterMemPGX;
import jj2006.j2k.image.output.ImgWriterMemPPM;
import jj2006.j2k.io.RandomAccessIO;
import jj2006.j2k.quantization.dequantizer.Dequantizer;
import jj2006.j2k.roi.ROIDeScaler;
import jj2006.j2k.util.ISRandomAccessIO;
import jj2006.j2k.util.ParameterList;
import jj2006.j2k.wavelet.synthesis.InverseWT;

import org.apache.log4j.Logger;
import org.dcm4cheri.imageio.plugins.DcmImageReadParamImpl;

public class DicomJ2kDecoder extends DicomJpegJaiDecoder {

	public static Logger logger = Logger.getLogger(DicomJ2kDecoder.class.getName());
	
	public DicomJ2kDecoder(FileInfo imageInfo) throws Exception {
		super(imageInfo);		
		}

	/**
	 * Builds the jj2006 decoding chain by hand: header decoder, bitstream reader, entropy decoder,
	 * ROI descaler, dequantizer, inverse wavelet transform, data converter and inverse component
	 * transform, each stage wrapping the previous one. It then writes the whole image through a
	 * PGX or PPM memory writer. It reads from dicomStream at its current position, so
	 * setStreamPosition must already have placed it at the frame's data.
	 */
	protected ImagePlus decodeUsingExjj2006(int dataLength) throws IOException{

        // The input file
        RandomAccessIO in = new ISRandomAccessIO(dicomStream, dataLength, 1, dataLength);
        //--- File Format reading module
        FileFormatReader ff = new FileFormatReader(in);
        // A JP2 file wraps the codestream in boxes, so when that wrapper is detected the stream is
        // moved to the first codestream and the header decoder starts at the codestream's main
        // header.
        ff.readFileFormat();
        if(ff.JP2FFUsed) {
            in.seek(ff.getFirstCodeStreamPos());
        }

        //
        // FILE HEADER DECODER
        //
        // Initializes the parameter list with the defaults
        ParameterList defpl = new ParameterList();
        /* Get all parameter information */
        String[][] param = Decoder.getAllParameters();
        // Only parameters with a non-null default (column 3) are copied, keyed by their name in
        // column 0; pl1 falls back to these defaults for every option not set explicitly.
        int i = param.length-1;
        while(i>=0) {
            if(param[i][3]!=null)
                defpl.put(param[i][0],param[i][3]);

            i--;
        }
        // Parameter list backed by the defaults
        ParameterList pl1 = new ParameterList(defpl);
        
        // Create HeaderDecoder instance
        HeaderDecoder hd = new HeaderDecoder(in,false,pl1);

        // Create the DecoderSpecs instance
        DecoderSpecs decSpec = hd.getDecoderSpecs();
        // The original bit depth of each component is needed by both the dequantizer and the
        // inverse component transform.
        int nComp = hd.getNumComps();
        int[] depth = new int[nComp];
        for (i=0; i<nComp; i++) depth[i] = hd.getOriginalBitDepth(i);

        //
        // FILE BODY DECODER
        //
        // Now the file body decoder is created
        // Instantiate the entropy decoder
        BitstreamReaderAgent breader = 
            BitstreamReaderAgent.createInstance(in,hd,pl1,decSpec);
        // Each create call takes the previous stage as its source, so pixels are pulled through
        // the whole chain only when a writer requests them.
        EntropyDecoder entdec = hd.createEntropyDecoder(breader,pl1);
        
        // Instantiate the ROIDeScaler
        ROIDeScaler roids = hd.createROIDeScaler(entdec,pl1);

        // Instantiate the dequantizer
        Dequantizer deq = hd.createDequantizer(roids,depth);
        
        // Instantiate the inverse wavelet transform agent
        InverseWT invWT = InverseWT.createInstance(deq,decSpec);
        
        // Set the desired image resolution
        invWT.setImgResLevel(breader.getImgRes());
        
        // Instantiate the data converter that adjusts the sample values in
        // the dynamic range and type (integral or floatin-point) if necessary
        ImgDataConverter converter = new ImgDataConverter(invWT,0);
                    
        // Instantiate InverseComponentTransformation which
        // inverts the component transform, if any.
        InvCompTransf ictransf = new InvCompTransf(converter,decSpec,depth);

        // A mismatch between the DICOM tags and the codestream is only logged; the decoder's
        // dimensions are the ones used afterwards.
        if (imageInfo.width!=converter.getWidth())
        	logger.warn("#IR002# (tag width: "+imageInfo.width+")(decoder width: "+converter.getWidth()+")");
        if (imageInfo.height!=converter.getHeight())
        	logger.warn("#IR003# (tag height: "+imageInfo.height+")(decoder height: "+converter.getHeight()+")");
        
        // correct the width and height information to the information contained in the image
        imageInfo.width=converter.getWidth();
        // The writers below fill buffers sized by the decoder, so the processors must be built
        // with these dimensions for the pixel count to match the buffer.
        imageInfo.height=converter.getHeight();

        ImageProcessor ip = null;
        //  create appropriate image writer
        int numComps = ictransf.getNumComps();
        // One component becomes an 8-bit grey ByteProcessor using the file's colour model; three
        // components become packed RGB ints in a ColorProcessor. Any other count, for example 2 or
        // 4, raises an IOException.
        switch(numComps){
          case 1:
              ImgWriterMemPGX pgxWriter = new ImgWriterMemPGX(ictransf,0,false);
              pgxWriter.writeAll();
              byte[] bData = pgxWriter.getOutBuf();              
              ip = new ByteProcessor(imageInfo.width, imageInfo.height, bData, createColorModel(imageInfo));
              break;
              
          case 3:
              ImgWriterMemPPM ppmWriter = new ImgWriterMemPPM(ictransf,0,1,2);
              ppmWriter.writeAll();
              int[] iData = ppmWriter.getOutBuf();
              ip = new ColorProcessor(imageInfo.width, imageInfo.height, iData);
              break;
              
          default:
        	  throw new IOException("Unsupported number of componentsCmd in image while decoding J2k.");
        }
        
        return new ImagePlus("", ip);
		
	}

	/**
	 * Any exception from the ImageIO attempt is caught and logged, both streams are closed in
	 * finally, and control then reaches the jj2006 fallback. A successful return still runs
	 * finally, so the streams are closed on that path too.
	 */
	@Override
	protected ImagePlus decode (int dataLength) throws IOException {
		FileInputStream fis = null;
		MemoryCacheImageInputStream iis0 = null;
		try {
			
	        fis = new FileInputStream(dicomStream.getPath());
	        iis0 = new MemoryCacheImageInputStream(fis);
	        ImageReaderSpi readerSpi = new J2KImageReaderSpi();
	        DcmImageReaderExt dcmImageReader = new DcmImageReaderExt(readerSpi);
	        dcmImageReader.setInput(iis0);
	        J2KImageReader decompresor = new J2KImageReader(readerSpi);
	        dcmImageReader.setDecompressor(decompresor);
	        DcmImageReadParamImpl imageReadParams = new DcmImageReadParamImpl();
	        
	        // Reads the frame that setStreamPosition positioned.
	        BufferedImage bi0 = dcmImageReader.read(currentFrame, imageReadParams);
	        
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        
	        // The decoded BufferedImage is serialized as raw sample bytes, which
	        // convertToImagePlus turns into an ImagePlus according to imageInfo.
	        ImageIO.write(bi0, "raw", baos);
	        
	        ImagePlus imagePlus = DicomImageDecoderUtils.convertToImagePlus(imageInfo, baos.toByteArray());
	        
	        // The dimensions are taken from the result rather than from the tags, matching what
	        // the fallback path does.
	        imageInfo.width=imagePlus.getWidth();
	        imageInfo.height=imagePlus.getHeight();
	
	        markImageInfo(imageInfo, imagePlus);
	        return imagePlus;
		} catch (Exception e) {
			logger.warn("Can't decode "+dicomStream.getPath()+" Exception: "+e, e);
		} finally {
			// Close failures are swallowed so they cannot replace the decoded result or stop the
			// fallback from running.
			if (iis0 != null) try { iis0.close(); } catch (IOException e) { }
			if (fis != null) try { fis.close(); } catch (IOException e) { }
		}
		// fall back to the jj2000 based decoder
		return decodeUsingExjj2006(dataLength);
        
	}

	@Override
	public String getExtensionForPixelDataFormat() {
		return "jp2";
	}
}
