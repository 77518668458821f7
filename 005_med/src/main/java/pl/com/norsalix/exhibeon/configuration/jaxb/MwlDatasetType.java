package pl.com.norsalix.exhibeon.configuration.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for mwlDatasetType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="mwlDatasetType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="mwlElement" type="None" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mwlDatasetType", propOrder = {
    "mwlElement"
})
public class MwlDatasetType {

    protected List<MwlElementType> mwlElement;

    /**
     * Gets the value of the mwlElement property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the mwlElement property.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MwlElementType }
     * 
     * 
     */
    public List<MwlElementType> getMwlElement() {
        if (mwlElement == null) {
            mwlElement = new ArrayList<MwlElementType>();
        }
        return this.mwlElement;
    }
}
