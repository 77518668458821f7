package pl.com.norsalix.exhibeon.cornellJpegLosslessDecoder;

import com.ralvato.LosslessReader;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import pl.com.norsalix.med.dicomReader.dicomData.DicomStream;

/**
 * Decodes one lossless JPEG (process 14) frame that starts at the current position of the stream. The
 * decoding itself is done by {@link LosslessReader}; this class checks the size and hands the samples
 * out in the form the callers build their processors from.
 */
public class JpegLosslessDecoder {

	/**
	 * The frame could not be decoded or does not have the expected size.
	 */
	public static class DecodingException extends Exception {

		private static final long serialVersionUID = 1L;

		public DecodingException(String message) {
			super(message);
		}

		public DecodingException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * @param count number of 8-bit samples of the frame (bytes per frame)
	 */
	public byte[] decodeToBytes(DicomStream in, int count) throws IOException, DecodingException {
		int[] samples = decode(in, count, -1);
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			bytes[i] = (byte) samples[i];
		}
		return bytes;
	}

	/**
	 * @param nrOfPixels number of pixels of the frame (one sample each)
	 */
	public short[] decodeToShorts(DicomStream in, int nrOfPixels) throws IOException, DecodingException {
		return decodeToShortsSigned(in, nrOfPixels, 0);
	}

	/**
	 * Reads each 16-bit sample as two's complement and adds offset, e.g. -1000 + 32768 gives 31768.
	 */
	public short[] decodeToShortsSigned(DicomStream in, int nrOfPixels, int offset) throws IOException, DecodingException {
		int[] samples = decode(in, nrOfPixels, 1);
		short[] shorts = new short[nrOfPixels];
		for (int i = 0; i < nrOfPixels; i++) {
			shorts[i] = (short) ((short) samples[i] + offset);
		}
		return shorts;
	}

	/**
	 * @return the pixels packed as 0xRRGGBB
	 */
	public int[] decodeToInts(DicomStream in, int nrOfPixels) throws IOException, DecodingException {
		int[] samples = decode(in, nrOfPixels * 3, 3);
		int[] ints = new int[nrOfPixels];
		for (int i = 0, j = 0; i < nrOfPixels; i++, j += 3) {
			ints[i] = ((samples[j] & 0xff) << 16) | ((samples[j + 1] & 0xff) << 8) | (samples[j + 2] & 0xff);
		}
		return ints;
	}

	/**
	 * @param bands the number of components the frame must have, or -1 for any
	 * @return all samples of the frame, components interleaved
	 */
	private int[] decode(DicomStream in, int sampleCount, int bands) throws IOException, DecodingException {
		// MemoryCacheImageInputStream.close() leaves the DicomStream open.
		ImageInputStream iis = new MemoryCacheImageInputStream(in);
		BufferedImage image;
		try {
			LosslessReader reader = new LosslessReader(null);
			reader.setInput(iis);
			image = reader.read(0, null);
		} catch (RuntimeException e) {
			throw new DecodingException("Lossless JPEG decoding failed: " + e, e);
		} finally {
			iis.close();
		}
		Raster raster = image.getRaster();
		int w = raster.getWidth();
		int h = raster.getHeight();
		int n = raster.getNumBands();
		if ((bands > 0 && n != bands) || w * h * n != sampleCount) {
			throw new DecodingException("Lossless JPEG frame is " + w + "x" + h + "x" + n + " samples, expected " + sampleCount
					+ (bands > 0 ? " in " + bands + " component(s)" : ""));
		}
		return raster.getPixels(0, 0, w, h, (int[]) null);
	}
}
