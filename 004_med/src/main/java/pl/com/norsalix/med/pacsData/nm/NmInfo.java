/*
 * Carries image-type and per-dimension vector data for NM images, exposed to Jackson through
 * annotated getters and to Java serialization. The reader-based constructor derives only the image
 * type, taken from the third backslash-separated value of the image-type string. It builds a
 * ReconstructionInfo for the two RECON types. Every vector, count, info array and the radiation
 * source stays null or zero until its setter is called.
 */
package pl.com.norsalix.med.pacsData.nm;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import pl.com.norsalix.med.dicomReader.DatasetReader;

public class NmInfo implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Each vector is paired with the count field below it, but nothing here keeps the two in step,
	 * so a caller that sets one must also set the other.
	 */
	private int[] energyWindowVector = null;
	private int energyWindowsNum = 0;
	
	private int[] detectorVector = null;
	private int detectorsNum = 0;
	
	private int[] phaseVector = null;
	private int phasesNum = 0;
	
	private int[] rotationVector = null;
	private int rotationsNum = 0;
	
	private int[] rrIntervalVector = null;
	private int rrIntervalsNum = 0;	
	
	private int[] timeSlotVector = null;
	private int timeSlotsNum = 0;	
	
	private int[] sliceVector = null;
	private int slicesNum = 0;
	
	/**
	 * These two vectors have no count field.
	 */
	private int[] angularViewVector = null;
	private int[] timeSliceVector = null;
	
	private NmImageType nmImageType;

	/**
	 * getNmImageType maps its input to these constants case-insensitively from space-separated
	 * words, e.g. "GATED TOMO" gives GATED_TOMO.
	 */
	public static enum NmImageType{
		STATIC, WHOLE_BODY, DYNAMIC, GATED, TOMO, GATED_TOMO, RECON_TOMO, RECON_GATED_TOMO
	}
	
	
	private NmRadiationSource nmRadiationSource = null;

	public static enum NmRadiationSource{
		EMISSION, TRANSMISSION
	}
	
	private EnergyWindowInfo[] energyWindowInfos = null;
	private DetectorInfo[] detectorInfos = null;
	private RotationInfo[] rotationInfos = null;
	
	private ReconstructionInfo reconstructionInfo;

	/**
	 * Leaves every field at its default, including a null image type and no ReconstructionInfo.
	 */
	public NmInfo(){
		
	}
	
	public NmInfo(DatasetReader reader, String imageTypeStr) {
		// The regex "\\\\" matches one literal backslash, so "ORIGINAL\PRIMARY\RECON TOMO" splits
		// into three values.
		String[] imageTypeArr = (imageTypeStr == null) ? null : imageTypeStr.split("\\\\");
		// Only the third value is used. A null string, or one with fewer than three values, yields
		// "", which maps to a null type.
		String nmImageTypeStr = (imageTypeArr == null || imageTypeArr.length < 3) ? "" : imageTypeArr[2];
		// Example: a third value of "Tomo" lowercases to "tomo" and gives TOMO, while "TOMO " with
		// a trailing space matches nothing and gives null.
		this.nmImageType = getNmImageType(nmImageTypeStr);
		
		// This must run after nmImageType is assigned, because the type decides whether the reader
		// is consulted at all.
		reconstructionInfo = getReconstructionInfo(reader, nmImageType);
	}
	
	/**
	 * Returns null for every other type, including a null type, so only reconstructed images read
	 * the slice spacing.
	 */
	private static ReconstructionInfo getReconstructionInfo(DatasetReader reader, NmImageType nmImageType) {
		if(nmImageType != NmImageType.RECON_TOMO && nmImageType != NmImageType.RECON_GATED_TOMO){
			return null;
		} else {
			return new ReconstructionInfo(reader);
		}
	}

	/**
	 * The argument must be non-null, so the constructor passes "" for missing values. The match is
	 * exact after lowercasing, with no trimming, so unknown text yields null rather than an
	 * exception.
	 */
	private static NmImageType getNmImageType(String nmImageType) {
		String str = nmImageType.toLowerCase();
		
		if("static".equals(str)){
			return NmImageType.STATIC;
		} else if("dynamic".equals(str)){
			return NmImageType.DYNAMIC;
		} else if("gated".equals(str)){
			return NmImageType.GATED;
		} else if("whole body".equals(str)){
			return NmImageType.WHOLE_BODY;
		} else if("tomo".equals(str)){
			return NmImageType.TOMO;
		} else if("gated tomo".equals(str)){
			return NmImageType.GATED_TOMO;
		} else if("recon tomo".equals(str)){
			return NmImageType.RECON_TOMO;
		} else if("recon gated tomo".equals(str)){
			return NmImageType.RECON_GATED_TOMO;
		}
		
		return null;
	}

	/**
	 * Each getter returns the stored array or object itself, so a caller that edits a returned
	 * array changes this object.
	 */
	@JsonProperty
	public int[] getEnergyWindowVector() {
		return energyWindowVector;
	}

	public void setEnergyWindowVector(int[] energyWindowVector) {
		this.energyWindowVector = energyWindowVector;
	}

	@JsonProperty
	public int getEnergyWindowsNum() {
		return energyWindowsNum;
	}

	public void setEnergyWindowsNum(int energyWindowsNum) {
		this.energyWindowsNum = energyWindowsNum;
	}
	
	@JsonProperty
	public int[] getDetectorVector() {
		return detectorVector;
	}

	public void setDetectorVector(int[] detectorVector) {
		this.detectorVector = detectorVector;
	}

	@JsonProperty
	public int getDetectorsNum() {
		return detectorsNum;
	}

	public void setDetectorsNum(int detectorsNum) {
		this.detectorsNum = detectorsNum;
	}

	@JsonProperty
	public int[] getPhaseVector() {
		return phaseVector;
	}

	public void setPhaseVector(int[] phaseVector) {
		this.phaseVector = phaseVector;
	}

	@JsonProperty
	public int getPhasesNum() {
		return phasesNum;
	}

	public void setPhasesNum(int phasesNum) {
		this.phasesNum = phasesNum;
	}

	@JsonProperty
	public int[] getRotationVector() {
		return rotationVector;
	}

	public void setRotationVector(int[] rotationVector) {
		this.rotationVector = rotationVector;
	}

	@JsonProperty
	public int getRotationsNum() {
		return rotationsNum;
	}

	public void setRotationsNum(int rotationsNum) {
		this.rotationsNum = rotationsNum;
	}

	@JsonProperty
	public int[] getRrIntervalVector() {
		return rrIntervalVector;
	}

	public void setRrIntervalVector(int[] rrIntervalVector) {
		this.rrIntervalVector = rrIntervalVector;
	}

	@JsonProperty
	public int getRrIntervalsNum() {
		return rrIntervalsNum;
	}

	public void setRrIntervalsNum(int rrIntervalsNum) {
		this.rrIntervalsNum = rrIntervalsNum;
	}

	@JsonProperty
	public int[] getTimeSlotVector() {
		return timeSlotVector;
	}

	public void setTimeSlotVector(int[] timeSlotVector) {
		this.timeSlotVector = timeSlotVector;
	}

	@JsonProperty
	public int getTimeSlotsNum() {
		return timeSlotsNum;
	}

	public void setTimeSlotsNum(int timeSlotsNum) {
		this.timeSlotsNum = timeSlotsNum;
	}

	@JsonProperty
	public int[] getSliceVector() {
		return sliceVector;
	}

	public void setSliceVector(int[] sliceVector) {
		this.sliceVector = sliceVector;
	}

	@JsonProperty
	public int getSlicesNum() {
		return slicesNum;
	}

	public void setSlicesNum(int slicesNum) {
		this.slicesNum = slicesNum;
	}

	@JsonProperty
	public int[] getAngularViewVector() {
		return angularViewVector;
	}

	public void setAngularViewVector(int[] angularViewVector) {
		this.angularViewVector = angularViewVector;
	}

	@JsonProperty
	public int[] getTimeSliceVector() {
		return timeSliceVector;
	}

	public void setTimeSliceVector(int[] timeSliceVector) {
		this.timeSliceVector = timeSliceVector;
	}

	@JsonProperty
	public NmImageType getNmImageType() {
		return nmImageType;
	}

	/**
	 * Changing the type here neither adds nor removes reconstructionInfo; the two are tied
	 * together only by the reader-based constructor.
	 */
	public void setNmImageType(NmImageType nmImageType) {
		this.nmImageType = nmImageType;
	}

	/**
	 * Neither constructor assigns the radiation source, so it stays null until this setter is
	 * called.
	 */
	@JsonProperty
	public NmRadiationSource getNmRadiationSource() {
		return nmRadiationSource;
	}

	public void setNmRadiationSource(NmRadiationSource nmRadiationSource) {
		this.nmRadiationSource = nmRadiationSource;
	}

	@JsonProperty
	public EnergyWindowInfo[] getEnergyWindowInfos() {
		return energyWindowInfos;
	}

	public void setEnergyWindowInfos(EnergyWindowInfo[] energyWindowInfos) {
		this.energyWindowInfos = energyWindowInfos;
	}

	@JsonProperty
	public DetectorInfo[] getDetectorInfos() {
		return detectorInfos;
	}

	public void setDetectorInfos(DetectorInfo[] detectorInfos) {
		this.detectorInfos = detectorInfos;
	}

	@JsonProperty
	public RotationInfo[] getRotationInfos() {
		return rotationInfos;
	}

	public void setRotationInfos(RotationInfo[] rotationInfos) {
		this.rotationInfos = rotationInfos;
	}
	
	/**
	 * Non-null only for RECON_TOMO or RECON_GATED_TOMO objects built from a reader, unless it is
	 * set explicitly.
	 */
	@JsonProperty
	public ReconstructionInfo getReconstructionInfo() {
		return reconstructionInfo;
	}

	public void setReconstructionInfo(ReconstructionInfo reconstructionInfo) {
		this.reconstructionInfo = reconstructionInfo;
	}
}
