/*
 * Root of a patient data tree for one data source, keyed by its trimmed ID; subclasses supply
 * querying, retrieval and storage. run dispatches on the current SourceState to retrieve,
 * recursive search or store. Its finally block clears blinker, the thread that join waits on.
 * Files, byte arrays or URLs are parsed with a DicomTagReader and added as children through
 * addChild. Registered AddFileListeners are then told the study, series and SOP instance UIDs.
 * Since a source is the top of the tree, it is its own parent source, has no study, and refuses
 * validation.
 */
package pl.com.norsalix.med.pacsData;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.dcm4che.data.Dataset;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.exhibeon.configuration.jaxb.StuIdLocationType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.DicomTagReadersCache;
import pl.com.norsalix.med.dicomReader.TagReaderHolder;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.dicomData.DicomStream;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;
import pl.com.norsalix.med.pacsData.listeners.AddFileListener;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.utilities.StoppableRunnable;
import pl.com.norsalix.med.utils.AbstractLoggers;

public abstract class Source extends DicomData implements StoppableRunnable {
	
	private static final long serialVersionUID = 6512401909512647136L;

	public static Logger logger = Logger.getLogger(Source.class.getName());
	protected String sourceID;
	protected String description;
	protected PatternPatient patternPatient;
	protected Dataset dataset;
	
	
	protected int responseLimit;

	protected PatientDataLevelType limitLevel;
	
	protected boolean limitReached;
	
	/**
	 * Volatile so that a clear made by run's finally is seen by the thread calling join.
	 */
	protected volatile Thread blinker;
	
	/**
	 * Pending warning text; showInvalidPatNameMessageIfNeeded shows it at most once and then sets
	 * it to null.
	 */
	protected String invalidPatIdForStuInsUIDPatientName;
	
	public abstract void executeQuery(PatternPatient patternPatient, PatientDataLevelType rootLevel) throws IOException;
	
	/**
	 * Full search with no pattern, using the image level as the root.
	 */
	public void searchSource() throws IOException {
		executeQuery(null, PatientDataLevelType.IMAGE);
	}
	
	public abstract void executeRetrieve(PatternPatient patternPatient) throws IOException;
	public abstract void executeStore(Dataset d) throws IOException, InterruptedException;
	public abstract PatientDataLevelType getRequestedSearchLevel();
	public abstract Patient createPatient(DatasetReader reader);
	
	public abstract int getType();
	
	public abstract StuIdLocationType getStuIdLocation();
	
	public abstract boolean isSearchable();
	
	/**
	 * The field is transient, so after Java deserialization it is null even though it has an
	 * initializer. This getter replaces null with an empty array so callers never get null.
	 */
	public int[] getTagsToCompareStudy() {
		if (tagsToCompareStudy == null) {
			tagsToCompareStudy = new int[0];
		}
		return this.tagsToCompareStudy;
	}

	/**
	 * Clears all current children before the inherited search runs at the subclass-chosen level,
	 * so results of an earlier search are not kept.
	 */
	public void grantSearchedRecursive() throws ConcurrentModificationException, IOException, Exception { 
		clearChilds();
		super.grantSearched(getRequestedSearchLevel(), false);
	} 
	
	/**
	 * Numeric source type codes; the fields are public and non-final.
	 */
	public static class Types {
		public static int LocalSource = 1;
		public static int QuerySource = 2;
		public static int DicomDirSource = 3;
	}
	
	/**
	 * The trimmed ID is both the unique and the sort key; a null ID throws NullPointerException
	 * from trim.
	 */
	public Source(String sourceID) {
		super(null);
		this.sourceID = sourceID.trim();
		this.uniqueKey = this.sourceID;
		this.sortedKey = this.sourceID;
	}
	
	public String getDescriptionSourceAlias() {
		return null;
	}
	
	@Override
	public PatientDataLevelType getQueryLevel() {
		return PatientDataLevelType.PATIENT;
	}
	
