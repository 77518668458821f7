/*
 * Lets report parts put their elements into a data set; the flags choose whether item and sequence
 * delimiters are added.
 */
package pl.com.norsalix.med.dicomReader.structuredReport;

import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public interface Writable {
	public void write(DicomDataSet ds,boolean putItemDelims, boolean putSeqDelims) throws OperationNotSupportedException;
}
