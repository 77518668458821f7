/*
 * Holds one PACS connection configuration, copied field by field from a JAXB PacsConfigType or
 * filled through the constructors and setters. Most getters replace an unset value with a default,
 * such as 30000 ms for a non-positive association timeout or ON for a null access mode, so callers
 * get usable values without their own null or zero checks. toJaxbPacsConfig builds a new JAXB
 * object from those getters, so the defaults are written out explicitly. The source JAXB object is
 * kept, and setting the collaboration settings also writes into it when one is present.
 */
package pl.com.norsalix.med.epc;

import org.apache.log4j.Logger;

import pl.com.norsalix.exhibeon.configuration.jaxb.AccessModeType;
import pl.com.norsalix.exhibeon.configuration.jaxb.ConstantQueryParamsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.DescriptionStatusSettingsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PacsConfigType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PacsesCollaborationSettingsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.exhibeon.configuration.jaxb.QueryModeType;
import pl.com.norsalix.exhibeon.configuration.jaxb.SslModeType;
import pl.com.norsalix.exhibeon.configuration.jaxb.SslSettingsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.StuIdLocationType;
import pl.com.norsalix.exhibeon.configuration.jaxb.TlsEncryptionType;
import pl.com.norsalix.exhibeon.configuration.jaxb.UidListType;

public class PacsConfigTypeValidated {

	/**
	 * Within this class it is used only by the copy constructor, to report a failed read.
	 */
	public static Logger logger = Logger.getLogger(PacsConfigTypeValidated.class
			.getName());
	
	private String calledAET;
	private String calledHost;
	private int calledPort;
	private String id;

	/**
	 * No constructor sets this, so it stays false until setValid is called.
	 */
	private boolean isValid;

	private String descriptionServiceAlias;
	private String test;

	private int rqTimeout;
	private int acTimeout;
	private int dimseTimeout;
	private int maxPduLength;
	/**
	 * Nullable, and unlike the int settings its getter supplies no default.
	 */
	private Boolean reuseAssocation;
	private AccessModeType accessMode;

	private QueryModeType queryMode;
	private PatientDataLevelType retrieveResolution;
	private PatientDataLevelType searchLevel;

	private SslSettingsType sslSettings;

	private StuIdLocationType stuIdLocation;

	/**
	 * The configured value; isSearchLocalized returns it only while the temporary setting below is
	 * null.
	 */
	private boolean searchLocalized;
	/**
	 *  temporary setting possible to switch off and on searchLocalized setting
	 *  if null no temporary setting is applied
	 */
	private Boolean searchLocalizedTemporarySetting;
	
	private String patientIdLocation;



	private ConstantQueryParamsType constantQueryParams;

	private String wadoUrl;

	private UidListType queryTsUids;

	private DescriptionStatusSettingsType descriptionStatusSettingsType;

	private PacsesCollaborationSettingsType pacsesCollaborationSettingsType;


	

	/**
	 * Transient, so it is not kept by Java serialization; after deserialization it is null and the
	 * collaboration setter no longer writes through.
	 */
	private transient PacsConfigType pacsConfigType;

	public PacsConfigTypeValidated() {
		super();
	}

	/**
	 * Builds a configuration with no backing JAXB object; fields not passed here, such as query
	 * mode or max PDU length, fall back to the getters' defaults.
	 */
	public PacsConfigTypeValidated(String id, String calledAET,
			String calledHost, int calledPort,  AccessModeType accessMode, int rqTimeout, int acTimeout, int dimseTimeout) {
		super();
		this.id = id;
		this.calledAET = calledAET;
		this.calledHost = calledHost;
		this.calledPort = calledPort;
		this.accessMode = accessMode;
		this.rqTimeout=rqTimeout;
		this.acTimeout=acTimeout;
		this.dimseTimeout=dimseTimeout;
	}
	
	/**
	 * Returns a new object on each call, and getSslSettings does not store it, so with no
	 * configured settings every call yields a separate default with SSL off, and changes made to
	 * one are not kept.
	 */
	public static SslSettingsType createDefaultSslSettingsType(){
		SslSettingsType sslSettings=new SslSettingsType();
		sslSettings.setSslMode(SslModeType.OFF);
		sslSettings.setTlsEncryption(TlsEncryptionType.AES);
		sslSettings.setTrustStore("someTrustStoreUrl.jks");
		return sslSettings;
	}

