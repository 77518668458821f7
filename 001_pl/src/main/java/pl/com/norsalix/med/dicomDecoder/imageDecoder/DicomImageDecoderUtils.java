/*
 * Turns a flat byte array into an ImageJ image according to FileInfo.fileType. Byte types are
 * wrapped as they are, and 16-bit and float types are read as big-endian values. Type 1 is also
 * shifted from signed to unsigned range, and the RGB types are packed from three bytes per pixel
 * into int pixels. Unknown types throw IOException, and the result carries the FileInfo it was
 * built from.
 */
package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.image.ColorModel;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class DicomImageDecoderUtils {

	public static Logger logger = Logger.getLogger(DicomImageDecoderUtils.class);

	/**
	 * byteData must be a byte[] or null; any other object fails the casts below with
	 * ClassCastException.
	 */
	public static ImagePlus convertToImagePlus(FileInfo fi, Object byteData) throws IOException {
		long t1 = System.currentTimeMillis();
		ImagePlus imp = null;
		ImageProcessor ip = null;
		Object pixels = null;
		ColorModel cm = createColorModel(fi);

		switch (fi.fileType) {
		case 0:
		case 5:
		case 8: {
			pixels = byteData;
			if (pixels == null)
				throw new IOException("No Byte data in mediaLibImage for file: " + fi.toString());

			ip = new ByteProcessor(fi.width, fi.height, (byte[]) pixels, cm);

			imp = new ImagePlus(fi.getFileName(), ip);

			break;
		}
		case 1:
			pixels = getShortsArray(byteData);
			if (pixels == null)
				throw new IOException("No Short data in mediaLibImage for file: " + fi.toString());
			short[] p = (short[]) pixels;

			// Conversion to unsigned
			movePixelsValuesToPositiveRange(p);

			ip = new ShortProcessor(fi.width, fi.height, (short[]) pixels, cm);
			imp = new ImagePlus(fi.getFileName(), ip);
			break;
		case 2:
		case 13:

			pixels = getShortsArray(byteData);
			if (pixels == null)
				throw new IOException("No Short data in mediaLibImage for file: " + fi.toString());
			ip = new ShortProcessor(fi.width, fi.height, (short[]) pixels, cm);
			imp = new ImagePlus(fi.getFileName(), ip);

			break;

		case 3:
		case 4:
		case 11:
		case 14:
		case 16:
			pixels = getFloatsArray(byteData);
			if (pixels == null)
				throw new IOException("No Float data in mediaLibImage for file: " + fi.toString());

			ip = new FloatProcessor(fi.width, fi.height, (float[]) pixels, cm);
			imp = new ImagePlus(fi.getFileName(), ip);

			break;

		case 6:
		case 7:
		case 9:
		case 10:
		case 15:
		case 17:
		case 18:
		case 19: {
			byte[] d = (byte[]) byteData;
			if (d == null)
				throw new IOException("No Byte data in mediaLibImage for file: " + fi.toString());

			int size = fi.width * fi.height;
			// Requires at least three bytes per pixel; any bytes beyond width*height*3 are
			// ignored.
			if (d.length < (size * 3))
				throw new IOException("Not enough Byte data (" + d.length + " < " + (size * 3) + ") in mediaLibImage for file: "
						+ fi.toString());

			int[] myPixels = new int[size];
			int stride = 1;

			int intPos = 0;
			int bytePos = 0;
			// The decoders that call this always output interleaved samples, also for a planar file type.
			if (logger.isDebugEnabled()) {
				logger.debug("Copying bytes to pixels as RGB");
			}

			for (int iy = 0; iy < fi.height; iy++) {
				int ix = 0;
				// Bytes are read as R, G, B for each pixel. Each byte is sign-extended when cast
				// to int, so the masks keep only its low 8 bits: 0xC8 is -56, shifted left 16 it
				// is 0xFFC80000, and masking leaves 0x00C80000.
				for (ix = 0; ix < fi.width; ix++)
					myPixels[intPos++] |= ((((int) d[bytePos++]) << 16) & 0x00ff0000)
							| ((((int) d[bytePos++]) << 8) & 0x0000ff00) | (((int) d[bytePos++]) & 0x000000ff);

				while (ix < stride) {
					ix++;
					bytePos += 3;
				}
			}

			ip = new ColorProcessor(fi.width, fi.height, myPixels);

			imp = new ImagePlus(fi.getFileName(), ip);
			break;
		}
		default:
			throw new IOException("Unsupported file type " + fi.fileType + " for file: " + fi.toString());
		}
		// The timing covers only this conversion and is logged only at debug level.
		long t2 = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("CreateImagePlus time: " + (t2 - t1) + "ms");
		}
		imp.setFileInfo(fi);
		return imp;
	}

	/**
	 * The compound += narrows the result back to short, so adding 32768 wraps in 16 bits. For
	 * example, -32768 becomes 0, -1000 becomes 31768 and 32767 becomes -1. ImageJ's ShortProcessor
	 * reads the stored bits as unsigned 0..65535, so -1 counts as 65535 and the original order of
	 * values is kept.
	 */
	private static void movePixelsValuesToPositiveRange(short[] p) {
		for (int i = 0; i < p.length; i++) {
			p[i] += 32768;
			p[i] = (short) (p[i] & 0xFFFF);
		}
	}

	private static ColorModel createColorModel(FileInfo fi) {

		return DicomImageDecoder.createColorModel(fi);
	}

	private static short[] getShortsArray(Object byteData) {
		byte[] bytes = (byte[]) byteData;
		if (bytes == null)
			return null;

		// An odd trailing byte is dropped. Values are read big-endian, so bytes 0x01 0x02 give
		// 258.
		short[] shorts = new short[bytes.length / 2];

		ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(shorts);

		return shorts;
	}

	private static float[] getFloatsArray(Object byteData) {
		byte[] bytes = (byte[]) byteData;
		if (bytes == null)
			return null;

		// Likewise, up to three trailing bytes that do not fill a whole float are dropped.
		float[] floats = new float[bytes.length / 4];

		ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).asFloatBuffer().get(floats);

		return floats;
	}
}
