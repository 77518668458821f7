/*
 * Holds a coded SR value: a concept code read from the Concept Code Sequence, plus any nested
 * content items, and writes both back into a data set in that order. The child list comes from
 * ItemValueContainer.createContentSequenceVector, so reading, writing and printing all treat a
 * missing content sequence the same way, as null.
 */
package pl.com.norsalix.med.dicomReader.structuredReport.ItemValue;

import java.util.Iterator;
import java.util.Vector;

import javax.activation.UnsupportedDataTypeException;
import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.structuredReport.CodeSequence;
import pl.com.norsalix.med.dicomReader.structuredReport.ContentItem;
import pl.com.norsalix.med.dicomReader.structuredReport.MissingSectionException;

public class ItemValueCode extends ItemValue {

	private CodeSequence concept;
	private Vector<ContentItem> contentVector;
	
	public ItemValueCode(DicomDataSet parent) throws UnsupportedDataTypeException, MissingSectionException{

		// (0040,A168) Concept Code Sequence
		concept = new CodeSequence(parent.findElement(0x0040A168));
		
		// Stays null when the parent has no content sequence; write and both render methods then
		// skip the children.
		contentVector = ItemValueContainer.createContentSequenceVector(parent);
	}
	
	@Override
	public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
		// 1 zapisu zawartosci kontenera
		DicomDataSet conceptCodeSubDs = ds.put(0x0040A168).getSubDataSet();
		concept.write(conceptCodeSubDs, putItemDelims, putSeqDelims);
		// The sequence delimiter is appended only after the concept has written its own content,
		// so it ends the concept sequence.
		if (putSeqDelims)
			conceptCodeSubDs.put(0xFFFEE0DD);

		//2 zapisu zawartosci sekcji z rekordami
		if (contentVector != null){
			DicomDataElement seqElem = ds.put(0x0040A730);
			DicomDataSet subSeqDataset = seqElem.getSubDataSet();

			// Each child gets its own item element. The optional item delimiter is added after the
			// child has written, so it closes that item.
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
		concept.toString(sb, prefix);

		if (contentVector != null){
			Iterator<ContentItem> it = contentVector.iterator();
			while (it.hasNext()){
				ContentItem ci = it.next();
				// Children are indented one tab deeper than the concept line.
				ci.toString(sb, prefix + "\t");
			}
		}
	}

	@Override
	public void toHtml(StringBuilder sb, String prefix){
		concept.toString(sb, prefix);

		if (contentVector != null){
			Iterator<ContentItem> it = contentVector.iterator();
			while (it.hasNext()){
				ContentItem ci = it.next();
				ci.toHtml(sb, prefix + "\t");
			}
		}
	}
}
