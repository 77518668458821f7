package pl.com.norsalix.med.pacsData.Query;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.Device;
import org.dcm4che2.net.DimseRSPHandler;
import org.dcm4che2.net.NetworkApplicationEntity;
import org.dcm4che2.net.NetworkConnection;
import org.dcm4che2.net.NewThreadExecutor;
import org.dcm4che2.net.TransferCapability;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.norsalix.exhibeon.configuration.jaxb.DescriptionStatusSettingsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.exhibeon.configuration.jaxb.TagToRead;
import pl.com.norsalix.med.epc.PacsConfigTypeValidated;
import pl.com.norsalix.med.epc.ReadyReporter;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.utilities.DiskManager;
import pl.com.norsalix.med.pacsData.utilities.FilePathGenerator;

public class DescriptionStatusQuerySource extends QuerySource {

	/**
	 * Shared by all instances; a cached pool makes threads as chunk tasks arrive and reuses idle
	 * ones.
	 */
	private static ExecutorService executorService = Executors.newCachedThreadPool();;
	private static final long serialVersionUID = 1825021097648931199L;
	public static final Logger LOGGER = LoggerFactory.getLogger(DescriptionStatusQuerySource.class);

	/**
	 * Opened lazily by grantMWLAssociation and reused while isAssociationEstablished reports it
	 * live; null after three failed attempts.
	 */
	protected transient Association assocMWL = null;
	private transient NetworkApplicationEntity remoteAEMWL;
	private transient NewThreadExecutor executorMWL;
	private transient NetworkApplicationEntity aeMWL;
	private transient NetworkConnection connMwl;
	private transient NetworkConnection remoteConnMWL;
	private transient Device deviceMWL;

	/**
	 * Results of the current executeQuery, keyed by study UID. HTTP tasks write it concurrently
	 * through the synchronized addToDescriptionStatusEntries, and executeQuery clears it at the
	 * end.
	 */
	private transient Map<String, DescriptionStatusEntry> descriptionStatusEntriesForStudies = new HashMap<String, DescriptionStatusEntry>();
	/**
	 * Configured tags that have a REST parameter name, keyed by the tag parsed as hex; the int
	 * cast turns values above the int range negative, as with the negative constants used below.
	 */
	private transient Map<Integer, TagToRead> tagsToRest = new HashMap<Integer, TagToRead>();
	/**
	 * REST parameter names in configuration order; the positions in this list are what
	 * usedDetalesOrder stores.
	 */
	private transient List<String> restParamsOrder = new ArrayList<String>();
	private transient Map<String, TagToRead> restToTag = new HashMap<String, TagToRead>();
	/**
	 * Set only in DICOM mode: each configured tag path is split on backslashes into hex-parsed
	 * ints, so "10\1F" becomes {16, 31}.
	 */
	private transient int[][] tagsToread;
	private transient DescriptionStatusSettingsType settings;
	private transient boolean readUsingDicom = false;

	/**
	 * Scheduled procedure step attributes sent with null values in the C-FIND keys, so the
	 * worklist returns them.
	 */
	private static final int[] SPS_RETURN_KEYS = { Tag.Modality, Tag.RequestedContrastAgent, Tag.ScheduledStationAETitle,
		Tag.ScheduledProcedureStepStartDate, Tag.ScheduledProcedureStepStartTime, Tag.ScheduledPerformingPhysicianName,
		Tag.ScheduledProcedureStepDescription, Tag.ScheduledProcedureStepID, Tag.ScheduledStationName,
		Tag.ScheduledProcedureStepLocation, Tag.PreMedication, Tag.ScheduledProcedureStepStatus };

