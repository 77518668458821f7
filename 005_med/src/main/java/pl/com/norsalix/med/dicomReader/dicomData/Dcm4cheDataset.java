/*
 * Adapts a dcm4che2 DicomObject to DatasetReader: each getter looks up one tag in the wrapped
 * object and returns the caller's fallback when the element is absent. Strings are trimmed and
 * passed through CharacterFilter, and array getters take the raw bytes and convert them with
 * Utils. The one-argument overloads supply defaults: -1 for numbers, an empty string, an array
 * holding one empty string, and 0 for pointers. Recursive search throws
 * UnsupportedOperationException.
 */
package pl.com.norsalix.med.dicomReader.dicomData;

import java.util.Iterator;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.SpecificCharacterSet;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.utils.CharacterFilter;
import pl.com.norsalix.med.utils.Utils;

/**
 * Oddale doopowiednie metody z dataSeta z dcm4che2
 * 
 */
public class Dcm4cheDataset implements DatasetReader {

	public static Logger logger = LoggerFactory.getLogger(Dcm4cheDataset.class);

	private DicomObject dataset;

	public Dcm4cheDataset(DicomObject dataset) {
		this.dataset = dataset;
	}

	@Override
	public SpecificCharacterSet getSpecificCharacterSet() {
		return dataset.getSpecificCharacterSet();
	}

	@Override
	public double getDoubleValueForElement(int tag) {
		return getDoubleValueForElement(tag, -1.0);
	}

	@Override
	public Double getDoubleValueForElement(int tag, Double ifNull) {
		// A null fallback cannot be unboxed into dcm4che's primitive default, so absence is
		// checked by hand and null is returned.
		if (ifNull == null) {
			DicomElement dicomElement = dataset.get(tag);
			if (dicomElement == null) {
				return null;
			} else {
				return dicomElement.getDouble(false);
			}
		} else {
			return dataset.getDouble(tag, ifNull);
		}
	}

	@Override
	public int getIntValueForElement(int tag) {
		return getIntValueForElement(tag, -1);
	}

	@Override
	public int getIntValueForElement(int tag, int ifNull) {
		return dataset.getInt(tag, ifNull);
	}

	@Override
	public String getStringValueForElement(int tag) {
		return getStringValueForElement(tag, "");
	}

	/**
	 * @param ifNull
	 * wartosc zwracana, gdy brak wartosci elementu
	 */
	@Override
	public String getStringValueForElement(int tag, String ifNull) {
		String res = dataset.getString(tag);
		if (res == null) {
			return ifNull;
		}
		// Only a present value is trimmed and filtered; the fallback is returned as given.
		return CharacterFilter.correctCharactersIllegalInXmlDependoOnConfig(res.trim());
	}

	@Override
	public String[] getStringsValueForElement(int tag, String[] ifNull) {
		// Unlike the single-string getter, the fallback array also goes through the filter.
		String[] res = dataset.getStrings(tag, ifNull);
		return CharacterFilter.correctCharactersIllegalInXmlDependoOnConfig(res);
	}

	@Override
	public String[] getStringsValueForElement(int tag) {
		String[] strArr = { "" };
		return getStringsValueForElement(tag, strArr);
	}

	@Override
	public String toString() {
		if (dataset == null) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			// Patient name first, then the class name and value of each element, separated by
			// tabs.
			sb.append(dataset.getString(Tag.PatientName) + "\t");
			Iterator<DicomElement> it = dataset.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				String className = obj.getClass().getName();
				sb.append(className + "\t" + (obj));
			}
			return sb.toString();
		}
	}

	@Override
	public void setFindRecursive(boolean findRecursive) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getBytesForElement(int tag, byte[] ifNull) {
		byte[] res = dataset.getBytes(tag);
		if(res == null){
			return ifNull;
		}
		return res;
	}

	@Override
	public int getPointerValueForElement(int tag) {
		return getPointerValueForElement(tag, 0);
	}

	@Override
	public int getPointerValueForElement(int tag, int ifNull) {
		// The value is read as text with VR AT, and Tag.toTag turns that text back into an int
		// tag.
		String tagValue = dataset.getString(tag, VR.AT);
		if (tagValue == null) {
			return ifNull;
		}
		return Tag.toTag(tagValue);
	}

	@Override
	public DicomDataElement getDicomDataElement(int tag) {

		// Only the value bytes are copied into the new element.
		DicomDataElement dde = new DicomDataElement();
		DicomElement de = dataset.get(tag);
		if (de == null) {
			return null;
		}
		try {
			dde.setValue(de.getBytes());
		} catch (Exception e) {
			logger.error("Error converting from " + DicomElement.class.getName() + " to "
					+ DicomDataElement.class.getName(), e);
			return null;
		}
		return dde;
	}

	@Override
	public int[] getIntsValueForElement(int tag, int[] ifNull) {
		byte[] bytes = dataset.getBytes(tag);
		if (bytes == null) {
			return ifNull;
		}
		// An absent element returns ifNull unchanged; otherwise the whole byte value is handed to
		// Utils for conversion.
		return Utils.bytes2Ints(bytes);
	}

	@Override
	public short[] getShortsValueForElement(int tag, short[] ifNull) {
		byte[] bytes = dataset.getBytes(tag);
		if (bytes == null) {
			return ifNull;
		}
		return Utils.bytes2Shorts(bytes);
	}

	@Override
	public double[] getDoublesValueForElement(int tag, double[] ifNull) {
		byte[] bytes = dataset.getBytes(tag);
		if (bytes == null) {
			return ifNull;
		}
		return Utils.bytes2Decimal16(bytes);
	}
	
}
