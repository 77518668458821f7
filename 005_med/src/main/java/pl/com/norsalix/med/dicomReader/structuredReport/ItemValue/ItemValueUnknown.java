/*
 * Stands in for a content item whose value type is not recognised: it reads nothing, writes
 * nothing and renders a fixed message in place of a value.
 */
package pl.com.norsalix.med.dicomReader.structuredReport.ItemValue;

import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class ItemValueUnknown extends ItemValue{
	
	public ItemValueUnknown(DicomDataSet parent){
		
	}


	@Override
	public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
		
	}

	@Override
	public void toString(StringBuilder sb, String prefix) {
		sb.append("Unknown item type, dont know what to look for.");		
	}

	@Override
	public void toHtml(StringBuilder sb, String prefix) {
		// The fixed message has no markup characters, so it is passed to HTML without escaping.
		toString(sb, prefix);		
	}
	 
}
