/*
 * Holds a numeric SR value: a list of measured values read from the Measured Value Sequence
 * (0040,A300), each wrapped in ValueMeasured, plus optional nested content items read through
 * ItemValueContainer. write emits the measurements first and the content sequence second, and the
 * text and HTML renderers follow the same order.
 */
package pl.com.norsalix.med.dicomReader.structuredReport.ItemValue;

import java.util.Iterator;
import java.util.Vector;

import javax.activation.UnsupportedDataTypeException;
import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.structuredReport.ContentItem;
import pl.com.norsalix.med.dicomReader.structuredReport.MissingSectionException;

public class ItemValueNum extends ItemValue {

	private Vector<ValueMeasured> measuresVector;
	private Vector<ContentItem> contentVector;
	
	public ItemValueNum(DicomDataSet parent) throws UnsupportedDataTypeException, MissingSectionException{

		// (0040,A300) Measured Value Sequence
		DicomDataSet measuredValueSeq = parent.getSubDatasetFromElement(0x0040A300, true);
		
		// zawieram wylacznie ValueMeasured, jesli takich brak -> nie tworze niczego
		if (measuredValueSeq != null){
			// Capacity comes from the sequence size, but only item-tagged elements become
			// ValueMeasured entries.
			measuresVector = new Vector<ValueMeasured>(measuredValueSeq.size());
			for (int i= 0; i < measuredValueSeq.size(); i++){
				DicomDataElement dd = measuredValueSeq.getDataElement(i);
				if (dd.getTag() == 0xFFFEE000){
					ValueMeasured measuredValue = new ValueMeasured(dd.getSubDataSet());
					measuresVector.add(measuredValue);
				}
			}
		}
	
		// Null when there is no content sequence, which write and the renderers check before using
		// it.
		contentVector = ItemValueContainer.createContentSequenceVector(parent);
	}

	@Override
	public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
		// A missing measurement sequence is skipped entirely, but an empty one still writes the
		// sequence element with no items.
		if (measuresVector != null){
			DicomDataElement measElem = ds.put(0x0040A300);
			DicomDataSet subMeasDataset = measElem.getSubDataSet();
			for (int i= 0; i < measuresVector.size(); i++){
				DicomDataElement item = subMeasDataset.put(0xFFFEE000);
				// The item delimiter is appended after the measurement writes, so it is the last
				// element of that item.
				measuresVector.get(i).write(item.getSubDataSet(), putItemDelims, putSeqDelims);

				// dodaje tylko, jesli jest putItemDelims
				if (putItemDelims)
					item.getSubDataSet().put(0xFFFEE00D);
			}

			// dodaje tylko, jesli jest putSeqDelims
			if (putSeqDelims)
				subMeasDataset.put(0xFFFEE0DD);
		}
		
		if (contentVector != null){
			DicomDataElement seqElem = ds.put(0x0040A730);
			DicomDataSet subSeqDataset = seqElem.getSubDataSet();

			for (int i= 0; i < contentVector.size(); i++){
				DicomDataSet itemSubDataSet = subSeqDataset.put(0xFFFEE000).getSubDataSet();
				contentVector.get(i).write(itemSubDataSet, putItemDelims, putSeqDelims);

				if (putItemDelims)
					itemSubDataSet.put(0xFFFEE00D);
			}

			if (putSeqDelims)
				subSeqDataset.put(0xFFFEE0DD);
		}

	}

	@Override
	public void toString(StringBuilder sb, String prefix)  {
		if (measuresVector != null){
			Iterator<ValueMeasured> it = measuresVector.iterator();
			while (it.hasNext()){
				ValueMeasured vm = it.next();
				// Measurements are printed on one line with no prefix, joined by " / ". For three
				// values a, b and c the text is a / b / c, with no separator after the last.
				vm.toString(sb, "");
				if (it.hasNext())
					sb.append(" / ");
			}
		}
		
		if (contentVector != null){
			for (ContentItem ci : contentVector){
				// Child items start one tab deeper than the given prefix.
				ci.toString(sb, prefix + "\t");
			}
		}
	}

	@Override
	public void toHtml(StringBuilder sb, String prefix){
		if (measuresVector != null){
			Iterator<ValueMeasured> it = measuresVector.iterator();
			while (it.hasNext()){
				ValueMeasured vm = it.next();
				// Measurements use the plain text form even in HTML output; only the children are
				// rendered with toHtml.
				vm.toString(sb, "");
				if (it.hasNext())
					sb.append(" / ");
			}
		}
		
		if (contentVector != null){
			for (ContentItem ci : contentVector){
				ci.toHtml(sb, prefix + "\t");
			}
		}
	}
}
