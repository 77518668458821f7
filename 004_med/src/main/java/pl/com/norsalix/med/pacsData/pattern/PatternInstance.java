/*
 * An instance-level query pattern, built from a tag-to-value map or copied from an Instance. It
 * keeps a SOP UID and an instance number and matches real instances against both exactly. The
 * PatternSerie that creates it sets the patternSeries back link.
 */
package pl.com.norsalix.med.pacsData.pattern;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Instance;

public class PatternInstance extends Instance {

	private static final long serialVersionUID = 5307071258950385977L;

	public static Logger logger = Logger.getLogger(PatternInstance.class.getName());

	/** The pattern this instance pattern belongs to, set by the PatternSerie that creates it. */
	protected PatternSerie patternSeries;

	public PatternInstance() {
		super();
	}

	public PatternInstance(Hashtable<Integer, String> values) {
		// (0008,0018) SOP Instance UID
		SOPInsUID = values.get(0x00080018);
		if (SOPInsUID == null) {
			SOPInsUID = "";
		}
		// -1 stands for "no number": a missing, blank or unparsable value keeps it. For example, "
		// 12" passes the blank check, but Integer.parseInt rejects the space, so the failure is
		// logged and -1 remains.
		insNR = -1;
	
		try {
			// (0020,0013) Instance Number
			String instStr = values.get(0x00200013);
			if ((instStr != null) && (instStr.trim().length() > 0)) {
				insNR = Integer.parseInt(instStr);
			}
		} catch (Exception e) {
			logger.info("Pattern instance constructor error: unparsable insNr: " + e.toString()); 
		}
	}
	
	public DicomData getPatternChild(){
		return null;
	}

	public PatternSerie getPatternSeries() {
		return patternSeries;
	}

	/**
	 * Copies only the UID and the number; patternSeries stays null.
	 */
	public PatternInstance(Instance instance) {
		this.insNR = instance.getInsNR();
		this.SOPInsUID = instance.getSOPInsUID();
	}

	@Override
	public String toString(String newline) {
		String result = "";

		if (this.SOPInsUID.length() > 0)
			result += "SOPInsUID=" + this.SOPInsUID + newline;

		// An empty UID and a -1 number are both left out of the text.
		if (this.insNR != null && this.insNR != -1)
			result += "InstanceNumber=" + this.insNR + newline;

		return result;
	}

	/**
	 * Both fields must match exactly, so an empty pattern UID matches only instances that have an
	 * empty UID.
	 */
	public boolean isLike(Instance instance) {
		if (!instance.getSOPInsUID().equals(SOPInsUID))
			return false;
		if (instance.getInsNR() != insNR)
			return false;
		return true;
	}

	/**
	 * Always returns true, so PatternSerie.isEmpty, which delegates here, is always true as well.
	 */
	public boolean isEmpty() {
		return true;
	}
}
