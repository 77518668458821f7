/*
 * A 10-bit table whose 1024-entry palette is built once and shared. It spreads each of the 256
 * gray steps over four entries by raising red and green.
 */
package pl.com.norsalix.med.utils.lut;

public class Totoku10BitLookupTable extends ShortLookUpTable{
	private static int[] staticColorLut;

	public Totoku10BitLookupTable() {
		super(10);
	}
	
	@Override
	public synchronized int[] getColorLut() {
		if (staticColorLut == null) {
			staticColorLut = generateColorLut();
		}
		return staticColorLut;
	}
	
	private int[] generateColorLut() {
		int coeff = size / 256;
		int[] colorLut = new int[size];
		int step;
		for (int i = 0; i < colorLut.length; i++) {
			// For example, i = 7 gives step 1 and off 3, so red is 2, green 2 and blue 1.
			step = i / coeff;
			int off = i - step * coeff;
			colorLut[i] = packColors(step + (off % 2), step + (off / 2), step);
		}
		return colorLut;
	}
}
