package pl.com.norsalix.med.jpegls;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.Arrays;

/**
 * JPEG-LS decoder after ISO/IEC 14495-1 (ITU-T T.87): lossless and near-lossless, regular and run mode,
 * 2 to 16 bits per sample, one or more components with interleave mode none, line or sample, default
 * coding parameters or the ones of an LSE marker segment (preset parameters).
 */
public class JpegLS {

	private static final int[] J = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 9, 10, 11, 12,
			13, 14, 15 };

	private final byte[] data;
	private int pos;

	// frame header
	private int bitsPerSample, height, width;
	private int[] componentIds;
	private int[][] planes;
	// preset coding parameters of an LSE segment, 0 meaning the default
	private int presetMaxVal, presetT1, presetT2, presetT3, presetReset;
	private int restartInterval;

	// coding parameters and context variables of the current scan
	private int maxVal, near, range, qbpp, limit, t1, t2, t3, reset;
	private int[] a, b, c, n, nn;
	private int[] runIndex;

	// bit reader
	private long bitBuffer;
	private int bitCount;
	private boolean afterFF;

	private JpegLS(byte[] data) {
		this.data = data;
	}

	/**
	 * Decodes a JPEG-LS code stream. The samples come in a byte buffer, components interleaved: 8-bit samples
	 * one byte each, as a TYPE_BYTE_GRAY image (1 component) or an RGB image (3 components); wider samples
	 * as two bytes each, low byte first, in a TYPE_BYTE_GRAY image that is (2 * components * columns) bytes
	 * wide.
	 */
	public static BufferedImage decode(byte[] jpegLs) throws IOException {
		JpegLS decoder = new JpegLS(jpegLs);
		decoder.readStream();
		return decoder.toImage();
	}

	private void readStream() throws IOException {
		if (u8() != 0xFF || u8() != 0xD8) {
			throw new IOException("Not a JPEG-LS stream: no SOI marker");
		}
		while (true) {
			int marker = nextMarker();
			switch (marker) {
			case 0xD9: // EOI
				if (planes == null) {
					throw new IOException("JPEG-LS stream without a frame");
				}
				return;
			case 0xF7: // SOF55
				readFrameHeader();
				break;
			case 0xF8: // LSE
				readPresetParameters();
				break;
			case 0xDD: // DRI
				u16();
				restartInterval = u16();
				break;
			case 0xDA: // SOS
				readScan();
				break;
			default:
				if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
					throw new IOException("Not a JPEG-LS stream: SOF marker FF" + Integer.toHexString(marker));
				}
				pos += u16() - 2; // APPn, COM and others
			}
		}
	}

	private void readFrameHeader() throws IOException {
		u16();
		bitsPerSample = u8();
		height = u16();
		width = u16();
		int components = u8();
		componentIds = new int[components];
		for (int i = 0; i < components; i++) {
			componentIds[i] = u8();
			u8(); // sampling factors
			u8(); // Tq
		}
		if (bitsPerSample < 2 || bitsPerSample > 16 || width == 0 || height == 0 || components == 0) {
			throw new IOException("Unsupported JPEG-LS frame: " + width + "x" + height + ", " + components + " components, "
					+ bitsPerSample + " bits");
		}
		planes = new int[components][width * height];
	}

	private void readPresetParameters() throws IOException {
		int length = u16();
		int id = u8();
		if (id != 1) {
			throw new IOException("Unsupported JPEG-LS LSE segment type " + id);
		}
		presetMaxVal = u16();
		presetT1 = u16();
		presetT2 = u16();
		presetT3 = u16();
		presetReset = u16();
		pos += length - 13;
	}

	private void readScan() throws IOException {
		if (planes == null) {
			throw new IOException("JPEG-LS scan before the frame header");
		}
		u16();
		int count = u8();
		int[] comps = new int[count];
		for (int i = 0; i < count; i++) {
			int id = u8();
			comps[i] = -1;
			for (int k = 0; k < componentIds.length; k++) {
				if (componentIds[k] == id) {
					comps[i] = k;
				}
			}
			if (comps[i] < 0 || u8() != 0) {
				throw new IOException("Unknown JPEG-LS scan component " + id + " or mapping table");
			}
		}
		near = u8();
		int ilv = u8();
		int pointTransform = u8() & 0x0F;
		if (pointTransform != 0 || restartInterval != 0 || ilv > 2 || (ilv == 0 && count != 1)) {
			throw new IOException("Unsupported JPEG-LS scan: interleave " + ilv + ", point transform " + pointTransform
					+ ", restart interval " + restartInterval);
		}
		initScan(count);

		// each line buffer holds one line with a sample before and after it: index x + 1 is column x
		int[][] prev = new int[count][width + 2];
		int[][] cur = new int[count][width + 2];
		for (int y = 0; y < height; y++) {
			for (int i = 0; i < count; i++) {
				int[] t = prev[i];
				prev[i] = cur[i];
				cur[i] = t;
				prev[i][width + 1] = prev[i][width];
				cur[i][0] = prev[i][1];
			}
			if (ilv == 2) {
				decodeLineSampleInterleaved(prev, cur);
			} else {
				for (int i = 0; i < count; i++) {
					decodeLine(prev[i], cur[i], i);
				}
			}
			for (int i = 0; i < count; i++) {
				System.arraycopy(cur[i], 1, planes[comps[i]], y * width, width);
			}
		}
	}

	private void initScan(int count) {
		int maxDefault = (1 << bitsPerSample) - 1;
		maxVal = presetMaxVal != 0 ? presetMaxVal : maxDefault;
		reset = presetReset != 0 ? presetReset : 64;
		if (maxVal >= 128) {
			int factor = (Math.min(maxVal, 4095) + 128) >> 8;
			t1 = clamp(factor * (3 - 2) + 2 + 3 * near, near + 1);
			t2 = clamp(factor * (7 - 3) + 3 + 5 * near, t1);
			t3 = clamp(factor * (21 - 4) + 4 + 7 * near, t2);
		} else {
			int factor = 256 / (maxVal + 1);
			t1 = clamp(Math.max(2, 3 / factor + 3 * near), near + 1);
			t2 = clamp(Math.max(3, 7 / factor + 5 * near), t1);
			t3 = clamp(Math.max(4, 21 / factor + 7 * near), t2);
		}
		t1 = presetT1 != 0 ? presetT1 : t1;
		t2 = presetT2 != 0 ? presetT2 : t2;
		t3 = presetT3 != 0 ? presetT3 : t3;

		range = (maxVal + 2 * near) / (2 * near + 1) + 1;
		qbpp = bitLength(range - 1);
		int bpp = Math.max(2, bitLength(maxVal));
		limit = 2 * (bpp + Math.max(8, bpp));

		a = new int[367];
		b = new int[365];
		c = new int[365];
		n = new int[367];
		nn = new int[367];
		Arrays.fill(a, Math.max(2, (range + 32) >> 6));
		Arrays.fill(n, 1);
		runIndex = new int[count];

		bitBuffer = 0;
		bitCount = 0;
		afterFF = false;
	}

	private int clamp(int value, int low) {
		return value > maxVal || value < low ? low : value;
	}

	/** number of bits needed for value, i.e. ceil(log2(value + 1)) */
	private static int bitLength(int value) {
		return 32 - Integer.numberOfLeadingZeros(value);
	}

	/** one line of one component: prev and cur hold the reconstructed samples at index x + 1 */
	private void decodeLine(int[] prev, int[] cur, int comp) throws IOException {
		int x = 0;
		while (x < width) {
			int ra = cur[x], rb = prev[x + 1], rc = prev[x], rd = prev[x + 2];
			if (Math.abs(rd - rb) <= near && Math.abs(rb - rc) <= near && Math.abs(rc - ra) <= near) {
				int end = decodeRunLength(x, comp);
				Arrays.fill(cur, x + 1, end + 1, ra);
				x = end;
				if (x < width) {
					rb = prev[x + 1];
					cur[x + 1] = decodeRunInterruption(ra, rb, Math.abs(ra - rb) <= near ? 1 : 0, comp);
					endRunInterruption(comp);
					x++;
				}
			} else {
				cur[x + 1] = decodeRegular(ra, rb, rc, rd);
				x++;
			}
		}
	}

	/** one line of all components, interleaved sample by sample */
	private void decodeLineSampleInterleaved(int[][] prev, int[][] cur) throws IOException {
		int count = cur.length;
		int x = 0;
		while (x < width) {
			boolean run = true;
			for (int i = 0; i < count && run; i++) {
				int[] p = prev[i];
				run = Math.abs(p[x + 2] - p[x + 1]) <= near && Math.abs(p[x + 1] - p[x]) <= near
						&& Math.abs(p[x] - cur[i][x]) <= near;
			}
			if (run) {
				int end = decodeRunLength(x, 0);
				for (int i = 0; i < count; i++) {
					Arrays.fill(cur[i], x + 1, end + 1, cur[i][x]);
				}
				x = end;
				if (x < width) {
					// some components of the interrupting pixel may equal the run's value: all are coded with RItype 0
					for (int i = 0; i < count; i++) {
						cur[i][x + 1] = decodeRunInterruption(cur[i][x], prev[i][x + 1], 0, 0);
					}
					endRunInterruption(0);
					x++;
				}
			} else {
				for (int i = 0; i < count; i++) {
					cur[i][x + 1] = decodeRegular(cur[i][x], prev[i][x + 1], prev[i][x], prev[i][x + 2]);
				}
				x++;
			}
		}
	}

	private int decodeRegular(int ra, int rb, int rc, int rd) throws IOException {
		int q1 = quantize(rd - rb), q2 = quantize(rb - rc), q3 = quantize(rc - ra);
		int sign = 1;
		if (q1 < 0 || (q1 == 0 && (q2 < 0 || (q2 == 0 && q3 < 0)))) {
			sign = -1;
			q1 = -q1;
			q2 = -q2;
			q3 = -q3;
		}
		int q = (q1 * 9 + q2) * 9 + q3;

		// median edge detecting predictor, corrected by the context's bias
		int px;
		if (rc >= Math.max(ra, rb)) {
			px = Math.min(ra, rb);
		} else if (rc <= Math.min(ra, rb)) {
			px = Math.max(ra, rb);
		} else {
			px = ra + rb - rc;
		}
		px = Math.min(maxVal, Math.max(0, px + sign * c[q]));

		int k = 0;
		while ((n[q] << k) < a[q]) {
			k++;
		}
		int mapped = decodeGolomb(k, limit);
		int err = (mapped & 1) != 0 ? -((mapped + 1) >> 1) : mapped >> 1;
		if (near == 0 && k == 0 && 2 * b[q] <= -n[q]) {
			err = -err - 1;
		}

		b[q] += err * (2 * near + 1);
		a[q] += Math.abs(err);
		if (n[q] == reset) {
			a[q] >>= 1;
			b[q] >>= 1;
			n[q] >>= 1;
		}
		n[q]++;
		if (b[q] <= -n[q]) {
			b[q] += n[q];
			if (c[q] > -128) {
				c[q]--;
			}
			if (b[q] <= -n[q]) {
				b[q] = -n[q] + 1;
			}
		} else if (b[q] > 0) {
			b[q] -= n[q];
			if (c[q] < 127) {
				c[q]++;
			}
			if (b[q] > 0) {
				b[q] = 0;
			}
		}
		return reconstruct(px, sign * err);
	}

	private int quantize(int d) {
		if (d <= -t3) return -4;
		if (d <= -t2) return -3;
		if (d <= -t1) return -2;
		if (d < -near) return -1;
		if (d <= near) return 0;
		if (d < t1) return 1;
		if (d < t2) return 2;
		if (d < t3) return 3;
		return 4;
	}

	private int reconstruct(int px, int err) {
		int rx = px + err * (2 * near + 1);
		if (rx < -near) {
			rx += range * (2 * near + 1);
		} else if (rx > maxVal + near) {
			rx -= range * (2 * near + 1);
		}
		return Math.min(maxVal, Math.max(0, rx));
	}

	/**
	 * Reads the run that starts at column x.
	 * 
	 * @return the column where the run ends: the line's width or the column of the run interruption sample
	 */
	private int decodeRunLength(int x, int comp) throws IOException {
		while (readBits(1) == 1) {
			int count = 1 << J[runIndex[comp]];
			int filled = Math.min(count, width - x);
			x += filled;
			if (filled == count && runIndex[comp] < 31) {
				runIndex[comp]++;
			}
			if (x == width) {
				return x;
			}
		}
		return x + readBits(J[runIndex[comp]]);
	}

	private void endRunInterruption(int comp) {
		if (runIndex[comp] > 0) {
			runIndex[comp]--;
		}
	}

	/**
	 * @param riType 1 when the sample left and the sample above are alike (the sample then differs from the
	 *            one left), else 0: Rb predicts it
	 */
	private int decodeRunInterruption(int ra, int rb, int riType, int comp) throws IOException {
		int px = riType == 1 ? ra : rb;
		int sign = riType == 0 && ra > rb ? -1 : 1;
		int q = 365 + riType;
		int temp = a[q] + (riType == 1 ? n[q] >> 1 : 0);
		int k = 0;
		while ((n[q] << k) < temp) {
			k++;
		}
		int mapped = decodeGolomb(k, limit - J[runIndex[comp]] - 1);
		int t = mapped + riType;
		int map = t & 1;
		int abs = (t + map) >> 1;
		boolean positive = (k == 0 && 2 * nn[q] < n[q]) ? map == 1 : map == 0;
		int err = positive ? abs : -abs;

		if (err < 0) {
			nn[q]++;
		}
		a[q] += (mapped + 1 - riType) >> 1;
		if (n[q] == reset) {
			a[q] >>= 1;
			n[q] >>= 1;
			nn[q] >>= 1;
		}
		n[q]++;
		return reconstruct(px, sign * err);
	}

	/** limited length Golomb code LG(k, glimit) */
	private int decodeGolomb(int k, int glimit) throws IOException {
		int zeros = 0;
		while (readBits(1) == 0) {
			if (++zeros > glimit) {
				throw new IOException("Corrupt JPEG-LS data at byte " + pos);
			}
		}
		if (zeros < glimit - qbpp - 1) {
			return (zeros << k) | readBits(k);
		}
		return readBits(qbpp) + 1;
	}

	private int readBits(int count) {
		while (bitCount < count) {
			int value = pos < data.length ? data[pos] & 0xFF : -1;
			if (value < 0 || (value == 0xFF && pos + 1 < data.length && (data[pos + 1] & 0xFF) >= 0x80)) {
				// a marker ends the scan's data: the rest is zero padding
				bitBuffer <<= 8;
				bitCount += 8;
				afterFF = false;
				continue;
			}
			pos++;
			// after a 0xFF byte the first bit of the next byte is a stuffed zero
			int bits = afterFF ? 7 : 8;
			bitBuffer = (bitBuffer << bits) | value;
			bitCount += bits;
			afterFF = value == 0xFF;
		}
		bitCount -= count;
		return (int) (bitBuffer >>> bitCount) & ((1 << count) - 1);
	}

	/** skips to the next marker (after the data of a scan, or fill bytes) and returns its second byte */
	private int nextMarker() throws IOException {
		while (pos + 1 < data.length) {
			int second = data[pos + 1] & 0xFF;
			if ((data[pos] & 0xFF) == 0xFF && second >= 0x80 && second != 0xFF) {
				pos += 2;
				return second;
			}
			pos++;
		}
		throw new IOException("JPEG-LS stream ends without EOI marker");
	}

	private int u8() throws IOException {
		if (pos >= data.length) {
			throw new IOException("JPEG-LS stream ends unexpectedly");
		}
		return data[pos++] & 0xFF;
	}

	private int u16() throws IOException {
		return (u8() << 8) | u8();
	}

	private BufferedImage toImage() {
		int count = planes.length;
		int bytes = bitsPerSample > 8 ? 2 : 1;
		int pixels = width * height;
		BufferedImage image;
		if (count == 3 && bytes == 1) {
			ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
					ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
			image = new BufferedImage(cm, Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, 3, null), false,
					null);
		} else {
			image = new BufferedImage(width * count * bytes, height, BufferedImage.TYPE_BYTE_GRAY);
		}
		byte[] out = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		for (int comp = 0; comp < count; comp++) {
			int[] plane = planes[comp];
			for (int i = 0, o = comp * bytes; i < pixels; i++, o += count * bytes) {
				out[o] = (byte) plane[i];
				if (bytes == 2) {
					out[o + 1] = (byte) (plane[i] >> 8);
				}
			}
		}
		return image;
	}
}
