package pl.com.norsalix.med.dicomReader.structuredReport.Creator;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the pl.com.norsalix.med.dicomReader.structuredReport.Creator package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: pl.com.norsalix.med.dicomReader.structuredReport.Creator
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SRCreatorData.InputValues.CodedValues }
     * 
     */
    public SRCreatorData.InputValues.CodedValues createSRCreatorDataInputValuesCodedValues() {
        // Nested types are created through their own factory methods. A new instance has every
        // field null until it is set or unmarshalled.
        return new SRCreatorData.InputValues.CodedValues();
    }

    /**
     * Create an instance of {@link SRCreatorData }
     * 
     */
    public SRCreatorData createSRCreatorData() {
        // A JAXBContext built from this package name looks up its classes here, so each bound
        // class needs a factory method in this registry.
        return new SRCreatorData();
    }

    /**
     * Create an instance of {@link SRCreatorData.InputValues }
     * 
     */
    public SRCreatorData.InputValues createSRCreatorDataInputValues() {
        return new SRCreatorData.InputValues();
    }

    /**
     * Create an instance of {@link SRCreatorData.InputValues.DicomValues }
     * 
     */
    public SRCreatorData.InputValues.DicomValues createSRCreatorDataInputValuesDicomValues() {
        return new SRCreatorData.InputValues.DicomValues();
    }

}
