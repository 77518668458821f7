package pl.com.norsalix.exhibeon.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for anonymous complex type.
 * 
 * tag is hex, or a backslash-separated path of hex tags; an empty restParamName leaves
 * the tag out of the REST query.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="tag" type="{http://www.w3.org/2001/XMLSchema}string" use="required" />
 *       &lt;attribute name="restParamName" type="{http://www.w3.org/2001/XMLSchema}string" default="" />
 *       &lt;attribute name="ask" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "tagToRead")
public class TagToRead {

    @XmlAttribute(name = "tag", required = true)
    protected String tag;
    @XmlAttribute(name = "restParamName")
    protected String restParamName;
    @XmlAttribute(name = "ask")
    protected Boolean ask;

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
     * Gets the value of the restParamName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRestParamName() {
        if (restParamName == null) {
            return "";
        } else {
            return restParamName;
        }
    }

    /**
     * Gets the value of the ask property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAsk() {
        return ask;
    }
}
