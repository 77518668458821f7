/*
 * A Pack that holds a single Source, which the constructor also registers in the inherited childs
 * map under the source's ID. getSources returns that source as a one-element list. The
 * retrieve-resolution hooks and the DICOMDIR element method do nothing, and both string methods
 * return null.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.pacsData.Pack;
import pl.com.norsalix.med.pacsData.Source;

public class LocalPack extends Pack {

	private static final long serialVersionUID = -5224733462592908756L;

	private Source source;

	public LocalPack(Source source) {
		this.source = source;
		this.childs.put(source.getID(), source);
	}

	@Override
	public Collection<Source> getSources() {
		// Arrays.asList returns a fixed-size list, so adding or removing through it throws
		// UnsupportedOperationException.
		return Arrays.asList(source);
	}

	@Override
	public void adjustRetrieveResolution(List<String> choosenPacsIds, PatientDataLevelType retrieveLevel) {

	}

	@Override
	public void restoreDefaultRetrieveResolution() {

	}

	@Override
	public String toString(String separator) {
		return null;
	}

	@Override
	public String getToStringPrefix() {
		return null;
	}

	@Override
	protected void addDicomDirDataElements(DicomDataSet parentItem, File baseDir) throws OperationNotSupportedException, IOException {
		
	}

	public Source getSource() {
		return source;
	}

}
