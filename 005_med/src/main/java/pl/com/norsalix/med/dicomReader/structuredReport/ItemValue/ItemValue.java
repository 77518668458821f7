/*
 * Base type for structured-report item values: each subclass writes itself into a DICOM data set
 * and renders itself as indented text or as HTML.
 */
package pl.com.norsalix.med.dicomReader.structuredReport.ItemValue;

import pl.com.norsalix.med.dicomReader.structuredReport.Writable;

public abstract class ItemValue implements Writable{


	/**
	 * Starts from a single tab of indent and returns whatever the two-argument form appended.
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		toString(sb, "\t");
		return sb.toString();
	}

	public abstract void toString(StringBuilder sb, String prefix);
	public abstract void toHtml(StringBuilder sb, String prefix);
}
