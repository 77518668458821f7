/*
 * Holds the text value of a structured-report content item, stored in element (0040,A160). Plain
 * output turns line breaks into " / " so the value stays on one line, and HTML output escapes that
 * same one-line form.
 */
package pl.com.norsalix.med.dicomReader.structuredReport.ItemValue;

import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class ItemValueText extends ItemValue {

    private String text;

    public ItemValueText(String text) {
        this.text = text;
    }

    public ItemValueText(DicomDataSet parent) {

        // Reads the text from the item's own data set; line breaks are kept here and are only
        // replaced when the value is rendered.
        text = parent.getStringValueForElement(4235616); // (0040,A160) : Text
    }

    @Override
    public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
        // The text is written back as stored, line breaks included, because the replacement in
        // toString never changes the field.
        ds.put(4235616, text);
    }

	@Override
	public void toString(StringBuilder sb, String prefix) {
		// Every "\n" becomes " / ", so "line1\nline2" renders as "line1 / line2"; a "\r" is left
		// in place.
		sb.append(text.replaceAll("\n", " / "));		
	}

	@Override
	public void toHtml(StringBuilder sb, String prefix) {
		StringBuilder plain = new StringBuilder();
		toString(plain, prefix);
		appendHtmlEscaped(sb, plain);
		
	}

	/**
	 * The entity mapping matches the other item values: for example "x<y" becomes "x&lt;y".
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
