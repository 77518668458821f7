package pl.com.norsalix.med.dicomDecoder;

import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import pl.com.norsalix.med.utils.lut.LookUpTable;
import pl.com.norsalix.med.utils.lut.ShortLookUpTable;
import pl.com.norsalix.med.utils.lut.VoiLut;

/**
 * The image processor members that the code was written against and that ImageJ's own
 * ImageProcessor does not have: rendering through the project's LookUpTable, the crop and resize
 * used with the processor caches, and the byte result for clients.
 */
public final class ProcessorOps {

	private ProcessorOps() {
	}

	/**
	 * A rendered image as bytes: one byte per pixel (grey) for the 8-bit LookUpTable, four bytes
	 * per pixel (A, R, G, B) for a ShortLookUpTable or an RGB image; rows follow each other
	 * without padding.
	 */
	public static class ImageByteResult {
		private final byte[] bytes;
		private final int width;
		private final int height;
		private final int bytesPerPixel;
		private boolean useVoiLut;

		public ImageByteResult(byte[] bytes, int width, int height, int bytesPerPixel) {
			this.bytes = bytes;
			this.width = width;
			this.height = height;
			this.bytesPerPixel = bytesPerPixel;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getBytesPerPixel() {
			return bytesPerPixel;
		}

		public boolean isUseVoiLut() {
			return useVoiLut;
		}

		public void setUseVoiLut(boolean useVoiLut) {
			this.useVoiLut = useVoiLut;
		}
	}

	/**
	 * Size of the LookUpTable index space: the VOI LUT output range when there is a VOI LUT,
	 * otherwise the range of the stored values (65536 for 16-bit and float, 256 for 8-bit and
	 * RGB).
	 */
	public static int getLutSize(ImageProcessor ip, VoiLut voiLut) {
		if (voiLut != null) {
			return voiLut.getMax() + 1;
		}
		return (ip instanceof ShortProcessor || ip instanceof FloatProcessor) ? 65536 : 256;
	}

	public static BufferedImage createBufferedImage(ImageProcessor ip, LookUpTable lut) {
		int w = ip.getWidth();
		int h = ip.getHeight();
		int[] values = render(ip, lut);
		if (isGrey(ip, lut)) {
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			byte[] bytes = new byte[values.length];
			for (int i = 0; i < values.length; i++) {
				bytes[i] = (byte) values[i];
			}
			bi.getRaster().setDataElements(0, 0, w, h, bytes);
			return bi;
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, w, h, values, 0, w);
		return bi;
	}

	public static Image createImage(ImageProcessor ip, LookUpTable lut) {
		return createBufferedImage(ip, lut);
	}

	public static ImageByteResult createImageBytes(ImageProcessor ip, LookUpTable lut) {
		int[] values = render(ip, lut);
		if (isGrey(ip, lut)) {
			byte[] bytes = new byte[values.length];
			for (int i = 0; i < values.length; i++) {
				bytes[i] = (byte) values[i];
			}
			return new ImageByteResult(bytes, ip.getWidth(), ip.getHeight(), 1);
		}
		byte[] bytes = new byte[values.length * 4];
		for (int i = 0, j = 0; i < values.length; i++) {
			int v = values[i] | 0xff000000;
			bytes[j++] = (byte) (v >>> 24);
			bytes[j++] = (byte) (v >> 16);
			bytes[j++] = (byte) (v >> 8);
			bytes[j++] = (byte) v;
		}
		return new ImageByteResult(bytes, ip.getWidth(), ip.getHeight(), 4);
	}

	/**
	 * Digital subtraction angiography of this processor with a mask prepared the same way: a new
	 * processor of live minus mask, where no difference sits at the centre of the window already
	 * set on this processor, which keeps its window. The difference keeps its sign for
	 * whiteIsZero too, since the LookUpTable inverts MONOCHROME1 afterwards. Null (no subtraction)
	 * without a mask, for RGB, or when mask and image differ in size or type.
	 */
	public static ImageProcessor DSA(ImageProcessor ip, ImageProcessor mask, boolean whiteIsZero, ImagePlus maskImp) {
		if (mask == null || maskImp == null || ip instanceof ColorProcessor || mask.getClass() != ip.getClass()
				|| mask.getWidth() != ip.getWidth() || mask.getHeight() != ip.getHeight()) {
			return null;
		}
		double centre = (ip.getMin() + ip.getMax()) / 2;
		double top = ip instanceof ShortProcessor ? 65535 : 255;
		ImageProcessor result = ip.duplicate();
		for (int i = 0; i < ip.getPixelCount(); i++) {
			double v = ip.getf(i) - mask.getf(i) + centre;
			result.setf(i, (float) (ip instanceof FloatProcessor ? v : Math.max(0, Math.min(top, Math.round(v)))));
		}
		result.setMinAndMax(ip.getMin(), ip.getMax());
		return result;
	}

	/**
	 * Crops to the rectangle; synchronized on the processor because cached processors are shared.
	 */
	public static ImageProcessor roiAndCropSynchronized(ImageProcessor ip, Rectangle r) {
		synchronized (ip) {
			ip.setRoi(r);
			ImageProcessor cropped = ip.crop();
			ip.resetRoi();
			return cropped;
		}
	}

	/**
	 * Resizes with the processor's interpolation setting. The processor to reuse is only a hint
	 * and a new one is made.
	 */
	public static ImageProcessor resize(ImageProcessor ip, int dstWidth, int dstHeight, ImageProcessor reuse) {
		return ip.resize(dstWidth, dstHeight);
	}

	/**
	 * Nothing marks a cached resized processor as stale, so it never needs to be made again.
	 */
	public static boolean isShouldCreateResizedImagePlus(ImageProcessor ip) {
		return false;
	}

	private static boolean isGrey(ImageProcessor ip, LookUpTable lut) {
		return !(lut instanceof ShortLookUpTable) && !(ip instanceof ColorProcessor);
	}

	/**
	 * Each pixel through the table: stored value as index (16-bit unsigned, float truncated), RGB
	 * per channel. The result is the grey level, or the packed colour of a ShortLookUpTable.
	 */
	private static int[] render(ImageProcessor ip, LookUpTable lut) {
		int n = ip.getWidth() * ip.getHeight();
		int[] values = new int[n];
		if (ip instanceof ColorProcessor) {
			int[] rgb = (int[]) ip.getPixels();
			boolean packed = lut instanceof ShortLookUpTable;
			for (int i = 0; i < n; i++) {
				int r = lut.readValue((rgb[i] >> 16) & 0xff);
				int g = lut.readValue((rgb[i] >> 8) & 0xff);
				int b = lut.readValue(rgb[i] & 0xff);
				// a colour table gives packed colours; its red channel is taken as the grey level
				if (packed) {
					r = (r >> 16) & 0xff;
					g = (g >> 16) & 0xff;
					b = (b >> 16) & 0xff;
				}
				values[i] = (r << 16) | (g << 8) | b;
			}
			return values;
		}
		for (int i = 0; i < n; i++) {
			values[i] = lut.readValue((int) ip.getf(i));
		}
		return values;
	}
}
