package pl.com.norsalix.exhibeon.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for pacsConfigType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="pacsConfigType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="calledAET" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="calledHost" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="calledPort" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="accessMode" type="{}accessModeType" minOccurs="0"/>
 *         &lt;element name="queryMode" type="{}queryModeType" minOccurs="0"/>
 *         &lt;element name="descriptionServiceAlias" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="rqTimeout" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="acTimeout" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="dimseTimeout" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="maxPduLength" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="reuseAssocation" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="searchLevel" type="{}patientDataLevelType" minOccurs="0"/>
 *         &lt;element name="retrieveResolution" type="{}patientDataLevelType" minOccurs="0"/>
 *         &lt;element name="stuIdLocation" type="{}stuIdLocationType" minOccurs="0"/>
 *         &lt;element name="searchLocalized" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="patientIdLocation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="wadoUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="sslSettings" type="{}sslSettingsType" minOccurs="0"/>
 *         &lt;element name="constantQueryParams" type="{}constantQueryParamsType" minOccurs="0"/>
 *         &lt;element name="queryTsUids" type="{}uidListType" minOccurs="0"/>
 *         &lt;element name="descriptionStatusSettings" type="{}descriptionStatusSettingsType" minOccurs="0"/>
 *         &lt;element name="pacsesCollaboration" type="{}pacsesCollaborationSettingsType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pacsConfigType", propOrder = {
    "id",
    "calledAET",
    "calledHost",
    "calledPort",
    "accessMode",
    "queryMode",
    "descriptionServiceAlias",
    "rqTimeout",
    "acTimeout",
    "dimseTimeout",
    "maxPduLength",
    "reuseAssocation",
    "searchLevel",
    "retrieveResolution",
    "stuIdLocation",
    "searchLocalized",
    "patientIdLocation",
    "wadoUrl",
    "sslSettings",
    "constantQueryParams",
    "queryTsUids",
    "descriptionStatusSettings",
    "pacsesCollaboration"
})
public class PacsConfigType {

    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String calledAET;
    @XmlElement(required = true)
    protected String calledHost;
    @XmlElement(required = true)
    protected int calledPort;
    protected AccessModeType accessMode;
    protected QueryModeType queryMode;
    protected String descriptionServiceAlias;
    protected int rqTimeout;
    protected int acTimeout;
    protected int dimseTimeout;
    protected int maxPduLength;
    protected Boolean reuseAssocation;
    protected PatientDataLevelType searchLevel;
    protected PatientDataLevelType retrieveResolution;
    protected StuIdLocationType stuIdLocation;
    protected boolean searchLocalized;
    protected String patientIdLocation;
    protected String wadoUrl;
    protected SslSettingsType sslSettings;
    protected ConstantQueryParamsType constantQueryParams;
    protected UidListType queryTsUids;
    protected DescriptionStatusSettingsType descriptionStatusSettings;
    protected PacsesCollaborationSettingsType pacsesCollaboration;

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the calledAET property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCalledAET() {
        return calledAET;
    }

    /**
     * Sets the value of the calledAET property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCalledAET(String value) {
        this.calledAET = value;
    }

    /**
     * Gets the value of the calledHost property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCalledHost() {
        return calledHost;
    }

    /**
     * Sets the value of the calledHost property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCalledHost(String value) {
        this.calledHost = value;
    }

    /**
     * Gets the value of the calledPort property.
     * 
     */
    public int getCalledPort() {
        return calledPort;
    }

    /**
     * Sets the value of the calledPort property.
     * 
     */
    public void setCalledPort(int value) {
        this.calledPort = value;
    }

    /**
     * Gets the value of the accessMode property.
     * 
     * @return
     *     possible object is
     *     {@link AccessModeType }
     *     
     */
    public AccessModeType getAccessMode() {
        return accessMode;
    }

    /**
     * Sets the value of the accessMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link AccessModeType }
     *     
     */
    public void setAccessMode(AccessModeType value) {
        this.accessMode = value;
    }

    /**
     * Gets the value of the queryMode property.
     * 
     * @return
     *     possible object is
     *     {@link QueryModeType }
     *     
     */
    public QueryModeType getQueryMode() {
        return queryMode;
    }

    /**
     * Gets the value of the descriptionServiceAlias property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescriptionServiceAlias() {
        return descriptionServiceAlias;
    }

    /**
     * Sets the value of the descriptionServiceAlias property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescriptionServiceAlias(String value) {
        this.descriptionServiceAlias = value;
    }

    /**
     * Gets the value of the rqTimeout property.
     * 
     */
    public int getRqTimeout() {
        return rqTimeout;
    }

    /**
     * Sets the value of the rqTimeout property.
     * 
     */
    public void setRqTimeout(int value) {
        this.rqTimeout = value;
    }

    /**
     * Gets the value of the acTimeout property.
     * 
     */
    public int getAcTimeout() {
        return acTimeout;
    }