	public DescriptionStatusQuerySource(String key, PacsConfigTypeValidated cfg, String callingAet, ReadyReporter readyReporter, FilePathGenerator filePathGenerator,
			DiskManager diskManager) {
		super(key, cfg, callingAet, readyReporter, filePathGenerator, diskManager);
		List<TagToRead> tagsToRead = cfg.getDescriptionStatusSettingsType().getTagToRead();
		if (cfg.getDescriptionStatusSettingsType().getStatusSourceUrl().startsWith("dicom://")) {
			readUsingDicom = true;
			// Builds the network objects only; the association itself is opened on the first
			// query.
			initMWL(false);
			tagsToread = new int[tagsToRead.size()][];
			for (int i = 0; i < tagsToread.length; i++) {
				String[] tagsPath = tagsToRead.get(i).getTag().split("\\\\");
				int[] path = new int[tagsPath.length];
				for (int j = 0; j < tagsPath.length; j++) {
					path[j] = Integer.parseInt(tagsPath[j], 16);
				}
				tagsToread[i] = path;
			}
		} else {
			// settings is only assigned in this branch, and createBaseUrl reads its status URL, so
			// that URL is used only in HTTP mode.
			settings = cfg.getDescriptionStatusSettingsType();
			if (tagsToRest.isEmpty()) {
				for (int i = 0; i < tagsToRead.size(); i++) {
					TagToRead tagToRead = tagsToRead.get(i);
					if (!tagToRead.getRestParamName().isEmpty()) {
						tagsToRest.put((int) Long.parseLong(tagToRead.getTag(), 16), tagToRead);
					}
				}
			}
			// Tags without a REST name are left out of both restToTag and restParamsOrder, so they
			// never appear in a request.
			for (int i = 0; i < tagsToRead.size(); i++) {
				TagToRead tagToRead = tagsToRead.get(i);
				if (!tagToRead.getRestParamName().isEmpty()) {
					restToTag.put(tagToRead.getRestParamName(), tagToRead);
					restParamsOrder.add(tagToRead.getRestParamName());
				}

			}
		}
	}

	/**
	 * The local entity initiates associations under callingAet, and every timeout comes from cfg.
	 */
	private void initMWL(boolean disableSsl) {
		connMwl = new NetworkConnection();
		connMwl.setRequestTimeout(cfg.getRqTimeout());
		connMwl.setAcceptTimeout(cfg.getAcTimeout());
		connMwl.setReleaseTimeout(cfg.getAcTimeout());
		connMwl.setConnectTimeout(cfg.getAcTimeout());
		aeMWL = new NetworkApplicationEntity();
		aeMWL.setNetworkConnection(connMwl);
		aeMWL.setAETitle(callingAet);
		aeMWL.setAssociationInitiator(true);
		aeMWL.setDimseRspTimeout(cfg.getDimseTimeout());
		aeMWL.setRetrieveRspTimeout(cfg.getDimseTimeout());
		aeMWL.setIdleTimeout(cfg.getDimseTimeout());
		executorMWL = new NewThreadExecutor("mwl_" + callingAet + "->" + cfg.getCalledAET());
		remoteConnMWL = new NetworkConnection();
		String[] urlDicomParts = cfg.getDescriptionStatusSettingsType().getStatusSourceUrl().split("://|@|:");
		remoteConnMWL.setPort(Integer.parseInt(urlDicomParts[3]));
		remoteConnMWL.setHostname(urlDicomParts[2]);
		remoteConnMWL.setRequestTimeout(cfg.getRqTimeout());
		remoteConnMWL.setAcceptTimeout(cfg.getAcTimeout());
		remoteConnMWL.setReleaseTimeout(cfg.getAcTimeout());
		remoteConnMWL.setConnectTimeout(cfg.getAcTimeout());
		remoteAEMWL = new NetworkApplicationEntity();
		remoteAEMWL.setInstalled(true);
		remoteAEMWL.setAssociationAcceptor(true);
		remoteAEMWL.setNetworkConnection(new NetworkConnection[] { remoteConnMWL });
		remoteAEMWL.setAETitle(urlDicomParts[1]);
		remoteAEMWL.setNetworkConnection(remoteConnMWL);
		remoteAEMWL.setDimseRspTimeout(cfg.getDimseTimeout());
		remoteAEMWL.setRetrieveRspTimeout(cfg.getDimseTimeout());
		remoteAEMWL.setIdleTimeout(cfg.getDimseTimeout());
		// The device ties the local entity and its connection together under callingAet.
		deviceMWL = new Device(callingAet);
		deviceMWL.setNetworkApplicationEntity(aeMWL);
		deviceMWL.setNetworkConnection(connMwl);
	}

