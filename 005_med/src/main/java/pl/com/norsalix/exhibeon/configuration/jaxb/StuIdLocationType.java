package pl.com.norsalix.exhibeon.configuration.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for stuIdLocationType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="stuIdLocationType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="STUDY_ID"/>
 *     &lt;enumeration value="ACCESSION_NUMBER"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "stuIdLocationType")
@XmlEnum
public enum StuIdLocationType {

    STUDY_ID,
    ACCESSION_NUMBER;

}
