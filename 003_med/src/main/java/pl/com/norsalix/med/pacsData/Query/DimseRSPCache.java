/*
 * Pairs the command and data objects of one DIMSE response in two final fields.
 */
package pl.com.norsalix.med.pacsData.Query;

import org.dcm4che2.data.DicomObject;

public class DimseRSPCache {
	public final DicomObject cmd;
	public final DicomObject data;

	public DimseRSPCache(DicomObject cmd, DicomObject data) {	  
		this.cmd = cmd;
		this.data = data;
	} 
}
