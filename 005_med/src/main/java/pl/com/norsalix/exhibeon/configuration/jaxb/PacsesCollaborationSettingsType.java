package pl.com.norsalix.exhibeon.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for pacsesCollaborationSettingsType complex type.
 * 
 * centralRef is a comma-separated list of source ids; idTag and tag are hex.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="pacsesCollaborationSettingsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="comparation" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="idTag" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                   &lt;element name="tag" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="centralRef" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="central" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pacsesCollaborationSettingsType", propOrder = {
    "comparation"
})
public class PacsesCollaborationSettingsType {

    protected PacsesCollaborationSettingsType.Comparation comparation;
    @XmlAttribute(name = "centralRef")
    protected String centralRef;
    @XmlAttribute(name = "central")
    protected Boolean central;

    /**
     * Gets the value of the comparation property.
     * 
     * @return
     *     possible object is
     *     {@link PacsesCollaborationSettingsType.Comparation }
     *     
     */
    public PacsesCollaborationSettingsType.Comparation getComparation() {
        return comparation;
    }

    /**
     * Gets the value of the centralRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCentralRef() {
        return centralRef;
    }

    /**
     * Gets the value of the central property.
     * 
     */
    public boolean isCentral() {
        if (central == null) {
            return false;
        } else {
            return central;
        }
    }

    /**
     * Sets the value of the central property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setCentral(Boolean value) {
        this.central = value;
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
     *       &lt;sequence>
     *         &lt;element name="idTag" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="tag" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "idTag",
        "tag"
    })
    public static class Comparation {

        @XmlElement(required = true)
        protected String idTag;
        protected List<String> tag;

        /**
         * Gets the value of the idTag property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getIdTag() {
            return idTag;
        }

        /**
         * Gets the value of the tag property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the tag property.
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link String }
         * 
         * 
         */
        public List<String> getTag() {
            if (tag == null) {
                tag = new ArrayList<String>();
            }
            return this.tag;
        }
    }
}
