package pl.com.norsalix.exhibeon.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for mwlElementType complex type.
 * 
 * The tag is "(gggg,eeee)", decimal or a dcm4che keyword (DicomUtils.parseTagString).
 * An element with a subDataset is a sequence; its other settings are not read.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="mwlElementType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="subDataset" type="{}mwlDatasetType" minOccurs="0"/>
 *         &lt;element name="bindedDbField" maxOccurs="unbounded" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="bindedString" type="{http://www.w3.org/2001/XMLSchema}string" use="required" />
 *                 &lt;attribute name="conditionOperator" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                 &lt;attribute name="ignoreRequest" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *                 &lt;attribute name="ignoreCondition" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="dicToDbConvParam" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="dbToDicConvParam" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="tag" type="{http://www.w3.org/2001/XMLSchema}string" use="required" />
 *       &lt;attribute name="resultValuesSeparator" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="maxLen" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="prefix" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="postfix" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="dicToDbConvName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="dbToDicConvName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="forceDefault" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="forceSend" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mwlElementType", propOrder = {
    "subDataset",
    "bindedDbField",
    "dicToDbConvParam",
    "dbToDicConvParam"
})
public class MwlElementType {

    protected MwlDatasetType subDataset;
    protected List<MwlElementType.BindedDbField> bindedDbField;
    protected List<String> dicToDbConvParam;
    protected List<String> dbToDicConvParam;
    @XmlAttribute(name = "tag", required = true)
    protected String tag;
    @XmlAttribute(name = "resultValuesSeparator")
    protected String resultValuesSeparator;
    @XmlAttribute(name = "defaultValue")
    protected String defaultValue;
    @XmlAttribute(name = "maxLen")
    protected Integer maxLen;
    @XmlAttribute(name = "prefix")
    protected String prefix;
    @XmlAttribute(name = "postfix")
    protected String postfix;
    @XmlAttribute(name = "dicToDbConvName")
    protected String dicToDbConvName;
    @XmlAttribute(name = "dbToDicConvName")
    protected String dbToDicConvName;
    @XmlAttribute(name = "forceDefault")
    protected Boolean forceDefault;
    @XmlAttribute(name = "forceSend")
    protected Boolean forceSend;

    /**
     * Gets the value of the subDataset property.
     * 
     * @return
     *     possible object is
     *     {@link MwlDatasetType }
     *     
     */
    public MwlDatasetType getSubDataset() {
        return subDataset;
    }

    /**
     * Gets the value of the bindedDbField property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the bindedDbField property.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MwlElementType.BindedDbField }
     * 
     * 
     */
    public List<MwlElementType.BindedDbField> getBindedDbField() {
        if (bindedDbField == null) {
            bindedDbField = new ArrayList<MwlElementType.BindedDbField>();
        }
        return this.bindedDbField;
    }

    /**
     * Gets the value of the dicToDbConvParam property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dicToDbConvParam property.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDicToDbConvParam() {
        if (dicToDbConvParam == null) {
            dicToDbConvParam = new ArrayList<String>();
        }
        return this.dicToDbConvParam;
    }

    /**
     * Gets the value of the dbToDicConvParam property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dbToDicConvParam property.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDbToDicConvParam() {
        if (dbToDicConvParam == null) {
            dbToDicConvParam = new ArrayList<String>();
        }
        return this.dbToDicConvParam;
    }

    /**
     * Gets the value of the tag property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTag() {
        return tag;
    }

    /**
     * Gets the value of the resultValuesSeparator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResultValuesSeparator() {
        return resultValuesSeparator;
    }

    /**
     * Gets the value of the defaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Gets the value of the maxLen property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMaxLen() {
        return maxLen;
    }

    /**
     * Gets the value of the prefix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Gets the value of the postfix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPostfix() {
        return postfix;
    }

    /**
     * Gets the value of the dicToDbConvName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDicToDbConvName() {
        return dicToDbConvName;
    }

    /**
     * Gets the value of the dbToDicConvName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDbToDicConvName() {
        return dbToDicConvName;
    }

    /**
     * Gets the value of the forceDefault property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isForceDefault() {
        return forceDefault;
    }

    /**
     * Gets the value of the forceSend property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isForceSend() {
        return forceSend;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;attribute name="bindedString" type="{http://www.w3.org/2001/XMLSchema}string" use="required" />
     *       &lt;attribute name="conditionOperator" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="ignoreRequest" type="{http://www.w3.org/2001/XMLSchema}boolean" />
     *       &lt;attribute name="ignoreCondition" type="{http://www.w3.org/2001/XMLSchema}boolean" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class BindedDbField {

        @XmlAttribute(name = "bindedString", required = true)
        protected String bindedString;
        @XmlAttribute(name = "conditionOperator")
        protected String conditionOperator;
        @XmlAttribute(name = "ignoreRequest")
        protected Boolean ignoreRequest;
        @XmlAttribute(name = "ignoreCondition")
        protected Boolean ignoreCondition;

        /**
         * Gets the value of the bindedString property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getBindedString() {
            return bindedString;
        }

        /**
         * Gets the value of the conditionOperator property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getConditionOperator() {
            return conditionOperator;
        }

        /**
         * Gets the value of the ignoreRequest property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        public Boolean isIgnoreRequest() {
            return ignoreRequest;
        }

        /**
         * Gets the value of the ignoreCondition property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        public Boolean isIgnoreCondition() {
            return ignoreCondition;
        }
    }
}
