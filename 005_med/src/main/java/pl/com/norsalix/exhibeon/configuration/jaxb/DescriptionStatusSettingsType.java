package pl.com.norsalix.exhibeon.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for descriptionStatusSettingsType complex type.
 * 
 * statusSourceUrl is an http(s) URL or dicom://AET@host:port.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="descriptionStatusSettingsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="statusSourceUrl" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element ref="{}tagToRead" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "descriptionStatusSettingsType", propOrder = {
    "statusSourceUrl",
    "tagToRead"
})
public class DescriptionStatusSettingsType {

    @XmlElement(required = true)
    protected String statusSourceUrl;
    protected List<TagToRead> tagToRead;

    /**
     * Gets the value of the statusSourceUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatusSourceUrl() {
        return statusSourceUrl;
    }

    /**
     * Gets the value of the tagToRead property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tagToRead property.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TagToRead }
     * 
     * 
     */
    public List<TagToRead> getTagToRead() {
        if (tagToRead == null) {
            tagToRead = new ArrayList<TagToRead>();
        }
        return this.tagToRead;
    }
}
