package pl.com.norsalix.exhibeon.configuration.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for charactersForbiddenInXMLConfigType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="charactersForbiddenInXMLConfigType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="replaceForrbiddenCharacters" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "charactersForbiddenInXMLConfigType", propOrder = {
    "replaceForrbiddenCharacters"
})
public class CharactersForbiddenInXMLConfigType {

    @XmlElement(required = true)
    protected boolean replaceForrbiddenCharacters;

    /**
     * Gets the value of the replaceForrbiddenCharacters property.
     * 
     */
    public boolean isReplaceForrbiddenCharacters() {
        return replaceForrbiddenCharacters;
    }
}
