/*
 * Reads DICOM files, applies an Anonymizer to their tags and writes each result to a destination
 * directory under a name derived from its SOP Instance UID. The collection save calls the
 * single-file save. That method turns every failure into a log entry and a null result, so callers
 * see only the paths that were written. getAnonimizationDriver opens the XML configuration for a
 * named AnonymizationType from the classpath.
 */
package pl.com.norsalix.med.anonimization;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.naming.ConfigurationException;
import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.DicomTagWriter;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class AnonymizationTools {
	
	private Logger logger=Logger.getLogger(AnonymizationTools.class);
	static {
			DicomDataSet.setCopyRootDatasetProperty(true);
	}

	public List<String> save(String destDir, Collection<File> files, Anonymizer anonymizer) throws ConfigurationException, IOException {
		logger.info("Will anonymize "+files.size()+" files");
		Iterator<File> it=files.iterator();
		List<String> successfullySaved=new ArrayList<String>();
		while(it.hasNext()) {
			File file=it.next();
			String path=save(destDir,file,anonymizer);
			// Failed files are dropped, so the returned list can be shorter than the input.
			if(path!=null)
				successfullySaved.add(path);
		}
		return successfullySaved;
	}	
	
	public String save(String destDir, File file, Anonymizer anonymizer) {
		try {
			File savedFile=saveFile(destDir,file,anonymizer);
			return savedFile.getAbsolutePath();
		} catch(UnsupportedEncodingException ex) {
			logger.warn("Not a dicom file: "+file.getAbsolutePath());
		} catch(OperationNotSupportedException ex) {
			logger.warn("Anonymize error for file: "+file.getAbsolutePath()+" - "+ex.getMessage());
		} catch (IOException ex) {
			logger.error(ex.getMessage());
		} catch(Throwable ex) {
			logger.error(ex.toString());
		}	
		return null;
	}

	
	private static char[] HEX_DIGIT={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	/**
	 * Produces exactly eight hex digits of the 32 bits, filled from the right: 255 gives 000000FF
	 * and -1 gives FFFFFFFF.
	 */
	String toHex(int val) {
		char[] ch8=new char[8];
		int i=8;
		while(--i>=0) {
			ch8[i]=HEX_DIGIT[val&0x0f];
			val>>=4;
		}
		return String.valueOf(ch8).toUpperCase();
	}

	private File saveFile(String destDir, File file, Anonymizer anonymizer) throws UnsupportedEncodingException,IOException,OperationNotSupportedException {
		DicomTagReader tr=new DicomTagReader(file.getAbsolutePath());
		// The stream is closed right after reading, because all later work uses the tags held in
		// memory.
		tr.ReadAllTags(Integer.MAX_VALUE);	
		tr.getDicomStream().close();		
		
		if (!tr.isDicomImageFile())
			throw new UnsupportedEncodingException();
		
		try {
			if(anonymizer!=null)
				anonymizer.anonymize(tr);
		} catch(Exception ex) {
			throw new OperationNotSupportedException(ex.toString());
		}
		String extension="dcm";
		// The UID is read after anonymizing, so the file name follows the new value. Files without
		// the UID share the name built from the fallback text, and equal hash codes also map to
		// one file, which is then overwritten with a warning.
		String instUid=tr.getStringValueForElement(0x00080018,"noSopInstUid"); // tag: SOPInstanceUID
		String newFileName=destDir+"/"+toHex(instUid.hashCode());
		
		File outFile=new File(newFileName+"."+extension);

		outFile.getParentFile().mkdirs();

		if(outFile.exists())
			logger.warn("Overwritting file: "+outFile.getAbsolutePath());

		try {
			new DicomTagWriter(tr).writeAsDicom(outFile.getAbsolutePath());	
			logger.info("Saved file: "+outFile.getAbsolutePath());
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new IOException("Writing outFile exception: "+outFile.getAbsolutePath()+" - "+ex.getMessage());
		}
		return outFile;
	}

	public static InputStream getAnonimizationDriver(String anonymizationLevel) throws FileNotFoundException, IOException {
		if(anonymizationLevel==null||"NONE".equalsIgnoreCase(anonymizationLevel))
			return null;
		// valueOf needs the exact constant name, so a different case or an unknown level throws
		// IllegalArgumentException. A missing resource gives a null stream.
		return AnonymizationTools.class.getClassLoader().getResourceAsStream(AnonymizationType.valueOf(anonymizationLevel).getFileName());
	}
}