	@Override
	public String toString() {

		// Uses the getters, so a null access mode prints as ON; for example id p1, AET PACS, host
		// h and port 104 give "p1, PACS, h 104 ON".
		String res = getId() + ", " 
				+ getCalledAET() + ", " + getCalledHost() + " "
                + getCalledPort() + " " + getAccessMode();
				
		return res;

	}

	/**
	 * Copies each value from pc in order inside one try; if any read throws, including a
	 * NullPointerException when pc is null, the error is logged and the fields not yet copied keep
	 * their Java defaults, which the getters then turn into default values.
	 */
	public PacsConfigTypeValidated(PacsConfigType pc) {
		try {
			// Assigned first, so the collaboration setter called further down writes into pc
			// itself, which already holds that value.
			pacsConfigType = pc;
			id = pc.getId();
			calledAET = pc.getCalledAET();
			calledHost = pc.getCalledHost();
			descriptionServiceAlias=pc.getDescriptionServiceAlias();
			calledPort = pc.getCalledPort();
			accessMode = pc.getAccessMode();
			queryMode = pc.getQueryMode();
			retrieveResolution = pc.getRetrieveResolution();
			searchLevel = pc.getSearchLevel();
			sslSettings=pc.getSslSettings();
			stuIdLocation=pc.getStuIdLocation();
			searchLocalized=pc.isSearchLocalized();
			
			rqTimeout=pc.getRqTimeout();
			acTimeout=pc.getAcTimeout();
			dimseTimeout=pc.getDimseTimeout();
			maxPduLength = pc.getMaxPduLength();
			reuseAssocation = pc.isReuseAssocation();
			setPatientIdLocation(pc.getPatientIdLocation());
			setConstantQueryParams(pc.getConstantQueryParams());
			wadoUrl = pc.getWadoUrl();
			setQueryTsUids(pc.getQueryTsUids());
			// When absent the setter is not called and the field stays null.
			if (pc.getDescriptionStatusSettings() != null) {
				setDescriptionStatusSettingsType(pc.getDescriptionStatusSettings());
			}
			if (pc.getPacsesCollaboration() != null) {
				setPacsesCollaborationSettingsType(pc.getPacsesCollaboration());
			}
		} catch (Exception ex) {
			logger.error("Exception while getting timeouts from xml. Will use default values: "	+ ex.toString());
		}

	}

	/**
	 * Reads through the getters, so unset values appear with their defaults; for example a zero
	 * dimse timeout is stored as 60000 and a null search level as SERIES.
	 */
	public PacsConfigType toJaxbPacsConfig() {

		PacsConfigType pc = new PacsConfigType();

		pc.setId(getId());
		pc.setCalledAET(getCalledAET());
		pc.setCalledHost(getCalledHost());
		pc.setCalledPort(getCalledPort());
		pc.setAccessMode(getAccessMode());
		pc.setDescriptionServiceAlias(getDescriptionServiceAlias());
		
		pc.setStuIdLocation(getStuIdLocation());
		
		pc.setRqTimeout(getRqTimeout());
		pc.setAcTimeout(getAcTimeout());
		pc.setDimseTimeout(getDimseTimeout());
		pc.setMaxPduLength(getMaxPduLength());
		pc.setSearchLevel(getSearchLevel());
		pc.setRetrieveResolution(getRetrieveResolution());
		pc.setSslSettings(getSslSettings());
		
		pc.setPatientIdLocation(getPatientIdLocation());
		pc.setConstantQueryParams(getConstantQueryParams());

		return pc;
	}

	// --- configuration section ---

	public String getCalledAET() {
		return calledAET;
	}

	public String getCalledHost() {
		return calledHost;
	}

	public int getCalledPort() {
		return calledPort;
	}

	public String getId() {
		return id;
	}
	
	public AccessModeType getAccessMode() {
		// A null access mode is reported as ON.
		if (accessMode != null) {
			return accessMode; 
		} else {
			return AccessModeType.ON;
		}
	}
	
	public void setAccessMode(AccessModeType accessMode){
		this.accessMode=accessMode;
	}

	public void setCalledAET(String calledAET) {
		this.calledAET = calledAET;
	}

	public void setCalledHost(String calledHost) {
		this.calledHost = calledHost;
	}

	public void setCalledPort(int calledPort) {
		this.calledPort = calledPort;
	}

	public void setId(String id) {
		this.id = id;
	}

	// --- state section ---

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public String getDescriptionServiceAlias() {
		// An unset alias is returned as an empty string, never null.
		if (descriptionServiceAlias==null){
			return "";
		}
		return descriptionServiceAlias;
	}

