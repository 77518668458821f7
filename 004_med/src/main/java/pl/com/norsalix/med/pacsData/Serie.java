/*
 * Represents one DICOM series inside a study. The constructor reads series attributes through a
 * caching reader and keeps that reader's cache as datasetMap. updateInfo merges in another Serie's
 * attributes, keeping the longer string or the larger count. Instances are built by the abstract
 * createInstance, checked, and attached through addChild, which also sets the multiframe flag.
 * Content date and time are joined and parsed into a DateTime that isBefore uses for ordering.
 * removeChild keeps the series count, the study count and the cached dataset value in step.
 */
package pl.com.norsalix.med.pacsData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.neppert.MultiTreeMap;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.decorator.CachingStringDatasetReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.pacsData.exception.MissingContentDateTimeException;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.utilities.Translator;
import pl.com.norsalix.med.pacsData.utilities.WLPreset;
import pl.com.norsalix.med.utils.Utils;

public abstract class Serie extends DicomData {

	private static final long serialVersionUID = 3580950496130837704L;
	
	public static Logger LOGGER = Logger.getLogger(Serie.class.getName());

	/**
	 * Fallback passed to the Series Number lookup. updateInfo treats this value as "no number" and
	 * lets any other number replace it. The field is public and non-final, so changing it at
	 * runtime changes both uses.
	 */
	public static int serNRifNull = 500;
	
	protected int serNR;
	protected float lastAccessedInstance;
	protected String serInsUID;
	
	private Vector<WLPreset> wlPresets = new Vector<WLPreset>();
	
	protected String contentDate = "";
	protected String contentTime = "";
	
	protected String manufacturer;
	protected String protocolName;
	protected String seriesDescription;
	
	/**
	 * Null when date plus time is shorter than fourteen characters. A failed parse leaves the
	 * previous value in place.
	 */
	private DateTime dt;
	/**
	 * Read from Number of Series Related Instances, 0 if absent. updateInfo only raises it and
	 * removeChild lowers it. getCalculatedNumberOfRelatedInstances falls back to it.
	 */
	protected int numberOfSeriesRelatedInstances;
	protected String requestingService = "";
	protected String description = "";
	protected String instancesCount = "";

	/**
	 * Leaves every attribute at its field default with no parent, so manufacturer, protocolName
	 * and serInsUID stay null.
	 */
	protected Serie() {
		super(null);
	}

	@SuppressWarnings("unchecked")
	public Serie(Study parent, DatasetReader reader) {
		super(parent);
		
		// Every lookup goes through this wrapper, and its cache becomes datasetMap on the last
		// line, so that assignment must stay after all reads.
		CachingStringDatasetReader cachingDatasetReader = new CachingStringDatasetReader(reader);
		// Both keys are the formatted Series Instance UID, so series sort by that UID.
		this.uniqueKey = generateKey(cachingDatasetReader);
		this.sortedKey = uniqueKey;
		contentDate = cachingDatasetReader.getStringValueForElement(0x00080023); // Content Date
		contentTime = cachingDatasetReader.getStringValueForElement(0x00080033); // Content Time
		setContentDateTime(contentDate, contentTime);
		manufacturer = cachingDatasetReader.getStringValueForElement(0x00080070); // Manufacturer
		protocolName = cachingDatasetReader.getStringValueForElement(0x00181030); // Protocol Name
		serNR = cachingDatasetReader.getIntValueForElement(0x00200011, serNRifNull); // Series Number
		serInsUID = cachingDatasetReader.getStringValueForElement(0x0020000E).trim(); // Series Instance UID
		seriesDescription = cachingDatasetReader.getStringValueForElement(0x0008103E); // Series Description
		description = seriesDescription;
		// Normalised to trimmed upper case, the form isValid checks against the ignored-modality
		// list.
		modality = cachingDatasetReader.getStringValueForElement(0x00080060).trim().toUpperCase(); // Modality
		numberOfSeriesRelatedInstances = cachingDatasetReader.getIntValueForElement(0x00201209, 0); // Number of Series Related Instances
		multiframe = false;
		requestingService = cachingDatasetReader.getStringValueForElement(0x00321033).trim(); // Requesting Service
		datasetMap = cachingDatasetReader.getCache();
	}
	
	public static String generateKey(DatasetReader reader) {
		return Serie.formatKey(reader.getStringValueForElement(0x0020000E)); // Series Instance UID
	}