	@Override
	public void executeQuery(PatternPatient patternPatient, PatientDataLevelType recursiveLevelDeepness) throws IOException {
		// The inherited query fills the study list first; status data is only merged into those
		// studies.
		super.executeQuery(patternPatient, recursiveLevelDeepness);
		ArrayList<Study> studies = getStudyList();
		if ((studies == null) || (studies.isEmpty())) {
			LOGGER.warn("Studies is empty");
			return;
		}
		if (readUsingDicom) {
			executeMwlCfind(patternPatient, recursiveLevelDeepness);
		} else {
			// Studies are fetched in chunks of 100. For example, 250 studies give ceil(2.5) = 3
			// chunks: [0,100), [100,200) and [200,250).
			int partSize = 100;
			int partCount = (int) Math.ceil((studies.size() / (partSize * 1.0)));
			// One latch count per chunk; each task counts down in finally, so await returns even
			// when a request fails.
			CountDownLatch countDownLatch = new CountDownLatch(partCount);
			for (int part = 0; part < partCount; part++) {
				// each request gets its own order of requested details
				List<Integer> usedDetelesOrder = new ArrayList<Integer>();
				int startIndex = partSize * part;
				int endIndex = startIndex + partSize;
				if (endIndex > studies.size()) {
					endIndex = studies.size();
				}
				List<Study> studiesSubList = studies.subList(startIndex, endIndex);
				executorService.execute(createStatusReadingTask(usedDetelesOrder, studiesSubList, countDownLatch));
			}
			try {
				// Blocks until every chunk task has finished; an interrupt is only logged, and
				// merging goes on with whatever was recorded.
				countDownLatch.await();
			} catch (InterruptedException e) {
				LOGGER.error("", e);
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("studies.size() " + studies.size() + " tagsToread " + Arrays.toString(tagsToread));
		}
		for (Study study : studies) {
			// Entries are looked up by the study UID with dots removed, the same form the HTTP
			// filter sends and the worklist handler stores.
			DescriptionStatusEntry entry = descriptionStatusEntriesForStudies.get(study.getStuInsUID().replaceAll("\\.", ""));
			if (entry != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("entry != null " + study.getAccNum());
				}
				HashMap<Integer, String> datasetMapForStudy = study.getDatasetMap();
				List<DescriptionStatusPart> descriptionStatusPart = entry.getDescriptionStatusesForStudy();
				// Replaces the study's description ids with the idZ of each part, in part order.
				fillScriberStudyDescriptionIds(study, descriptionStatusPart);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("descriptionStatusPart size " + descriptionStatusPart.size() + descriptionStatusPart + " study.getAccNum() " + study.getAccNum());
				}
				// values of the same tag from several parts are joined with a backslash
				Map<Integer, String> tempMap = new HashMap<Integer, String>();
				for (DescriptionStatusPart response : descriptionStatusPart) {
					Map<Integer, String> datasetDcm = response.getDatasetDcm();
					for (Iterator<Map.Entry<Integer, String>> iterator = datasetDcm.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry<Integer, String> next = iterator.next();
						if (tempMap.get(next.getKey()) == null) {
							tempMap.put(next.getKey(), next.getValue());
						} else {
							// For example, a tag that is "IN_PROGRESS" in one part and "COMPLETED"
							// in another ends up as "IN_PROGRESS\COMPLETED".
							tempMap.put(next.getKey(), tempMap.get(next.getKey()) + "\\" + next.getValue());
						}
					}
				}
				// putAll overwrites any values the base query stored under the same tags.
				datasetMapForStudy.putAll(tempMap);
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("entry == null " + study.getAccNum() + " patName" + " " +study.getParent().getPatName());
				}
			}
		}
		// Cleared so that a later query starts without this query's entries.
		descriptionStatusEntriesForStudies.clear();
	}

	/**
	 * createBaseUrl fills usedDetelesOrder and addToDescriptionStatusEntries then reads it, so
	 * each task needs its own list.
	 */
	private Runnable createStatusReadingTask(List<Integer> usedDetelesOrder, List<Study> studiesSubList, CountDownLatch countDownLatch) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					URL url = createBaseUrl(studiesSubList, usedDetelesOrder);
					// createBaseUrl returns null only for an empty chunk; nothing is requested
					// then, but finally still counts the latch down.
					if (url != null) {
						URLConnection connection = url.openConnection();
						// try-with-resources closes the stream even if parsing fails.
						try (InputStream is = connection.getInputStream()) {
							List<DescriptionStatusPart> responses = parseDescriptionsXml(is);
							addToDescriptionStatusEntries(responses, usedDetelesOrder);
						}
					}
				} catch (IOException e) {
					LOGGER.error("", e);
				} finally {
					countDownLatch.countDown();
				}
			};
		};
	}

	/**
	 * Sets the study's description ids to the parts' idZ values in list order; an empty list gives
	 * an empty array.
	 */
	public void fillScriberStudyDescriptionIds(Study study, List<DescriptionStatusPart> descriptionStatusPart) {
		String[] curent = study.getScriberStudyDescriptionIds();
		curent = new String[descriptionStatusPart.size()];
		for (int j = 0; j < descriptionStatusPart.size(); j++) {
			curent[j] = descriptionStatusPart.get(j).idZ;
		}
		study.setScriberStudyDescriptionIds(curent);
	}

	/**
	 * Synchronized because chunk tasks call it concurrently and share the HashMap of entries.
	 */
	protected synchronized void addToDescriptionStatusEntries(List<DescriptionStatusPart> responses, List<Integer> usedDetelesOrder) {
		// Finds where the accession number, performing physician and study UID values sit in each
		// part's dl list, by their position among the details this request asked for.
		int accNumPosInDL = findIndexInDLForTag(usedDetelesOrder, 524368);
		int performingPhysicianNameNumPosInDL = findIndexInDLForTag(usedDetelesOrder, 528464);
		int stuInsUidPosInDL = findIndexInDLForTag(usedDetelesOrder, -4194340);
		for (int i = 0; i < responses.size(); i++) {
			DescriptionStatusPart responsePart = responses.get(i);
			String accNumValue = responsePart.dl.get(accNumPosInDL);
			String performingPhysicianName = responsePart.dl.get(performingPhysicianNameNumPosInDL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("accNumValue " + accNumValue);
			}
			String stuInsUidValue = responsePart.dl.get(stuInsUidPosInDL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("stuInsUidValue " + stuInsUidValue);
			}
			// Parts for the same study UID, from one response or several, collect in one entry
			// keyed by the dl value as returned.
			DescriptionStatusEntry mwlEntry = descriptionStatusEntriesForStudies.get(stuInsUidValue);
			if (mwlEntry == null) {
				mwlEntry = new DescriptionStatusEntry();
				descriptionStatusEntriesForStudies.put(stuInsUidValue, mwlEntry);
			}
			mwlEntry.addDescriptionStatusPart(responsePart);
			Map<Integer, String> datasetDcm = new HashMap<Integer, String>();

			String status = responsePart.st;
			// Each part gets its own dataset: the mapped status, the two detail values, and idZ,
			// pk, db and dt under four fixed keys; executeQuery later joins these across parts.
			datasetDcm.put(Tag.ScheduledProcedureStepStatus, foreignToLocalProcedureStepStatus(status));
			datasetDcm.put(524368, accNumValue);
			datasetDcm.put(528464, performingPhysicianName);

			datasetDcm.put(-4194336, responsePart.idZ);
			datasetDcm.put(-4194337, responsePart.pk);
			datasetDcm.put(-4194338, responsePart.db);
			datasetDcm.put(-4194339, responsePart.dt);
			responsePart.setDatasetDcm(datasetDcm);
		}
	}

	// maps the external system's status to the local procedure step status; unknown values count as completed
	public static String foreignToLocalProcedureStepStatus(String foreignStepStatus) {
		if ("OTWARTY".equals(foreignStepStatus)) {
			return "IN_PROGRESS";
		} else if ("DOPRZEPISANIA".equals(foreignStepStatus)) {
			return "COMPLETED";
		} else {
			return "COMPLETED";
		}

	}

	/**
	 * Walks the requested details in order and returns the position j of the first one whose
	 * configured tag, parsed as hex and cast to int, equals tagNum, or -1 when none does. For
	 * example, usedDetalesOrder [0, 1] with tagNum configured for restParamsOrder[1] returns 1.
	 */
	public int findIndexInDLForTag(List<Integer> usedDetalesOrder, int tagNum) {
		int accNumPosInDL = -1;
		for (int j = 0; j < usedDetalesOrder.size(); j++) {
			String restParamName = restParamsOrder.get(usedDetalesOrder.get(j));
			TagToRead tagCfg = restToTag.get(restParamName);
			if ((int) Long.parseLong(tagCfg.getTag(), 16) == tagNum) {
				accNumPosInDL = j;
				break;
			}
		}
		return accNumPosInDL;
	}

	/**
	 * Reads the XML with StAX: each "wk" element starts a new part, text inside pk, idZ, db, dt or
	 * st sets that field, and each dl adds one entry to the part's list.
	 */
	public static List<DescriptionStatusPart> parseDescriptionsXml(InputStream is) {

		List<DescriptionStatusPart> responses = new ArrayList<DescriptionStatusPart>();
		try {

			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// DTDs and external entities are switched off before the response is read.
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// Coalescing delivers each element's text as one characters event, so one dl value
			// never turns into several list entries.
			inputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
			XMLEventReader eventReader = inputFactory.createXMLEventReader(is);
			DescriptionStatusPart currentRestResponsePart = null;

			String currentElement = null;
			boolean wereCharacters = false;
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();
				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					String elementName = startElement.getName().getLocalPart();
					currentElement = elementName;
					wereCharacters = false;
					if (elementName.equals("wk")) {
						currentRestResponsePart = new DescriptionStatusPart();
						responses.add(currentRestResponsePart);
					}
				} else if (event.isCharacters()) {
					String data = event.asCharacters().getData();
					wereCharacters = true;
					if ("pk".equals(currentElement)) {
						currentRestResponsePart.pk = data;
					} else if ("idZ".equals(currentElement)) {
						currentRestResponsePart.idZ = data;
					} else if ("db".equals(currentElement)) {
						currentRestResponsePart.db = data;
					} else if ("dt".equals(currentElement)) {
						currentRestResponsePart.dt = data;
					} else if ("st".equals(currentElement)) {
						currentRestResponsePart.st = data;
					} else if ("dl".equals(currentElement)) {
						currentRestResponsePart.dl.add(data);
					}
				} else if (event.isEndElement()) {
					// an empty "dl" element still takes up a position
					if (!wereCharacters && "dl".equals(currentElement)) {
						currentRestResponsePart.dl.add("");
					}
					// Resetting here means whitespace between elements is not assigned to any
					// field.
					currentElement = null;
					wereCharacters = false;

				}

			}
		} catch (XMLStreamException e) {
			// On a parse error, the parts read so far are still returned.
			LOGGER.error("", e);
		}
		return responses;
	}

	/**
	 * Opens or reuses the worklist association, sends one C-FIND built from the patient pattern,
	 * and stores each response that has a study UID as an entry.
	 */
	public void executeMwlCfind(PatternPatient patternPatient, PatientDataLevelType recursiveLevelDeepness) {
		grantMWLAssociation(getTransferCapabilities(), DicomCommandType.QUERY);
		if (assocMWL == null) {
			// Reached when three connection attempts all failed.
			throw new RuntimeException("#QD015# (source id: " + sourceID + "_MWL)");
		} else {
			DicomObject keys = queryDatasetCreator.createPatternDataset(patternPatient, false);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(new StringBuilder().append("patternPatient ").append(patternPatient).append("\n").append("executeQuery keys\n").append(keys).toString());
			}

			// Uses the first configured transfer syntax and priority 0.
			String tsuid = getTsUids()[0];
			int priority = 0;
			try {
				DicomObject spsKeys = new BasicDicomObject();

				// Empty sequence items and null attributes act as return keys, asking the worklist
				// to send those values back for each match.
				keys.putNestedDicomObject(Tag.RequestedProcedureCodeSequence, new BasicDicomObject());
				keys.putNestedDicomObject(Tag.ScheduledProcedureStepSequence, spsKeys);
				for (int i : SPS_RETURN_KEYS)
					spsKeys.putNull(i, null);
				spsKeys.putNestedDicomObject(Tag.ScheduledProtocolCodeSequence, new BasicDicomObject());
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("mwl keys\n" + keys);
				}
				assocMWL.cfind("1.2.840.10008.5.1.4.31", priority, keys, tsuid, new DimseRSPHandler() {
					@Override
					public void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
						if (data != null) {
							String stuInsUid = data.getString(Tag.StudyInstanceUID, "");
							if (!stuInsUid.isEmpty()) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("put mwl " + stuInsUid + " data\n" + data);
								}
								// Stored with the dots removed to match the lookup in
								// executeQuery; a later response for the same study replaces the
								// earlier one.
								descriptionStatusEntriesForStudies.put(stuInsUid.replaceAll("\\.", ""), new DescriptionStatusEntry(data, System.currentTimeMillis()));
							}
						}
					}
				});
				// Blocks until the responses have arrived; any exception from cfind or the wait is
				// logged and keeps the entries gathered so far.
				assocMWL.waitForDimseRSP();
			} catch (Exception e) {
				LOGGER.error("", e);
			}

		}
	}

	/**
	 * Keeps a live association; otherwise tries up to three times to connect and leaves assocMWL
	 * null if all attempts fail.
	 */
	protected void grantMWLAssociation(TransferCapability[] transferCapabilities, DicomCommandType cmdType) {
		if (isAssociationEstablished(assocMWL)) {
			LOGGER.debug("Association already established");
			return;
		}
		int limit = 3;
		for (int i = 0; i < limit; i++) {
			LOGGER.debug("Connecting...(try " + (i + 1) + ")");
			assocMWL = initMWLAssociation(transferCapabilities);
			if (isAssociationEstablished(assocMWL)) {
				LOGGER.info("Connected [" + cmdType + "]. New connection: " + assocMWL.toString());
				return;
			}
		}
		LOGGER.warn("#QD009# Nieudane polaczenie");
		this.assocMWL = null;
	}

	/**
	 * Returns the association only when it is ready for data transfer; otherwise, or on any
	 * exception, returns null so the caller tries again.
	 */
	private Association initMWLAssociation(TransferCapability[] transferCapabilities) {
		Association assoc;
		try {
			if (LOGGER.isDebugEnabled()) {
				if (isSslEnabled()) {
					LOGGER.debug("Will initialise association with SSL to : " + remoteAEMWL.toString());
				} else {
					LOGGER.debug("Will initialise association without SSL to : " + remoteAEMWL.toString());
				}
			}
			aeMWL.setTransferCapability(transferCapabilities);
			assoc = aeMWL.connect(remoteAEMWL, executorMWL);
			if (!assoc.isReadyForDataTransfer()) {
				return null;
			}
			return (assoc);
		} catch (Exception ex) {
			LOGGER.error("#QD008# (exeption message:" + ex.toString() + ")", ex);
			return null;
		}
	}

	/**
	 * Builds the status request for one chunk and records in usedDetalesOrder which
	 * restParamsOrder positions were requested as details, in URL order.
	 */
	public URL createBaseUrl(List<Study> studies, List<Integer> usedDetalesOrder) {
		if (studies == null || studies.isEmpty()) {
			return null;
		}
		try {

			Map<String, String> restQueryParams = new HashMap<String, String>();
			List<String> warnTags = new ArrayList<String>();
			Map<String, String> restQuerParamsDetale = new HashMap<String, String>();

			// The filter puts every study UID, dots removed, after a fixed prefix, separated by
			// spaces, and is URL-encoded as a single filtr value.
			String queryPart = "badanie:###1##2#3 ";
			for (Study study : studies) {
				String stuInsUID = study.getStuInsUID();
				if (stuInsUID == null || stuInsUID.isEmpty()) {
					LOGGER.warn("StuInsUID is empty ");
					// Falls back to the StudyInstanceUID property when the field is empty.
					stuInsUID = study.getPropertyByTag(Tag.StudyInstanceUID);
				}
				queryPart = queryPart + stuInsUID.replaceAll("\\.", "") + " ";
			}

			restQueryParams.put("badanie", "filtr=" + URLEncoder.encode(queryPart.trim(), "UTF-8"));
			restQuerParamsDetale.put("badanie", "detale=badanie");
			// The study detail is always requested; any other configured tag is requested only
			// when its ask flag is true.
			for (TagToRead tagToRead : tagsToRest.values()) {
				Boolean isAsk = tagToRead.isAsk();
				String restParamName = tagToRead.getRestParamName();
				if (isAsk != null && isAsk) {
					restQuerParamsDetale.put(restParamName, "detale=" + restParamName);
				}

			}
			if (!warnTags.isEmpty()) {
				LOGGER.warn("Brak konfiguracji dla tagow " + warnTags);
			}
			List<String> notEmptyUrlParts = new ArrayList<String>();
			// Only names in restParamsOrder reach the URL, so the filtr part appears only if
			// "badanie" is configured with a REST name.
			for (int i = 0; i < restParamsOrder.size(); i++) {
				String partStr = restQueryParams.get(restParamsOrder.get(i));
				if (partStr != null && !partStr.isEmpty()) {
					notEmptyUrlParts.add(partStr);
					if (partStr.startsWith("detale=")) {
						throw new RuntimeException("nieoczekiwane detale");
					}
				}

			}
			// the order of requested details determines the positions of "dl" values in the response
			for (int i = 0; i < restParamsOrder.size(); i++) {
				String partStr = restQuerParamsDetale.get(restParamsOrder.get(i));
				if (partStr != null && !partStr.isEmpty()) {
					notEmptyUrlParts.add(partStr);
					if (partStr.startsWith("detale=")) {
						// For example, restParamsOrder [a, badanie, b] with only a asked gives
						// filtr=...&detale=a&detale=badanie and usedDetalesOrder [0, 1].
						usedDetalesOrder.add(i);
					}
				}
			}
			StringBuilder sb = new StringBuilder();

			// Joins the parts with '&' and no trailing separator; with no parts, nothing follows
			// the '?'.
			for (int i = 0; i < notEmptyUrlParts.size() - 1; i++) {
				sb.append(notEmptyUrlParts.get(i));
				sb.append("&");

			}
			int lastElementIndex = notEmptyUrlParts.size() - 1;
			if (lastElementIndex > -1) {

				sb.append(notEmptyUrlParts.get(lastElementIndex));
			}
			URI uri = new URI(settings.getStatusSourceUrl() + "?" + sb.toString());
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Description status url " + uri.toString());
			}
			return uri.toURL();
		} catch (Exception e) {
			// Any failure, including a bad URI, is rethrown unchecked; in a chunk task this passes
			// the IOException handler, but finally still counts the latch down.
			throw new RuntimeException("", e);
		}
	}
}
