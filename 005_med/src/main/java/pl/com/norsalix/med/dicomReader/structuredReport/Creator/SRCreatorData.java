package pl.com.norsalix.med.dicomReader.structuredReport.Creator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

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
 *         &lt;element ref="{}InputValues"/>
 *         &lt;element ref="{}OutputFile"/>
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
    "inputValues",
    "outputFile"
})
@XmlRootElement(name = "SRCreatorData")
public class SRCreatorData {

    // With field access JAXB binds this field directly and ignores the getters and setters. The
    // propOrder entries must match these field names exactly, not the element names.
    @XmlElement(name = "InputValues", required = true)
    protected SRCreatorData.InputValues inputValues;
    // required=true is not checked when unmarshalling without a schema set, so a document missing
    // OutputFile leaves this field null.
    @XmlElement(name = "OutputFile", required = true)
    protected String outputFile;

    /**
     * Gets the value of the inputValues property.
     * 
     * @return
     *     possible object is
     *     {@link SRCreatorData.InputValues }
     *     
     */
    public SRCreatorData.InputValues getInputValues() {
        // Returns the live nested object, not a copy, so changes made through it are seen by this
        // instance.
        return inputValues;
    }

    /**
     * Sets the value of the inputValues property.
     * 
     * @param value
     *     allowed object is
     *     {@link SRCreatorData.InputValues }
     *     
     */
    public void setInputValues(SRCreatorData.InputValues value) {
        // Accepts null; nothing here checks the value.
        this.inputValues = value;
    }

    /**
     * Gets the value of the outputFile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOutputFile() {
        // The path is kept as text exactly as read. Nothing in this class checks that it exists or
        // is writable.
        return outputFile;
    }

    /**
     * Sets the value of the outputFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOutputFile(String value) {
        this.outputFile = value;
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
     *         &lt;element ref="{}DicomValues"/>
     *         &lt;element ref="{}CodedValues"/>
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
        "dicomValues",
        "codedValues"
    })
    public static class InputValues {

        // Marshalled order follows propOrder, so DicomValues is always written before CodedValues,
        // matching the sequence in the schema above.
        @XmlElement(name = "DicomValues", required = true)
        protected SRCreatorData.InputValues.DicomValues dicomValues;
        // Like every required element here, a missing CodedValues unmarshals to null rather than
        // failing. StructuredReportCreator reads both parts without a null check.
        @XmlElement(name = "CodedValues", required = true)
        protected SRCreatorData.InputValues.CodedValues codedValues;

        /**
         * Gets the value of the dicomValues property.
         * 
         * @return
         *     possible object is
         *     {@link SRCreatorData.InputValues.DicomValues }
         *     
         */
        public SRCreatorData.InputValues.DicomValues getDicomValues() {
            // StructuredReportCreator passes this object to Delocalizer.delocalizeAllFields before
            // copying its values into the report.
            return dicomValues;
        }

        /**
         * Sets the value of the dicomValues property.
         * 
         * @param value
         *     allowed object is
         *     {@link SRCreatorData.InputValues.DicomValues }
         *     
         */
        public void setDicomValues(SRCreatorData.InputValues.DicomValues value) {
            this.dicomValues = value;
        }

        /**
         * Gets the value of the codedValues property.
         * 
         * @return
         *     possible object is
         *     {@link SRCreatorData.InputValues.CodedValues }
         *     
         */
        public SRCreatorData.InputValues.CodedValues getCodedValues() {
            return codedValues;
        }

