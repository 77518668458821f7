package pl.com.norsalix.exhibeon.configuration.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for patientDataLevelType.
 * 
 * The declaration order is significant: compareTo treats finer levels as greater,
 * and name() is sent as the DICOM Query/Retrieve Level and Directory Record Type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="patientDataLevelType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ROOT"/>
 *     &lt;enumeration value="PATIENT"/>
 *     &lt;enumeration value="STUDY"/>
 *     &lt;enumeration value="SERIES"/>
 *     &lt;enumeration value="IMAGE"/>
 *     &lt;enumeration value="ALL"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "patientDataLevelType")
@XmlEnum
public enum PatientDataLevelType {

    ROOT,
    PATIENT,
    STUDY,
    SERIES,
    IMAGE,
    ALL;

}
