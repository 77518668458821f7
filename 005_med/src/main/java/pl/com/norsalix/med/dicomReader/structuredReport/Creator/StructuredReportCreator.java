package pl.com.norsalix.med.dicomReader.structuredReport.Creator;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.structuredReport.CodeSequence;
import pl.com.norsalix.med.dicomReader.structuredReport.ContentItem;
import pl.com.norsalix.med.dicomReader.structuredReport.ItemValue.ItemValueContainer;
import pl.com.norsalix.med.dicomReader.structuredReport.StructuredReport;
import pl.com.norsalix.med.dicomReader.utils.DicomUtils;
import pl.com.norsalix.med.utils.Delocalizer;

/**
 * Builds a report from unmarshalled creator data rather than from an existing DICOM object. All
 * state is set through inherited fields.
 */
public class StructuredReportCreator extends StructuredReport{

	private static final Logger logger = Logger.getLogger(StructuredReportCreator.class.getName());
	private static long lastUidSuffix;

	private static synchronized long nextUidSuffix(){
		long now = System.currentTimeMillis()/1000;
		lastUidSuffix = Math.max(lastUidSuffix + 1, now);
		return lastUidSuffix;
	}
	/**
	 * Creates a Structured Report from known inputValues
	 * @param inputValues - read from .xml file and unmarshalled
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws OperationNotSupportedException
	 */
	public StructuredReportCreator(SRCreatorData.InputValues inputValues) throws OperationNotSupportedException, InvocationTargetException, IllegalAccessException{
		// Throws NullPointerException if inputValues or either of its parts is null, since none of
		// them is checked.
		fillRootConstans();
		fillRootValues(inputValues.getDicomValues());
		addStudyDescriptionContainer(inputValues.getCodedValues());
	}

	/**
	 * Fills all elements for which data was received from InputValues.DicomValues 
	 * @param dicomValues
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 */
	private void fillRootValues(SRCreatorData.InputValues.DicomValues dicomValues) throws IllegalAccessException, InvocationTargetException {
		// Delocalizer runs on the JAXB object before its values are copied, so the report holds
		// the processed strings, not the raw XML text.
		Delocalizer.delocalizeAllFields(dicomValues);
		patientName = dicomValues.getPatientName();
		patientID = dicomValues.getPatientID();
		patientSex = dicomValues.getPatientSex();
		patientBirthDate = dicomValues.getPatientBirthDate();
		referringPhysicianName = dicomValues.getReferringPhysicianName();
		studyDescription = dicomValues.getStudyDescription();
		studyInstanceUID = dicomValues.getStudyInstanceUID();
		accessionNumber = dicomValues.getAccessionNumber();
		studyID = dicomValues.getStudyID();
	}

	/**
	 * Sets fields that do not vary from one SR to another
	 */
	private void fillRootConstans(){
		completionFlag = CompletionFlag.COMPLETE;
		verificationFlag = VerificationFlag.UNVERIFIED;
		Date now = new Date();
		// Date and time come from the same instant, so they cannot straddle midnight.
		contentDate = DicomUtils.DICOM_DATE_FORMAT.format(now);
		contentTime = DicomUtils.dicomTimeFormat.format(now);
		modality = "SR";

		// UID suffix is the current time in seconds, raised when needed so each report gets its own
		long uidSuffix = nextUidSuffix();
		seriesInstanceUID = "1.3.6.1.4.1.22410.1111.40." + uidSuffix;
		sopClassUID = "1.2.840.10008.5.1.4.1.1.88.11";            
		// Uses the same suffix as the series UID, so both UIDs come from one value.
		sopInstanceUID = "1.3.6.1.4.1.22410.1111.50." + uidSuffix;
		seriesNumber = 998;
		sopClassUID =  "1.2.840.10008.5.1.4.1.1.88.11";
		instanceNumber = 1;
		continuityOfContent = ContinuityOfContent.SEPARATE;
	}



	/**
	 * Sets conceptNameCode, valueType and value of the Study Description container
	 * @param codedValues
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 */
	private void addStudyDescriptionContainer(SRCreatorData.InputValues.CodedValues codedValues) throws IllegalAccessException, InvocationTargetException {
		Delocalizer.delocalizeAllFields(codedValues);
		// The root concept is fixed; the container value below holds the physician and text items.
		conceptNameCode = new CodeSequence("SR.01", "Opis badania");
		valueType = ContentItem.ContentType.CONTAINER;
		value = ItemValueContainer.createStudyDescriptionContainer(codedValues);
	}
}
