package pl.com.norsalix.med.utils.lut;

import org.apache.log4j.Logger;

/**
 * Look up table mapujacy wartosci pikseli obrazka na wartosci wynikowe okna.
 */
public class LookUpTable {
	public static Logger logger = Logger.getLogger(LookUpTable.class.getName());

	protected double wlLutMaxValue;

	private int min = 0;
	private int max = 0;
	private boolean whiteIsZero = false;
	private VoiLut voiLutData = null;

	/**
	 * Tablica mapujaca index znormalizowanych wartosci obrazka na wartosc wynikowa. Wartosci sa do niej przepisywane
	 * przy kazdym zmienianiu okna, a wartosci w tablicy mieszcza sie w przedziale <0, wlLutMaxValue>.
	 */
	private short[] imgToWlLut = null;

	/**
	 * rozmiar tablicy imgToWlLut
	 */
	private int wlLutSize;

	public String getName() {
		return "8-bit";
	}

	/**
	 * Plain 8-bit window output, 0..255.
	 */
	public LookUpTable() {
		wlLutMaxValue = 255.0;
	}

	/**
	 * Truncates toward zero. Example: value 200, winMin 100, winCoeff 0.996 gives 99.
	 */
	public static int linearValue(int value, double winCoeff, int winMin) {
		return (int) ((value - winMin) * winCoeff);
	}

	/**
	 * Przygotowuje wewnetrzny wektor, aby mogl byc uzyty przy pozniejszym odczycie wartosci
	 * @param actualMin - minimalna wartosc okna
	 * @param actualMax - maksymalna wartosc okna
	 * @param wlSize - rozmiar wektora
	 * @param inverseLut - czy black is white
	 * @param newVoiLut - VOI LUT stosowany przed oknem, moze byc null
	 */
	public void update(double actualMin, double actualMax, int wlSize, boolean inverseLut, VoiLut newVoiLut) {
		// update must run before readValue, because the table is allocated only here.
		this.wlLutSize = wlSize;
		int newMin = (int) Math.round(actualMin);
		int newMax = (int) Math.round(actualMax);
		boolean maxMinChanged = true;
		// Rebuilds only when the size changes or a window parameter changes. The VOI LUT is
		// compared by reference, so a new object with equal data still triggers a rebuild.
		if (imgToWlLut == null || imgToWlLut.length != wlLutSize) {
			imgToWlLut = new short[wlLutSize];
		} else if (min == newMin
				&& max == newMax
				&& whiteIsZero == inverseLut
				&& voiLutData == newVoiLut) {
			maxMinChanged = false;
		}
		if (maxMinChanged) {
			min = newMin;
			max = newMax;
			whiteIsZero = inverseLut;
			voiLutData = newVoiLut;
			// Example: min 100, max 355, max value 255 gives 255/256. Index 100 maps to 0 and
			// index 354 to 253.
			double winCoeff = wlLutMaxValue / (actualMax - actualMin + 1);
			// Window bounds are clamped to the table, so windows partly or wholly outside 0..size
			// still fill every entry.
			int indexMinTakeover = Math.min(Math.max(0, min), imgToWlLut.length);
			int indexMaxTakeover = Math.min(Math.max(0, max), imgToWlLut.length);
			// Inverted: below min is white and at or above max is black.
			if (whiteIsZero) {
				for (int i = 0; i < indexMinTakeover; i++) {
					imgToWlLut[i] = (short) wlLutMaxValue;
				}
				for (int i = indexMinTakeover; i < indexMaxTakeover; i++) {
					imgToWlLut[i] = (short) (wlLutMaxValue - linearValue(i, winCoeff, min));
				}
				for (int i = indexMaxTakeover; i < imgToWlLut.length; i++) {
					imgToWlLut[i] = 0;
				}
			} else {
				for (int i = 0; i < indexMinTakeover; i++) {
					imgToWlLut[i] = 0;
				}
				for (int i = indexMinTakeover; i < indexMaxTakeover; i++) {
					imgToWlLut[i] = (short) linearValue(i, winCoeff, min);
				}
				for (int i = indexMaxTakeover; i < imgToWlLut.length; i++) {
					imgToWlLut[i] = (short) wlLutMaxValue;
				}
			}
		}
	}

	/**
	 * Metoda mapuje wartosc na wartosc ze swojej tabeli wlLut <0, wlLutMaxValue>.
	 * Wartosci spoza zakresu tabeli sa przycinane do jej skrajnych elementow.
	 */
	public int readValue(int value) {

		// The VOI LUT runs first, so the table is indexed by its output, not by the raw pixel.
		if (voiLutData != null) {
			value = voiLutData.getValue(value);
		}

		if (value < 0)
			return imgToWlLut[0];
		else if (value >= imgToWlLut.length)
			return imgToWlLut[imgToWlLut.length - 1];
		else
			return imgToWlLut[value] & 0xFFFF;
	}

}