	@Override
	public PatientDataLevelType getRetrieveLevel() {
		return PatientDataLevelType.ROOT;
	}
	
	/**
	 * A source is never validated like a child; calling this always throws.
	 */
	@Override
	public boolean isValid() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Ignores queryRetrieve and returns whatever pattern is stored, which may be null.
	 */
	@Override
	public PatternPatient createPatternPatient(int queryRetrieve) {
		return patternPatient;
	}

	/**
	 * Empty base that lower levels fill with their own UIDs; Serie, for example, adds the Series
	 * Instance UID.
	 */
	@Override
	protected Hashtable<Integer, String> getSearchPatternDefault() {
		return new Hashtable<Integer, String>();
	}

	@Override
	public Source getParentSource() {
		return this;
	}
	
	@Override
	protected void addDicomDirDataElements(DicomDataSet dd, File currentFolder) {
	}
	
	@Override
	protected void updateInfo(DicomData currentData) {
	}
	
	@Override
	public DicomData getScrollableObject() {
		return null;
	}
	
	@Override
	public Study getRelatedStudy() {
		return null;
	}

	/**
	 * With ID "SRC", delim "|", four children and no frames, this gives "SRC|(4/0)|" followed by
	 * the description.
	 */
	@Override
	public String toString(String delim) {
		StringBuilder sbf = new StringBuilder();

		sbf.append(sourceID);
		sbf.append(delim);
		sbf.append("(");
		sbf.append(getChildsSize());
		sbf.append("/");
		sbf.append(numberOfFrames);
		sbf.append(")");
		sbf.append(delim);
		sbf.append(this.description);

		return sbf.toString();
	}

	@Override
	public String getPopupMenuString(String delim) {
		// Calls the no-argument toString, so delim has no effect.
		return toString();
	}

	@Override
	public String getToStringPrefix() {
		return "SOURCE: ";
	}

	/**
	 * Reads the volatile field once, so a concurrent clear by run between the null check and join
	 * cannot cause a NullPointerException. With no worker set it returns at once, and an interrupt
	 * is only logged.
	 */
	public void join() {
		Thread worker = blinker;
		if (worker == null) {
			logger.info("this.blinker==null - exiting join()" );
			return;
		}
		try {
			worker.join();
		} catch (InterruptedException e) {
			logger.error("#PD005# (error: " + e.toString() + ")");
		}
	}

	@Override
	public void run() {
		try {
			switch (getSourceState()) {
				case RETRIEVE:
					executeRetrieve(patternPatient);
					break;
				case SEARCH:
					grantSearchedRecursive();
					break;
				case STORING:
					executeStore(dataset);
					break;
				default:
					break;
			}
		} catch (OutOfMemoryError oome) {
			logger.error("#EX007# (error: " + oome.toString() + ")");
			throw oome;
		} catch (Exception e) {
			logger.error("#EX003# (error: " + e.toString() + ")", e);
		} catch (Throwable e) {
			logger.fatal("#DR005# (error: " + e.toString() + ")");
		} finally {
			blinker = null;
		}
	}
	
