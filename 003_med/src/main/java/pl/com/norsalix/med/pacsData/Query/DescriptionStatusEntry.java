/*
 * Pairs a DICOM object and a timestamp with a list of status parts. Within that list, pk is kept
 * unique by replacing older entries.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;

public class DescriptionStatusEntry {
	
	private DicomObject data;
	private long timestamp;
	
	private List<DescriptionStatusPart> descriptionStatusesForStudy = new ArrayList<DescriptionStatusPart>();
	
	/**
	 * This returns the live list, so outside edits bypass the pk check done in
	 * addDescriptionStatusPart.
	 */
	public List<DescriptionStatusPart> getDescriptionStatusesForStudy() {
		return descriptionStatusesForStudy;
	}

	public DescriptionStatusEntry() {
	}
	
	public void addDescriptionStatusPart(DescriptionStatusPart descriptionStatusPar) {
		// Every existing part with an equal pk is removed before the new part is appended. For
		// example, with parts A and B, adding a new A leaves B then A.
		for(Iterator<DescriptionStatusPart> iterator = descriptionStatusesForStudy.iterator(); iterator.hasNext();) {
			DescriptionStatusPart descriptionStatusPart = iterator.next();
			if(descriptionStatusPart.pk.equals(descriptionStatusPar.pk)) {
				iterator.remove();
			}
		}
		descriptionStatusesForStudy.add(descriptionStatusPar);
	}

	public DescriptionStatusEntry(DicomObject data, long timestamp) {
		super();
		this.setTimestamp(timestamp);
		this.data = data;
	}

	public DicomObject getData() {
		return data;
	}
	public void setData(DicomObject data) {
		this.data = data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
