package pl.com.norsalix.med.utils.lut;

/**
 * The well-known colour palettes of the DICOM standard (PS3.6 Annex B: Hot Iron, PET, Hot Metal
 * Blue, PET 20 Step) as 256 rows of {r, g, b} fractions 0..1, the layout that
 * ImagePlusLutFactory.createLut reads (row i is palette entry i, scaled by 255).
 *
 * The standard lists each palette entry by entry. Here each channel of the first three is given by
 * the entries where its slope changes, {index, value, index, value, ...}, and the entries between
 * are the straight line between them rounded to the nearest integer, which reproduces the
 * standard's tables exactly. PET 20 Step is 20 flat steps: {first index, r, g, b}.
 */
public class ColorMap {

	public static final double[][] HOT_IRON = ramps(
			new int[] { 0, 0, 126, 252, 128, 255, 255, 255 },
			new int[] { 0, 0, 128, 0, 254, 252, 255, 255 },
			new int[] { 0, 0, 191, 0, 253, 248, 255, 255 });

	public static final double[][] PET = ramps(
			new int[] { 0, 0, 63, 0, 64, 1, 105, 83, 107, 86, 192, 255, 255, 255 },
			new int[] { 0, 0, 1, 2, 62, 125, 63, 128, 64, 126, 127, 1, 128, 0, 254, 252, 255, 255 },
			new int[] { 0, 0, 1, 1, 128, 255, 129, 252, 192, 0, 212, 80, 213, 85, 254, 250, 255, 255 });

	public static final double[][] HOT_BLUE = ramps(
			new int[] { 0, 0, 85, 0, 102, 50, 119, 90, 153, 190, 170, 255, 255, 255 },
			new int[] { 0, 0, 119, 0, 238, 224, 255, 255 },
			new int[] { 0, 0, 16, 31, 34, 67, 68, 133, 84, 165, 102, 200, 119, 150, 136, 50, 153, 0, 170, 0, 238, 200, 255, 255 });

	public static final double[][] PET_20_STEP = steps(new int[][] {
			{ 0, 0, 0, 0 }, { 13, 96, 0, 80 }, { 26, 48, 48, 80 }, { 39, 48, 48, 112 }, { 51, 80, 80, 128 },
			{ 64, 96, 96, 176 }, { 77, 112, 112, 192 }, { 90, 128, 128, 224 }, { 102, 48, 96, 48 }, { 115, 48, 144, 48 },
			{ 128, 80, 192, 80 }, { 141, 64, 224, 64 }, { 153, 224, 224, 80 }, { 166, 208, 208, 96 }, { 179, 208, 176, 64 },
			{ 192, 208, 144, 0 }, { 204, 192, 96, 0 }, { 217, 176, 48, 0 }, { 230, 255, 0, 0 }, { 243, 255, 255, 255 } });

	private static double[][] ramps(int[]... channelPoints) {
		double[][] map = new double[256][3];
		for (int c = 0; c < 3; c++) {
			int[] p = channelPoints[c];
			for (int k = 0; k + 3 < p.length; k += 2) {
				int x0 = p[k], y0 = p[k + 1], x1 = p[k + 2], y1 = p[k + 3];
				for (int x = x0; x <= x1; x++) {
					map[x][c] = Math.floor(y0 + (y1 - y0) * (double) (x - x0) / (x1 - x0) + 0.5) / 255.0;
				}
			}
		}
		return map;
	}

	private static double[][] steps(int[][] steps) {
		double[][] map = new double[256][3];
		int s = 0;
		for (int x = 0; x < 256; x++) {
			if (s + 1 < steps.length && x >= steps[s + 1][0]) {
				s++;
			}
			for (int c = 0; c < 3; c++) {
				map[x][c] = steps[s][c + 1] / 255.0;
			}
		}
		return map;
	}
}
