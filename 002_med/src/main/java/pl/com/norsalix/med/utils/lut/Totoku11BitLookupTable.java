/*
 * An 11-bit table whose 2048-entry palette is read once, through ResourceProvider, from
 * lut/2048LUT_table.txt and then shared. If loading fails for any reason, a regular gray palette
 * is used instead.
 */
package pl.com.norsalix.med.utils.lut;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import pl.com.norsalix.med.utils.ResourceProvider;

public class Totoku11BitLookupTable extends ShortLookUpTable {
	private static int[] staticColorLut;

	public Totoku11BitLookupTable() {
		super(11);
	}
	
	@Override
	public int[] getColorLut() {
		if (staticColorLut == null) {
			String fname = "lut/2048LUT_table.txt";
			try {
				staticColorLut = loadColorLut(ResourceProvider.getJarStream(fname));
			} catch (Exception e) {
				logger.error("Problem when creating lut from file '" + fname + "'. Will return regular lookupTable - " + e.toString());
				staticColorLut = ShortLookUpTable.generateRegularGrayLut(size);
			}
		}
		return staticColorLut;
	}
	
	/**
	 * Empty lines and lines starting with '#' are skipped, and entries the file does not list stay
	 * 0.
	 */
	private int[] loadColorLut(InputStream is) throws Exception {
		int[] colorLut = new int[size];
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String str;
		while ((str = in.readLine()) != null) {
			if (str.isEmpty() || str.charAt(0) == '#') {
				continue;
			}
			putColorFromLine(str, colorLut);

		}

		// packColors always sets alpha, so only entries the file never set are zero; a single one
		// passes without a warning.
		int numberOfZeroElements = getNumberOfZeroElements(colorLut);
		//ja wiem, ze do lutu wchodzi najczesciej 11 bitowy obraz. Ale warto to porownac - kiedys bedzie 12, 10 
		//i kiedys by taki brak przepadl.
		if (numberOfZeroElements > 1) {
			logger.warn("numberOfZeroElements>1 (=" + numberOfZeroElements + ") in Totoku11BitLookupTable - probably incomplete file with lut values or invalid bits depth");
		}

		return colorLut;

	}
	
	/**
	 * Fields are separated by ", ": the index is between '[' and ']' in the first field, followed
	 * by red, green and blue. For example, "[5], 10, 20, 30" sets entry 5. A bad number or an
	 * index outside the palette throws, and getColorLut catches it.
	 */
	private static int putColorFromLine(String line, int[] colorLut) {
		String[] split = line.split(", ");
		int index = Integer.parseInt(split[0].substring(split[0].indexOf('[') + 1, split[0].indexOf(']')));
		int r = Integer.parseInt(split[1].trim());
		int g = Integer.parseInt(split[2].trim());
		int b = Integer.parseInt(split[3].trim());
		
		if (logger.isDebugEnabled()) {
			StringBuilder lutAsString = new StringBuilder();
			lutAsString.append(String.format("[%d] = (%d,%d,%d)", index, r, g, b));
			lutAsString.append("\n");
			logger.debug(lutAsString.toString());
		}
		
		colorLut[index] = packColors(r, g, b);
		return index;
	}
	
	private static int getNumberOfZeroElements(int[] colorLut) {
		int numberOfZeroElements = 0;
		for (int j = 0; j < colorLut.length; j++) {
			if (colorLut[j] == 0) {
				numberOfZeroElements++;
			}
		}
		return numberOfZeroElements;
	}
}
