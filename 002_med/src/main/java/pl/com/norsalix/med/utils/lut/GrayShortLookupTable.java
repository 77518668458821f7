/*
 * A 10-bit table with 1024 entries whose regular gray palette is built once and shared by every
 * instance.
 */
package pl.com.norsalix.med.utils.lut;

public class GrayShortLookupTable extends ShortLookUpTable {
	private static int[] staticColorLut;

	public GrayShortLookupTable() {
		super(10);
	}

	@Override
	public int[] getColorLut() {
		if (staticColorLut == null) {
			staticColorLut = ShortLookUpTable.generateRegularGrayLut(size);
		}
		return staticColorLut;
	}
}