    /**
     * Sets the value of the acTimeout property.
     * 
     */
    public void setAcTimeout(int value) {
        this.acTimeout = value;
    }

    /**
     * Gets the value of the dimseTimeout property.
     * 
     */
    public int getDimseTimeout() {
        return dimseTimeout;
    }

    /**
     * Sets the value of the dimseTimeout property.
     * 
     */
    public void setDimseTimeout(int value) {
        this.dimseTimeout = value;
    }

    /**
     * Gets the value of the maxPduLength property.
     * 
     */
    public int getMaxPduLength() {
        return maxPduLength;
    }

    /**
     * Sets the value of the maxPduLength property.
     * 
     */
    public void setMaxPduLength(int value) {
        this.maxPduLength = value;
    }

    /**
     * Gets the value of the reuseAssocation property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isReuseAssocation() {
        return reuseAssocation;
    }

    /**
     * Gets the value of the searchLevel property.
     * 
     * @return
     *     possible object is
     *     {@link PatientDataLevelType }
     *     
     */
    public PatientDataLevelType getSearchLevel() {
        return searchLevel;
    }

    /**
     * Sets the value of the searchLevel property.
     * 
     * @param value
     *     allowed object is
     *     {@link PatientDataLevelType }
     *     
     */
    public void setSearchLevel(PatientDataLevelType value) {
        this.searchLevel = value;
    }

    /**
     * Gets the value of the retrieveResolution property.
     * 
     * @return
     *     possible object is
     *     {@link PatientDataLevelType }
     *     
     */
    public PatientDataLevelType getRetrieveResolution() {
        return retrieveResolution;
    }

    /**
     * Sets the value of the retrieveResolution property.
     * 
     * @param value
     *     allowed object is
     *     {@link PatientDataLevelType }
     *     
     */
    public void setRetrieveResolution(PatientDataLevelType value) {
        this.retrieveResolution = value;
    }

    /**
     * Gets the value of the stuIdLocation property.
     * 
     * @return
     *     possible object is
     *     {@link StuIdLocationType }
     *     
     */
    public StuIdLocationType getStuIdLocation() {
        return stuIdLocation;
    }

    /**
     * Sets the value of the stuIdLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link StuIdLocationType }
     *     
     */
    public void setStuIdLocation(StuIdLocationType value) {
        this.stuIdLocation = value;
    }

    /**
     * Gets the value of the searchLocalized property.
     * 
     */
    public boolean isSearchLocalized() {
        return searchLocalized;
    }

    /**
     * Gets the value of the patientIdLocation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPatientIdLocation() {
        return patientIdLocation;
    }

    /**
     * Sets the value of the patientIdLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPatientIdLocation(String value) {
        this.patientIdLocation = value;
    }

    /**
     * Gets the value of the wadoUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWadoUrl() {
        return wadoUrl;
    }

    /**
     * Gets the value of the sslSettings property.
     * 
     * @return
     *     possible object is
     *     {@link SslSettingsType }
     *     
     */
    public SslSettingsType getSslSettings() {
        return sslSettings;
    }

    /**
     * Sets the value of the sslSettings property.
     * 
     * @param value
     *     allowed object is
     *     {@link SslSettingsType }
     *     
     */
    public void setSslSettings(SslSettingsType value) {
        this.sslSettings = value;
    }

    /**
     * Gets the value of the constantQueryParams property.
     * 
     * @return
     *     possible object is
     *     {@link ConstantQueryParamsType }
     *     
     */
    public ConstantQueryParamsType getConstantQueryParams() {
        return constantQueryParams;
    }

    /**
     * Sets the value of the constantQueryParams property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConstantQueryParamsType }
     *     
     */
    public void setConstantQueryParams(ConstantQueryParamsType value) {
        this.constantQueryParams = value;
    }

    /**
     * Gets the value of the queryTsUids property.
     * 
     * @return
     *     possible object is
     *     {@link UidListType }
     *     
     */
    public UidListType getQueryTsUids() {
        return queryTsUids;
    }

    /**
     * Gets the value of the descriptionStatusSettings property.
     * 
     * @return
     *     possible object is
     *     {@link DescriptionStatusSettingsType }
     *     
     */
    public DescriptionStatusSettingsType getDescriptionStatusSettings() {
        return descriptionStatusSettings;
    }

    /**
     * Gets the value of the pacsesCollaboration property.
     * 
     * @return
     *     possible object is
     *     {@link PacsesCollaborationSettingsType }
     *     
     */
    public PacsesCollaborationSettingsType getPacsesCollaboration() {
        return pacsesCollaboration;
    }

    /**
     * Sets the value of the pacsesCollaboration property.
     * 
     * @param value
     *     allowed object is
     *     {@link PacsesCollaborationSettingsType }
     *     
     */
    public void setPacsesCollaboration(PacsesCollaborationSettingsType value) {
        this.pacsesCollaboration = value;
    }
}
