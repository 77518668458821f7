/*
 * Holds one coded concept (code value, scheme designator and version, meaning, scheme UID) and
 * moves it between a DICOM item and text or HTML. It is filled either from two strings plus fixed
 * scheme constants from StructuredReport, or by reading the first item of a sequence element.
 * write() puts it back as a single item under a given data set.
 */
package pl.com.norsalix.med.dicomReader.structuredReport;

import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class CodeSequence implements  Writable{
	//(0008,0100) Code Value
	private String codeValue;
	//(0008,0102) Coding Scheme Designator
	private String codingSchemeDesignator;
	//(0008,0103) Coding Scheme Version
	private String codingSchemeVersion;
	//(0008,0104) Code Meaning
	private String codeMeaning;
	//(0008,010C) Coding Scheme UID
	private String codingSchemeUID;


    /**
     * Designator and version come from StructuredReport's static constants, so every code built
     * here carries the same locally defined scheme.
     */
    public CodeSequence(String codeValue, String codeMeaning) {
        this.codeValue = codeValue;
		codingSchemeDesignator = StructuredReport.pixelCodingSchemeDesignator;
		codingSchemeVersion	= StructuredReport.pixelCodingSchemeVersion;
		this.codeMeaning = codeMeaning;
		codingSchemeUID     = "1.3.6.1.4.1.22410";
    }
    public CodeSequence(DicomDataElement conceptNameCodeOwner) throws MissingSectionException {

		// A missing element, sub data set or item returns early and leaves every field null
		// instead of failing.
		if(conceptNameCodeOwner==null)return;
		DicomDataSet ds  = conceptNameCodeOwner.getSubDataSet();
		if(ds==null) return;
		//(FFFE,E000) Item
		DicomDataSet itemDataset = ds.getSubDatasetFromElement(0xFFFEE000, true);
		if(itemDataset == null) return;
		codeValue = itemDataset.getStringValueForElement(0x00080100);
		codingSchemeDesignator = itemDataset.getStringValueForElement(0x00080102);
		// Version and UID are read with an explicit null default, unlike value, designator and
		// meaning, which use the single-argument lookup.
		codingSchemeVersion = itemDataset.getStringValueForElement(0x00080103,null);
		codeMeaning = itemDataset.getStringValueForElement(0x00080104);
		codingSchemeUID = itemDataset.getStringValueForElement(0x0008010C,null);
    }
	@Override
    public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
		//(FFFE,E000) Item
    	DicomDataSet itemSubDataset = ds.put(0xFFFEE000).getSubDataSet();
		//(0008,0100) Code Value
		itemSubDataset.put(0x00080100, codeValue, true);
		//(0008,0102) Coding Scheme Designator
		itemSubDataset.put(0x00080102, codingSchemeDesignator, true);
		//(0008,0103) Coding Scheme Version
		itemSubDataset.put(0x00080103, codingSchemeVersion, true);
		//(0008,0104) Code Meaning
		itemSubDataset.put(0x00080104, codeMeaning, true);
		//(0008,010C) Coding Scheme UID
		itemSubDataset.put(0x0008010C, codingSchemeUID, true);
		if(putItemDelims){
			//(FFFE,E00D) Item Delimitation Item
			itemSubDataset.put(0xFFFEE00D);
		}
    }

	public void toString(StringBuilder sb,String prefix){
		// Needs both meaning and value; a code "T-1" with meaning "Liver" renders as Liver(T-1).
		if(codeMeaning==null || codeValue== null) return;
		sb.append(codeMeaning);
		sb.append("("+codeValue+")");
	}



	public void toHtml(StringBuilder sb,String prefix){
		if(codeMeaning==null) return;
		sb.append("<b>");
		sb.append(escapeHtml(codeMeaning));
		sb.append("</b>");
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a meaning like a<b becomes
	 * a&lt;b; a null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
