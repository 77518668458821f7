package pl.com.norsalix.exhibeon.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for queryParamType complex type.
 * 
 * tagNumber is hex (e.g. "00080060"), vr a VR name; an empty tagValue is a universal match.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="queryParamType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="tagNumber" type="{http://www.w3.org/2001/XMLSchema}string" use="required" />
 *       &lt;attribute name="vr" type="{http://www.w3.org/2001/XMLSchema}string" use="required" />
 *       &lt;attribute name="tagValue" type="{http://www.w3.org/2001/XMLSchema}string" default="" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "queryParamType")
public class QueryParamType {

    @XmlAttribute(name = "tagNumber", required = true)
    protected String tagNumber;
    @XmlAttribute(name = "vr", required = true)
    protected String vr;
    @XmlAttribute(name = "tagValue")
    protected String tagValue;

    /**
     * Gets the value of the tagNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTagNumber() {
        return tagNumber;
    }

    /**
     * Gets the value of the vr property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVr() {
        return vr;
    }

    /**
     * Gets the value of the tagValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTagValue() {
        if (tagValue == null) {
            return "";
        } else {
            return tagValue;
        }
    }
}
