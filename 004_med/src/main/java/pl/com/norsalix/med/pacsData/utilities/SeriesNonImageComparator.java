/*
 * Sorts image series before non-image ones, ordering each group by ascending series number.
 */
package pl.com.norsalix.med.pacsData.utilities;

import java.util.Comparator;

import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Serie;

/**
 * Compares series by series number, placing non-image series (SR, OT, KO) last.
 */
public class SeriesNonImageComparator implements Comparator<DicomData> {
	private static SeriesNonImageComparator instance;

	private SeriesNonImageComparator() {
	}

	public static SeriesNonImageComparator getInstance() {
		// Lazily created shared instance; the comparator holds no state, so any instance behaves
		// the same.
		if (instance == null) {
			instance = new SeriesNonImageComparator();
		}

		return instance;
	}

	@Override
	public int compare(DicomData object1, DicomData object2) {
		// Each argument must be a Serie; any other DicomData makes the cast throw
		// ClassCastException.
		Serie ser1 = (Serie) object1;
		Serie ser2 = (Serie) object2;
		boolean sr1isNonImage = isNonImage(ser1.getModalityString());
		boolean sr2isNonImage = isNonImage(ser2.getModalityString());
		if (sr1isNonImage && !sr2isNonImage) {
			return 1;
		} else if (!sr1isNonImage && sr2isNonImage) {
			return -1;
		} else {
			// Series numbers are compared directly rather than subtracted, so extreme values
			// cannot overflow the result.
			if (ser1.getSerNR() < ser2.getSerNR()) {
				return -1;
			} else if (ser1.getSerNR() > ser2.getSerNR()) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	private boolean isNonImage(String modality) {
		// The match ignores case, and a null modality throws NullPointerException.
		return modality.equalsIgnoreCase("sr") || modality.equalsIgnoreCase("ot") || modality.equalsIgnoreCase("ko");
	}
}
