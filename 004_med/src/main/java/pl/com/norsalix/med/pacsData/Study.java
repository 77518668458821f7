/*
 * Models one DICOM study as a node between its patient and its series. The constructor reads the
 * study-level attributes through a caching reader and keeps every value read as datasetMap.
 * updateInfo merges a second record of the same study into this one. Concrete subclasses create
 * the series children through createSerie. Display strings for date, age and modality are built
 * lazily and cached in fields; updateInfo and addChild reset those caches. The stored series and
 * instance counts are kept in step with the matching entries in datasetMap.
 */
package pl.com.norsalix.med.pacsData;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.exhibeon.configuration.jaxb.StuIdLocationType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.decorator.CachingStringDatasetReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.utils.DicomUtils;
import pl.com.norsalix.med.pacsData.exception.MissingContentDateTimeException;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.utilities.SeriesNonImageComparator;
import pl.com.norsalix.med.pacsData.utilities.Translator;
import pl.com.norsalix.med.pacsData.utilities.Utils;

/**
 * Abstract because the concrete Serie type for children comes from the subclass's createSerie.
 */
public abstract class Study extends DicomData{
	
	private static final long serialVersionUID = -6997510992008384422L;

	public static Logger logger = Logger.getLogger(Study.class.getName());
	
	/**
	 * Both tags are parsed from "(group,element)" text and read in the constructor into the
	 * diacritic variants of description and requesting service.
	 */
	public static final int diacriticStudyDescriptionTag = DicomUtils.parseTagString("(0008,9930)");//UNKNOWN!
	public static final int diacriticRequestingServiceTag = DicomUtils.parseTagString("(0032,9933)");//UNKNOWN!
	
	protected String stuID;										//Study ID 0x00200010 szer 16	StudyID
	protected String stuInsUID;										//Study Instance UID?
	protected String studyDescription;								//Study DEscription 
	protected String diactricStudyDescription;
	protected String ppsDescription;
	protected Date date;
	protected String dateString;
	protected String physician;										//Referring Physicians Name 
	protected String requestingService;								//Requesting Service 
	protected String diactricRequestingService;							
	protected String accNum;										//Accession Number 
	protected String idBadania;
	protected String patAge;											//Patient age for specific study
	protected String patAgeString;
	protected String studyDate;
	protected String studyTime;
	protected String stationName;
	protected String institutionalDepartmentName;
	protected String[] modalitiesInStudy;
	protected String protocolName;
	
	/**
	 * Stay -1 only for objects built with the no-arg constructor, because the reading constructor
	 * defaults absent counts to 0.
	 */
	private int numberOfStudyRelatedInstances = -1;
	private int numberOfStudyRelatedSeries = -1;
	
	/**
	 * Stays null when the dataset has no value or the value is not an InstanceAvailability
	 * constant name.
	 */
	protected InstanceAvailability instanceAvailability = null;
	private String[] SOPClassesInStudy;
	
	private boolean ignoredDataRemoved;
	private String scriberStudyDescriptionIds[];
	
	private String studyIDIssuer;
	
	

	/**
	 * Passes no parent and reads nothing, so every field keeps its default.
	 */
	protected Study() {
		super(null);
	}
	
