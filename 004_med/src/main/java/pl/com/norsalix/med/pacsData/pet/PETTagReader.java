/*
 * Copies PET quantitation attributes from a DICOM dataset reader into a RadiopharmInfo, keeping
 * each value as text. The attributes match the tags noted on RadiopharmInfo's fields, and the dose
 * values come from the first item of the radiopharmaceutical sequence.
 */
package pl.com.norsalix.med.pacsData.pet;

import java.util.Iterator;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class PETTagReader {

	public static RadiopharmInfo createRadiopharmInfo(DatasetReader dcmReader)
	{
		RadiopharmInfo ri = new RadiopharmInfo();
		
		// A tag absent from the dataset gives a null element, which becomes a null field below.
		DicomDataElement patientWeight =  dcmReader.getDicomDataElement(0x101030);
		DicomDataElement correctedImage = dcmReader.getDicomDataElement(0x280051);
		DicomDataElement decayCorrection = dcmReader.getDicomDataElement(0x541102);
		DicomDataElement units = dcmReader.getDicomDataElement(0x541001);
		DicomDataElement rescaleSlope = dcmReader.getDicomDataElement(0x281053);
		DicomDataElement rescaleIntercept = dcmReader.getDicomDataElement(0x281052);
		DicomDataElement seriesTime = dcmReader.getDicomDataElement(0x80031);
				
		ri.setPatientWeight(patientWeight != null ? patientWeight.getValueAsString() : null);
		ri.setCorrectedImage(correctedImage != null ? correctedImage.getValueAsString() : null);
		ri.setDecayCorrection(decayCorrection != null ? decayCorrection.getValueAsString() : null);
		ri.setUnits(units != null ? units.getValueAsString() : null);
		ri.setRescaleSlope(rescaleSlope != null ? rescaleSlope.getValueAsString() : null);
		ri.setRescaleIntercept(rescaleIntercept != null ? rescaleIntercept.getValueAsString() : null);
		ri.setSeriesTime(seriesTime != null ? seriesTime.getValueAsString() : null);
		
		// Radiopharmaceutical Information Sequence
		DicomDataElement dose = dcmReader.getDicomDataElement(0x540016);
		
		// Without the sequence, or when it has no items, null is returned and the values read
		// above are dropped, so callers must handle a null result.
		if(dose != null)
		{
			Iterator iterator = dose.getSubDataSet().getSubDatasets().iterator();
			// only the first item of the sequence is used
			if(iterator.hasNext())
			{
				// Dose, start time and half-life are read from inside the sequence item, not from
				// the top-level dataset.
				DicomDataSet doseRecord = (DicomDataSet) iterator.next();
				
				ri.setRadionuclideTotatDose(doseRecord.getStringValueForElement(0x181074));
				ri.setRadiopharmaceuticalStartTime(doseRecord.getStringValueForElement(0x181072));
				ri.setRadionuclideHalfLife(doseRecord.getStringValueForElement(0x181075));
				
				return ri;
			}
		}
		
		return null;
	}
	
}