	public int getAcTimeout() {
		// Any zero or negative value, such as a setting left unread as 0, yields 30000.
		if (acTimeout<=0){
			return 30000;
		}
		return acTimeout;
	}

	public int getDimseTimeout() {
		// Zero or negative yields 60000.
		if (dimseTimeout<=0){
			return 60000;
		}
		return dimseTimeout;
	}

	public int getRqTimeout() {
		// Zero or negative yields 30000.
		if (rqTimeout<=0){
			return 30000;
		}
		return rqTimeout;
	}

	public int getMaxPduLength() {
		// Zero or negative yields 16384.
		if (maxPduLength <= 0){
			return 16384;
		}
		return maxPduLength;
	}

	/**
	 * Null when not configured; ReusableConnections counts that as false.
	 */
	public Boolean getReuseAssocation() {
		return reuseAssocation;
	}

	public StuIdLocationType getStuIdLocation() {
		// A null location is reported as ACCESSION_NUMBER.
		if (stuIdLocation==null){
			return StuIdLocationType.ACCESSION_NUMBER;
		}
		return stuIdLocation;
	}

	public PatientDataLevelType getRetrieveResolution() {
		// A null retrieve resolution is reported as STUDY.
		if (retrieveResolution==null){
			return PatientDataLevelType.STUDY;
		}
		return retrieveResolution;
	}

	public PatientDataLevelType getSearchLevel() {
		// A null search level is reported as SERIES.
		if (searchLevel==null){
			return PatientDataLevelType.SERIES;
		}
		return searchLevel;
	}

	public String getTest() {
		return "             ?"; }

	public void setTest(String test) {
		this.test = test; }

	public QueryModeType getQueryMode() {
		// A null query mode is reported as UNIVERSAL.
		if (queryMode==null){
			return QueryModeType.UNIVERSAL;
		}
		return queryMode;
	}

	public SslSettingsType getSslSettings() {
		// Without configured settings each call returns a fresh default from
		// createDefaultSslSettingsType.
		if (sslSettings==null){
			return createDefaultSslSettingsType();
		}
		return sslSettings;
	}

	public boolean isSearchLocalized() {
		// The override wins whenever it is non-null: with searchLocalized true and the temporary
		// setting FALSE this returns false, and setting it back to null restores the configured
		// value.
		if (searchLocalizedTemporarySetting!=null){
			return searchLocalizedTemporarySetting;
		}
		return searchLocalized;
	}
	
	public Boolean getSearchLocalizedTemporarySetting() {
		return searchLocalizedTemporarySetting;
	}


	public void setSearchLocalizedTemporarySetting(
			Boolean searchLocalizedTemporarySetting) {
		this.searchLocalizedTemporarySetting = searchLocalizedTemporarySetting;
	}

	public String getPatientIdLocation() {
		return patientIdLocation;
	}

	public void setPatientIdLocation(String patientIdLocation) {
		this.patientIdLocation = patientIdLocation;
	}


	public ConstantQueryParamsType getConstantQueryParams() {
		return constantQueryParams;
	}

	public void setConstantQueryParams(
			ConstantQueryParamsType constantQueryParamsType) {
		this.constantQueryParams = constantQueryParamsType;
	}

	public String getWadoUrl() {
		return wadoUrl;
	}

	

	public UidListType getQueryTsUids() {
		return queryTsUids;
	}

	public void setQueryTsUids(UidListType queryTsUids) {
		this.queryTsUids = queryTsUids;
	}

	public DescriptionStatusSettingsType getDescriptionStatusSettingsType() {
		return descriptionStatusSettingsType;
	}

	public void setDescriptionStatusSettingsType(
			DescriptionStatusSettingsType descriptionStatusSettingsType) {
		this.descriptionStatusSettingsType = descriptionStatusSettingsType;
	}

	public PacsesCollaborationSettingsType getPacsesCollaborationSettingsType() {
		return pacsesCollaborationSettingsType;
	}

	public void setPacsesCollaborationSettingsType(
			PacsesCollaborationSettingsType pacsesCollaborationSettingsType) {
		this.pacsesCollaborationSettingsType = pacsesCollaborationSettingsType;
		// no backing JAXB object when built with the no-arg constructor
		if (pacsConfigType != null) {
			// Keeps the wrapped JAXB object in step, so the change is also visible through it.
			pacsConfigType.setPacsesCollaboration(pacsesCollaborationSettingsType);
		}
	}

	



}
