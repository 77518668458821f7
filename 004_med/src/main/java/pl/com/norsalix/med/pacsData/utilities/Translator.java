package pl.com.norsalix.med.pacsData.utilities;

import pl.com.norsalix.med.utils.Translate;

/**
 * Global hook that passes strings through a Translate set once; until one is set, tr returns the
 * input unchanged.
 */
public class Translator {
	private static Translate translateInst;

	public static void setTranslate(Translate translate) {
		translateInst = translate;
	}

	public static String tr(String s) {
		if (translateInst != null) return translateInst.tr2(s);
		return s;
	}
}