	/**
	 * Returns the number of tags read, or 0 when the file is not DICOM, is a DICOMDIR, or any step
	 * throws. With the cache enabled, the reader and tag count come from DicomTagReadersCache;
	 * otherwise the file is read directly. The finally block closes the stream on every path,
	 * including the early returns.
	 */
	public int addFile(String fileName) {
		DicomTagReader dicomTagReader = null;
		int count = -1;
		try {
			if (fileName == null) {
				throw new Exception("FileName == null");
			}
			if (DicomTagReadersCache.isUseDicomTagReadersCache()) {
				TagReaderHolder holder = DicomTagReadersCache.getInstance()
						.readTagsAndGetTagReader(fileName);
				dicomTagReader = holder.getDicomTagReader();
				count = holder.getNumberOfTags();
			} else {
				dicomTagReader = new DicomTagReader(fileName);
				count = dicomTagReader.ReadAllTags();
			}

			if (!dicomTagReader.isDicomFile() ) {
				return 0;
			}

			if (dicomTagReader.isDicomDirFile()) {
				return 0;
			}

			// An exception thrown by a listener is caught below, so the call returns 0 even though
			// the child was already added.
			addChild(dicomTagReader, null);
			fireAddFileEvent(dicomTagReader);
			
		} catch (SecurityException ex) {
			logger.warn(ex.getMessage());
			AbstractLoggers.dialogLogger.info(ex.getMessage() + "\n" + "#DD003#");
			return 0;
		} catch (Exception e) {
			logger.error("#PD008# (file name: " + fileName + "): "
					+ e.toString(), e);
			return 0;
		} finally {
			if (dicomTagReader != null) {
				try {
					dicomTagReader.closeDicomStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}
	
	/**
	 * Same checks as the file variant, but the reader wraps the in-memory bytes and the cache is
	 * never consulted.
	 */
	public int addFile(byte[] bytes, String fileName) {
		if(logger.isDebugEnabled()){
			logger.debug("addFile from bytes: " + fileName);
		}
		DicomTagReader dicomTagReader = null;
		int count = -1;
		try {
			if(fileName == null) {
				throw new Exception("FileName == null");
			}
			dicomTagReader = new DicomTagReader( new DicomStream(bytes, fileName), fileName );
			count = dicomTagReader.ReadAllTags();
			
			if(!dicomTagReader.isDicomFile()) {
				return 0;
			}
			if(dicomTagReader.isDicomDirFile() ) {
				return 0;
			}

			addChild(dicomTagReader, null);
			
			fireAddFileEvent(dicomTagReader);
			
		} catch (SecurityException ex) {
			logger.warn(ex.getMessage());
			AbstractLoggers.dialogLogger.info(ex.getMessage() + "\n" + "#DD003#");
			return 0;
		} catch(Exception e){
			logger.error("#PD008# (file name: "+fileName+"): " + e.toString());
			return 0;
		}
		
		return count;
	}
	
	/**
	 * Accepts only what isDicomImageFile approves, in place of the separate DICOM and DICOMDIR
	 * checks, and never uses the cache. The error log carries only the URL.
	 */
	public int addFile(URL url) {
		DicomTagReader dicomTagReader = null;
		int count = -1;
		try {
			if (url == null) {
				throw new Exception("URL == null");
			}
			dicomTagReader = new DicomTagReader(url);
			count = dicomTagReader.ReadAllTags();

			if (!dicomTagReader.isDicomImageFile()) {
				return 0;
			}
			addChild(dicomTagReader, null);
			fireAddFileEvent(dicomTagReader);
		} catch (Exception e) {
			logger.error("#PD008# (file name: " + url + ")");
			return 0;
		} finally {
			if (dicomTagReader != null) {
				try {
					dicomTagReader.closeDicomStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}
	
	/**
	 * Clears invalidPatName, logs a non-empty pending text to the dialog logger, and sets the text
	 * to null either way, so each message appears once.
	 */
	public void showInvalidPatNameMessageIfNeeded() {
		invalidPatName = false;
		if (invalidPatIdForStuInsUIDPatientName != null) {
			if (invalidPatIdForStuInsUIDPatientName.length() > 0) {
				AbstractLoggers.dialogLogger.warn("#QD004#" + invalidPatIdForStuInsUIDPatientName);
			}
			invalidPatIdForStuInsUIDPatientName = null;
		}
	}
	
	@JsonProperty
	public String getDescription() {
		return description;
	}
	
	@JsonProperty
	public String getSourceID() {
		return sourceID;
	}
	
	@Override
	protected String createThumbDescription() {
		return "PACS " + sourceID;
	}
	
	@JsonProperty
	public boolean isActive() {
		// STORING and IDLE both count as inactive.
		return getSourceState() == SourceState.SEARCH || getSourceState() == SourceState.RETRIEVE;
	}
	
	@JsonProperty
	public boolean isIdle() {
		return getSourceState() == SourceState.IDLE;
	}

	public void setSourceState(SourceState sourceState) {
		this.sourceState = sourceState;
	}

	@JsonProperty
	public SourceState getSourceState() {
		return sourceState;
	}
	
	public String getName() {
		return sourceID;
	}

	@JsonProperty
	public String getID() {
		return sourceID;
	}
	
	/**
	 * Starts true; only setStopped changes it.
	 */
	private volatile boolean stopped = true;
	private Integer patientIdLocationTagNumber;
	/**
	 * Starts IDLE, which run treats as nothing to do.
	 */
	private SourceState sourceState = SourceState.IDLE;
	
	protected void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	@JsonProperty
	public boolean isStopped() {
		return stopped;
	}
	
	@JsonProperty
	public boolean isLimitReached() {
		return limitReached;
	}

	public abstract void grantGivenDicomDataSearched(DicomData patient, PatientDataLevelType limitLevel, boolean force) throws IOException, Exception;

	public void grantGivenDicomDataRetrieved(DicomData dicomData, ThumbsOrFramesMode mode) throws IOException, Exception {
		grantGivenDicomDataRetrieved(dicomData, mode, false);
	}	
	
	public abstract void grantGivenDicomDataRetrieved(DicomData dicomData, ThumbsOrFramesMode mode, boolean generateEcgCurves) throws IOException, Exception;

	@Override
	public Study getParentStudy() {
		return null;
	}
	
	/**
	 * Entries are kept unique by equals, and null is refused.
	 */
	private List<AddFileListener> addFileListeners = new ArrayList<AddFileListener>();

	public void addAddFileListener(AddFileListener listener){
		if(listener == null){
			logger.warn("You are try to set null listener!");
		} else {
			if(!addFileListeners.contains(listener)){
				addFileListeners.add(listener);
			} else {
				logger.warn(listener + " Listener arleady registered");
			}
		}
	}
	
	public void removeAddFileListener(AddFileListener listener){
		if(!addFileListeners.remove(listener)){
			logger.warn(listener + " Has not been registered");
		}
	}
	
	/**
	 * Synchronized on the source, so concurrent adds deliver their single-file notifications one
	 * at a time.
	 */
	protected synchronized void fireAddFileEvent(DicomTagReader dtr) {
		fireAddFileEvent(dtr.getStringValueForElement(0x0020000D), // Study Instance UID
				dtr.getStringValueForElement(0x0020000E), // Series Instance UID
				dtr.getStringValueForElement(0x00080018)); // SOP Instance UID
	}
	
	/**
	 * Calls listeners in registration order. An exception from one skips the rest and propagates
	 * to the caller.
	 */
	private void fireAddFileEvent(String studyUID, String seriesUID, String instanceUID) {
		for (int i = 0; i < addFileListeners.size(); i++) {
			AddFileListener l = addFileListeners.get(i);
			l.onAddFile(studyUID, seriesUID, instanceUID); 
		}
	}
	
	protected void fireAddFilesEvent(List<Instance> instances) {
		for (int i = 0; i < addFileListeners.size(); i++) {
			AddFileListener l = addFileListeners.get(i);
			l.onAddFiles(instances);
		}
	}
	
	@JsonProperty
	public Collection<DicomData> getPatients() {
		return childs.values();
	}
	
	public Integer getPatientIdLocationTagNumber() {
		return patientIdLocationTagNumber;
	}

	public void setPatientIdLocationTagNumber(Integer patientIdLocationTagNumber) {
		this.patientIdLocationTagNumber = patientIdLocationTagNumber;
	}
	
	public abstract String getRetrieveExceptionMassages();

	public static final int SOURCE_ID_PARAM_TAG = -18925;
	
	public enum SourceState {
		IDLE, SEARCH, RETRIEVE, STORING
	};
	
	protected transient int[] tagsToCompareStudy = new int[0];
}
