/*
 * Holds an image reference from an SR item: the referenced SOP class and instance UIDs taken from
 * the first item of the Referenced SOP Sequence, plus a readable class name looked up through
 * DicomUtils. write rebuilds that sequence with exactly one item. toString shows the name and the
 * instance UID, or the raw class UID when no name was found.
 */
package pl.com.norsalix.med.dicomReader.structuredReport.ItemValue;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.structuredReport.MissingSectionException;
import pl.com.norsalix.med.dicomReader.utils.DicomUtils;

public class ItemValueImage extends ItemValue {

	private static Logger logger = Logger.getLogger(ItemValueImage.class.getName());
	
	private String referencedSOPClassUID;
	private String referencedSOPInstanceUID;

	private String referencedSOPClassName;
	
	public ItemValueImage(DicomDataSet parent) throws MissingSectionException {
		// szukam sekwencji elementow referencedSOPSequence (0008,1199)
		DicomDataSet ds = parent.getSubDatasetFromElement(0x00081199, true);
		// Without the sequence, all three fields stay null, and toString then takes the
		// unknown-class branch.
		if (ds == null)
			return;

		int itemsSize = ds.getNumberOfItems();
		// Extra items are not treated as an error: a warning is logged and the rest are ignored.
		if (itemsSize > 1)
			logger.warn("referencedSOPSeq.nrOfItems() != 1 (="+itemsSize+"), will use only first one");
		
		DicomDataElement itemElem = ds.findElement(0xFFFEE000);  // tylko pierwsze dziecko 
		DicomDataSet itemSeq = itemElem.getSubDataSet();    // we should have one item
		referencedSOPClassUID = itemSeq.getStringValueForElement(0x00081150);
		referencedSOPInstanceUID = itemSeq.getStringValueForElement(0x00081155);

		referencedSOPClassName = DicomUtils.getNameForUID(referencedSOPClassUID);
		// Every occurrence of "Storage" is removed from the looked-up name for display only; the
		// stored UIDs stay unchanged.
		if (referencedSOPClassName != null)
			referencedSOPClassName = referencedSOPClassName.replaceAll("Storage", "");
		
	}

	@Override
	/**
	 * Tworzy sekwencje SOP:  Element referencedSOPSequence = ds.put(REFERENCED_SOP_IMAGE_CODE); 
	 * zapisuje do niej jedno dziecko: Item referencedSOPSequence_item = referencedSOPSequence.getSubDataSet().put(ITEM_CODE);
	 * do ktorego wklada SOPClassUID oraz SOPInstanceUID
	 * Nastepnie zwraca do poziomu wywolania z 1 elementem subDataSetu - trzeba dodac Item Delimitation Item
	 */
	public void write(DicomDataSet ds, boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException {
		DicomDataElement refSopSeq = ds.put(0x00081199);
		// Always writes a single item, whatever the source sequence held.
		DicomDataElement itemElem = refSopSeq.getSubDataSet().put(0xFFFEE000);
		DicomDataSet itemSubDataset = itemElem.getSubDataSet();
		itemSubDataset.put(0x00081150, referencedSOPClassUID, true);
		itemSubDataset.put(0x00081155, referencedSOPInstanceUID, true);
		// The item delimiter goes into the item, and the sequence delimiter goes into the sequence
		// after it.
		if (putItemDelims)
			itemSubDataset.put(0xFFFEE00D);
		if (putSeqDelims)
			refSopSeq.getSubDataSet().put(0xFFFEE0DD);
		
	}
	
	@Override
	public void toString(StringBuilder sb, String prefix)  {
		// With a name, the output reads Name id='instanceUID'; without one, it reads instanceUID
		// (unknown SOPClass=classUID).
		if (referencedSOPClassName != null){
			sb.append(referencedSOPClassName);
			sb.append(" id='"); sb.append(referencedSOPInstanceUID); sb.append("'");
		}
		else{
			sb.append(referencedSOPInstanceUID);
			sb.append(" (unknown SOPClass="); sb.append(referencedSOPClassUID); sb.append(")");
		}
	}
	
	@Override
	public void toHtml(StringBuilder sb, String prefix){
		toString(sb, prefix);
	}

}
