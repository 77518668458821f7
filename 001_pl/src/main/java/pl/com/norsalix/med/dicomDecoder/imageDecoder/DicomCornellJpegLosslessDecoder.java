/*
 * Decodes one frame of lossless JPEG pixel data into an ImageJ image by trying two decoders in
 * turn. decode walks the decoders list. The first entry builds the image with the Cornell
 * JpegLosslessDecoder, reading straight from the shared dicomStream. The second reopens the file
 * by path, runs a dcm4che reader with a LosslessReader decompressor, and converts its raw output
 * with DicomImageDecoderUtils. Either path finishes with markImageInfo, so calibration and display
 * range are set the same way; a decoder that throws is logged and the next is tried, and null
 * comes back when both fail.
 */
package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import com.ralvato.LosslessReader;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.log4j.Logger;
import org.dcm4cheri.imageio.plugins.DcmImageReadParamImpl;

import pl.com.norsalix.exhibeon.cornellJpegLosslessDecoder.JpegLosslessDecoder;

public class DicomCornellJpegLosslessDecoder extends DicomJpegJaiDecoder {

	/**
	 * Cornell decoder, created in the constructor and used only by createImagePlus; it reads from
	 * dicomStream at whatever position that stream is currently in.
	 */
	JpegLosslessDecoder decoder;

	// Decoders tried in order until one succeeds
	private List<Callable<ImagePlus>> decoders = creadeDecoders();

	/**
	 * Sets the fallback order: Cornell first, LosslessReader second. The toString overrides give
	 * the names that appear in decode's log lines. The callables only touch decoder when called,
	 * so it does not matter that this runs as a field initializer before the constructor assigns
	 * decoder.
	 */
	private List<Callable<ImagePlus>> creadeDecoders() {
		List<Callable<ImagePlus>> decoders = new ArrayList<Callable<ImagePlus>>();
		Callable<ImagePlus> cornellJpegLoossless = new Callable<ImagePlus>() {
			@Override
			public String toString() {
				return "CornellJpegLoossless";
			}

			public ImagePlus call() throws Exception {
				return decodeUsingCornellJpegLoossless();
			}
		};

		Callable<ImagePlus> losslessReader = new Callable<ImagePlus>() {

			@Override
			public String toString() {
				return "LosslessReader";
			}

			@Override
			public ImagePlus call() throws Exception {
				return decodeUsingLosslessReader();
			}
		};

		decoders.add(cornellJpegLoossless);
		decoders.add(losslessReader);

		return decoders;
	}

	@Override
	protected ImagePlus decode(int dataLength) throws IOException {

		// dataLength is not used, because each decoder finds its own data. An exception from one
		// entry is logged at warn, with the exception text at info and the stack trace at debug,
		// and then the loop moves on.
		for (int i = 0; i < decoders.size(); i++) {
			try {
				return decoders.get(i).call();
			} catch (Exception e) {
				logger.warn("Alternative decoding, decoder " + decoders.get(i));

				if (logger.isInfoEnabled()) {
					logger.info("Alternative decoding after " + e + " decoder " + decoders.get(i));
					if (logger.isDebugEnabled()) {
						logger.debug("", e);
					}
				}
			}
		}

		// Reached only when every decoder in the list threw.
		return null;
	}

	public ImagePlus decodeUsingCornellJpegLoossless() throws IOException, JpegLosslessDecoder.DecodingException {
		ImagePlus imp = createImagePlus(imageInfo);
		markImageInfo(imageInfo, imp);
		return imp;
	}

	private ImagePlus decodeUsingLosslessReader() throws IOException {
		// Opens a separate stream on the file by path, so this path does not depend on the shared
		// stream's position; the frame is chosen by currentFrame instead.
		FileInputStream fis = new FileInputStream(dicomStream.getPath());
		ImageInputStream iis = new MemoryCacheImageInputStream(fis);
		try {
			ImageReaderSpi readerSpi;
			// The ImageReaderSpi is a minimal stub: only getInputTypes returns something usable,
			// and the other methods return null or false. The same instance is handed to
			// LosslessReader below.
			DcmImageReaderExt imageReader = new DcmImageReaderExt(readerSpi = new ImageReaderSpi() {

				Class<?>[] inputTypes = new Class<?>[] { ImageInputStream.class };

				@Override
				public Class<?>[] getInputTypes() {
					return inputTypes;
				}

				@Override
				public String getDescription(Locale locale) {
					return null;
				}

				@Override
				public ImageReader createReaderInstance(Object extension) throws IOException {
					return null;
				}

				@Override
				public boolean canDecodeInput(Object source) throws IOException {
					return false;
				}
			});

			imageReader.setInput(iis);

			LosslessReader decompresor = new LosslessReader(readerSpi);

			imageReader.setDecompressor(decompresor);

			DcmImageReadParamImpl imageReadParams = new DcmImageReadParamImpl();
			// Reads frame currentFrame with default dcm4che read parameters.
			BufferedImage imageBufferData = imageReader.read(currentFrame, imageReadParams);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Serialises the decoded image as "raw" bytes, which convertToImagePlus then
			// interprets according to fileType.
			ImageIO.write(imageBufferData, "raw", baos);

			ImagePlus imagePlus = DicomImageDecoderUtils.convertToImagePlus(imageInfo, baos.toByteArray());

			// Width and height come from the decoded image and are written back into the shared
			// imageInfo, replacing the values it held before.
			imageInfo.width = imagePlus.getWidth();
			imageInfo.height = imagePlus.getHeight();

			markImageInfo(imageInfo, imagePlus);

			return imagePlus;
		} finally {
			try {
				iis.close();
			} finally {
				fis.close();
			}
		}
	}

