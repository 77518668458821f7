/*
 * Holds one double, the slice spacing that NmInfo reads for reconstructed images.
 */
package pl.com.norsalix.med.pacsData.nm;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import pl.com.norsalix.med.dicomReader.DatasetReader;

public class ReconstructionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private double spacingBetweenSlices;
	
	/**
	 * Leaves the spacing at 0.0 until setSpacingBetweenSlices is called.
	 */
	public ReconstructionInfo(){
		
	}
	
	public ReconstructionInfo(DatasetReader reader){
		// (0018,0088) Spacing Between Slices
		spacingBetweenSlices = Double.parseDouble( reader.getStringValueForElement(0x00180088 , "1"));
	}

	@JsonProperty
	public double getSpacingBetweenSlices() {
		return spacingBetweenSlices;
	}

	public void setSpacingBetweenSlices(double spacingBetweenSlices) {
		this.spacingBetweenSlices = spacingBetweenSlices;
	}
	
	
}