	public Study(Patient parent, DatasetReader dsr) {
		super(parent);
		
		// Every element read through this wrapper is stored in its cache, and that cache becomes
		// datasetMap at the end of the constructor.
		CachingStringDatasetReader cdsr = new CachingStringDatasetReader(dsr);
		this.stuInsUID =     			cdsr.getStringValueForElement(0x0020000D); //0020,000D
		// The key comes from the study instance UID through formatKey. sortedKey starts equal to
		// it and may later be replaced by a longer one in updateInfo.
		this.uniqueKey = generateKey(cdsr);
		this.sortedKey = this.uniqueKey;

		
		this.stuID =				cdsr.getStringValueForElement(0x00200010);
		this.accNum =				cdsr.getStringValueForElement(0x00080050);
		this.studyDescription = 	cdsr.getStringValueForElement(0x00081030);
		this.diactricStudyDescription = cdsr.getStringValueForElement(diacriticStudyDescriptionTag);
		this.ppsDescription = 		cdsr.getStringValueForElement(0x00400254, "");
		this.physician =			cdsr.getStringValueForElement(0x00080090);
		this.protocolName = 		cdsr.getStringValueForElement(0x00181030);
		
		this.requestingService = 		cdsr.getStringValueForElement(0x00321033);
		this.diactricRequestingService = 	cdsr.getStringValueForElement(diacriticRequestingServiceTag);
		// Date and time default to null rather than "" when absent; both are combined into date on
		// the next line.
		this.studyDate = 				cdsr.getStringValueForElement(0x00080020, null);
		this.studyTime = 				cdsr.getStringValueForElement(0x00080030, null);
		this.date = 					Utils.parseDicomDateTime(this.studyDate, this.studyTime);
		// patAge may stay null, and getPatAgeString then computes an age instead.
		this.patAge = 					cdsr.getStringValueForElement(0x00101010, null);
		this.stationName =				cdsr.getStringValueForElement(0x00081010, null);
		this.institutionalDepartmentName = cdsr.getStringValueForElement(0x00081040, null);
		this.modalitiesInStudy = 		cdsr.getStringsValueForElement(0x00080061);
		
		// Absent counts default to 0, which updateInfo treats as no value when merging.
		this.setInstanceAvailability(cdsr.getStringValueForElement(0x00080056, null));
		this.numberOfStudyRelatedInstances = cdsr.getIntValueForElement(0x00201208, 0);
		this.numberOfStudyRelatedSeries = cdsr.getIntValueForElement(0x00201206, 0);
		this.SOPClassesInStudy = 	cdsr.getStringsValueForElement(0x00080062);
		
		// read only so that the values end up in the cached dataset
		cdsr.getStringValueForElement(0x00180015, null);
		cdsr.getStringValueForElement(0x00080033, null);
		cdsr.getStringValueForElement(0x00080023, null);
		
		// The values read just above are read only to fill the cache, so datasetMap can serve them
		// by tag later.
		this.studyIDIssuer = cdsr.getStringValueForElement(0x00320012);
		
		// Reads each tag the source compares studies by, skipping tags already cached, so
		// datasetMap holds every value needed for that comparison.
		for( int i=0; i<getParentSource().getTagsToCompareStudy().length; i++)
		{
			int tag = getParentSource().getTagsToCompareStudy()[i];
			
			if( cdsr.getCache().get(tag) == null)
				cdsr.getStringValueForElement(tag);
		}
		
		
		// removeChild and updateNumberOfStudyRelatedInstances later overwrite the count entries in
		// this map.
		datasetMap = cdsr.getCache();
	}

	/**
	 * Static, so a study's key can be computed from a dataset before any Study exists; it matches
	 * the uniqueKey the constructor sets.
	 */
	public static String generateKey(DatasetReader dsr)
	{
		return formatKey(dsr.getStringValueForElement(0x0020000D));
	}
	
	
	/**
	 * Strings keep the longer of the two values: "" with "1234" gives "1234". date, patAge,
	 * studyIDIssuer and the scriber IDs are filled only when missing here. Station, department,
	 * modalities and availability are taken whenever the other has them. The cast and all steps
	 * share one try, so an exception stops the merge at that point and is only logged; later
	 * fields keep their old values.
	 */
	protected void updateInfo(DicomData study0)
	{
		try {
			Study study = (Study) study0;
			
			if( stuInsUID.length() < study.stuInsUID.length())
				this.stuInsUID = study.stuInsUID;
			
			if( sortedKey.length() < study.sortedKey.length())
				this.sortedKey = study.sortedKey;
			
			if( stuID.length() < study.stuID.length())
				this.stuID = study.stuID;
						
			if( studyDescription.length() < study.studyDescription.length())
				this.studyDescription = study.studyDescription;

			if( diactricStudyDescription.length() < study.diactricStudyDescription.length())
				this.diactricStudyDescription = study.diactricStudyDescription;
			
			if( ppsDescription.length() < study.ppsDescription.length())
				this.ppsDescription = study.ppsDescription;
			
			if( physician.length() < study.physician.length())
				this.physician = study.physician;
			
			if( requestingService.length() < study.requestingService.length() )
				this.requestingService = study.requestingService;

			if( diactricRequestingService.length() < study.diactricRequestingService.length() )
				this.diactricRequestingService = study.diactricRequestingService;

			// Clearing dateString makes getDateString format the newly taken date.
			if ( this.date == null )
			{
				this.date = study.date;
				this.dateString = null;
			}
			
			if( this.patAge == null )
				this.patAge = study.patAge;

			// Cleared every time because patAge or date may have changed; getPatAgeString rebuilds
			// it on the next call.
			this.patAgeString = null;
			
			if(study.stationName != null)
				this.stationName =				study.stationName;
			if(study.institutionalDepartmentName != null)
				this.institutionalDepartmentName = study.institutionalDepartmentName;
			// An array of only empty strings, such as {"", ""}, joins to "" and counts as absent.
			if(study.modalitiesInStudy != null && !String.join("", study.modalitiesInStudy).isEmpty())
				this.modalitiesInStudy = 		study.modalitiesInStudy;
			
			// Availability and SOP classes are taken only when present, so a stored file joining a
			// queried study does not wipe what the PACS answered.
			if(study.instanceAvailability != null)
				this.instanceAvailability =		study.instanceAvailability;
			// Zero is the constructor default for a missing count, so only positive counts replace
			// the current ones.
			if(study.numberOfStudyRelatedInstances > 0)
				this.numberOfStudyRelatedInstances = study.numberOfStudyRelatedInstances;
			if(study.numberOfStudyRelatedSeries > 0)
				this.numberOfStudyRelatedSeries = study.numberOfStudyRelatedSeries;
			// getSOPClassesInStudy returns an empty list for a null or empty array, so the join
			// yields "" and nothing is copied.
			if(!String.join("", study.getSOPClassesInStudy()).isEmpty())
				this.SOPClassesInStudy = 		study.SOPClassesInStudy;
			
			if( this.protocolName.length() < study.protocolName.length())
				this.protocolName = study.protocolName;
			
			if(scriberStudyDescriptionIds == null)
				this.scriberStudyDescriptionIds = study.scriberStudyDescriptionIds;
			
			if(this.studyIDIssuer == null)
				this.studyIDIssuer = study.studyIDIssuer;
		} catch (Exception e) { logger.warn("Error when updating info in study: " + e.toString()); }
	}
	