	@Override
	protected void updateInfo(DicomData currentData) {
		try {
			Serie currenetSerie = (Serie) currentData;
			
			if (contentDate.length() < currenetSerie.contentDate.length()) {
				contentDate = currenetSerie.contentDate;
			}
			if (contentTime.length() < currenetSerie.contentTime.length()) {
				contentTime = currenetSerie.contentTime;
			}
			
			// Re-parses so dt follows the possibly longer merged strings.
			setContentDateTime(contentDate, contentTime);
			
			if (manufacturer.length() < currenetSerie.manufacturer.length()) {
				manufacturer = currenetSerie.manufacturer;
			}
			if (protocolName.length() < currenetSerie.protocolName.length()) {
				protocolName = currenetSerie.protocolName;
			}
			// Takes the other number when it is real and either larger or ours is the placeholder.
			// With 500: ours 500 and theirs 3 gives 3; ours 3 and theirs 7 gives 7; ours 7 and
			// theirs 500 keeps 7.
			if ((serNR < currenetSerie.serNR || serNR == serNRifNull) && currenetSerie.serNR != serNRifNull)
				serNR = currenetSerie.serNR;
			if (serInsUID.length() < currenetSerie.serInsUID.length()) {
				serInsUID = currenetSerie.serInsUID;
			}
			if (description.length() < currenetSerie.description.length()) {
				description = currenetSerie.description;
			}
			if (modality.length() < currenetSerie.modality.length()) {
				modality = currenetSerie.modality;
			}
			if (numberOfSeriesRelatedInstances < currenetSerie.numberOfSeriesRelatedInstances) {
				numberOfSeriesRelatedInstances = currenetSerie.numberOfSeriesRelatedInstances;
			}
			// Can only switch multiframe on; an update without frames never clears it.
			if (currenetSerie.multiframe == true) {
				this.multiframe = currentData.multiframe;
			}
		} catch (Exception e) {
			LOGGER.warn("Error when updating info in serie: " + e.toString());
		}
	}
	
	@Override
	public PatientDataLevelType getQueryLevel() {
		return PatientDataLevelType.IMAGE;
	}
	
	@Override
	public PatientDataLevelType getRetrieveLevel() {
		return PatientDataLevelType.SERIES;
	}
	
	@Override
	public boolean isValid() {
		// Rejects series with an ignored modality or with no Series Instance UID.
		if (DicomTagReader.getIgnoredModalitiesType().getIgnoredModality().contains(modality))
			return false;
		return (serInsUID.length() > 0);
	}

	@Override
	public PatternPatient createPatternPatient(int queryRetrieve) {
		final Hashtable<Integer, String> queryDataset = getSearchPatternDefault();
		
		PatientDataLevelType queryLevel = getQueryLevel();
		
		// With queryRetrieve 2 the pattern targets the series retrieve level; with any other value it
		// targets the image query level.
		if (queryRetrieve == 2) {
			queryLevel = getRetrieveLevel();
		}
		
		return new PatternPatient(queryDataset, queryLevel);
	}

	@Override
	protected Hashtable<Integer, String> getSearchPatternDefault() {
		Hashtable<Integer, String> queryDataset = parent
				.getSearchPatternDefault();
		queryDataset.put(0x0020000E, serInsUID); // Series Instance UID
		return queryDataset;
	}

	@Override
	public Source getParentSource() {
		return getParent().getParentSource();
	}
	
	@Override
	public Study getParent() {
		return (Study) parent;
	}

	@Override
	public DicomData getScrollableObject() {
		return this;
	}

	@Override
	public Study getRelatedStudy() {
		return getParent();
	}
	
	@Override
	public Instance getInstance(String id) {
		if(id == null){
			return null;
		}
		Instance instance = null;
		Set<Map.Entry<String, DicomData>> entries = getSortedChilds().entrySet();
		for(Map.Entry<String, DicomData> entry : entries) {
			if (entry.getKey().toLowerCase().contains(id.toLowerCase())) {
				instance = (Instance) entry.getValue();
				break;
			}
		}
		return instance;
	}
	
	@JsonProperty
	public float getLastAccessedInstance() {
		return lastAccessedInstance;
	}

	@Override
	public String toString(String delim) {
		StringBuilder sbf = new StringBuilder();

		sbf.append("SER ");
		sbf.append(serNR);
		sbf.append(delim);
		sbf.append(modality);
		sbf.append(delim);
		sbf.append("(");
		sbf.append(getChildsSize());
		if (getCalculatedNumberOfRelatedInstances() > 0) {
			sbf.append("/");
			sbf.append(getCalculatedNumberOfRelatedInstances());
		} 
		if (numberOfFrames > 0 && numberOfFrames != getCalculatedNumberOfRelatedInstances()) {
			sbf.append("/");
			sbf.append(numberOfFrames);
		} 
		sbf.append(")");
		sbf.append(delim);
		sbf.append(serInsUID);
		sbf.append(delim);
		if (description.length() > 0) {
			sbf.append(description);
		}

		return sbf.toString();
	}

	@Override
	public String getPopupMenuString(String delim) {
		StringBuilder sbf = new StringBuilder();

		sbf.append("    ");
		sbf.append(getSerNR());
		sbf.append(delim);
		sbf.append(getModalityString());
		sbf.append(delim);
		sbf.append(getDescription());
		sbf.append(delim);
		sbf.append("[" + getNumberOfInstances(Translator.tr("zdjęć1")) + "]");
		sbf.append(delim);

		return sbf.toString();
	}
	
	public abstract Instance createInstance(DatasetReader reader);
	
	@Override
	public void addChild(DatasetReader reader, PatternPatient pattern) {
		Instance instance = createInstance(reader);
		if (!instance.isValid())
			return;
		DicomData addedChild = super.addChild(reader, pattern, instance);
		if (addedChild.numberOfFrames > 1)
			multiframe = true;
	}

