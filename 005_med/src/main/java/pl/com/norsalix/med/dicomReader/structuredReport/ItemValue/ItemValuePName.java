/*
 * Holds the person-name value of a structured-report content item, read from and written back to
 * element (0040,A123). Plain output appends the name as it is, while HTML output renders the same
 * text and then replaces markup characters with entities.
 */
package pl.com.norsalix.med.dicomReader.structuredReport.ItemValue;

import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class ItemValuePName extends ItemValue {

    private String pname;

    public ItemValuePName(String pname) {
        this.pname = pname;
    }

    /**
     * Reads the name straight from the given data set, so this constructor needs the item's own
     * data set, not the enclosing one.
     */
    public ItemValuePName(DicomDataSet parent) {

        pname = parent.getStringValueForElement(4235555); // (0040,A123) : Person Name
    }

    @Override
    public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
        // A single element is written, so the item and sequence delimiter flags play no part here.
        ds.put(4235555, pname);
    }

	@Override
	public void toString(StringBuilder sb, String prefix) {
		sb.append(pname);		
	}

	@Override
	public void toHtml(StringBuilder sb, String prefix) {
		// The plain text is built in a separate builder first, so escaping touches only this value
		// and not what is already in sb.
		StringBuilder plain = new StringBuilder();
		toString(plain, prefix);
		appendHtmlEscaped(sb, plain);
		
	}

	/**
	 * Replaces the five characters <, >, &, " and ' with entities and copies all others as they
	 * are, so "A&B" becomes "A&amp;B".
	 */
	private static void appendHtmlEscaped(StringBuilder sb, CharSequence s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
	}

}