	@JsonProperty
	public String getStationName()
	{
		return stationName;
	}
	
	@JsonProperty
	public String getInstitutionalDepartmentName()
	{
		return institutionalDepartmentName;
	}
	
	@JsonProperty
	public String getGabinetString()
	{
		StringBuilder sb = new StringBuilder();
		
		if(stationName != null)
			sb.append(stationName);
		
		if(institutionalDepartmentName != null)
		{
			if(sb.length() != 0)
				sb.append(" ");
			sb.append(institutionalDepartmentName);
		}
			
		return sb.toString();
	}
	
	
	@JsonProperty
	public String getPatAgeString()
	{
		if( patAgeString == null )
		{
			if( patAge != null && patAge.length() > 0 )
				patAgeString = patAge;
			else
			{
				int obliczony_wiek = Utils.calculateAge(date, getParent().birthDate);
				if( obliczony_wiek >= 0 )
					patAgeString = "" + obliczony_wiek + "  (obl.)";
				else
					patAgeString = Translator.tr("brak");
			}
		}
		
		return patAgeString;
	}
	
	/**
	 * Queries list this study's series one level down, while a retrieve fetches the whole study.
	 */
	@Override
	public PatientDataLevelType getQueryLevel(){ return PatientDataLevelType.SERIES; }
	@Override
	public PatientDataLevelType getRetrieveLevel(){ return PatientDataLevelType.STUDY; }
	
	/**
	 * A study counts as valid only when its instance UID is non-empty.
	 */
	@Override
	public boolean isValid() { return stuInsUID.length() > 0;  }
		
	@Override
	public Patient getParent() { return (Patient)parent; }
	
	@Override
	public DicomData getScrollableObject() { return this; }
	@Override
	public Study getRelatedStudy() {  return this; }


	@Override
	public String toString(String sep) 
	{
		StringBuilder sb = new StringBuilder();
	    sb.append("STU ") ;
	    sb.append(getStudyDescriptionString());       sb.append(sep);
	    if( stuID.length() > 0 ) {
	    	sb.append(stuID);
	    	sb.append(sep);
	    }
	    
	    sb.append("(").append(getModalityString()).append(")").append(sep);
	    sb.append("(").append(getChildsSize());
	    if(getCalculatedNumberOfRelatedInstances() > 0)
	    	sb.append("/").append(getCalculatedNumberOfRelatedInstances());
	    if(numberOfFrames > 0 && numberOfFrames != getCalculatedNumberOfRelatedInstances() )
	    	sb.append("/").append(numberOfFrames);
	    sb.append(")").append(sep);
	    if( stuInsUID.length() > 0 )
	    {
	    	sb.append(stuInsUID);
	    	sb.append(sep);
	    }
	    sb.append(getDateString());							sb.append(sep);
	    
		return sb.toString();
	}
	