	@Override
	public String getToStringPrefix() {
		return "\t\t";
	}
	
	@JsonProperty
	public String getDescription() {
		return description;
	}
	
	@JsonProperty
	public int getSerNR() {
		return serNR;
	}
	
	@JsonProperty
	public String getSerInsUID() {
		return serInsUID;
	}
	
	@JsonProperty
	public Vector<WLPreset> getWLPresets() {
		return wlPresets;
	}

	/**
	 * Works on the same Vector that getWLPresets returns, so holders of that reference see the
	 * change.
	 */
	public void addWLPreset(WLPreset preset) {
		getWLPresets().add(preset);
	}

	public void clearWLPresets() {
		getWLPresets().removeAllElements();
	}

	@Override
	protected void addDicomDirDataElements(DicomDataSet set, File currentFolder) throws OperationNotSupportedException {
		set.put(0x00041430, PatientDataLevelType.SERIES.name()); // Directory Record Type
		set.put(0x00080005, "ISO_IR 192"); // Specific Character Set
		set.put(0x00080060, modality); // Modality
		if (this.contentDate != null) set.put(0x00080023, this.contentDate);
		if (this.contentTime != null) set.put(0x00080033, this.contentTime);
		if (this.manufacturer != null) set.put(0x00080070, this.manufacturer);
		if (this.protocolName != null) set.put(0x00181030, this.protocolName);
		if (this.seriesDescription != null) set.put(0x0008103E, this.seriesDescription);
		set.put(0x0020000E, this.serInsUID); // Series Instance UID
		set.put(0x00200011, this.serNR); // Series Number
		set.put(0x00201209, getNumberOfInstances()); // Number of Series Related Instances
	}

	@Override
	protected String createThumbDescription() {
		return "SER " + serNR + " " + description;
	}
	
	@Override
	public void iterateAll(MultiTreeMap pathTree, HashSet<String> patientsUids, HashSet<String> sudiesUids, Hashtable<String, Instance> instancesToIndexer) {
		sudiesUids.add(getSerInsUID());
		super.iterateAll(pathTree, patientsUids, sudiesUids, instancesToIndexer);
	}
	
	@Override
	@JsonProperty
	protected int getCalculatedNumberOfRelatedInstances() {
		int calculatedNumberOfRelatedInstances = super.getCalculatedNumberOfRelatedInstances();
		if (calculatedNumberOfRelatedInstances > 0) {
			return calculatedNumberOfRelatedInstances;
		} else {
			return numberOfSeriesRelatedInstances;
		}
	}
	
	@Override
	public Study getParentStudy(){
		return getParent();
	}
	
	@JsonProperty
	public boolean isScrollable() {
		// Any modality string containing "SR" makes the series non-scrollable.
		return !getModalityString().contains("SR");
	}
	
	/**
	 * Joins date and time and parses only the first fourteen characters (yyyyMMddHHmmss). An
	 * 8-character date plus a time such as HHMMSS.fff therefore loses the fraction. Shorter input
	 * sets dt to null, and a parse error is logged at debug level only.
	 */
	private void setContentDateTime(String DateStr, String TimeStr){
		try{	
			String StrDateTime = DateStr + TimeStr;
			if( StrDateTime.length() >= "yyyyMMddHHmmss".length() ) {
				String modStrDateTime = StrDateTime.substring( 0, "yyyyMMddHHmmss".length() );
				dt = Utils.dicomDateTimePattern.parseDateTime( modStrDateTime );
			} else if( StrDateTime.length() < "yyyyMMddHHmmss".length() ){
				dt = null;
			}
		} catch(IllegalArgumentException e) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Content dateTime setting failed with DateStr=\""+DateStr+"\" and TimeStr=\""+TimeStr+"\" msg:"+e.getMessage());
			}
		}
	}
	private DateTime getContetntDateTime(){
		return dt;
	}
	
	/**
	 * Throws MissingContentDateTimeException when this series has no parsed content date-time.
	 */
	public boolean isBefore(Serie serie) throws MissingContentDateTimeException{
		if(this.dt == null) {
			throw new MissingContentDateTimeException("Creation time");
		} else {
			return dt.isBefore(serie.getContetntDateTime());
		}
	}
	
	@JsonProperty
	public Collection<DicomData> getInstances(){
		return this.childs.values();
	}
	
	public int getNumberOfImages() {
		return isMultiframe() ? getNumberOfFrames() : getNumberOfInstances();
	}
	
	public int getNumberOfSeriesRelatedInstances(){
		return numberOfSeriesRelatedInstances;
	}
	
	@Override
	public boolean removeChild(DicomData child){
		boolean result = super.removeChild(child);
		if(result){
			getRelatedStudy().updateNumberOfStudyRelatedInstances(-1);
			this.numberOfSeriesRelatedInstances--;
			if(this.numberOfSeriesRelatedInstances < 0){
				this.numberOfSeriesRelatedInstances = 0;
			}
			this.datasetMap.put(0x00201209, this.numberOfSeriesRelatedInstances+""); // Number of Series Related Instances
		}
		return result;
	}
}
