/*
 * Connects to one remote DICOM node described by a PacsConfigTypeValidated and runs C-FIND
 * searches, C-MOVE retrieves, C-ECHO checks and C-STORE uploads of modified datasets against it,
 * building a patient and study tree from the find responses. Callers set up a run with
 * prepareToRun or prepareToModify, then go through grantGivenDicomDataSearched or
 * grantGivenDicomDataRetrieved. Those wrap executeQuery or executeRetrieve in
 * beforeSearch/afterSearch or beforeRetrieve/afterRetrieve. Each command first gets the shared
 * association through grantAssociation, and find responses arrive through one DimseRSPHandler in
 * handleDimseRsp, which rewrites the character set and patient ID, applies the response limit and
 * adds the data with addChild. Errors raised inside callbacks are collected in retrieveExceptions
 * and become IOExceptions once the command returns, and a failed TLS connect in AUTO mode rebuilds
 * the network objects without TLS.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.dcm4che.data.Dataset;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.UIDDictionary;
import org.dcm4che2.data.VR;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.net.ConfigurationException;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSP;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;
import org.dcm4che2.net.UserIdentity;
import org.dcm4che2.net.pdu.AAssociateRJ;
import org.dcm4che2.tool.dcmsnd.DcmSnd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.norsalix.exhibeon.configuration.jaxb.AccessModeType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PacsesCollaborationSettingsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.exhibeon.configuration.jaxb.QueryModeType;
import pl.com.norsalix.exhibeon.configuration.jaxb.SslModeType;
import pl.com.norsalix.exhibeon.configuration.jaxb.SslSettingsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.StuIdLocationType;
import pl.com.norsalix.exhibeon.configuration.jaxb.UidListType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.dicomData.Dcm4cheDataset;
import pl.com.norsalix.med.epc.Epc;
import pl.com.norsalix.med.epc.PacsConfigTypeValidated;
import pl.com.norsalix.med.epc.ReadyReporter;
import pl.com.norsalix.med.epc.dimsersp_listener.DimseRspListener;
import pl.com.norsalix.med.epc.dimsersp_listener.DimseRspListenerImpl;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.pacsData.Patient;
import pl.com.norsalix.med.pacsData.Source;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.statusMonitor.QueryRetrieveMonitor;
import pl.com.norsalix.med.pacsData.utilities.DiskManager;
import pl.com.norsalix.med.pacsData.utilities.FilePathGenerator;
import pl.com.norsalix.med.utils.AbstractLoggers;
import pl.com.norsalix.med.utils.Utils;

import java.security.cert.CertificateException;

public class QuerySource extends Source {
	public static final Logger logger = LoggerFactory.getLogger(QuerySource.class);
	/**
	 * Only responses that declare this character set keep it; handleDimseRsp relabels every other
	 * value, including a missing one.
	 */
	public static final String ALLOWED_LOCALIZED_CHARACTER_SET = "ISO_IR 101";
	/**
	 * Default read when a response has no SpecificCharacterSet, so the comparison with
	 * ALLOWED_LOCALIZED_CHARACTER_SET fails and the response is relabelled.
	 */
	private static final String NOT_FOUND = "not found";
	private static final long serialVersionUID = 5248319059654708505L;
	protected transient PacsConfigTypeValidated cfg;
	protected String callingAet;
	/**
	 * Checked by beforeRetrieve; a retrieve refuses to start while it reports not ready.
	 */
	private transient ReadyReporter readyReporter;
	/**
	 * The one association shared by query, retrieve and echo; grantAssociation reuses it while it
	 * is ready for data transfer, and releaseAssociation sets it back to null.
	 */
	protected transient Association assoc = null;
	/**
	 * Keyed by exception message, so repeated failures with the same text are reported once;
	 * filled from callbacks and connect errors, and cleared at the start of each search and
	 * retrieve.
	 */
	private TreeMap<String, Exception> retrieveExceptions;
	/**
	 * Created lazily by getDimseRSPHandler and reused for every C-FIND and for the cancel in
	 * stopGracefully.
	 */
	private transient DimseRSPHandler dimseRSPHandler;

	/**
	 * Set to true only by initSslSettings after TLS was configured without error; init resets it
	 * to false first.
	 */
	private boolean sslEnabled;
	/**
	 * The device, connections, AEs and executor are all rebuilt together by init, so they share
	 * one TLS setting; disableSsl replaces the whole set at once.
	 */
	private transient Device device;
	private transient NetworkConnection conn;
	private transient NetworkApplicationEntity ae;
	private transient NetworkApplicationEntity remoteAE;
	private transient NetworkConnection remoteConn;
	private transient NewThreadExecutor executor;
	private transient FilePathGenerator filePathGenerator;
	private transient DiskManager diskManager;
	private transient UserIdentity userIdentity;
	/**
	 * Time of the last user stop, written by setStoppedByInterruption and read by isJustStopped
	 * from other threads, hence volatile.
	 */
	private transient volatile long lastStoppedTimestamp;
	
	/**
	 * StudyInstanceUID from the keys of the last C-MOVE; isJustStopped compares against it.
	 */
	protected volatile String lastRetrievedStuInsUID;

	/**
	 * Builds the identifier for both C-FIND and C-MOVE from a PatternPatient; the constructor
	 * picks the optimized or universal variant once from the query mode.
	 */
	protected transient QueryDatasetCreator queryDatasetCreator;
	/**
	 * Distinct UIDs at limitLevel seen in the current search; its size is the response count
	 * compared with responseLimit, so several responses for one study count once at STUDY level.
	 */
	private Set<String> limitSet = new HashSet<String>();
	/**
	 * While set, failed C-MOVE suboperations no longer raise an error in executeRetrieve; only the
	 * cancellation is logged.
	 */
	private boolean retrieveWasCanceled;

	public enum DicomCommandType {
		QUERY, RETRIEVE, ECHO, STORE
	}

	/**
	 * Maps a study key to the patient key it first arrived with in this search, so addChild keeps
	 * a study under one patient when later responses report other patient attributes; cleared by
	 * clearChilds.
	 */
	private Hashtable<String, String> stuKeyToPatKey = new Hashtable<String, String>();
	public static final String findInformationModel = "1.2.840.10008.5.1.4.1.2.2.1";
	public static final String moveInformationModel = "1.2.840.10008.5.1.4.1.2.2.2";
	public static final String modifyInformationModel = "1.2.40.0.13.1.3.1.2.3.1.1";
	/**
	 * Offered in every presentation context; a non-empty queryTsUids list in the configuration
	 * replaces both this array and tsuidsDiacritic with the same list.
	 */
	private String tsuids[] = {
			TransferSyntax.ExplicitVRLittleEndian.uid(),
			TransferSyntax.ImplicitVRLittleEndian.uid()};
	/**
	 * Used instead of tsuids when search is localized, so by default only explicit VR little
	 * endian is offered then.
	 */
	private String tsuidsDiacritic[] = {TransferSyntax.ExplicitVRLittleEndian.uid()};
	/**
	 * Optional; when it is null, handleDimseRsp reports no progress.
	 */
	private transient QueryRetrieveMonitor queryRetrieveMonitor;
	private transient String mainProgressId;
	private transient String subProgressId;
	/**
	 * Overrides for the configured search level and retrieve resolution; while null, the
	 * configuration value or a fixed default is used.
	 */
	private PatientDataLevelType currentSearchLevel;
	private PatientDataLevelType currentRetrieveResolution;
	/**
	 * Hex tag strings whose values storeReceivedData caches per object; null or an empty list
	 * turns that caching off.
	 */
	private List<String> tagsForCompare;
	
	public String getPacsId() {
		return pacsId;
	}

	public String getWadoUrlForSource() {
		return wadoUrlForSource;
	}

	public void setStudyIdTag(int studyIdTag) {
		this.studyIdTag = studyIdTag;
	}

	public int getStudyIdTag() {
		return studyIdTag;
	}

	/**
	 * Parsed from the patientIdLocation setting; when set and different from PatientID, the
	 * patient ID is moved to this tag in outgoing keys and swapped back in responses.
	 */
	private Integer patientIdLocationTagNumber;
	/**
	 * Copies of each received command and dataset, appended while cached is false and replayed by
	 * executeQuery while cached is true.
	 */
	public transient List<DimseRSPCache> dimseRSPHistory = new ArrayList<DimseRSPCache>();
	/**
	 * prepareToRun resets it to false, so a fresh run records history instead of replaying it.
	 */
	public boolean cached = false;
	/**
	 * Parsed in the constructor from the comparison idTag setting; stays 0 when that setting is
	 * absent.
	 */
	private transient int studyIdTag;
	private String wadoUrlForSource;

	/**
	 * Set once in the constructor from the host and port of the called node.
	 */
	private final String pacsId;

	/**
	 * Rebuilt on every call to getTransferCapabilities.
	 */
	private transient TransferCapability[] transferCapabilities;

	private TransferCapability[] verificationTransferCapability;

	/**
	 * Progress is reported per dataset and on cancel or finish under these two identifiers.
	 */
	public void setQueryRetrieveMonitor(QueryRetrieveMonitor queryRetrieveMonitor, String mainProgressId, String subProgressId) {
		this.queryRetrieveMonitor = queryRetrieveMonitor;
		this.mainProgressId = mainProgressId;
		this.subProgressId = subProgressId;
	}
	/**
	 * Decided anew on each call, so a changed search-localized setting affects the next
	 * association and the transfer syntax of the next command.
	 */
	protected String[] getTsUids() {
		if (isSearchLocalized()) {
			return tsuidsDiacritic;
		} else
			return tsuids;
	}

	/**
	 * Delegates to the FilePathGenerator given to the constructor, passing this source along with
	 * the dataset.
	 */
	public String generateFilePath(DatasetReader datasetReader)
			throws IOException {
		return filePathGenerator.generateFilePath(this, datasetReader);
	}

	/**
	 * The path of a header-only copy; no configuration keeps such copies apart, so it is the
	 * same path.
	 */
	public String generateFilePath(DatasetReader datasetReader, boolean withoutPixelData)
			throws IOException {
		return generateFilePath(datasetReader);
	}

	/**
	 * No configuration makes a source keep objects without pixel data.
	 */
	public boolean isWithoutPixelData() {
		return false;
	}

	public String getBaseDir() {
		return filePathGenerator.getBaseDir();
	}

	/**
	 * Reads the configuration, builds the network objects through init with TLS allowed, then may
	 * replace the transfer syntaxes and parse comparison tags. The patient ID location and
	 * comparison tags are hex strings, so "00100021" becomes 0x00100021; a value that isn't hex
	 * throws NumberFormatException out of the constructor.
	 */
	public QuerySource(String key, PacsConfigTypeValidated cfg, String callingAet,
			ReadyReporter readyReporter, FilePathGenerator filePathGenerator, DiskManager diskManager) {
		super(key);
		this.cfg = cfg;
		this.pacsId = Utils.getKeyHttp(this.cfg.getCalledHost(), this.cfg.getCalledPort());
		if (this.cfg.getPatientIdLocation() != null
				&& this.cfg.getPatientIdLocation().length() > 0) {
			patientIdLocationTagNumber = Integer.parseInt(this.cfg
					.getPatientIdLocation(), 16);
			logger.warn("Tag: "
					+ this.cfg.getPatientIdLocation()
					+ " will be used instead of patientId (0010,0020) in all dicom query searches.");
			setPatientIdLocationTagNumber(patientIdLocationTagNumber);
		}
		// Only the part before the first backslash is used, so "AE1\AE2" gives "AE1"; this title
		// is also the C-MOVE destination in executeRetrieve.
		this.callingAet = callingAet.split("\\\\")[0];
		this.readyReporter = readyReporter;
		this.filePathGenerator = filePathGenerator;
		this.diskManager = diskManager;
		// Chosen once here; grantGivenDicomDataSearched reads the query mode again to choose
		// between one multi-level query and a recursive walk.
		if (QueryModeType.OPTIMIZED.equals(this.cfg.getQueryMode())) {
			queryDatasetCreator = new QueryDatasetCreatorOptimized(this.cfg);
		} else {
			queryDatasetCreator = new QueryDatasetCreatorUniversal(this.cfg);
		}
		// Runs before the transfer syntax override below, which still takes effect because the
		// syntaxes are read only when capabilities are built for an association.
		init(false);
		UidListType queryTsUids = cfg.getQueryTsUids();
		// toArray with a one-element array still returns the full list; an empty list keeps the
		// defaults.
		if (queryTsUids != null && queryTsUids.getUid().size() > 0) {
			final String[] uidsArray = queryTsUids.getUid().toArray(
					new String[1]);
			this.tsuidsDiacritic = uidsArray;
			this.tsuids = uidsArray;
		}
		PacsesCollaborationSettingsType pacsesCollaborationSettings = this.cfg.getPacsesCollaborationSettingsType();
		// Each link of the chain is checked, so a missing comparison section leaves studyIdTag at
		// 0 and tagsToCompareStudy untouched.
		if( pacsesCollaborationSettings != null
				&& pacsesCollaborationSettings.getComparation() != null
				&& pacsesCollaborationSettings.getComparation().getIdTag() != null ){
			studyIdTag = Integer.parseInt(pacsesCollaborationSettings.getComparation().getIdTag(), 16);
			List<String> tagsToCompare = pacsesCollaborationSettings.getComparation().getTag();
			tagsToCompareStudy = new int[tagsToCompare.size()];
			for (int i = 0; i < tagsToCompareStudy.length; i++) {
				tagsToCompareStudy[i] = Integer.parseInt(tagsToCompare.get(i), 16);
			}
		}
		wadoUrlForSource = this.cfg.getWadoUrl();
	}

	/**
	 * Two sources are equal when their configuration objects compare equal field by field through
	 * Utils.equalsByReflection; network state and results play no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QuerySource)) {
			return false;
		}
		QuerySource otherQs = (QuerySource) obj;
		PacsConfigTypeValidated other = otherQs.cfg;
		return Utils.equalsByReflection(other, this.cfg, true);
	}

	/**
	 * Builds a fresh local connection and an AE that initiates associations, the remote connection
	 * and AE it connects to, an executor and a Device, all with timeouts from the configuration.
	 * The connections and the device must exist before initSslSettings, which sets cipher suites
	 * on both connections and TLS on the device. Passing true leaves TLS off.
	 */
	private void init(boolean disableSsl) {
		conn = new NetworkConnection();
		conn.setRequestTimeout(cfg.getRqTimeout());
		conn.setAcceptTimeout(cfg.getAcTimeout());
		conn.setReleaseTimeout(cfg.getAcTimeout());
		conn.setConnectTimeout(cfg.getAcTimeout());

		ae = new NetworkApplicationEntity();
		ae.setNetworkConnection(conn);
		ae.setAETitle(callingAet);
		ae.setAssociationInitiator(true);
		ae.setDimseRspTimeout(cfg.getDimseTimeout());
		ae.setRetrieveRspTimeout(cfg.getDimseTimeout());
		ae.setIdleTimeout(cfg.getDimseTimeout());

		// The thread name joins both AE titles with "->", e.g. "ME->PACS".
		executor = new NewThreadExecutor(callingAet + "->" + cfg.getCalledAET());

		remoteConn = new NetworkConnection();
		remoteConn.setPort(cfg.getCalledPort());
		remoteConn.setHostname(cfg.getCalledHost());
		remoteConn.setRequestTimeout(cfg.getRqTimeout());
		remoteConn.setAcceptTimeout(cfg.getAcTimeout());
		remoteConn.setReleaseTimeout(cfg.getAcTimeout());
		remoteConn.setConnectTimeout(cfg.getAcTimeout());

		remoteAE = new NetworkApplicationEntity();
		remoteAE.setInstalled(true);
		remoteAE.setAssociationAcceptor(true);
		remoteAE.setNetworkConnection(new NetworkConnection[] { remoteConn });
		remoteAE.setAETitle(cfg.getCalledAET());
		remoteAE.setNetworkConnection(remoteConn);
		remoteAE.setDimseRspTimeout(cfg.getDimseTimeout());
		remoteAE.setRetrieveRspTimeout(cfg.getDimseTimeout());
		remoteAE.setIdleTimeout(cfg.getDimseTimeout());

		device = new Device(callingAet);
		device.setNetworkApplicationEntity(ae);
		device.setNetworkConnection(conn);

		// Reset here so a rebuild from disableSsl ends with TLS off even though the replaced
		// objects had it on.
		sslEnabled = false;
		if (!disableSsl)
			initSslSettings(cfg.getSslSettings());

		// A new map holding only the source id entry, so a rebuild also drops any other entries.
		this.datasetMap = new HashMap<Integer, String>();
		datasetMap.put(SOURCE_ID_PARAM_TAG, Utils.getKeyHttp(cfg.getCalledHost(), cfg.getCalledPort()));
	}

	/**
	 * Returns early without TLS when there are no settings or the mode is OFF. Otherwise the
	 * chosen cipher suite is set on both connections, a trust store is loaded and handed to the
	 * device, and sslEnabled becomes true only if all of that succeeds; any exception is logged
	 * and leaves TLS marked off.
	 */
	private void initSslSettings(SslSettingsType settings) {
		try {
			if (settings == null)
				return; // sslEnabled == false (configuration without ssl)
			if (settings.getSslMode() == SslModeType.OFF)
				return;

			// An encryption value outside OFF, AES and DES sets no cipher suite but still goes on
			// to load the trust store.
			switch (settings.getTlsEncryption()) {
			case OFF:
				conn.setTlsWithoutEncyrption();
				remoteConn.setTlsWithoutEncyrption();
				break;

			case AES:
				conn.setTlsAES_128_CBC();
				remoteConn.setTlsAES_128_CBC();
				break;

			case DES:
				conn.setTls3DES_EDE_CBC();
				remoteConn.setTls3DES_EDE_CBC();
				break;
			default:
				break;
			}
			KeyStore keyStore = null;
			char keystorePassword[] = null;
			char trustStorePassword[] = null;
			KeyStore trustStore = loadKeyStore(settings.getTrustStore(),
					trustStorePassword);
			// The key store and both passwords are null here, so only the trust store's content is
			// supplied to the device.
			device.initTLS(keyStore, keystorePassword, trustStore);
			sslEnabled = true;
		} catch (Exception ex) {
			logger.error("Exception when initializing ssl settings: ", ex);
			sslEnabled = false;
		}
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	/**
	 * Rebuilds without TLS only while TLS is on, so repeated failures do not rebuild again; a
	 * current association, if any, is left as it is.
	 */
	private void disableSsl() {
		if (this.isSslEnabled())
			init(true);
	}

	/**
	 * The key store type follows the file extension, and the stream is closed even when load
	 * throws.
	 */
	private static KeyStore loadKeyStore(String url, char[] password)
			throws GeneralSecurityException, IOException {
		KeyStore key = KeyStore.getInstance(toKeyStoreType(url));
		InputStream in = openFileOrURL(url);
		try {
			key.load(in, password);
		} finally {
			in.close();
		}
		return key;
	}

	/**
	 * A "resource:" prefix, nine characters long, loads from the class path, so "resource:a.jks"
	 * reads "a.jks"; anything else is tried as a URL and, when it is not a valid URL, opened as a
	 * file path.
	 */
	private static InputStream openFileOrURL(String url) throws IOException {
		if (url.startsWith("resource:")) {
			return QuerySource.class.getClassLoader().getResourceAsStream(
					url.substring(9));
		}
		try {
			return new URL(url).openStream();
		} catch (MalformedURLException e) {
			return new FileInputStream(url);
		}
	}

	/**
	 * Only the extension decides: "trust.p12" or "trust.P12" gives PKCS12, anything else such as
	 * "trust.jks" gives JKS.
	 */
	private static String toKeyStoreType(String fname) {
		return fname.endsWith(".p12") || fname.endsWith(".P12") ? "PKCS12"
				: "JKS";
	}

	/**
	 * Proposes the local side as SCU for study-root find and move, for the model in
	 * modifyInformationModel and for worklist find, each with the transfer syntaxes current at
	 * this call.
	 */
	public TransferCapability[] getTransferCapabilities() {
		transferCapabilities = new TransferCapability[] {
				new TransferCapability(findInformationModel, getTsUids(),
						TransferCapability.SCU), // StudyRootQueryRetrieveInformationModelFIND
				new TransferCapability(moveInformationModel, getTsUids(),
						TransferCapability.SCU), // StudyRootQueryRetrieveInformationModelMOVE
				new TransferCapability(modifyInformationModel, getTsUids(),
						TransferCapability.SCU),
				new TransferCapability(UID.ModalityWorklistInformationModelFIND, getTsUids(), TransferCapability.SCU)
		};
		return transferCapabilities;
	}

	/**
	 * Default cache for the tags read by storeReceivedData; setDimseRspListener can replace it.
	 */
	private transient DimseRspListener dimseRspListener = new DimseRspListenerImpl();
	/**
	 * Set by beforeSearch and used by afterSearch to log how long the search took.
	 */
	private long lastQueryStartTime;

	/**
	 * Built once and reused; a C-ECHO needs only the Verification SOP class with implicit VR
	 * little endian.
	 */
	public TransferCapability[] getVerificationTransferCapability() {
		if (verificationTransferCapability == null) {
			verificationTransferCapability = new TransferCapability[] { new TransferCapability(
					UID.VerificationSOPClass, new String[] { TransferSyntax.ImplicitVRLittleEndian.uid() },
					TransferCapability.SCU) };
		}
		return verificationTransferCapability;
	}

	private DimseRSPHandler getDimseRSPHandler() {
		if (dimseRSPHandler == null) {
			dimseRSPHandler = createDimseRSPHandler();
		}

		return dimseRSPHandler;
	}

	/**
	 * Synchronized so a user stop and the limit-triggered stop from handleResponsesLimit do not
	 * interleave, and returns null when already stopped, so only the first caller gets a message.
	 * It marks the source stopped with a timestamp, cancels the pending command and aborts the
	 * association, then builds a user message naming sourceID from the current state; any other
	 * state logs a warning and gets the generic message.
	 */
	public synchronized String stopGracefully() {
		if (isStopped())
			return null;

		try {
			// Marked first, so a later executeQuery returns at once and executeRetrieve skips its
			// result handling.
			setStoppedByInterruption();
			getDimseRSPHandler().cancel(assoc);
			abortAssoc(assoc);

			switch (getSourceState()) {
			case SEARCH:
				return "Przeszukiwanie przerwano na zyczenie uzytkownika ("
						+ sourceID + ")";
			case RETRIEVE:
				return "Pobieranie przerwano na zyczenie uzytkownika ("
						+ sourceID + ")";
			default:
				logger.warn("Got stopGracefully, but source in unknown state (so will do nothing): "
						+ getSourceState());
			}
		} catch (Exception ex) {
			logger.warn("Problem in stop gracefully", ex);
			return null;
		}
		return "Przerwano na zyczenie uzytkownika (" + sourceID + ")";
	}

	/**
	 * Abort errors are only logged, so a stop goes through even when the association is already
	 * gone.
	 */
	private void abortAssoc(Association assoc) {
		if (assoc == null)
			return;
		try {
			assoc.abort();
			logger.info("Association successfully aborted: " + assoc.toString());
		} catch (Exception ex) {
			logger.warn("Unable to abort association: " + ex.toString());
		}
	}

	/**
	 * Stores the pattern for the search and searches down to the requested level without forcing a
	 * repeat.
	 */
	public void search(PatternPatient patternPatient)
			throws ConcurrentModificationException, IOException, Exception {

		this.patternPatient = patternPatient;
		grantSearched(getRequestedSearchLevel(), false);
	}

	/**
	 * Drops the study-to-patient map along with the children, so a new search starts with no
	 * remembered keys.
	 */
	@Override
	public void grantSearched(PatientDataLevelType recursiveLevelDeepness,
			boolean research)
			throws ConcurrentModificationException, IOException, Exception {
		clearChilds();
		super.grantSearched(recursiveLevelDeepness, research);
	}

	@Override
	public void clearChilds() {
		stuKeyToPatKey.clear();
		super.clearChilds();
	}

	/**
	 * Sets this run's capabilities and user identity on the local AE before connecting, and
	 * returns null when the association isn't ready or on any failure. TLS handshake, socket and
	 * timeout errors go to handleAutoSslDisable, which in AUTO mode rebuilds without TLS so the
	 * next attempt in grantAssociation connects plainly; a rejection is also stored as a retrieve
	 * exception for the caller to report.
	 */
	private Association initAssociation(TransferCapability[] transferCapabilities) {
		try {
			if (logger.isDebugEnabled()) {
				if (isSslEnabled())
					logger.debug("Will initialise association with SSL to : "
							+ remoteAE.toString());
				else
					logger.debug("Will initialise association without SSL to : "
							+ remoteAE.toString());
			}
			ae.setTransferCapability(transferCapabilities);
			ae.setUserIdentity(userIdentity);
			Association assoc = ae.connect(remoteAE, executor);
			if (!assoc.isReadyForDataTransfer()) {
				return null;
			}
			return assoc;
		} catch (SSLHandshakeException ex) {
			// A certificate problem and other handshake errors differ only in the logged message.
			if (ex.getCause() != null
					&& ex.getCause() instanceof CertificateException) {
				handleAutoSslDisable(
						"Unable to connect with ssl - certificates does not match",
						ex);
			} else {
				handleAutoSslDisable(
						"Unable to connect with ssl - bad tlsEncryption choosen",
						ex);
			}
			return null;
		} catch (SSLException ex) {
			handleAutoSslDisable("Unable to connect with ssl", ex);
			return null;
		} catch (SocketException ex) {
			handleAutoSslDisable("Unable to connect with ssl", ex);
			return null;
		} catch (SocketTimeoutException ex) {
			handleAutoSslDisable("Unable to connect with ssl", ex);
			return null;
		} catch (AAssociateRJ e) {
			logger.error("rejected", e);
			addRetrieveException(e);
			return null;
		}

		catch (Exception ex) {
			logger.error("#QD008# (exeption message:" + ex.toString() + ")");
			return null;
		}

	}

	/**
	 * Does nothing when TLS is already off, so failures on a plain connection rebuild nothing;
	 * with TLS on, only AUTO mode falls back, and other modes just log and keep TLS.
	 */
	private void handleAutoSslDisable(String msg, Exception ex) {
		if (!isSslEnabled()) {
			logger.debug("SSL already disabled, will not init QuerySource again");
			return;
		}
		if (cfg.getSslSettings().getSslMode() == SslModeType.AUTO) {
			logger.info(msg
					+ " (SSL AUTO mode is ON, will disable SSL and try again) reason: "
					+ ex.toString());
			disableSsl();
		} else {
			logger.info(msg
					+ " (SSL AUTO mode is OFF, will not try again) reason: "
					+ ex.toString());
		}
	}

	/**
	 * Releases without waiting and clears assoc in the finally block even when release fails, so
	 * the next command connects afresh.
	 */
	public void releaseAssociation() {
		if (assoc == null)
			return;

		try {
			String assocName = assoc.toString();
			if (logger.isDebugEnabled())
				logger.debug("Releasing association: " + assoc.toString());
			assoc.release(false);
			logger.info("Disconnected: " + assocName);
		} catch (Exception ex) {
			logger.info("Error while releasing association to '" + getSourceID()
					+ "': " + ex.toString());
		} finally {
			assoc = null;
		}
	}

	public StuIdLocationType getStuIdLocation() {
		return cfg.getStuIdLocation();
	}

	public boolean isSearchLocalized() {
		return cfg.isSearchLocalized();
	}

	/**
	 * Picks the UID that identifies a response at limitLevel, so limitSet counts distinct studies,
	 * series or images; any other level logs a warning and counts studies.
	 */
	private String getDataSetUid(DatasetReader ds) {
		if (limitLevel.equals(PatientDataLevelType.STUDY))
			return ds.getStringValueForElement(Tag.StudyInstanceUID);
		else if (limitLevel.equals(PatientDataLevelType.SERIES))
			return ds.getStringValueForElement(Tag.SeriesInstanceUID);
		else if (limitLevel.equals(PatientDataLevelType.IMAGE)) 
			return ds.getStringValueForElement(Tag.SOPInstanceUID);
		LOGGER.warn("SearchLimit.responseLevel: " + limitLevel + " not supported. Supported levels: "
				+ "STUDY, SERIES, IMAGE. Default STUDY level will be applied.");
		return ds.getStringValueForElement(Tag.StudyInstanceUID);
	}

	/**
	 * Handles one C-FIND callback. A pending status with data is a match; a cancel request wakes
	 * threads waiting on this object; any other response is the final one, whose suboperation
	 * counts are logged by severity; remaining commands are logged as abnormal. Exceptions are not
	 * thrown into the association but stored with addRetrieveException, and executeQuery reports
	 * them after its wait.
	 */
	private void handleDimseRsp(Association as, DicomObject cmd,
			DicomObject data) {
		try{
			if (CommandUtils.isPending(cmd) && data != null) {

				if (logger.isDebugEnabled()) {
					logger.debug("Query Response #{}", limitSet.size());
					if (logger.isTraceEnabled()) {
						logger.trace("Query Response \n{}", data);
					}
				}
				// responses in any character set other than ISO_IR 101 are read as UTF-8
				if (!ALLOWED_LOCALIZED_CHARACTER_SET.equals(data.getString(Tag.SpecificCharacterSet, NOT_FOUND))) {
					data.putString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
				}

				// Built from data before the patient ID swap below writes new values into data.
				Dcm4cheDataset ds = new Dcm4cheDataset(data);

				// Runs before addChild so the tree is built with the ID taken from the configured
				// tag.
				switchPatientID(data, ds);

				if(Epc.isVerifyFilesUpToDate()){
					storeReceivedData(as, cmd, ds, data);
				}
				// Counted before addChild, so the response that reaches the limit is still added;
				// the cancel it triggers stops the ones after it.
				int responseCount = handleResponsesLimit(ds);
				addChild(ds, null);
				if (queryRetrieveMonitor != null) {
					queryRetrieveMonitor.datasetReceived(responseCount,
							responseLimit,
							mainProgressId,
							subProgressId);
				}

			} else if (CommandUtils.isCancelRQ(cmd)) {
				// Synchronized because notifyAll needs the monitor of this object.
				synchronized (this) {
					logger.debug( "Got cancel command status" );
					if (queryRetrieveMonitor != null) {
						queryRetrieveMonitor.queryCancelled(mainProgressId,
								subProgressId);
					}
					this.notifyAll();
				}

			}
			else if (CommandUtils.isResponse(cmd)) {
				// Missing counts read as -1, which counts as neither failure nor warning, so such
				// a summary is logged at debug level.
				int completed = cmd.getInt(Tag.NumberOfCompletedSuboperations, -1);
				int remaining = cmd.getInt(Tag.NumberOfRemainingSuboperations, -1);
				int warnings = cmd.getInt(Tag.NumberOfWarningSuboperations, -1);
				int failed = cmd.getInt(Tag.NumberOfFailedSuboperations, -1);
				String summary = "operation finished with number of operations: "
						+ "completed " + completed
						+ ", remaining " + remaining
						+ ", warns=" + warnings + ", errors=" + failed;

				if(failed > 0) {
					logger.error(summary);
				} else if(warnings > 0) {
					logger.warn(summary);
				} else {
					logger.debug(summary);
				}

				if (queryRetrieveMonitor != null) {
					queryRetrieveMonitor.queryFinished(mainProgressId,
							subProgressId);
				}
			}
			else if (cmd != null) {
				String status = cmd.getString(Tag.Status);
				String errorComment = cmd.getString(Tag.ErrorComment);
				logger.warn("Abnormal dimse status: " + status
						+ ":\t" + errorComment);
			}
		} catch (Exception e) {
			logger.warn("DimseReceived: transmission interrupted by exception",
					e);
			addRetrieveException(e);
		}
	}

	/**
	 * Returns 0 when no limit level is set, and then no limit applies. Otherwise it adds the UID
	 * and compares the distinct count with responseLimit: with responseLimit 60 at STUDY level,
	 * the 60th distinct study clears the set and cancels the query, while more series of a study
	 * already counted do not raise the count.
	 */
	private int handleResponsesLimit(Dcm4cheDataset ds) {
		int responseCount = 0;
		if (limitLevel != null) {
			final String dataSetUid = getDataSetUid(ds);
			limitSet.add(dataSetUid);
			responseCount = limitSet.size();
			if (responseCount >= responseLimit) {
				limitSet.clear();
				logger.info(limitLevel.name() + " count limit reached: " + (getStudyList().size())
						+ ". Association will be canceled.");
				cancelQuery();
			}
		}
		return responseCount;
	}

	/**
	 * Sets limitReached before stopping as for a user request, so the flag is already set when the
	 * search ends.
	 */
	private void cancelQuery() {
		this.limitReached = true;
		this.stopGracefully();
	}

	/**
	 * Acts only when a tag other than PatientID is configured: the values of PatientID and that
	 * tag are swapped in the response, undoing the move that prepareToRun made in the query
	 * pattern. PatientID then holds what the configured tag held, and the configured tag holds the
	 * former PatientID value.
	 */
	private void switchPatientID(DicomObject data, Dcm4cheDataset ds) {
		if ( patientIdLocationTagNumber != null && Tag.PatientID != patientIdLocationTagNumber) {
			if ( LOGGER.isDebugEnabled() ) {
				LOGGER.debug( "Move value of " + Integer.toHexString(patientIdLocationTagNumber) + " to " + Integer.toHexString(Tag.PatientID) );
			}
			String patIdStr = ds.getStringValueForElement(Tag.PatientID);
			String other = ds.getStringValueForElement(patientIdLocationTagNumber);
			data.putString(Tag.PatientID, VR.LO, other);
			data.putString(patientIdLocationTagNumber, VR.LO, patIdStr);
		}
	}
	
	/**
	 * Caches the values of tagsForCompare that are not yet cached under the study or the series of
	 * the response, keyed by the most specific UID present: SOPInstanceUID, else
	 * SeriesInstanceUID, else StudyInstanceUID. A series-level response whose tag value is already
	 * cached under its study adds nothing for that tag, while a value cached under neither is
	 * saved under the series UID. Nothing is saved when no tag qualifies.
	 */
	private void storeReceivedData(Association as, DicomObject cmd, Dcm4cheDataset ds, DicomObject rawData) {
		if(dimseRspListener==null) return;
		if(getTagsForCompare()==null || getTagsForCompare().size()==0) return;
		if(getTagsForCompare()!=null && getTagsForCompare().size()>0){
			String level = ds.getStringValueForElement(Tag.QueryRetrieveLevel, null);
			Map<Integer, String> tags = null;

			String sopInstanceUID = ds.getStringValueForElement( Tag.SOPInstanceUID, null);
			String finalUid= sopInstanceUID;
			String studyInstanceUID =  null;
			String serieInstanceUID = null;
			
			studyInstanceUID = ds.getStringValueForElement( Tag.StudyInstanceUID, null );
			serieInstanceUID =  ds.getStringValueForElement( Tag.SeriesInstanceUID, null );
			
			if(finalUid==null){
				finalUid=serieInstanceUID;
			}
			if(finalUid==null){
				finalUid=studyInstanceUID;
			}
			
			for( int i=0; i<getTagsForCompare().size(); i++){
				String tagNumStr = getTagsForCompare().get(i);
				int tagNum = Tag.toTag(tagNumStr);
				String queryTagVal = ds.getStringValueForElement(tagNum, null);
				Map<Integer,String> arleadyCachedTagsStu = dimseRspListener.readTagsForInstance(studyInstanceUID, false);
				Map<Integer,String> arleadyCachedTagsSer = dimseRspListener.readTagsForInstance(serieInstanceUID, false);
				// A tag absent from the response is skipped; the debug log fires only when it
				// isn't cached at either level.
				if( queryTagVal==null ){ // tag wasn't received in responce seraching at specific level
					if( logger.isDebugEnabled() 
							&& tagNotCachedFromStudyOrSerie(tagNum, arleadyCachedTagsStu, arleadyCachedTagsSer)){
						logger.debug("Tag " + tagNumStr + " wasn't received in responce at level:"+level
								+"\narleadyCachedTagsStu "+arleadyCachedTagsStu
								+"\narleadyCachedTagsSer "+arleadyCachedTagsSer
								+"\n study " + studyInstanceUID + "\n serie " + serieInstanceUID);
					}
				} else {
					boolean notCached = tagNotCachedFromStudyOrSerie(tagNum, arleadyCachedTagsStu, arleadyCachedTagsSer);
					if(logger.isDebugEnabled()){
						logger.debug("Tag " + tagNumStr + " ma wartosc " + queryTagVal+" level "+level + " notCached "+notCached);
					}
					if(notCached){
						logger.debug("Tag " + tagNumStr + " cached level "+level);
						if(tags ==null){
							tags = new HashMap<Integer, String>();
						}
						tags.put(tagNum,queryTagVal);
					}
				}
			}
			if(tags!=null && tags.size()>0){
				dimseRspListener.saveTagsForInstance(finalUid, tags);
			}
			if(logger.isDebugEnabled()){
			logger.debug("Cache " + dimseRspListener.getCache());
			}
		}else{
			logger.warn("Empty list tags for comparation.");
		}
	}

	/**
	 * True only when neither the study map nor the series map holds the tag.
	 */
	private boolean tagNotCachedFromStudyOrSerie(int tagNum,
			Map<Integer, String> arleadyCachedTagsStu,
			Map<Integer, String> arleadyCachedTagsSer) {
		return !arleadyCachedTagsStu.containsKey(tagNum) && !arleadyCachedTagsSer.containsKey(tagNum);
	}




	/**
	 * Wraps handleDimseRsp in a handler that, while cached is false, first records deep copies of
	 * cmd and data into dimseRSPHistory. The copies are taken before handleDimseRsp runs because
	 * it changes data in place (character set and patient ID), so the history keeps the responses
	 * as received.
	 */
	private DimseRSPHandler createDimseRSPHandler() {
		DimseRSPHandler dimseRSPHandler = new DimseRSPHandler() {
			@Override
			public void onDimseRSP(Association as, DicomObject cmd,
					DicomObject data) {

				if (!cached) {
					DicomObject cmdCopy = null;
					if (cmd != null) {
						cmdCopy = new BasicDicomObject();
						cmd.copyTo(cmdCopy);
					}
					DicomObject dataCopy = null;
					if (data != null) {
						dataCopy = new BasicDicomObject();
						data.copyTo(dataCopy);
					}
					dimseRSPHistory.add(new DimseRSPCache(cmdCopy, dataCopy));
				}

				handleDimseRsp(as, cmd, data);
			}

			// A null association, as after releaseAssociation, is only logged and not passed on to
			// the library.
			@Override
			public void cancel(Association as) throws IOException {
				if (as == null) {
					logger.warn("Tried to cancel nulled association");
				} else {
					logger.info("Cancel association: " + as.toString());
					super.cancel(as);
				}
			}

		};
		return dimseRSPHandler;
	}

	/**
	 * Connects with the Verification capability, sends one C-ECHO and waits for its response; any
	 * failure, including no association, gives false, and the association is released in every
	 * case.
	 */
	public boolean verifySource() {
		try {
			grantAssociation(getVerificationTransferCapability(), DicomCommandType.ECHO);
			if (assoc == null)
				return false;
			assoc.cecho().next();
			return true;
		} catch (Exception ex) {
			logger.warn("Exception when veryfing source '" + getSourceID()
					+ "': " + ex.toString());
			return false;
		} finally {
			releaseAssociation();
		}

	}

	public String getCalledAET() {
		return cfg.getCalledAET();
	}

	public String getCalledHost() {
		return cfg.getCalledHost();
	}

	public int getCalledPort() {
		return cfg.getCalledPort();
	}

	public String getWadoUrl() {
		return cfg.getWadoUrl();
	}

	public PacsConfigTypeValidated getConfig() {
		return cfg;
	}

	/**
	 * The override from setCurrentRetrieveResolution wins over the configuration; with neither
	 * set, STUDY is used and a warning is logged on each call.
	 */
	public PatientDataLevelType getRetrieveResolution() {
		PatientDataLevelType retrieveResolution = cfg.getRetrieveResolution();
		if (currentRetrieveResolution != null) {
			retrieveResolution = currentRetrieveResolution;
		}
		if (retrieveResolution == null) {
			retrieveResolution = PatientDataLevelType.STUDY;
			logger.warn("RetrieveResolution in QuerySource not configured, will use default: "
					+ retrieveResolution);
		}
		return retrieveResolution;
	}

	/**
	 * Same order of choice as getRetrieveResolution, but the default is SERIES.
	 */
	public PatientDataLevelType getRequestedSearchLevel() {
		PatientDataLevelType searchLevel = cfg.getSearchLevel();
		if (currentSearchLevel != null) {
			searchLevel = currentSearchLevel;
		}
		if (searchLevel == null) {
			searchLevel = PatientDataLevelType.SERIES;
			logger.warn("SearchLevel in QuerySource not configured, will use default level: "
					+ searchLevel);
		}
		return searchLevel;
	}

	/**
	 * Resets errors, the stop flag, the response set and the query count for a new search; it must
	 * come before executeQuery, which returns at once while the source is stopped.
	 */
	public void beforeSearch() throws IOException {
		logger.debug("called beforeSearch");
		this.getRetrieveExceptions().clear();
		setStopped(false);
		limitSet.clear();
		queryCount = 0;
		setSourceState(SourceState.SEARCH);
		this.lastQueryStartTime = System.currentTimeMillis();
	}

	/**
	 * Marks the source stopped and idle, releases the association and logs the duration, e.g. a
	 * start at 10000 ms and a stop at 12500 ms log 2.5 s.
	 */
	public void afterSearch() {
		long lastQueryStopTime = System.currentTimeMillis();
		logger.debug("called afterSearch");
		setStopped(true);
		setSourceState(SourceState.IDLE);
		releaseAssociation();
		calculateSummary();
		AbstractLoggers.perfLogger.info(String.format("Query finished in %.1f s with: total response count=%d, queryCount=%d", 
				(lastQueryStopTime - lastQueryStartTime)/1000f, limitSet.size(), queryCount));
	}

	/**
	 * Throws IOException "#QD001#" when the reporter isn't ready, before any state changes.
	 * Otherwise it resets errors, the stop flag and the stored-file count, enters RETRIEVE state
	 * and lets the disk manager delete studies if needed before files arrive.
	 */
	public void beforeRetrieve() throws IOException {
		if (!readyReporter.isReady())
			throw new IOException("#QD001#");

		getRetrieveExceptions().clear();
		setStopped(false);
		filesStoredByRetrieve = 0;
		setSourceState(SourceState.RETRIEVE);
		diskManager.deleteStudiesIfNeeded();
	}

	/**
	 * Counterpart of beforeRetrieve; the logged total is what incrementFilesStoredByRetrieve
	 * counted during the run.
	 */
	public void afterRetrieve() {
		setStopped(true);
		setSourceState(SourceState.IDLE);
		releaseAssociation();
		calculateSummary();

		logger.info("Retrieve finished with total files stored="
				+ filesStoredByRetrieve);
	}

	/**
	 * Adds one response to the tree under a patient. The patternPatient parameter hides the field,
	 * and handleDimseRsp passes null, so query responses are not filtered by a pattern here.
	 */
	public void addChild(DatasetReader datasetReader,
			PatternPatient patternPatient) {
		if (logger.isDebugEnabled()) {
			logger.debug(
					"Adding child in source '" + sourceID + "': '"
							+ datasetReader
									.getStringValueForElement(Tag.PatientName)
							+ "' StuInsUID: "
							+ datasetReader.getStringValueForElement(
									Tag.StudyInstanceUID));
			if (logger.isTraceEnabled())
				logger.trace("Dataset: " + datasetReader.toString());
		}
		// Skips responses whose modalities are all ignored; an empty array also gives 0 == 0 and
		// is skipped, while one non-ignored modality keeps the response.
		String[] modalities = datasetReader
				.getStringsValueForElement(Tag.Modality /* 0x00080060 */);
		int ignoredModalitiesCount = 0;
		for (String mod : modalities)
			if (DicomTagReader.getIgnoredModalitiesType().getIgnoredModality()
					.contains(mod))
				ignoredModalitiesCount++;
		if (ignoredModalitiesCount == modalities.length)
			return;

		boolean invalidPatName = false;
		QueryPatient newPatient = createPatient(datasetReader);
		String incomingPatKey = newPatient.getUniqueKey();
		String stuKey = Study.generateKey(datasetReader);
		/**
		 * uzyj informacji o tym ze studia o StuInsUID "stuKey" pierwotnie byla
		 * w patId "patKey" aby pobrac ew. obiekt patient (QueryPatient) ze
		 * zbioru "list", ktory dotychczas otrzymal query (czyli przeszedl
		 * insertowaniem). To rozwiazuje zjawisko zmiany patId dla danego
		 * StuInsUID - czy innych atrybutow pacjenta/studium
		 */
		String currentPatKey = stuKeyToPatKey.get(stuKey);
		// The first response for a study records its patient key in the else branch; later ones
		// with a different key go under that first patient if it still exists. The user message in
		// invalidPatIdForStuInsUIDPatientName is built only while that field is null, so once per
		// run of responses.
		if ((currentPatKey != null && stuKey != null && stuKey.length() > 0)) {
			if (!currentPatKey.equalsIgnoreCase(incomingPatKey)) {
				String logMsg = "Niezgodne patKey: \n" + "w pliku:"
						+ "\t'" + incomingPatKey + "'" + "\n"
						+ "w bazie:" + "\t'" + currentPatKey + "'" + "\n"
						+ " - zostanie podmienione.";
				if (logger.isDebugEnabled())
					logger.debug(logMsg);

				Patient currentPat = (Patient) getChild(currentPatKey);
				if (currentPat == null) {
					// prawdopodobnie zmienily sie jakies atrybuty pacjenta lub
					// jego studiow; nie udalo sie pobrac obiektu pacjenta,
					// dlatego nie jest tutaj ustawiane nic dot. charakterystyki
					// zmian pacjenta
					logger.warn("Found inconsistent patKey (" + incomingPatKey + "!=" + currentPatKey
							+ ")for stuInsUID='" + stuKey
							+ "', but unable to find current Patient object (probably patient data changed in pacs)."
							+ " Message for user will not be filled.");
				} else {
					incomingPatKey = currentPatKey;
					invalidPatName = true;
					if (invalidPatIdForStuInsUIDPatientName == null) {
						invalidPatIdForStuInsUIDPatientName = "";
						// different PatID
						if (!currentPat.getPatID().equalsIgnoreCase(newPatient.getPatID())) {
							invalidPatIdForStuInsUIDPatientName += "\n\n#QD011#";
							invalidPatIdForStuInsUIDPatientName += "\nID w pliku: " + newPatient.getPatID();
							invalidPatIdForStuInsUIDPatientName += "\nID w bazie: " + currentPat.getPatID();
						}
						// different PatName
						if (!currentPat.getPatName().equalsIgnoreCase(newPatient.getPatName())) {
							invalidPatIdForStuInsUIDPatientName += "\n\n#QD010#";
							invalidPatIdForStuInsUIDPatientName += "\nNazwisko w pliku: " + newPatient.getPatName();
							invalidPatIdForStuInsUIDPatientName += "\nNazwisko w bazie: " + currentPat.getPatName();
						}
						// Different keys
						if (invalidPatIdForStuInsUIDPatientName.length() == 0) {
							invalidPatIdForStuInsUIDPatientName += "\n\n#QD014#";
							invalidPatIdForStuInsUIDPatientName += "\nKlucz w pliku: '" + newPatient.getUniqueKey()+ "'";
							invalidPatIdForStuInsUIDPatientName += "\nKlucz w bazie: '" + currentPat.getUniqueKey() + "'";
						}
					}
				}
			}
		} else {
			if (logger.isDebugEnabled())
				logger.debug("Dodaje do stuKeyToPatKey wartosci (" + stuKey
						+ ", " + incomingPatKey + ")");
			stuKeyToPatKey.put(stuKey, incomingPatKey);
		}

		// An existing patient is reused without checking the pattern; a new one is added only when
		// the pattern is null or matches.
		QueryPatient pat = (QueryPatient) getChild(incomingPatKey);
		if (pat == null) {
			pat = newPatient;
			if (patternPatient != null && !patternPatient.isLike(pat))
				return;

			putChild(pat);
		}
		// Tells the patient whether this response was redirected to an earlier patient key.
		pat.updateInvalidPatName(invalidPatName);
		pat.addChild(datasetReader, patternPatient);
	}
	
	@Override
	public QueryPatient createPatient(DatasetReader datasetReader) {
		return new QueryPatient(this, datasetReader);
	}

	/**
	 * Gives the patient key a study first arrived with in the current search, or null when
	 * unknown.
	 */
	public String getStuKeyToPatKey(String stuInsUID) {
		return stuKeyToPatKey.get(stuInsUID);
	}

	/**
	 * True only for a non-null association that is ready for data transfer.
	 */
	protected static boolean isAssociationEstablished(Association assoc) {
		if (assoc == null)
			return false;

		logger.debug("Association state: " + assoc.toString());
		if (assoc.isReadyForDataTransfer())
			return true;
		return false;
	}
	/**
	 * Reuses a ready association; otherwise makes up to three connect attempts. A TLS failure in
	 * AUTO mode rebuilds the network objects inside initAssociation, so the next attempt runs
	 * without TLS. After three failures assoc is null; executeQuery and executeRetrieve then throw
	 * "#QD015#" and verifySource returns false.
	 */
	private void grantAssociation(TransferCapability[] transferCapabilities, DicomCommandType cmdType) {
		if (isAssociationEstablished(assoc)) {
			logger.debug("Association already established");
			return;
		}

		int limit = 3;
		for (int i = 0; i < limit; ++i) {
			logger.debug("Connecting...(try " + (i + 1) + ")");
			assoc = initAssociation(transferCapabilities);
			if (isAssociationEstablished(assoc)) {
				logger.info("Connected [" + cmdType + "]. New connection: " + assoc.toString());
				return;
			}
		}
		
		logger.warn("#QD009# ");
		assoc = null;
	}

	/**
	 * rzuca IOException
	 */
	public void executeRetrieve(PatternPatient patternPatient) throws IOException {
		try {

			if (isStopped()) {
				logger.debug("Source is stopped. Ignoring retrieveSource.");
				return;
			}

			grantAssociation(getTransferCapabilities(), DicomCommandType.RETRIEVE);
			if (assoc == null)
				throw new IOException("#QD015# (source id: " + sourceID + ")");

			if (logger.isDebugEnabled())
				logger.debug("Retrieving data in source '" + sourceID
						+ "' for: " + patternPatient.toString());

			DicomObject keys = queryDatasetCreator.create(patternPatient);
			// Kept for isJustStopped, which matches a stop to the study being retrieved.
			lastRetrievedStuInsUID = keys.getString(Tag.StudyInstanceUID);

			String cuid = moveInformationModel;// UID.StudyRootQueryRetrieveInformationModelMOVE
												// /* "1.2.840.10008.5.1.4.1.2.2.2"
												// */;
			String tsuid = getTsUids()[0];
			if (logger.isTraceEnabled()) {
				logger.trace("Send Retrieve Request using {}:\n{}",
						UIDDictionary.getDictionary().prompt(cuid), keys);
			}

			long t1 = System.currentTimeMillis();
			DimseRSP rsp = assoc.cmove(cuid, priority, keys, tsuid, callingAet);
			assoc.waitForDimseRSP();
			long t2 = System.currentTimeMillis();

			// A user stop aborts the association, and the result is then not evaluated, so a
			// stopped retrieve ends without an error.
			if (isStopped()) {
				logger.info("Retrieve stopped, ignoring error handling etc");
				return;
			}
			// The pre-decrement allows at most nine calls to next(): limit runs 9, 8, down to 1,
			// and at 0 the loop ends, so the command read below is the last one fetched.
			int limit = 10;
			boolean hasNext = true;
			while (hasNext && (--limit) > 0) {
				hasNext = rsp.next();
			}

			DicomObject rspCmd = rsp.getCommand();
			if (rspCmd == null) {
				logger.warn("Got empty responseCommand, will be unable to process suboperations completion (lastLimit=" + limit + ")");
			} else {
				int completed = rspCmd.getInt(Tag.NumberOfCompletedSuboperations, -1);
				int remaining = rspCmd.getInt(Tag.NumberOfRemainingSuboperations, -1);
				int warnings = rspCmd.getInt(Tag.NumberOfWarningSuboperations, -1);
				int failed = rspCmd.getInt(Tag.NumberOfFailedSuboperations, -1);
				final String summary = "operation finished in " + (t2 - t1) + " ms with number of operations: " +
										"completed " + completed +
										", remaining " + remaining +
										", warns=" + warnings +
										", errors=" + failed;

				// A canceled retrieve skips this error, but warnings below still throw.
				if (failed > 0 && !isRetrieveWasCanceled()) {
					logger.error(summary);
					throw new ConnectException("#QD019#\n\n#QD018#\n" + patternPatient.toString("\n"));
				}
				if (warnings > 0) {
					logger.warn(summary);
					throw new ConnectException("#QD017#\n(liczba plik\u00f3w: " + warnings + ")\n\n#QD018#\n" + patternPatient.toString("\n"));
				}
				logger.info(summary);
				if (isRetrieveWasCanceled()) { 
					logger.warn("Retrieve for " + patternPatient.toString() + " was canceled");
				}
			}
			// Errors stored during the move, such as a rejected association, are reported even
			// when the counts looked fine.
			if (getRetrieveExceptions().size() > 0) {
				throw new IOException(getRetrieveExceptionMassages()
						+ "\n#QD003#\n(source id:" + sourceID + ")");
			}

		} catch (ConnectException ex) {
			throw new IOException(ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new IOException(ex.getMessage(), ex);
		} catch (Exception ex) {
			logger.error("Exception while retrieving patient: "
					+ patternPatient.toString());
			String msg = ex.getMessage();
			if (msg == null)
				msg = "";
			else
				msg = msg + "\n";
			throw new IOException("#QD002#\n" + msg + "(source id:" + sourceID
					+ ")");
		}
	}

	/**
	 * Writes the dataset to a file in the base directory named "modDicom_" plus the current
	 * milliseconds, sends it with DcmSnd to the remote AE, host and port of this source, and
	 * deletes the file afterwards whether sending worked or not. I/O failures come back as
	 * IOException, interruption and configuration errors as InterruptedException.
	 */
	public void executeStore(Dataset dataset) throws IOException,
			InterruptedException {
		Date date = new Date();
		String filePath = getBaseDir() + File.separator + "modDicom_"
				+ date.getTime() + ".dcm";
		logger.debug("Dicom Modification : file with modification will be save : "
				+ filePath);
		File fileOut = new File(filePath);
		try {
			dataset.writeFile(fileOut, null);
			DcmSnd dcmSnd = new DcmSnd("modAttrs");
			dcmSnd.addFile(fileOut);
			dcmSnd.setCalledAET(remoteAE.getAETitle());
			// The same backslash rule as in the constructor applies to the calling AE title.
			dcmSnd.setCalling(ae.getAETitle().split("\\\\")[0]);
			dcmSnd.setRemoteHost(remoteConn.getHostname());
			dcmSnd.setRemotePort(cfg.getCalledPort());
			dcmSnd.configureTransferCapability();
			dcmSnd.open();
			try {
				dcmSnd.send();
			} finally {
				dcmSnd.close();
			}
		} catch (IOException e) {
			throw new IOException(
					"Dicom Modification : cannot write to file : "
							+ e.getMessage(), e);
		} catch (InterruptedException e) {
			throw new InterruptedException(
					"Dicom Modification : connection with pasc error : "
							+ e.getMessage());
		} catch (ConfigurationException e) {
			throw new InterruptedException(
					"Dicom Modification : connection with pasc error : "
							+ e.getMessage());
		} finally {
			if (fileOut.exists()) {
				boolean deleted = fileOut.delete();
				if (deleted) {
					logger.debug("Dicom Modification : file "
							+ fileOut.getAbsolutePath() + " has been removed.");
				} else {
					logger.warn("Dicom Modification : cannot remove file "
							+ fileOut.getAbsolutePath() + ".");
				}
			}
		}

	}

	/**
	 * Priority sent with every C-FIND and C-MOVE; in DICOM, 0 is medium priority.
	 */
	private int priority = 0;
	/**
	 * Number of C-FIND requests since beforeSearch, logged by afterSearch.
	 */
	private int queryCount = 0;
	/**
	 * Reset by beforeRetrieve and raised by incrementFilesStoredByRetrieve.
	 */
	private int filesStoredByRetrieve = 0;

	/**
	 * Sends one C-FIND built from the pattern and waits until every response was handled through
	 * getDimseRSPHandler, or, while cached is set, replays the recorded responses without any
	 * association. Does nothing while stopped. Errors stored by callbacks become an IOException
	 * with "#QD007#"; an IllegalArgumentException becomes "#QD006#" with its message, '*' replaced
	 * by spaces.
	 */
	public void executeQuery(PatternPatient patternPatient,
			PatientDataLevelType recursiveLevelDeepness) throws IOException {
		try {
			if (isStopped()) {
				logger.debug("Source is stopped. Ignoring searchSource.");
				return;
			}

			if (!cached) {
				grantAssociation(getTransferCapabilities(), DicomCommandType.QUERY);
				if (assoc == null)
					throw new IOException("#QD015# (source id: " + sourceID + ")");
			}

			warnMissingConfiguration();

			DicomObject keys = queryDatasetCreator.create(patternPatient);

			if (logger.isDebugEnabled()) {
				logger.debug("patternPatient " + patternPatient + "\n" + "executeQuery keys\n" + keys);
			}
			
			String cuid = findInformationModel; // UID.StudyRootQueryRetrieveInformationModelFIND
												// /* "1.2.840.10008.5.1.4.1.2.2.1"
												// */;
			String tsuid = getTsUids()[0];

			if (logger.isTraceEnabled()) {
				logger.trace("Send Query Request using {}:\n{}",
						UIDDictionary.getDictionary().prompt(cuid), keys);
			}

			if (!cached) {
				// The same handler instance serves every query, so stopGracefully can cancel
				// whichever find is running.
				assoc.cfind(cuid, priority, keys, tsuid, getDimseRSPHandler());
				assoc.waitForDimseRSP();
			} else {
				replayDimseRspHistory(getDimseRSPHandler());
			}
			queryCount++;
			if (getRetrieveExceptions().size() > 0) {
				// Raised as InterruptedException only to reach the catch below, which appends
				// "#QD007#" and sourceID.
				throw new InterruptedException(getRetrieveExceptionMassages());
			}

		} catch (InterruptedException e) {
			throw new IOException(e.getMessage() + "\n#QD007#\n(source id:"
					+ sourceID + ")");
		} catch (java.lang.IllegalArgumentException ex) {
			throw new IOException("#QD006# (incorrect chars: "
					+ (ex.getMessage().replace('*', ' ')) + ")");
		} catch (IOException ex) {
			throw new IOException(ex.getMessage());
		} catch (Exception ex) {
			// Stored callback errors take precedence over the exception's own message.
			if (getRetrieveExceptions().size() > 0)
				throw new IOException(getRetrieveExceptionMassages()
						+ "\n#QD007#\n(source id:" + sourceID + ")");
			String msg = ex.getMessage();
			if (msg == null)
				msg = "";
			else
				msg = msg + "\n";
			throw new IOException("#QD005#\n" + msg + "(source id:" + sourceID
					+ ")");
		}

	}

	/**
	 * Only logs; with no limit level, handleResponsesLimit counts nothing and no response limit
	 * applies.
	 */
	private void warnMissingConfiguration() {
		if (limitLevel == null) {
			logger.warn("Missing <searchLimit> configuration using default values: "
						+ "[" + responseLimit + ", " + limitLevel + "] \n"
						+ "Add following configuration in ServerConfig configuration file (ie. serverConfig.xml or imsServerConfig.xml).\n"
						+ "    <searchLimit>\n"
						+ "        <responceCount>60</responceCount>\n"
						+ "        <responceLevel>STUDY</responceLevel>\n"
						+ "    </searchLimit>");
		}
	}

	/**
	 * Copies each recorded command and dataset again, so the changes handleDimseRsp makes don't
	 * reach the history and it can be replayed more than once; the association passed is null,
	 * which handleDimseRsp doesn't use.
	 */
	private void replayDimseRspHistory(DimseRSPHandler dimseRSPHandler) {
		for (DimseRSPCache dimseRSP : dimseRSPHistory) {

			DicomObject cmdCopy = null;
			if (dimseRSP.cmd != null) {
				cmdCopy = new BasicDicomObject();
				dimseRSP.cmd.copyTo(cmdCopy);
			}
			DicomObject dataCopy = null;
			if (dimseRSP.data != null) {
				dataCopy = new BasicDicomObject();
				dimseRSP.data.copyTo(dataCopy);
			}
			dimseRSPHandler.onDimseRSP(null, cmdCopy, dataCopy);
		}
	}

	public int getType() {
		return Types.QuerySource;
	}

	public boolean isSearchable() {
		// Any access mode except OFF allows searching.
		return cfg.getAccessMode() != AccessModeType.OFF;
	}

	public static String generateUniqKey(String aet, String host) {
		if (host.contains(".")) {
			return aet.toUpperCase() + "_" + host.replaceAll("\\.", "_").toUpperCase();
		} else if (host.contains(":")) {
			return aet.toUpperCase() + "_" + host.replaceAll(":", "_").toUpperCase();
		} else {
			return aet.toUpperCase() + "_" + host.toUpperCase();
		}
	}

	public String getName() {
		return cfg.getId();
	}

	/**
	 * Sets up one search or retrieve run. With a patient ID location tag configured, the pattern's
	 * patient ID is moved to that tag, matching the swap switchPatientID makes on responses. A
	 * responseLimit of 0 or less becomes Integer.MAX_VALUE, i.e. no limit. limitReached and cached
	 * are reset, so the next executeQuery sends a real query and records its responses.
	 */
	public void prepareToRun(PatternPatient patternPatient, SourceState workMode, int responseLimit,
			UserIdentity userIdentity, PatientDataLevelType limitLevel) {
		this.userIdentity = userIdentity;
		setSourceState(workMode);
		if (patientIdLocationTagNumber != null) {
			if(logger.isInfoEnabled()){
			logger.info("Moving PatientId to: "
					+ Integer.toHexString(patientIdLocationTagNumber));
			}
			this.patternPatient = patternPatient
					.movePatientIdToTag(patientIdLocationTagNumber);
		} else {
			this.patternPatient = patternPatient;
		}
		this.patternPatient.setParentSource(this);
		this.responseLimit = responseLimit;
		this.limitLevel = limitLevel;

		if (this.responseLimit <= 0) {
			this.responseLimit = Integer.MAX_VALUE;
		}

		this.limitReached = false;
		this.cached = false;
	}

	/**
	 * Prepares a C-STORE of a modified dataset; no response limit applies.
	 */
	public void prepareToModify(Dataset dataset, SourceState workMode,
			UserIdentity userIdentity) {
		this.userIdentity = userIdentity;
		setSourceState(workMode);
		this.dataset = dataset;
		this.responseLimit = Integer.MAX_VALUE;
	}

	/**
	 * Created on first use, so callers never get null.
	 */
	private TreeMap<String, Exception> getRetrieveExceptions() {
		if (retrieveExceptions == null)
			retrieveExceptions = new TreeMap<String, Exception>();
		return retrieveExceptions;
	}

	/**
	 * Static, so keys for message-less exceptions stay distinct across all sources: the first two
	 * give "ExceptionWithNoMessage 0" and "ExceptionWithNoMessage 1".
	 */
	private static long noMsgExceptionsCount = 0;

	/**
	 * A null exception or one without a message is stored under a numbered key; otherwise the
	 * message is the key, so an equal message replaces the earlier entry. Two specific system
	 * messages about a path or disk space are replaced by a disk space message naming the base
	 * directory, keeping the cause.
	 */
	public void addRetrieveException(Exception ex) {
		if (ex == null || ex.getMessage() == null) {
			logger.error("Got exception with empty message: " + ex);
			getRetrieveExceptions().put("ExceptionWithNoMessage " + noMsgExceptionsCount, ex);
			noMsgExceptionsCount++;
			return;
		}

		try {
			// Sztywne tlumaczenie komunikatu systemowego:
			if ((ex.getMessage().indexOf("System nie może odnaleźć określonej ścieżki") >= 0)
					|| (ex.getMessage().indexOf("Za mało miejsca na dysku") >= 0))
				ex = new Exception(
						"Za mało miejsca na dysku: " + filePathGenerator.getBaseDir(),
						ex.getCause());

			getRetrieveExceptions().put(ex.getMessage(), ex);
		} catch (Exception ex2) {
			logger.error("Exception when adding retrieve exception to map: " + ex2.toString());
		}
	}

	/**
	 * Joins up to ten messages in key order, one per line, and adds "..." when more remain: 12
	 * stored errors give ten lines plus "...", exactly ten give no "...".
	 */
	public String getRetrieveExceptionMassages() {
		int limit = 10;
		StringBuilder sb = new StringBuilder();
		Iterator<Exception> it = getRetrieveExceptions().values().iterator();
		while (it.hasNext() && (limit--) > 0)
			sb.append(it.next().getMessage()).append("\n");
		if (it.hasNext())
			sb.append("...").append("\n");
		return sb.toString();
	}

	/**
	 * Gives "AET@host:port[ON]", or "[OFF]" at the end when the source isn't searchable.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(cfg.getCalledAET()).append("@");
		sb.append(cfg.getCalledHost()).append(":");
		sb.append(cfg.getCalledPort());

		sb.append("[");
		if (isSearchable())
			sb.append("ON");
		else
			sb.append("OFF");
		sb.append("]");
		return sb.toString();
	}

	/**
	 * True only when the source is stopped, the UID matches the last retrieved study ignoring
	 * case, and the stop was at most 5000 ms ago: stopped at 10000, asked at 14000 gives true,
	 * asked at 16000 gives false. Blank UIDs and any exception give false.
	 */
	public boolean isJustStopped(String stuInsUID) {
		try {
			if (!isStopped())
				return false;
			if (stuInsUID == null || stuInsUID.trim().length() == 0)
				return false;
			if (!stuInsUID.equalsIgnoreCase(lastRetrievedStuInsUID))
				return false;

			if (System.currentTimeMillis() - 5000 <= lastStoppedTimestamp)
				return true;

			return false;
		} catch (Exception ex) {
			logger.warn("Problem in isJustStopped method: " + ex.toString());
		}
		return false;
	}

	/**
	 * The timestamp is what isJustStopped measures against; setStopped alone, as in afterSearch,
	 * leaves it unchanged.
	 */
	protected void setStoppedByInterruption() {
		setStopped(true);
		lastStoppedTimestamp = System.currentTimeMillis();
	}

	/**
	 * Searches from the parent study when there is one, else from the object, and skips everything
	 * when the object needs no search at that level and research is false. Otherwise it runs one
	 * multi-level query in OPTIMIZED mode or a recursive walk, closes with afterSearch, removes
	 * ignored data and recomputes the summary even on failure.
	 */
	public void grantGivenDicomDataSearched(DicomData objectToBeSearched,
			PatientDataLevelType requestedSearchLevel, boolean research)
					throws Exception {
		DicomData parentStudy = objectToBeSearched.getParentStudy();
		DicomData objectToSearch = (parentStudy != null) ? parentStudy
				: objectToBeSearched;
		try {
			if (!objectToSearch.isNeedToSearch(requestedSearchLevel)
					&& !research) {
				if (logger.isDebugEnabled())
					logger.debug("There is no need to search to "
							+ requestedSearchLevel + " for object: "
							+ objectToSearch);
				return;
			}

			if (logger.isDebugEnabled())
				logger.debug("grantSearched for  : " + getUniqueKey());
			
			beforeSearch();
			try {
				if (QueryModeType.OPTIMIZED.equals(cfg.getQueryMode())) {
					searchMultiLevel(objectToSearch, requestedSearchLevel, research);
				} else {
					searchRecursive(objectToSearch, requestedSearchLevel, research);
				}
			} finally {
				afterSearch();
			}
			IgnoringUtils.removeIgnoredData(getStudyList());
			IgnoringUtils.removeIgnoredData(cfg.getConstantQueryParams(), getStudyList());
			
		} catch (IOException ex) {
			throw ex;
		} catch (ConcurrentModificationException ex) {
			throw ex;
		} catch (Exception ex) {
			throw ex;
		} finally {
			objectToSearch.calculateSummary();
		}

	}
	
	private void searchRecursive(DicomData objectToBeSearched,
			PatientDataLevelType requestedSearchLevel,
			boolean research) throws IOException{
		// compareTo follows the enum's declaration order; an object past the requested level is
		// left alone.
		if (objectToBeSearched.getQueryLevel().compareTo(requestedSearchLevel) > 0) {
			return;
		} else if (objectToBeSearched.getChildsSize() == 0 || research) {
			PatternPatient patternPatient = objectToBeSearched
					.createPatternPatient(1);
			executeQuery(patternPatient, requestedSearchLevel);
		}
		
		if (objectToBeSearched.getQueryLevel() == requestedSearchLevel) {
			return;
		} 
		for (DicomData dd : objectToBeSearched) {
			if (logger.isDebugEnabled())
				logger.debug("searchRecursive for: " + dd.toString());
			searchRecursive(dd, requestedSearchLevel, research);
		}
	}
	
	/**
	 * Reaches the requested level with a single query by setting QueryRetrieveLevel, instead of
	 * one query per node.
	 */
	private void searchMultiLevel(DicomData objectToBeSearched,
			PatientDataLevelType requestedSearchLevel,
			boolean research) throws IOException {
		PatternPatient patternPatient = objectToBeSearched
				.createPatternPatient(1);
		patternPatient.setQueryRetrieveLevel(requestedSearchLevel);
		executeQuery(patternPatient, requestedSearchLevel);
	}

	/**
	 * Walks up parents while the object's retrieve level comes after retrieveResolution in enum
	 * order, so the result is at that level or an earlier one.
	 */
	public static DicomData getObjectToQRByRetrieveResolution(DicomData objectToBeRetrieved, PatientDataLevelType retrieveResolution) {
		DicomData objectToRetrieve = objectToBeRetrieved;

		while (objectToRetrieve.getRetrieveLevel().compareTo(retrieveResolution) > 0) {
			objectToRetrieve = objectToRetrieve.getParent();
		}
		return objectToRetrieve;
	}
	/**
	 * Frames mode retrieves the object at the retrieve resolution when forced or when something is
	 * missing; thumbs mode retrieves only first instances. Each retrieve sits between
	 * beforeRetrieve and afterRetrieve; on IOException handleStudyNotRestoredYet decides whether
	 * to rethrow, and the association is released and the summary recomputed either way. Other
	 * modes do nothing.
	 */
	public void grantGivenDicomDataRetrieved(DicomData objectToBeRetrieved,
			ThumbsOrFramesMode workMode, boolean forceRetrieve)
					throws Exception {

		DicomData objectToRetrieve = objectToBeRetrieved;
		switch (workMode) {
		case FramesMode:
			objectToRetrieve = getObjectToQRByRetrieveResolution(objectToBeRetrieved, getRetrieveResolution());

			if (forceRetrieve || objectToRetrieve.isNeedToRetrieveAll()) {
				try {
					beforeRetrieve();
					PatternPatient pp = objectToRetrieve
							.createPatternPatient(2);
					logger.info("Grant Retrieved at Frames mode with pp="
							+ pp.toString());
					executeRetrieve(pp);
					afterRetrieve();
				} catch (IOException ex) {
					boolean rethrow = handleStudyNotRestoredYet(objectToRetrieve, ex);
					if (rethrow)
						throw ex;
				} finally {
					objectToRetrieve.calculateSummary();
					releaseAssociation();
				}
			}

			break;
		case ThumbsMode:
			if (objectToRetrieve.isNeedToRetrieveFirst()) {
				try {
					beforeRetrieve();
					DicomData firstChild;
					// Before SERIES in enum order, the first instance of each child is retrieved
					// when it or its content is missing, and children without instance info are
					// skipped; otherwise the whole object is moved.
					if (objectToRetrieve.getRetrieveLevel().compareTo(
							PatientDataLevelType.SERIES) < 0) {
						for (DicomData dd : objectToRetrieve) {
							firstChild = dd;

							Instance i = firstChild.getFirstInstance();
							if (i == null) {
								logger.debug("Wanted to retrieve first, but info about insatnce is missing");
								continue;
							}
							if (i.isNeedToRetrieveAllRecursive()) {
								PatternPatient pp = i.createPatternPatient(2);

								logger.info("Grant Retrieved at Thumbs mode with pp="
										+ pp.toString());
								executeRetrieve(pp);
							}
						}
					} else {
						{
							PatternPatient pp = objectToRetrieve
									.createPatternPatient(2);
							logger.info("Grant Retrieved at Thumbs mode with pp="
									+ pp.toString());
							executeRetrieve(pp);
						}
					}
					afterRetrieve();
				} catch (IOException ex) {
					boolean rethrow = handleStudyNotRestoredYet(objectToRetrieve, ex);
					if (rethrow)
						throw ex;
				} finally {
					objectToRetrieve.calculateSummary();
					releaseAssociation();
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Counts retrieve errors per StudyInstanceUID for handleStudyNotRestoredYet.
	 */
	Map<String, Integer> studiesToRetrieveErrorsNumberMap = new HashMap<String, Integer>();

	/**
	 * Returns whether the caller rethrows. Errors are counted per study: the first and second
	 * store 1 and 2 and rethrow, the third removes the entry and returns false, so a fourth starts
	 * again at 1. On the first two, a study whose availability is set and not ONLINE throws
	 * NotOnlineAvailabilityException instead. Without a parent study the error is always rethrown.
	 */
	protected boolean handleStudyNotRestoredYet(DicomData objectToRetrieve,
			IOException ex) {
		Study s = objectToRetrieve.getParentStudy();

		if (s != null) {
			String stuInsUID = s.getStuInsUID();
			Integer errorCountForStudy = studiesToRetrieveErrorsNumberMap
					.get(stuInsUID);

			if (errorCountForStudy == null)
				studiesToRetrieveErrorsNumberMap.put(stuInsUID, 1);
			else if (errorCountForStudy > 1) {
				// the error for this study is no longer rethrown
				studiesToRetrieveErrorsNumberMap.remove(stuInsUID);
				return false;
			} else
				studiesToRetrieveErrorsNumberMap.put(stuInsUID, errorCountForStudy + 1);
			
			if (!DicomData.InstanceAvailability.ONLINE.equals(s.getInstanceAvailabilityEnum()) 
					&& s.getInstanceAvailabilityEnum() != null) {
				try {
					logger.warn("Throwing " + NotOnlineAvailabilityException.class.getSimpleName()
							+ " based on InstanceAvailability: " 
							+ s.getInstanceAvailabilityEnum() + " from: " + s + " objectToRetrieve: " + objectToRetrieve);
				} catch (Throwable t) {
					// logging must not prevent the exception below
				}
				throw new NotOnlineAvailabilityException("#QD020#\n#QD018#\n" + s, ex);
			}
		}
		return true;
	}

	/**
	 * Called per stored file during a retrieve; afterRetrieve logs the total.
	 */
	public void incrementFilesStoredByRetrieve() {
		++filesStoredByRetrieve;
	}

	public int getFilesStoredByRetrieve() {
		return filesStoredByRetrieve;
	}

	public QueryModeType getQueryMode() {
		return cfg.getQueryMode();
	}

	public boolean isRetrieveWasCanceled() {
		return retrieveWasCanceled;
	}

	public void setRetrieveWasCanceled(boolean retrieveWasCanceled) {
		this.retrieveWasCanceled = retrieveWasCanceled;
	}

	public void setCurrentSearchLevel(PatientDataLevelType currentSearchLevel) {
		this.currentSearchLevel = currentSearchLevel;
	}

	public PatientDataLevelType getCurrentSearchLevel() {
		return this.currentSearchLevel;
	}

	public void setCurrentRetrieveResolution(PatientDataLevelType currentRetrieveResolution) {
		this.currentRetrieveResolution = currentRetrieveResolution;
	}

	public PatientDataLevelType getCurrentRetrieveResolution() {
		return this.currentRetrieveResolution;
	}

	public List<String> getTagsForCompare() {
		return tagsForCompare;
	}

	public void setTagsForCompare(List<String> tagsForCompare) {
		this.tagsForCompare = tagsForCompare;
	}

	public DimseRspListener getDimseRspListener() {
		return dimseRspListener;
	}

	public void setDimseRspListener(DimseRspListenerImpl dimseRspListener) {
		this.dimseRspListener = dimseRspListener;
	}

	/**
	 * Sets or clears the temporary search-localized setting in the configuration; setting a value
	 * while another is already set throws ConcurrentModificationException, and passing null clears
	 * it.
	 */
	public void overrideSearchLocalized(Boolean searchLocalizedTemporarySetting) {
		if (cfg.getSearchLocalizedTemporarySetting() != null
				&& searchLocalizedTemporarySetting != null) {
			throw new ConcurrentModificationException();
		}
		this.cfg.setSearchLocalizedTemporarySetting(
				searchLocalizedTemporarySetting);
	}

	public QueryRetrieveMonitor getQueryRetrieveMonitor() {
		return queryRetrieveMonitor;
	}

	public String getMainProgressId() {
		return mainProgressId;
	}

	public String getSubProgressId() {
		return subProgressId;
	}

	/**
	 * Host of the remote connection, as set from the configuration in init.
	 */
	public String getHostname() {
		return remoteConn.getHostname();
	}

}
