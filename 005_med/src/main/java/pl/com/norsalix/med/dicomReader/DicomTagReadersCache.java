/*
 * Caches DicomTagReader objects by file name, each already filled by ReadAllTags, and groups the
 * cached files by study so that readers for at most five studies are kept. readTagsAndGetTagReader
 * returns a cached reader or builds one, then calls addFilename2StudyHolder. When there is no
 * room, that method evicts the earliest added study together with all its files' readers. One
 * shared instance is reached through getInstance().
 */
package pl.com.norsalix.med.dicomReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DicomTagReadersCache {

	/**
	 * Only stored and returned here; readTagsAndGetTagReader does not check it.
	 */
	private static boolean useDicomTagReadersCache = false;
	
	private static DicomTagReadersCache instance  = new DicomTagReadersCache();
	
	private Map<String, TagReaderHolder> tagReaders = Collections.synchronizedMap(new HashMap<String, TagReaderHolder>());
	
	/**
	 * Key - StudyInstanceUID, Value - StudyHolder 
	 */
	private Map<String, StudyHolder> studies = Collections.synchronizedMap(new LinkedHashMap<String, StudyHolder>());
	
	/**
	 * When this many studies are held, adding a new study first removes the oldest, so the count
	 * stays at or below this value.
	 */
	private int maxCachedStudies = 5;
	
	public static DicomTagReadersCache getInstance() {
		return DicomTagReadersCache.instance;
	}
	
	
	
	public static boolean isUseDicomTagReadersCache() {
		return useDicomTagReadersCache;
	}



	public static void setUseDicomTagReadersCache(boolean useDicomTagReadersCache) {
		DicomTagReadersCache.useDicomTagReadersCache = useDicomTagReadersCache;
	}



	public TagReaderHolder readTagsAndGetTagReader(String fileName) {
		TagReaderHolder tagReaderHolder = null;
		
		// Locking on the interned name makes calls for the same file wait for each other, so the
		// file is read once, while different files proceed in parallel. A holder whose
		// lastModificationtimeChanged() is true is discarded and rebuilt.
		synchronized (fileName.intern()) {
			tagReaderHolder = tagReaders.get(fileName);
			if (tagReaderHolder != null &&
				tagReaderHolder.lastModificationtimeChanged()) {
				
				tagReaders.remove(fileName);
				tagReaderHolder = null;
			}
			
			if (tagReaderHolder == null) {
				try {
					DicomTagReader tr = new DicomTagReader(fileName);
					int nrOfTags = tr.ReadAllTags();
					
					tagReaderHolder = new TagReaderHolder(fileName);
					tagReaderHolder.setDicomTagReader(tr);
					tagReaderHolder.setNumberOfTags(nrOfTags);
					
					tagReaders.put(fileName, tagReaderHolder);
					
					this.addFilename2StudyHolder(fileName, tr.getStringValueForElement(0x0020000D));
					
				} catch (Exception e) {
					// ReadAllTags reports its own failures by returning 0, so what reaches here
					// are other failures, such as opening the file; they are rethrown unchecked.
					throw new RuntimeException(e);
				}
			}
		}
		
		return tagReaderHolder;
	}
	
	private void addFilename2StudyHolder(String fileName, String stuInsUid) {
		// The filenames list is unsynchronised, so it is changed only under this lock on studies,
		// which also keeps the size check, eviction and put together.
		synchronized (studies) {
			StudyHolder studyHolder = studies.get(stuInsUid);
			if (studyHolder != null) {
				studyHolder.addFilename(fileName);
			} else {
				/**
				 * brak juz miejsca w cache - usuwanie wpisu z najdawniej dodanej studii
				 */ 
				if (studies.size() >= maxCachedStudies) {
					// LinkedHashMap keeps insertion order, and adding a file to an existing study
					// does not move that study, so the first entry is the study added earliest.
					// Example: with five studies held, the first file of a sixth study removes the
					// first study and all its readers, leaving five.
					Map.Entry<String, StudyHolder> entry =  studies.entrySet().iterator().next();
					studies.remove(entry.getKey());
					List<String> filesnamesToRemove = entry.getValue().getFilenames(); 
					for (String key: filesnamesToRemove) {
						tagReaders.remove(key);
					}
				}
				studyHolder = new StudyHolder();
				studyHolder.addFilename(fileName);
				studies.put(stuInsUid, studyHolder);
			}
		}
	}
	
	class StudyHolder {
		private List<String> filenames = new ArrayList<String>();

		public List<String> getFilenames() {
			return filenames;
		}

		public void addFilename(String filename) {
			filenames.add(filename);
		}
	}
}
