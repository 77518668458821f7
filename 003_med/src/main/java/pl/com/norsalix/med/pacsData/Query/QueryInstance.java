/*
 * Instance node of a query result tree that decides whether its DICOM file must be fetched again.
 * The file path comes from the parent QuerySource. When the file exists and, if Epc enables
 * verification, its compared tags match the cached query responses at instance, series and study
 * level, the path is registered with the source through addFile and retrieval can be skipped.
 * Cached tag maps come from the source's DimseRspListener. The displayed name is the diacritic
 * patient name when the source searches localized.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dcm4che2.data.Tag;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.epc.Epc;
import pl.com.norsalix.med.epc.dimsersp_listener.DimseRspListener;
import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.pacsData.Serie;

public class QueryInstance extends Instance {
	private static final long serialVersionUID = -2323208242155722653L;
	public static Logger logger = Logger.getLogger(QueryInstance.class.getName());

	public QueryInstance(Serie parentSerie, DatasetReader datasetReader) {
		super(parentSerie, datasetReader);
    }

	public QuerySource getParentSource() {
		return (QuerySource)super.getParentSource();
	}

	@Override
	public boolean isNeedToRetrieveAllRecursive() {
		// Returns false when the superclass already needs no retrieval, and true when the file is
		// missing or stale. Otherwise it registers the file and asks the superclass again. Any
		// exception, including path generation failing, yields true, so an error leads to
		// retrieval rather than to skipping.
		try {
			if (!super.isNeedToRetrieveAllRecursive())
				return false;
			String fileName = getParentSource().generateFilePath(this);
			File f = new File (fileName);
			if (!f.exists())
				return true;
			//check file is up to date:
			if (Epc.isVerifyFilesUpToDate() && f.exists()){
				if (!isFileUpToDate(this, fileName))
					return true;
			}
			//the file exists and contains the actual data.
			getParentSource().addFile(fileName);
			return super.isNeedToRetrieveAllRecursive();
  		}
  		catch (Exception ex) {
  			logger.warn("Unable to addFile: " + ex.toString());
  			return true;
  		}
	}

	/**
	 * check is file is up to date
	 *
	 * @param queryInstance - the instance we want to check if the file is actual
	 * @param fileName - the file name to actual check
	 * @return true if file is up to date
	 */
	private boolean isFileUpToDate(QueryInstance queryInstance, String fileName) {
		QuerySource source = getParentSource();

		DimseRspListener cache = source.getDimseRspListener();
		// The false flag reads the cached tags without removing them. removeUIDsFromCache passes
		// true to drop entries. The maps are keyed by SOP instance UID, series key and study key.
		Map<Integer, String> tagsInst = cache.readTagsForInstance(queryInstance.getSOPInsUID(), false);
		Map<Integer, String> tagsSer = cache.readTagsForInstance(queryInstance.getParent().getUniqueKey(), false);
		Map<Integer, String> tagsStudy = cache.readTagsForInstance(queryInstance.getParent().getParent().getUniqueKey(), false);
		try {
			DicomTagReader dtr = new DicomTagReader(fileName);
			dtr.ReadAllTags();
			// Each entry of the source's compare list is a tag string turned into a tag number by
			// Tag.toTag. The loop stops at the first mismatch, and an empty compare list counts as
			// up to date.
			for ( int j = 0; j < source.getTagsForCompare().size(); j++ ) {
				String tagNumStr = source.getTagsForCompare().get(j);
				int tagNum = Tag.toTag(tagNumStr);
				String fileTagVal = dtr.getStringValueForElement(tagNum, null);
				boolean upToDate = checkTagValueOnDiscIsUpToDate(tagNum, fileTagVal, tagsInst, tagsSer, tagsStudy);
				if (!upToDate) {
					logger.warn("Instance " + queryInstance
							+ " isn't up to date. Checked tags " + source.getTagsForCompare() + " not equals on " + j +"th");
					return false;
				} else {
					logger.debug("Instance " + queryInstance + " is actual");
				}
			}
			return true;
		} catch (IOException e) {
			// A file that cannot be read falls through to false, so the caller treats it as stale
			// and retrieves it.
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * reads all tags from the file of this instance
	 * @return DicomTagReader object or null if the file is not found
	 * @throws FileNotFoundException
	 */
	public DicomTagReader getDiclDicomTagReaderForInstance() throws FileNotFoundException {
		String fileName = null;
		try {
			fileName = getParentSource().generateFilePath(this);
		} catch (IOException e) {
			logger.info("file path is null: " + e);
			return null;
		}
		File f = new File(fileName);
		if (!f.exists()) {
			logger.error("file not exist.");
			return null;
		}

		DicomTagReader dtr = null;
		try {
			dtr = new DicomTagReader(fileName);
			dtr.ReadAllTags();
		} catch (IOException e) {
			logger.error(e);
		}
		return dtr;
	}

	/**
	 * Checks the maps in order: instance, series, study. It returns true only when some map holds
	 * a non-null value equal to the file value. Example: the file has "CT", the instance map lacks
	 * the tag and the series map has "CT": the first pass leaves found false, and the second
	 * matches and breaks with true. A null file value never matches.
	 */
	private boolean checkTagValueOnDiscIsUpToDate( int tagNum, String fileTagVal, Map <Integer, String> tagsInst, Map <Integer, String> tagsSer, Map <Integer, String> tagsStudy) {
		boolean ret = false;
		boolean found = false;
		List<Map<Integer, String>> list = new ArrayList<Map<Integer,String>>();
		list.add(tagsInst); list.add(tagsSer); list.add(tagsStudy);

		String tVal = null;
		Map <Integer, String> mapTmp = null;
		for ( int i = 0; i < list.size(); i++ ) {
			mapTmp = list.get(i);
			tVal = mapTmp.get(tagNum);
			if ((fileTagVal != null && fileTagVal.equals(tVal)) ||
					fileTagVal == tVal ||
					tVal == null && fileTagVal != null) {
				found = (tVal != null);
				ret = found;
				if (found)
					break;
			}
		}
		if (!found) {
			// mapTmp and tVal here are from the last map checked, the study map, when nothing
			// matched.
			logger.warn(Integer.toHexString(tagNum) + " Tag of value from file \"" + fileTagVal + "\" may be unavailable in query responce dataset. " +
				"\n Map for instance " + tagsInst +
				" in map " + mapTmp + " tVal " + tVal);
		}

		return ret;
	}


	/**
	 * Adds the path only when the file already exists. Any exception, including a failed path, is
	 * just logged.
	 */
	protected void addToFileListFirstRecursive(TreeSet<String> list) {
		try {
			String fileName = getParentSource().generateFilePath(this);
			File f = new File(fileName);
			if (f.exists())
				list.add(fileName);
		}
		catch (Exception ex) {
			logger.warn("Was unable to addToFileListFirst (probably retrieveFirst should be called first): " + ex.toString());
		}
	}

	/**
	 * Adds the generated path whether or not the file exists. Only an IOException from path
	 * generation is caught.
	 */
	protected void addToFileListAllRecursive(TreeSet<String> list) {
		try {
			String fileName = getParentSource().generateFilePath(this);
			list.add(fileName);
		} catch (IOException e) {
			logger.error("Unable to generate path for instance: " + this.toString(), e);
		}
	}


	@Override
	public String getPatNameString() {
		// The diacritic name wins only when localized search is on and the name is not blank.
		if (	getParentSource().isSearchLocalized()
				&& (diacriticPatName != null) && diacriticPatName.trim().length() > 0) {
			return diacriticPatName;
		}
		
		return super.getPatNameString();
	}

	/**
	 * Returns null for an instance that is not a QueryInstance. On any exception the returned
	 * string is a message, not a path.
	 */
	public String generateFilePath(Instance ins) {
		try {
			if (!(ins instanceof QueryInstance))
				return null;
			QueryInstance qIns = (QueryInstance) ins;
			QuerySource qs = qIns.getParentSource();
			return qs.generateFilePath(ins);
		} catch (Exception ex) {
			return "Unable to generate filePath for Instance: " + ex.toString();
		}
	}

}