	@Override
	public String toString() {
		return "CornellJpegLosslessDecoder";
	}

	public static String getName() {
		return "CornellJpegLosslessDecoder";
	}

	private static Logger logger = Logger.getLogger(DicomCornellJpegLosslessDecoder.class.getName());

	public DicomCornellJpegLosslessDecoder(FileInfo imageInfo) throws Exception {
		super(imageInfo);
		decoder = new JpegLosslessDecoder();
	}

	private ImagePlus createImagePlus(FileInfo fi) throws IOException, JpegLosslessDecoder.DecodingException
	{
		ImagePlus imp = null;
		ImageProcessor ip = null;

		// Pixel count used for the short and int decodes; the byte decodes pass bytesPerFrame
		// instead.
		int nrOfPixels = fi.width * fi.height;

		ColorModel cm = createColorModel(fi);
		switch (fi.fileType) {
		case 0:
		case 5:
		case 8: {
			// With a palette, each decoded byte is an index into reds, greens and blues, and the
			// pixel is packed as 0xRRGGBB. Example: byte 0xC8 is -56 as a Java byte, & 0xff turns
			// it into index 200, and the pixel becomes reds[200]<<16 | greens[200]<<8 |
			// blues[200].
			if (fi.reds != null) {
				// 8-bit color image (includes color and grayscale LUTs)
				byte[] bytes = decoder.decodeToBytes(dicomStream, imageInfo.bytesPerFrame);

				int[] pixelsWithLut = new int[bytes.length];
				int pixelWithoutLut;
				for (int i = 0; i < bytes.length; i++) {
					pixelWithoutLut = (int) bytes[i] & 0xff;
					pixelsWithLut[i] = ((fi.reds[pixelWithoutLut] & 0xff) << 16) | ((fi.greens[pixelWithoutLut] & 0xff) << 8)
							| ((fi.blues[pixelWithoutLut] & 0xff));
				}
				ip = new ColorProcessor(fi.width, fi.height, pixelsWithLut);
				imp = new ImagePlus(fi.getFileName(), ip);
				break;
			}
			// Without a palette, the bytes go into an 8-bit image displayed through cm.
			byte[] bytes = decoder.decodeToBytes(dicomStream, imageInfo.bytesPerFrame);

			ip = new ByteProcessor(fi.width, fi.height, bytes, cm);
			imp = new ImagePlus(fi.getFileName(), ip);
			break;
		}
		case 1:
		case 2:
		case 13:
			short[] shorts = null;
			// Type 1 holds signed samples, so decodeToShortsSigned gets a 32768 offset;
			// markImageInfo adds the same shift to the window limits for this type.
			if (fi.fileType == 1) {
				shorts = decoder.decodeToShortsSigned(dicomStream, nrOfPixels, 32768);
			} else {
				shorts = decoder.decodeToShorts(dicomStream, nrOfPixels);
			}
			ip = new ShortProcessor(fi.width, fi.height, shorts, cm);
			imp = new ImagePlus(fi.getFileName(), ip);
			break;
		// These types, and 7 and 12 below, throw IOException, which decode catches before trying
		// the LosslessReader path.
		case 3:
		case 4:
		case 11:
		case 14:
		case 16:
			throw new IOException("Filetype '" + fi.fileType + "' not supported in " + getName());

		case 6:
		case 9:
		case 10:
		case 15:
		case 17:
		case 18:
		case 19:
			// RGB-style types are decoded straight to packed int pixels.
			int[] ints = decoder.decodeToInts(dicomStream, nrOfPixels);
			ip = new ColorProcessor(fi.width, fi.height, ints);
			imp = new ImagePlus(fi.getFileName(), ip);
			break;
		case 7:
			throw new IOException("Filetype '" + fi.fileType + "' not supported in " + getName());
		case 12:
			throw new IOException("Filetype '" + fi.fileType + "' not supported in " + getName());
		}
		imp.setFileInfo(fi);
		return imp;
	}

}
