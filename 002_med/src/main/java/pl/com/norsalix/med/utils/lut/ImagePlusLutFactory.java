/*
 * Builds 8-bit color tables, either from a registered LutType or from any color map, and keeps
 * each result in a static map so later requests get the same instance. Each table is an anonymous
 * ShortLookUpTable, and its 256-entry palette is filled during construction.
 */
package pl.com.norsalix.med.utils.lut;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Fabryka LUT
 */
public class ImagePlusLutFactory {
	private static final Map<LutType, LookUpTable> lutTypeToLookUpTable = new HashMap<LutType, LookUpTable>();// zeby unikac generowania luta dwa razy dla tego samego LutType
	private static final Map<Integer, LookUpTable> colorMapHashToLookUpTable = new HashMap<Integer, LookUpTable>();// to samo dla createLutFromColorMap(double[][] colorMap)
	private static final Map<LutType, double[][]> lutTypeToColorMap = new HashMap<LutType, double[][]>();

	static {
		lutTypeToColorMap.put(LutType.HOT_IRON, ColorMap.HOT_IRON);
		lutTypeToColorMap.put(LutType.HOT_METAL_BLUE, ColorMap.HOT_BLUE);
		lutTypeToColorMap.put(LutType.PET, ColorMap.PET);
		lutTypeToColorMap.put(LutType.PET_20_STEP, ColorMap.PET_20_STEP);
	}

	/**
	 * The cache key is Arrays.deepHashCode, so an equal array built again reuses the earlier
	 * table.
	 */
	public static LookUpTable getLut(double[][] colorMap) {
		int mapHash = Arrays.deepHashCode(colorMap);
		LookUpTable lut = colorMapHashToLookUpTable.get(mapHash);
		if (lut == null) {
			lut = createLutFromColorMap(colorMap);
			colorMapHashToLookUpTable.put(mapHash, lut);
		}
		return lut;
	}

	/**
	 * Only the four types registered in lutTypeToColorMap are accepted; any other LutType, such as
	 * b8 or fire, throws IllegalArgumentException.
	 */
	public static LookUpTable getLut(LutType lutType) {
		switch (lutType) {
			case HOT_IRON:
			case HOT_METAL_BLUE:
			case PET:
			case PET_20_STEP:
				LookUpTable lut = lutTypeToLookUpTable.get(lutType);
				if (lut == null) {
					lut = createLut(lutType);
					lutTypeToLookUpTable.put(lutType, lut);
				}
				return lut;
			default:
				throw new IllegalArgumentException("LUT " + lutType + " not implemented");
		}
	}

	/**
	 * Columns 1 to 3 of each row are red, green and blue in the range 0..255, and column 0 is not
	 * read. Neighbouring rows are interpolated linearly over 256/rows entries. With 4 rows the
	 * scale is 64, so three segments fill entries 0..191 and the rest stay 0.
	 */
	private static LookUpTable createLutFromColorMap(final double[][] colorMap) {
		int bits = 8;
		LookUpTable lut = new ShortLookUpTable(bits) {
			@Override
			public int[] getColorLut() {
				int[] colors = new int[256];
				int size = colorMap.length;
				double scale = 256 / (double) size;
				double r1, g1, b1, r2, g2, b2, rinc, ginc, binc;
				int index = 0;
				for (int i = 0; i < size - 1; i++) {
					r1 = colorMap[i][1];
					g1 = colorMap[i][2];
					b1 = colorMap[i][3];
					r2 = colorMap[i + 1][1];
					g2 = colorMap[i + 1][2];
					b2 = colorMap[i + 1][3];
					rinc = (r2 - r1) / scale;
					ginc = (g2 - g1) / scale;
					binc = (b2 - b1) / scale;
					for (int j = 0; j < scale && index < colors.length; j++) {
						colors[index] = ShortLookUpTable.packColors(((int) r1), ((int) g1), ((int) b1));
						index++;
						r1 += rinc;
						g1 += ginc;
						b1 += binc;
					}
				}
				return colors;
			}
		};
		return lut;
	}

	/**
	 * Row i supplies entry i, with its columns read as fractions times 255; for example, 0.5
	 * becomes 127.
	 */
	private static LookUpTable createLut(final LutType lutType) {
		int bits = 8;
		LookUpTable lut = new ShortLookUpTable(bits) {
			@Override
			public int[] getColorLut() {
				int[] colors = new int[256];
				double[][] colorMap = lutTypeToColorMap.get(lutType);
				for (int i = 0; i < colorMap.length; i++) {
					colors[i] = ShortLookUpTable.packColors(((int) (colorMap[i][0] * 255)), ((int) (colorMap[i][1] * 255)), ((int) (colorMap[i][2] * 255)));
				}
				return colors;
			}
		};
		return lut;
	}

}
