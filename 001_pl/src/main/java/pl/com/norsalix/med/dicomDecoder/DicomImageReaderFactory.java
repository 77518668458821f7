/*
 * Builds a DicomImageReaderImpl from a path or File by first reading all DICOM tags and then
 * wrapping them in a FileInfo. I/O failures are logged with the exception message only and give
 * null, so callers must check for null; a returned reader may also not be ready.
 */
package pl.com.norsalix.med.dicomDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.DicomTagReader;

public class DicomImageReaderFactory
{
	public static Logger logger = Logger.getLogger(DicomImageReaderFactory.class.getName());
	/* **********************************************************************
	   HELPER METHODS
	   ********************************************************************** */

	public static DicomImageReaderImpl getDicomImageReader(String filePath)
	{
		return getDicomImageReader(new File(filePath));
	}
	
	public static DicomImageReaderImpl getDicomImageReader(File file)
	{
		try
		{

			DicomTagReader tr = new DicomTagReader(file.getAbsolutePath());
			tr.ReadAllTags();
			return new DicomImageReaderImpl(tr);
		}
		catch (FileNotFoundException e)
		{
			logger.error(e.getMessage());
		}
		catch (IOException e)
		{
			logger.error(e.getMessage());
		}
		return null;
	}

}