	@Override
	public String getPopupMenuString(String sep) 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getModalityString());						sb.append(sep);
		sb.append(getParent().getPatNameString());			sb.append(sep);
		
		String sd = getStudyDescriptionString();
		if(sd.length() > 0)
		{
			sb.append(sd);		sb.append(sep);
		}
		
		
		if( date != null )
		{
			sb.append(getDateString());							sb.append(sep);
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Called by addChild to build the concrete series from a child dataset.
	 */
	public abstract Serie createSerie(DatasetReader dsr);
	
	@Override
	public PatternPatient createPatternPatient(int queryRetrieve)
	{
		Hashtable<Integer,String> ht = getSearchPatternDefault();
		PatientDataLevelType qrLevel = queryRetrieve == 2 ? getRetrieveLevel() : getQueryLevel();
		return new PatternPatient(ht, qrLevel);
	}
	
	@Override
	protected Hashtable<Integer,String> getSearchPatternDefault() 
	{
		// The parent's pattern is extended with this study's UID, which narrows it to this study.
		Hashtable<Integer,String> ht = parent.getSearchPatternDefault();
		
		ht.put(0x0020000D, stuInsUID);
		return ht;
	}
	
	@Override
	public Source getParentSource(){ return getParent().getParent(); }
	
	@Override
	public void addChild(DatasetReader dsr, PatternPatient pat) 
	{
		Serie serie = createSerie(dsr);
		if(!serie.isValid())
			return;
		addChild(dsr, pat, serie);
		modality = null;
	}
	
	private boolean removeOlderSrSeries(Serie serie)
	{
		if(serie.getModalityString().equals("SR"))
		{
			 Iterator<?> it = getSortedChilds().entrySet().iterator();
			 
			 while (it.hasNext()) 
			 {
				 Map.Entry<?, ?> pairs = (Map.Entry<?, ?>) it.next();
				 DicomData sub = (DicomData) pairs.getValue();
				 if( sub != null && sub instanceof Serie)
				 {
					 Serie s = (Serie)sub;
					 try 
					 {
						 if( s.getModalityString().equals("SR") && s.isBefore(serie))
							 it.remove();
					 } catch (MissingContentDateTimeException e) { logger.warn("Series has no content date/time informations. " + e.getMessage()); }
				 }
			 }
		}
		return false;
	
	}

	
	@JsonProperty
	public boolean containsSrSerie()
	{
		return this.getModalityString().contains("SR");
	}
	
	@Override
	public String getToStringPrefix()
	{
		return "	";
	}
	
	
	
	//GET SET
	
	
	public Date getDate()
	{
		return date;
	}
	
	@JsonProperty
	public String getDateString() 
	{
		if( dateString == null )
		{
			if(studyTime == null || studyTime.length() == 0)
				dateString = Utils.getFormattedDate(date, Utils.chazonDateFormat, Translator.tr("brak") );
			else
				dateString = Utils.getFormattedDate(date, Utils.chazonDateTimeFormat, Translator.tr("brak") );
		}
		
		return dateString;
	}
	
	/**
	 * A null study, or one without a date, counts as earlier, so the result is true even when this
	 * study has no date either. This study without a date is never after a dated one; otherwise
	 * the comparison is strict.
	 */
	public boolean isAfter(Study st)
	{
		if( st == null )
			return true;

		if( st.date == null )
			return true;

		if( this.date == null )
			return false;
		else
			return this.date.after(st.date);
	}
	
	public String getStudyDescription() {
		return studyDescription;
	}
	
	@JsonProperty
	public String getPpsDescription() {
		return ppsDescription;
	}
	
	@JsonProperty
	public String getStudyDescriptionString() {
		if( studyDescription.length() == 0 )
			return Translator.tr("brak");
		return studyDescription;
	}
	

	public String getStuID() {
		return stuID;
	}
	@JsonProperty
	public String getStuIDString() {
		if( stuID.length() == 0 )
			return Translator.tr("brak");
		return stuID;
	}
	
	@JsonProperty
	public String getAccNumString() {
		if( accNum.length() == 0 )
			return Translator.tr("brak");
		return accNum;
	}
	
	@JsonProperty
	public String getIdBadaniaString()
	{
		if (idBadania == null) {
			if (this.getParentSource().getStuIdLocation() == StuIdLocationType.STUDY_ID) {
				idBadania = stuID;
			} else {
				idBadania = accNum;
			}
		}
		return idBadania;
	}
	
	/**
	 * Linear scan of the children, each cast to Serie, matching the series instance UID; returns
	 * null when nothing matches.
	 */
	public Serie getSerie(String serInsUID)
	{
		for( DicomData dd : getSortedChilds().values())
		{
			Serie s = (Serie)dd;
			if( s.getSerInsUID().equals(serInsUID))
				return s;
		}
		
		return null;
	}

	@JsonProperty
	public String getStuInsUID() {
		return stuInsUID;
	}
	@JsonProperty
	public String getPhysician() {
		return physician;
	}
	
	@JsonProperty
	public String getRequestingServiceString() 
	{
		if( requestingService == null || requestingService.trim().length() <= 0 )
			return physician;
		
		return requestingService;
	}
	
	public String getRequestingService()
	{
		return requestingService;
	}

	//MODALITY
	@Override
	public void calculateSummaryRecursive() {
		super.calculateSummaryRecursive();
		
		modalitiesCollection = new HashSet<String>(10);
		
		if( getChildsSize() > 0 )
		{
			// collect the modalities of the child series
			for(DicomData d : this)
			{
				modalitiesCollection.add(d.modality);
			}
		}
		else if( modalitiesInStudy != null && modalitiesInStudy.length > 0 )
		{
			for( String s : modalitiesInStudy)
			{
				if( s.trim().length() > 0 )
					modalitiesCollection.add(s);
			}
		}
	}
	
	@JsonProperty
	public String getModalityString() 
	{
		// Rebuilds when the cached value has fewer than 2 characters. getModality below rebuilds
		// only for null or empty.
		if( modality == null || modality.length() < 2)
			modality = DicomData.createModalityString(modalitiesCollection, ", ");
		
		return modality;
	}
	
	
	public String getModality() 
	{
		if( modality == null || modality.isEmpty())
			modality = DicomData.createModalityString(modalitiesCollection, ", ");
		return modality;
	}
	
	public Set<String> getModalities() 
	{
		return modalitiesCollection;
	}
	
	@Override
	protected void addDicomDirDataElements( DicomDataSet dicomDir, File file ) throws OperationNotSupportedException {
		dicomDir.put( 0x00041430, PatientDataLevelType.STUDY.name() );
		dicomDir.put( 0x00080005, "ISO_IR 192" );
		
		if(date != null)
		{
			dicomDir.put( 0x00080020, Utils.dicomDateFormat.format(date) );
			dicomDir.put( 0x00080030, Utils.dicomTimeFormat.format(date) );
		}
		dicomDir.put( 0x00080050, accNum );
		dicomDir.put( 0x0020000D, stuInsUID );
		dicomDir.put( 0x00200010, stuID );
		dicomDir.put( 0x00080061, DicomData.createModalityString(modalitiesCollection, "\\") );
		dicomDir.put( 0x00100040, getParent().getPatSex() );
		dicomDir.put( 0x00101010, patAge != null ? patAge : "" );
		dicomDir.put( 0x00201206, getChildsSize() ); // number of series related
		dicomDir.put( 0x00201208, getNumberOfInstances() ); // number of instances related
		
		if(studyDescription != null)
			dicomDir.put( 0x00081030, studyDescription );
		if(ppsDescription != null)
			dicomDir.put( 0x00400254, ppsDescription );
		
		// These single-argument put calls name further tags without passing a value.
		dicomDir.put( 0x00080080 );
		dicomDir.put( 0x00080090 );
		dicomDir.put( 0x00081070 );
		dicomDir.put( 0x00100030 );
		dicomDir.put( 0x00101030 );
	}

	@Override
	protected String createThumbDescription() {
		return "BAD " + getDateString() + " " + getStudyDescriptionString();
	}
	
	@Override
	protected void addToStudyListRecursive(ArrayList<Study> studies, int limit)
	{
		if ( studies.size() < limit )
		{
			studies.add(this);
		}
	}


	@Override
	public Study getParentStudy() { return this; }

	@Deprecated
	public synchronized String getInstanceAvailability()
	{
		if(instanceAvailability == null)
			return null;
		else
			return instanceAvailability.name();
	}
	
	/**
	 * A null argument keeps the current value. Text that is not an exact constant name (valueOf is
	 * case-sensitive) sets null.
	 */
	protected void setInstanceAvailability(String instanceAvailability)
	{
		try
		{
			if(instanceAvailability != null)
				this.instanceAvailability = InstanceAvailability.valueOf(instanceAvailability);
		}
		catch(Exception e)
		{
			if(logger.isInfoEnabled())
				logger.info("InstanceAvailability parse error (setting null): " + e.getMessage());
			this.instanceAvailability = null;
		}
	}
	
	@JsonProperty
	public synchronized InstanceAvailability getInstanceAvailabilityEnum()
	{
		return instanceAvailability;
	}


	@JsonProperty
	public int getNumberOfStudyRelatedInstances()
	{
		return numberOfStudyRelatedInstances;
	}
	
	@JsonProperty
	public int getNumberOfStudyRelatedSeries()
	{
		return numberOfStudyRelatedSeries;
	}
	
	@JsonProperty
	public List<String> getSOPClassesInStudy()
	{
		// Returns a new empty list, or a fixed-size list view backed by the array.
		if(SOPClassesInStudy == null || SOPClassesInStudy.length == 0)
			return new ArrayList<>();
		else
			return Arrays.asList(SOPClassesInStudy);
	}
	
	@JsonProperty
	public boolean isIgnoredDataRemoved()
	{
		return ignoredDataRemoved;
	}
	
	public void setIgnoredDataRemoved(boolean ignoredDataRemoved) {
		this.ignoredDataRemoved = ignoredDataRemoved;
	}
	
	@JsonProperty
	public Collection<DicomData> getSeries()
	{
		// Sorts a copy of the children with SeriesNonImageComparator, so reordering the result
		// leaves the children untouched.
		ArrayList<DicomData> series = new ArrayList<DicomData>(childs.values());
		Collections.sort(series,  SeriesNonImageComparator.getInstance());
		return series;
	}
	

	public int getNumberOfImages()
	{
		// Sums the image counts of all children, each cast to Serie.
		int suma = 0;
		
		for( DicomData dd : childs.values() )
		{
			Serie serie = (Serie)dd;
			
			suma += serie.getNumberOfImages();
		}
		
		return suma;
	}
	
	public Date getLastModifyDate()
	{
		Collection<DicomData> series = childs.values();
		
		// Starts from the study date and moves to any series content date/time that is later. For
		// example, a study at 10:00 with series contents at 11:00 and 09:00 gives 11:00. When the
		// study date is null the result stays null.
		Date maxDate = this.date;
		
		String sDate = "";
		String sTime = "";
		
		for( DicomData dd : series )
		{
			Serie serie = (Serie)dd;
			
			sDate = serie.getPropertyByTag(0x00080023);
			sTime = serie.getPropertyByTag(0x00080033);
			
			Date actualSeriesDate = Utils.parseDicomDateTime(sDate, sTime);
			
			if( maxDate != null && actualSeriesDate != null && ( maxDate.getTime() - actualSeriesDate.getTime() < 0 ))
				maxDate = actualSeriesDate;
		}
		return maxDate;
	}
	
	
	@JsonProperty
	public String getPacsId() {
		return getPropertyByTag(Source.SOURCE_ID_PARAM_TAG);
	}
	
	
	public String getAccNum() {
		return accNum;
	}
	
	public String getProtocolName() {
		return protocolName;
	}
	
	public String[] getScriberStudyDescriptionIds() {
		return scriberStudyDescriptionIds;
	}
	
	public void setScriberStudyDescriptionIds(String[] scriberStudyDescriptionIds) {
		this.scriberStudyDescriptionIds = scriberStudyDescriptionIds;
	}
	
	@JsonProperty
	public String getStudyIDIssuer() {
		return studyIDIssuer;
	}

	@Override
	public boolean removeChild(DicomData child)
	{
		// After a removal the series count drops by one, never below 0. It is written back into
		// datasetMap as a string so tag lookups see the new count.
		boolean result = super.removeChild(child);
		if(result) {
			numberOfStudyRelatedSeries--;
			if(numberOfStudyRelatedSeries < 0) {
				numberOfStudyRelatedSeries = 0;
			}
			datasetMap.put(0x00201206, numberOfStudyRelatedSeries + "");
		}
		return result;
	}
	
	public void updateNumberOfStudyRelatedInstances(int delta)
	{
		// delta may be negative and the total is clamped at 0, so 5 + (-7) gives 0. The result is
		// mirrored into datasetMap as a string.
		numberOfStudyRelatedInstances += delta;
		if(numberOfStudyRelatedInstances < 0) {
			numberOfStudyRelatedInstances = 0;
		}
		datasetMap.put(0x00201208, numberOfStudyRelatedInstances + "");
	}

}
