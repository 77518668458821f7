/*
 * Holds an SR container: an ordered list of content items, taken either from a parent's Content
 * Sequence or built from creator input for the study description. createContentSequenceVector is
 * the shared reader that ItemValueCode and ItemValueNum also use for their children. write
 * rebuilds the Content Sequence with one item per child and can add item and sequence delimiters.
 * The text and HTML renderers walk the same list in order, indenting each child one tab deeper.
 */
package pl.com.norsalix.med.dicomReader.structuredReport.ItemValue;

import java.util.Iterator;
import java.util.Vector;

import javax.activation.UnsupportedDataTypeException;
import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.structuredReport.ContentItem;
import pl.com.norsalix.med.dicomReader.structuredReport.Creator.SRCreatorData;
import pl.com.norsalix.med.dicomReader.structuredReport.MissingSectionException;

public class ItemValueContainer extends ItemValue {

	private Vector<ContentItem> contentItemsVector;

	/**
	 * Creates new Container
	 * Should not be used by outer classes, use 'static createN' instead  
	 */
	protected ItemValueContainer(){
		// Starts empty with room for five items; createStudyDescriptionContainer fills it.
		contentItemsVector = new Vector<ContentItem>(5);
	}
	
	/**
	 * Creates container from parent
	 * @param parent
	 * @throws MissingSectionException 
	 * @throws UnsupportedDataTypeException 
	 */
	public ItemValueContainer(DicomDataSet parent) throws UnsupportedDataTypeException, MissingSectionException {

		contentItemsVector = createContentSequenceVector(parent);
	}

		/**
	 * Create vector of <code>Element</code>s
	 * @param parent - to which the SQ is attached
	 * @return
	 * @throws MissingSectionException 
	 * @throws UnsupportedDataTypeException 
	 */
	public static Vector<ContentItem> createContentSequenceVector(DicomDataSet parent) throws UnsupportedDataTypeException, MissingSectionException{
		// (0040,A730) Content Sequence
		DicomDataSet contentSequenceDataSet = parent.getSubDatasetFromElement(0x0040A730, true);
		// A missing content sequence yields null rather than an empty list, and the write and
		// render methods test for that null.
		if (contentSequenceDataSet == null)
			return null;
		
		// Only elements tagged as items become ContentItems; any other element in the sequence is
		// skipped, so the list can end up shorter than the capacity taken from size().
		Vector<ContentItem> v = new Vector<ContentItem>(contentSequenceDataSet.size());
		for (int i= 0; i < contentSequenceDataSet.size(); i++){
			DicomDataElement dd = contentSequenceDataSet.getDataElement(i);
			if (dd.getTag() == 0xFFFEE000){
				ContentItem contentItem = new ContentItem(dd.getSubDataSet());
				v.add(contentItem);
			}
		}
		return v;
	}
	
	/**
	 * Creates the container for Study Description section
	 * @param codedValues - data of the description
	 * @return
	 */
	public static ItemValueContainer createStudyDescriptionContainer(SRCreatorData.InputValues.CodedValues codedValues){
		// Both values are read before the container is built, so a null codedValues fails here
		// with a NullPointerException.
		String lekarz = codedValues.getLekarzOpisujacy();
		String tresc = codedValues.getTrescOpisu();
		ItemValueContainer ivc = new ItemValueContainer();
		if (ivc.contentItemsVector != null){
			// Adds two children in this order: a person-name item from getLekarzOpisujacy under
			// code SR.02, then a text item from getTrescOpisu under SR.03.
			ivc.contentItemsVector.add(ContentItem.createPNameContentItem(lekarz, "SR.02", "Lekarz opisujacy"));
			ivc.contentItemsVector.add(ContentItem.createTextContentItem(tresc, "SR.03", "Tresc opisu"));
		}
		return ivc;
	}

	@Override
	/*
	 * Utworzenie seqSubDataset i zapisanie do niego wszystkich elementow
	 */
	public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
		// A container read without a content sequence writes nothing, not even an empty sequence
		// element.
		if (contentItemsVector == null)
			return;
		DicomDataElement subElem = ds.put(0x0040A730);
		DicomDataSet subDataset = subElem.getSubDataSet();

		for (int i= 0; i < contentItemsVector.size(); i++){
			// Each child is wrapped in its own item element. When requested, the item delimiter is
			// appended after the child has written, so it comes last in that item.
			DicomDataSet itemSubDataSet = subDataset.put(0xFFFEE000).getSubDataSet();
			contentItemsVector.get(i).write(itemSubDataSet, putItemDelims, putSeqDelims);

			if (putItemDelims)
				itemSubDataSet.put(0xFFFEE00D);
		}
		
		// The sequence delimiter comes after all items.
		if (putSeqDelims)
			subDataset.put(0xFFFEE0DD);
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		toString(sb, null);
		return sb.toString();
	}

	@Override
	public void toString(StringBuilder sb, String prefix){
		if (contentItemsVector == null)
			return;
		
		Iterator<ContentItem> it = contentItemsVector.iterator();
		while (it.hasNext()){
			ContentItem ci = it.next();
			ci.toString(sb, prefix + "\t");
		}
	}
	
	@Override
	public void toHtml(StringBuilder sb, String prefix){
		if (contentItemsVector == null)
			return;
		
		Iterator<ContentItem> it = contentItemsVector.iterator();
		
		// All children are rendered inside one unordered list, and each child's toHtml adds its
		// own entries.
		sb.append("\n<ul type=\"circle\">");
		while (it.hasNext()){
			ContentItem ci = it.next();
			ci.toHtml(sb, prefix + "\t");
		}
		sb.append("\n</ul>");
	}
	
}
