/*
 * Wraps a single date string, read from or written to element (0040,A121), and prints it unchanged
 * as both text and HTML.
 */
package pl.com.norsalix.med.dicomReader.structuredReport.ItemValue;

import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class ItemValueDate extends ItemValue {

	private String date;

	/**
	 * Keeps the string as given, without checking its format.
	 */
	public ItemValueDate(String date){
		this.date = date;
	}
	
	public ItemValueDate(DicomDataSet parent) {
		// (0040,A121) Date
		date = parent.getStringValueForElement(0x0040A121);
	}
	
	@Override
	public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
		ds.put(0x0040A121, date);
	}

	@Override
	public void toString(StringBuilder sb, String prefix)  {
		sb.append(date);
	}
	@Override
	public void toHtml(StringBuilder sb, String prefix) {
		// HTML output is the same plain date text.
		toString(sb, prefix);
	}
}
