/*
 * Writes a data set out as a DICOM file, usually one copied from a DicomTagReader whose source
 * stream supplies the header. writeAsDicom opens a DicomStreamWriter, writes a header chosen by
 * how the writer was built, validates the set, writes every tag, and closes the output even when a
 * step fails.
 */
package pl.com.norsalix.med.dicomReader;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.dicomData.DicomStreamWriter;

/**
 * Obiekt umozliwiajacy generowanie plikow dicom na podstawie tagow podanych w
 * <code>DicomTagReader</code> lub zbudowanych w trakcie. <br/>
 * Klasa powstala, aby umozliwic ekstrakcje fragmentu pliku dicom
 */
public class DicomTagWriter extends DicomDataSet {

	private static Logger logger = Logger.getLogger(DicomTagWriter.class.getName());

	private String path;
	private boolean writeHeader;
	private DicomTagReader tr;

	public DicomTagWriter() {
		super(true);
	}

	public DicomTagWriter(DicomDataSet ds) throws OperationNotSupportedException {
		super(ds);
	}

	public DicomTagWriter(DicomTagReader tr) {
		super(tr);
		this.tr = tr;
		this.path = tr.getPath();
		// Follows the reader's DICM flag, so a source without it is written without a header.
		this.writeHeader = tr.isDicmFound();
	}

	public void writeAsDicom(String fileName) throws IOException, OperationNotSupportedException {
		boolean useCalculatedValueLengths = false;
		writeAsDicom(fileName, useCalculatedValueLengths);
	}

	public void writeAsDicom(String fileName, boolean useCalculatedValueLengths) throws FileNotFoundException, IOException,
			OperationNotSupportedException {

		DicomStreamWriter outputStream = new DicomStreamWriter(fileName, false);
		try {

		// Header choice: with no reader, a generated header is written. With a reader that found
		// DICM, the header comes from its stream, which getDicomStream reopens if ReadAllTags
		// closed it. Otherwise no header is written.
		if (tr == null) {
			outputStream.writeDicomHeader();
		} else if(writeHeader) {		
			outputStream.writeDicomHeader(tr.getDicomStream());
		}

		this.validate();
		writeAllTags(outputStream, tr, useCalculatedValueLengths);
		} finally {
			outputStream.close();
		}

		logger.debug("Successfully stored dicom data in file " + fileName);
	}
}
