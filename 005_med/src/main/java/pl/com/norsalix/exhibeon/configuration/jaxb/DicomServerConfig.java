package pl.com.norsalix.exhibeon.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for anonymous complex type.
 * 
 * callingAET may hold several titles separated by a backslash; the first is used.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="callingAET" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="sourceConfig">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="pacsConfig" type="{}pacsConfigType" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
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
    "callingAET",
    "sourceConfig"
})
@XmlRootElement(name = "dicomServerConfig")
public class DicomServerConfig {

    @XmlElement(required = true)
    protected String callingAET;
    @XmlElement(required = true)
    protected DicomServerConfig.SourceConfig sourceConfig;

    /**
     * Gets the value of the callingAET property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCallingAET() {
        return callingAET;
    }

    /**
     * Gets the value of the sourceConfig property.
     * 
     * @return
     *     possible object is
     *     {@link DicomServerConfig.SourceConfig }
     *     
     */
    public DicomServerConfig.SourceConfig getSourceConfig() {
        return sourceConfig;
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
     *         &lt;element name="pacsConfig" type="{}pacsConfigType" maxOccurs="unbounded" minOccurs="0"/>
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
        "pacsConfig"
    })
    public static class SourceConfig {

        protected List<PacsConfigType> pacsConfig;

        /**
         * Gets the value of the pacsConfig property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the pacsConfig property.
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link PacsConfigType }
         * 
         * 
         */
        public List<PacsConfigType> getPacsConfig() {
            if (pacsConfig == null) {
                pacsConfig = new ArrayList<PacsConfigType>();
            }
            return this.pacsConfig;
        }
    }
}
