/*
 * Patient node of a query result tree. It keeps the character set of its response dataset, creates
 * QueryStudy children and filters which patients are iterated in a thread, depending on the work
 * mode. The character set code read at construction is later copied by QueryStudy into its default
 * search pattern.
 */
package pl.com.norsalix.med.pacsData.Query;

import org.apache.log4j.Logger;
import org.dcm4che2.data.SpecificCharacterSet;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Patient;
import pl.com.norsalix.med.pacsData.Source;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;

public class QueryPatient extends Patient {
	private static final long serialVersionUID = -5916314893339273040L;
	public static Logger logger = Logger.getLogger(QueryPatient.class.getName());

	/**
	 * Transient, so it is not serialized and is null after deserialization until
	 * setSpecificCharacterSet is called. The code string below is serialized.
	 */
	private transient SpecificCharacterSet specificCharacterSet;
	private String specificCharacterSetCode;

	public QueryPatient(Source parentSource, DatasetReader datasetReader) {
		super(parentSource, datasetReader);
		specificCharacterSet = datasetReader.getSpecificCharacterSet();
		// Defaults to an empty string when the element is absent. QueryStudy checks the length
		// before using it.
		specificCharacterSetCode = datasetReader.getStringValueForElement(org.dcm4che2.data.Tag.SpecificCharacterSet, "");
	}

	@Override
	public QueryStudy createStudy(DatasetReader datasetReader) {
		return new QueryStudy(this, datasetReader);
	}

	public boolean shouldBeIteratedInThread(ThumbsOrFramesMode workMode) {
		// In ThumbsMode a patient with zero calculated related instances is skipped. In FramesMode
		// one without a scrollable object is skipped. Otherwise the superclass decides.
		if (workMode == ThumbsOrFramesMode.ThumbsMode) {
			int crio = getCalculatedNumberOfRelatedInstances();
			if (crio == 0)
				return false;
		}
		if (workMode == ThumbsOrFramesMode.FramesMode) {
			DicomData scrollObj = getScrollableObject();
			if (scrollObj == null) {
				return false;
			}
		}
		return super.shouldBeIteratedInThread(workMode);
	}

	@Override
	public QuerySource getParentSource() {
		return (QuerySource)super.getParentSource();
	}

	public String getPatNameString() {
		// Same rule as in QueryInstance: a non-blank diacritic name is used only during localized
		// search.
		if (	getParentSource().isSearchLocalized()
				&& (diacriticPatName != null) && diacriticPatName.trim().length() > 0) {
			return diacriticPatName;
		}
		return super.getPatNameString();
	}
	
	public SpecificCharacterSet getSpecificCharacterSet() {
		return specificCharacterSet;
	}

	public void setSpecificCharacterSet(SpecificCharacterSet specificCharacterSet) {
		this.specificCharacterSet = specificCharacterSet;
	}

	public String getSpecificCharacterSetCode() {
		return specificCharacterSetCode;
	}

	
}
