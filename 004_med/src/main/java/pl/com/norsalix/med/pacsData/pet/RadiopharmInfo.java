/*
 * Serializable holder for PET radiopharmaceutical and scaling values, all kept as the strings read
 * from DICOM with no parsing or checking. PETTagReader fills it, and a null field means the
 * attribute was absent from the dataset. Callers needing numbers, such as rescale slope or total
 * dose, must parse the text themselves.
 */
package pl.com.norsalix.med.pacsData.pet;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

/**
 * With default detection, Jackson reaches these private fields through the public getters and
 * setters, so JSON property names follow the accessor names, e.g. radionuclideTotatDose; renaming
 * an accessor changes the JSON output.
 */
@JsonAutoDetect
public class RadiopharmInfo implements Serializable  {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 8317544102635691121L;

	private String radionuclideTotatDose; // (0018,1074) Radionuclide Total Dose 
	private String radionuclideHalfLife; // (0018,1075) Radionuclide Half Life
	private String radiopharmaceuticalStartTime; // (0018,1072) Radiopharmaceutical Start Time
	
	private String patientWeight; // (0010,1030) Patient Weight 
	private String correctedImage; // (0028,0051) Corrected Image
	private String decayCorrection; // (0054,1102) Decay Correction
	private String units; // (0054,1001) Units
	private String rescaleSlope; // (0028,1053) Rescale Slope
	private String rescaleIntercept; // (0028,1052) Rescale Intercept
	private String seriesTime; // (0008,0031) Series Time 
	
	public String getRadionuclideTotatDose() {
		return radionuclideTotatDose;
	}
	public void setRadionuclideTotatDose(String radionuclideTotatDose) {
		this.radionuclideTotatDose = radionuclideTotatDose;
	}
	public String getRadionuclideHalfLife() {
		return radionuclideHalfLife;
	}
	public void setRadionuclideHalfLife(String radionuclideHalfLife) {
		this.radionuclideHalfLife = radionuclideHalfLife;
	}
	public String getRadiopharmaceuticalStartTime() {
		return radiopharmaceuticalStartTime;
	}
	public void setRadiopharmaceuticalStartTime(String radiopharmaceuticalStartTime) {
		this.radiopharmaceuticalStartTime = radiopharmaceuticalStartTime;
	}
	public String getPatientWeight() {
		return patientWeight;
	}
	public void setPatientWeight(String patientWeight) {
		this.patientWeight = patientWeight;
	}
	public String getCorrectedImage() {
		return correctedImage;
	}
	public void setCorrectedImage(String correctedImage) {
		this.correctedImage = correctedImage;
	}
	public String getDecayCorrection() {
		return decayCorrection;
	}
	public void setDecayCorrection(String decayCorrection) {
		this.decayCorrection = decayCorrection;
	}
	public String getUnits() {
		return units;
	}
	public void setUnits(String units) {
		this.units = units;
	}
	public String getRescaleSlope() {
		return rescaleSlope;
	}
	public void setRescaleSlope(String rescaleSlope) {
		this.rescaleSlope = rescaleSlope;
	}
	public String getRescaleIntercept() {
		return rescaleIntercept;
	}
	public void setRescaleIntercept(String rescaleIntercept) {
		this.rescaleIntercept = rescaleIntercept;
	}
	public String getSeriesTime() {
		return seriesTime;
	}
	public void setSeriesTime(String seriesTime) {
		this.seriesTime = seriesTime;
	}

}