        /**
         * Sets the value of the codedValues property.
         * 
         * @param value
         *     allowed object is
         *     {@link SRCreatorData.InputValues.CodedValues }
         *     
         */
        public void setCodedValues(SRCreatorData.InputValues.CodedValues value) {
            this.codedValues = value;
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
         *         &lt;element ref="{}LekarzOpisujacy"/>
         *         &lt;element ref="{}TrescOpisu"/>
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
            "lekarzOpisujacy",
            "trescOpisu"
        })
        public static class CodedValues {

            // LekarzOpisujacy and TrescOpisu are plain strings with no whitespace normalization,
            // so line breaks in TrescOpisu survive unmarshalling.
            @XmlElement(name = "LekarzOpisujacy", required = true)
            protected String lekarzOpisujacy;
            // Becomes the text item of the Study Description container. A null value is passed on
            // as it is.
            @XmlElement(name = "TrescOpisu", required = true)
            protected String trescOpisu;

            /**
             * Gets the value of the lekarzOpisujacy property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getLekarzOpisujacy() {
                // Read by ItemValueContainer.createStudyDescriptionContainer for the person-name
                // item coded SR.02.
                return lekarzOpisujacy;
            }

            /**
             * Sets the value of the lekarzOpisujacy property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setLekarzOpisujacy(String value) {
                this.lekarzOpisujacy = value;
            }

            /**
             * Gets the value of the trescOpisu property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getTrescOpisu() {
                // May hold multi-line text; it is returned exactly as stored.
                return trescOpisu;
            }

            /**
             * Sets the value of the trescOpisu property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setTrescOpisu(String value) {
                this.trescOpisu = value;
            }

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
         *         &lt;element ref="{}PatientName"/>
         *         &lt;element ref="{}PatientID"/>
         *         &lt;element ref="{}PatientSex"/>
         *         &lt;element ref="{}PatientBirthDate"/>
         *         &lt;element ref="{}ReferringPhysicianName"/>
         *         &lt;element ref="{}StudyDescription"/>
         *         &lt;element ref="{}StudyInstanceUID"/>
         *         &lt;element ref="{}AccessionNumber"/>
         *         &lt;element ref="{}StudyID"/>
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
            "patientName",
            "patientID",
            "patientSex",
            "patientBirthDate",
            "referringPhysicianName",
            "studyDescription",
            "studyInstanceUID",
            "accessionNumber",
            "studyID"
        })
        public static class DicomValues {

            // Only PatientID below is normalized. This name and the other fields keep tabs and
            // line breaks exactly as they appear in the XML.
            @XmlElement(name = "PatientName", required = true)
            protected String patientName;
            // NormalizedStringAdapter replaces each tab, carriage return and line feed with a
            // space on unmarshal and keeps the length: "AB\t12\n" becomes "AB 12 ". Setting the
            // field from Java bypasses this.
            @XmlElement(name = "PatientID", required = true)
            @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
            @XmlSchemaType(name = "normalizedString")
            protected String patientID;
            @XmlElement(name = "PatientSex", required = true)
            protected String patientSex;
            // Kept as text. No date format is checked here, so whatever the XML holds is copied
            // into the report.
            @XmlElement(name = "PatientBirthDate", required = true)
            protected String patientBirthDate;
            @XmlElement(name = "ReferringPhysicianName", required = true)
            protected String referringPhysicianName;
            // Stored apart from the coded description. StructuredReportCreator copies it to the
            // report's studyDescription field.
            @XmlElement(name = "StudyDescription", required = true)
            protected String studyDescription;
            // Copied unchanged into the report; nothing here checks its form or uniqueness.
            @XmlElement(name = "StudyInstanceUID", required = true)
            protected String studyInstanceUID;
            @XmlElement(name = "AccessionNumber", required = true)
            protected String accessionNumber;
            // Last in propOrder, so it is the last element marshalled in DicomValues.
            @XmlElement(name = "StudyID", required = true)
            protected String studyID;

            /**
             * Gets the value of the patientName property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getPatientName() {
                // Like every getter here, it returns the field directly and may return null when
                // the element was absent from the XML.
                return patientName;
            }

            /**
             * Sets the value of the patientName property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setPatientName(String value) {
                this.patientName = value;
            }

            /**
             * Gets the value of the patientID property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getPatientID() {
                return patientID;
            }

            /**
             * Sets the value of the patientID property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setPatientID(String value) {
                // Bypasses the normalization done on unmarshal. A value set here keeps any tabs or
                // line breaks until it is marshalled and read back.
                this.patientID = value;
            }

            /**
             * Gets the value of the patientSex property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getPatientSex() {
                return patientSex;
            }

            /**
             * Sets the value of the patientSex property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setPatientSex(String value) {
                this.patientSex = value;
            }

            /**
             * Gets the value of the patientBirthDate property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getPatientBirthDate() {
                // Returned as the stored string; callers get no parsed date.
                return patientBirthDate;
            }

            /**
             * Sets the value of the patientBirthDate property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setPatientBirthDate(String value) {
                this.patientBirthDate = value;
            }

            /**
             * Gets the value of the referringPhysicianName property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getReferringPhysicianName() {
                return referringPhysicianName;
            }

            /**
             * Sets the value of the referringPhysicianName property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setReferringPhysicianName(String value) {
                this.referringPhysicianName = value;
            }

            /**
             * Gets the value of the studyDescription property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getStudyDescription() {
                return studyDescription;
            }

            /**
             * Sets the value of the studyDescription property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setStudyDescription(String value) {
                this.studyDescription = value;
            }

            /**
             * Gets the value of the studyInstanceUID property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getStudyInstanceUID() {
                return studyInstanceUID;
            }

            /**
             * Sets the value of the studyInstanceUID property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setStudyInstanceUID(String value) {
                this.studyInstanceUID = value;
            }

            /**
             * Gets the value of the accessionNumber property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getAccessionNumber() {
                return accessionNumber;
            }

            /**
             * Sets the value of the accessionNumber property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setAccessionNumber(String value) {
                this.accessionNumber = value;
            }

            /**
             * Gets the value of the studyID property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getStudyID() {
                return studyID;
            }

            /**
             * Sets the value of the studyID property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setStudyID(String value) {
                this.studyID = value;
            }

        }

    }

}
