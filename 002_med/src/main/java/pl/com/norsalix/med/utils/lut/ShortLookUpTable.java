/*
 * Adds a second step to the window lookup: the window result, from 0 to 2^bits-1, indexes a
 * palette of packed ARGB colors that the subclass supplies.
 */
package pl.com.norsalix.med.utils.lut;

import org.apache.log4j.Logger;

/**
 * Look up table mapujacy wartosci okna na kolory z palety colorLut.
 */
public abstract class ShortLookUpTable extends LookUpTable {
	public static Logger logger = Logger.getLogger(LookUpTable.class.getName());
	
	int[] colorLut = null;
	int bitsDepth;
	protected int size;

	/**
	 * size is set before getColorLut is called, so an override running from here can read it. With
	 * 10 bits, the maximum is 1023 and size is 1024.
	 */
	protected ShortLookUpTable(int bits) {
		this.bitsDepth = bits;
		wlLutMaxValue = Math.pow(2.0, bitsDepth) - 1.0;
		size = (short) (wlLutMaxValue + 1);
		colorLut = getColorLut();
	}
	
	@Override
	public String getName() {
		return String.valueOf(bitsDepth) + "-bit";
	}
	
	public abstract int[] getColorLut();

	@Override
	public int readValue(int value) {
		short shortValue = (short) (super.readValue(value) & 0xffff);

		// A window value outside the palette is logged and gives 0 instead of throwing.
		if (shortValue < 0 || shortValue >= colorLut.length) {
			logger.warn("colorLut index out of range");
			return 0;
		}

		return colorLut[shortValue];
	}
	
	public static int packColors(int r, int g, int b) {
		if (r < 0) {
			r = 0;
		} else {
			if (r > 255) {
				r = 255;
			}
		}
		if (g < 0) {
			g = 0;
		} else {
			if (g > 255) {
				g = 255;
			}
		}
		if (b < 0) {
			b = 0;
		} else {
			if (b > 255) {
				b = 255;
			}
		}

		// Each channel is clamped to 0..255 and alpha is fixed at 255; for example, (300, -5, 128)
		// gives 0xFFFF0080.
		return 0xff << 24 | (r << 16 | g << 8 | b);
	}
	
	public static int [] generateRegularGrayLut(int size) {
		int[] colorLut = new int[size];
		// This is integer division: with size 1024, coeff is 4, so entries 0..3 are gray 0 and
		// entry 1023 is gray 255.
		double coeff = size/256;
		int gray;
		for (int i = 0; i < colorLut.length; i++) {
			gray = (int) (i / coeff);
			colorLut[i] = packColors(gray, gray, gray);
		}
		return colorLut;
	}
	
	public static int [] generateNoisedGrayLut(int size) {
		int[] colorLut = new int[size];
		int noise = 3;
		for (int i = 0; i < colorLut.length; i++) {
			// Each channel gets its own random offset of -1, 0 or 1.
			colorLut[i] = packColors(i + (int) (Math.random() * noise) - noise / 2, i + (int) (Math.random() * noise) - noise / 2, i
							+ (int) (Math.random() * noise) - noise / 2);
		}
		return colorLut;
	}
	
	public static int [] generateRedColorLut(int size) {
		int[] colorLut = new int[size];
		for (int i = 0; i < colorLut.length; i++) {
			colorLut[i] = packColors(i , 0, 0);
		}
		return colorLut;
	}
}
