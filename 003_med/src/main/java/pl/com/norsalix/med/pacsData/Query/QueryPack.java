/*
 * Holds the configured PACS query sources and runs patient queries against them in parallel on one
 * shared thread pool. Each source is stored in three maps: by an IP-based key, by a hostname-based
 * key and by its lower-cased called AE title. queryAllOrGivenConfiguredQs takes a query through
 * these steps. It prepares and submits each chosen source, waits for all of them, removes studies
 * from central sources when a linked local source also has them, re-queries once with
 * searchLocalized overridden if nothing was found, and stores the response history in QueryCache
 * when an expiration is configured. Incoming associations are matched back to a source by
 * findSourceByAssociation, which tries several keys in turn and caches each hit.
 */
package pl.com.norsalix.med.pacsData.Query;

import com.neppert.MultiTreeMap;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.naming.OperationNotSupportedException;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.dcm4che.data.Dataset;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.norsalix.exhibeon.configuration.jaxb.DicomServerConfig;
import pl.com.norsalix.exhibeon.configuration.jaxb.PacsConfigType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PacsesCollaborationSettingsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.epc.PacsConfigTypeValidated;
import pl.com.norsalix.med.epc.ReadyReporter;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Pack;
import pl.com.norsalix.med.pacsData.Source;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.statusMonitor.QueryRetrieveMonitor;
import pl.com.norsalix.med.pacsData.utilities.DiskManager;
import pl.com.norsalix.med.pacsData.utilities.FilePathGenerator;
import pl.com.norsalix.med.pacsData.utilities.StoppableRunnable;
import pl.com.norsalix.med.utils.BeanUtils;
import pl.com.norsalix.med.utils.LRUCache;
import pl.com.norsalix.med.utils.Utils;

import org.apache.commons.lang3.NotImplementedException;

public class QueryPack extends Pack implements StoppableRunnable {
	/**
	 * Read from a system property and passed to QueryCache.put as seconds; with the default 0,
	 * query results are never written to the cache.
	 */
	private static final long HIGH_LEVEL_QUERY_EXPIRATION = Long.getLong("highLevelQueryExpiration", 0);
	private static final long SERIES_LEVEL_QUERY_EXPIRATION = Long.getLong("seriesLevelQueryExpiration", 0);
	private static final long serialVersionUID = -5031182363193687514L;
	/**
	 * Core and maximum size are both the processor count, and the queue is unbounded, so extra
	 * query tasks wait in the queue instead of starting new threads. The pool is static and shared
	 * by every QueryPack; the constructors let idle core threads die after the 120000 ms
	 * keep-alive.
	 */
	private static final ThreadPoolExecutor QUERY_PACK_EXECUTOR_SERVICE = new ThreadPoolExecutor(
			BeanUtils.mBeanGetAvailableProcessors(), BeanUtils.mBeanGetAvailableProcessors(), 120000,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new BasicThreadFactory.Builder()
					.namingPattern("QueryPackThread-%d").priority(Thread.MAX_PRIORITY).build());

	/**
	 * All three maps point at the same QuerySource objects; only the keys differ, and each key is
	 * built in createAndAddOrReturnExistingQS.
	 */
	private HashMap<String, QuerySource> sourcesByIp;
	private HashMap<String, QuerySource> sourcesByHostname;
	private HashMap<String, QuerySource> sourcesByAEtitle;

	// guards against repeating the searchLocalized re-query recursively
	private boolean researchDone;

	public static final Logger logger = LoggerFactory.getLogger(QueryPack.class);

	/**
	 * Keyed by Association.hashCode(), holding up to 10 entries, so that repeated files on one
	 * association skip the DNS-based lookup in findSourceByAssociation.
	 */
	private Map<Integer, QuerySource> associationToQuerySourceCache;

	/**
	 * Builds a placeholder pack with the fixed keys "EmptyQueryPack"; only sourcesByIp is created
	 * here.
	 */
	private QueryPack() {
		QUERY_PACK_EXECUTOR_SERVICE.allowCoreThreadTimeOut(true);
		this.associationToQuerySourceCache = LRUCache.createInstance(10);
		sortedKey = "EmptyQueryPack";
		uniqueKey = "EmptyQueryPack";
		sourcesByIp = new HashMap<String, QuerySource>();
	}

	public static QueryPack createEmptyQueryPack() {
		return new QueryPack();
	}

	/**
	 * Registers every PACS listed in the configuration.
	 */
	public QueryPack(DicomServerConfig config, ReadyReporter readyReporter,
			FilePathGenerator filePathGenerator, DiskManager diskManager) {
		this(config, readyReporter, filePathGenerator, diskManager,
				config.getSourceConfig().getPacsConfig());
	}

	/**
	 * Registers only the PACS whose host:port key is in choosenPacsIds; a null or empty list means
	 * all of them.
	 */
	public QueryPack(List<String> choosenPacsIds, DicomServerConfig config,
			ReadyReporter readyReporter, FilePathGenerator filePathGenerator, DiskManager diskManager) {
		this(config, readyReporter, filePathGenerator, diskManager,
				getChosenPacsConfigs(config, choosenPacsIds));
	}

	/**
	 * Zwraca listę źródeł wybranych do wykonania z nich zapytania.
	 */
	private static List<PacsConfigType> getChosenPacsConfigs(DicomServerConfig config,
			List<String> chosenPacsIds) {
		// Ids are compared against Utils.getKeyHttp(calledHost, calledPort), the same key that
		// queryAllOrGivenConfiguredQs and adjustRetrieveResolution use to select sources.
		List<PacsConfigType> pacsConfig = config.getSourceConfig().getPacsConfig();
		if (chosenPacsIds == null || chosenPacsIds.isEmpty())
			return pacsConfig;

		List<PacsConfigType> chosenPacsConfigs = new ArrayList<PacsConfigType>();
		for (PacsConfigType pacsConfigType : pacsConfig) {
			if (chosenPacsIds.contains(Utils.getKeyHttp(pacsConfigType
					.getCalledHost(), pacsConfigType.getCalledPort()))) {
				chosenPacsConfigs.add(pacsConfigType);
			}
		}
		return chosenPacsConfigs;
	}

	/**
	 * Each config is wrapped in PacsConfigTypeValidated and registered through
	 * createAndAddOrReturnExistingQS. Two configs that produce the same ipKey therefore end up as
	 * a single source: either the existing one is kept or the later one replaces it. The maps are
	 * pre-sized to the number of configs.
	 */
	private QueryPack(DicomServerConfig config, ReadyReporter readyReporter,
			FilePathGenerator filePathGenerator, DiskManager diskManager,
			List<PacsConfigType> pacsConfigs) {
		QUERY_PACK_EXECUTOR_SERVICE.allowCoreThreadTimeOut(true);
		this.associationToQuerySourceCache = LRUCache.createInstance(10);
		String key = "QueryPack";
		sortedKey = key;
		uniqueKey = key;

		this.sourcesByIp = new HashMap<String, QuerySource>(pacsConfigs.size());
		this.sourcesByHostname = new HashMap<String, QuerySource>(pacsConfigs.size());
		this.sourcesByAEtitle = new HashMap<String, QuerySource>(pacsConfigs.size());
		for (PacsConfigType pacsConfig : pacsConfigs) {
			PacsConfigTypeValidated cfg = new PacsConfigTypeValidated(pacsConfig);
			createAndAddOrReturnExistingQS(cfg, config.getCallingAET(), readyReporter,
					filePathGenerator, diskManager);
		}
	}

	/**
	 * The delegated constructor adds the sources before the limit is set, so the loop pushes the
	 * limit down to each existing child. Sources added later receive it inside
	 * createAndAddOrReturnExistingQS. A limit of zero or less is stored but not propagated.
	 */
	public QueryPack(List<String> chosenPacsIds, DicomServerConfig config,
			ReadyReporter readyReporter, FilePathGenerator filePathGenerator,
			DiskManager diskManager, int childrenLimit) {
		this(chosenPacsIds, config, readyReporter, filePathGenerator, diskManager);
		setChildrenLimit(childrenLimit);
		if (childrenLimit > 0) {
			MultiTreeMap<String, DicomData> sources = getSortedChilds();
			Iterator<Map.Entry<String, DicomData>> it = sources.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, DicomData> entry = it.next();
				DicomData source = entry.getValue();
				source.setChildrenLimit(childrenLimit);
			}
		}
	}

	/**
	 * Validates the centralRef links between sources and marks every referenced source as central.
	 * A centralRef is a comma-separated list of child keys; entries are split on "," without
	 * trimming. A reference to the source itself, or to an id that is not a child, throws
	 * RuntimeException with the list of defined ids. A referenced source without collaboration
	 * settings gets new settings with central set to true. This must run before
	 * hideLocalAvailableStudies, which relies on isCentral.
	 */
	public void checkPacsesCollaborationSettings() {
		Collection<DicomData> valuesList = childs.values();
		QuerySource[] arraySoruces = valuesList.toArray(new QuerySource[0]);
		List<QuerySource> sourcces = Arrays.asList(arraySoruces);
		ArrayList<String> definedIDs = new ArrayList<String>();
		for (QuerySource querySource : sourcces) {
			definedIDs.add(querySource.getSourceID());
		}
		for (int i = 0; i < sourcces.size(); i++) {
			QuerySource currentLocalSource = sourcces.get(i);
			PacsesCollaborationSettingsType pacsesCollaborationSettingsType = currentLocalSource
					.getConfig().getPacsesCollaborationSettingsType();

			if (pacsesCollaborationSettingsType == null) {
				continue;
			}

			String centralRefs = pacsesCollaborationSettingsType.getCentralRef();

			if (centralRefs == null) {
				continue;
			}
			String[] centralRefTab = centralRefs.split(",");
			for (String centralRef : centralRefTab) {
				if (currentLocalSource.getSourceID().equals(centralRef)) {
					throw new RuntimeException("Source " + currentLocalSource
							+ " has \"centralRef\" to itself!");
				}
				// The reference is looked up among this pack's children, which putChild filled
				// with the registered sources.
				QuerySource centralSource = (QuerySource) this.childs.get(centralRef);
				if (centralSource == null) {
					throw new RuntimeException("Can't find pacs with id " + centralRef
							+ " defined IDs: " + definedIDs);
				}
				PacsesCollaborationSettingsType pacsesCollaborationSettingsForCentral = centralSource
						.getConfig().getPacsesCollaborationSettingsType();
				if (pacsesCollaborationSettingsForCentral == null) {
					pacsesCollaborationSettingsForCentral = new PacsesCollaborationSettingsType();
					pacsesCollaborationSettingsForCentral.setCentral(true);
					centralSource.getConfig().setPacsesCollaborationSettingsType(
							pacsesCollaborationSettingsForCentral);

				} else {
					Boolean central = pacsesCollaborationSettingsForCentral.isCentral();
					if (central == null || !central) {
						pacsesCollaborationSettingsForCentral.setCentral(true);
					}
				}
			}
		}
	}

	/**
	 * Every source receives the same monitor and progress ids. The three getters below therefore
	 * read them back from whichever source the map yields first, and return null when there are no
	 * sources.
	 */
	public void setQueryRetrieveMonitor(QueryRetrieveMonitor queryRetrieveMonitor,
			String mainProgressId, String subProgressId) {
		for (QuerySource querySource : sourcesByIp.values()) {
			if (querySource != null) {
				querySource.setQueryRetrieveMonitor(queryRetrieveMonitor, mainProgressId,
						subProgressId);
			}
		}
	}

	public QueryRetrieveMonitor getQueryRetrieveMonitor() {
		if (sourcesByIp.size() == 0) {
			return null;
		}
		return sourcesByIp.values().iterator().next().getQueryRetrieveMonitor();
	}

	public String getMainProgressId() {
		if (sourcesByIp.size() == 0) {
			return null;
		}
		return sourcesByIp.values().iterator().next().getMainProgressId();
	}

	public String getSubProgressId() {
		if (sourcesByIp.size() == 0) {
			return null;
		}
		return sourcesByIp.values().iterator().next().getSubProgressId();
	}

	public QuerySource createAndAddOrReturnExistingQS(
			PacsConfigTypeValidated pacsConfig, String callingAet,
			ReadyReporter readyReporter, FilePathGenerator filePathGenerator,
			DiskManager diskManager) {

		String aetKey = pacsConfig.getCalledAET().toLowerCase();
		String ipKey, hostnameKey;

		InetAddress ia;
		try {
			ia = InetAddress.getByName(pacsConfig.getCalledHost());
			ipKey = QuerySource.generateUniqKey(pacsConfig.getCalledAET(),
					ia.getHostAddress());
			hostnameKey = QuerySource.generateUniqKey(pacsConfig.getCalledAET(),
					ia.getHostName());
		} catch (UnknownHostException e) {
			logger.warn("Unable to resolve host '" + pacsConfig.getCalledHost()
					+ "'. Will use calledHost(): " + e.toString());
			// On a resolution failure both keys become the raw calledHost, without the AET, and
			// the method goes on to register the source.
			ipKey = hostnameKey = pacsConfig.getCalledHost();
		}

		QuerySource qs = null;
		if (pacsConfig.getDescriptionStatusSettingsType() == null) {
			qs = new QuerySource(ipKey, pacsConfig, callingAet, readyReporter,
					filePathGenerator, diskManager);
		} else {
			qs = new DescriptionStatusQuerySource(ipKey, pacsConfig, callingAet,
					readyReporter, filePathGenerator, diskManager);
		}

		QuerySource alreadyExistingQs = sourcesByIp.get(ipKey);
		if (alreadyExistingQs != null) {
			logger.info("Found already existing QS '" + alreadyExistingQs
					+ "' at ipKey '" + ipKey + "'");
			if (alreadyExistingQs.equals(qs)) {
				logger
						.info("Already exisitng QS is identical to givenQS, so will not create new one and return exisitng");
				return alreadyExistingQs;
			}
			// trzeba usunac stara
			logger
					.info("Already exisitng QS is NOT identical to givenQS, so will remove it and add givenQS");
			sourcesByIp.remove(ipKey);
			sourcesByHostname.remove(hostnameKey);
			sourcesByAEtitle.remove(aetKey);
		}

		// A previous value can still appear here after the removal above, when a hostname or
		// AE-title key is shared by a source with a different ipKey. In that case the newest
		// registration wins that key, and only a log line records it.
		QuerySource prevIpQs = sourcesByIp.put(ipKey, qs);
		if (prevIpQs != null)
			logger.warn("Previous Qs='" + prevIpQs.toString()
					+ "' REPLACED in sourcesByIp with New Qs='" + qs + "'");

		QuerySource prevHostQs = sourcesByHostname.put(hostnameKey, qs);
		if (prevHostQs != null)
			logger.warn("Previous Qs='" + prevHostQs.toString()
					+ "' REPLACED in sourcesByHostname with New Qs='" + qs + "'");

		QuerySource prevAETQs = sourcesByAEtitle.put(aetKey, qs);
		if (prevAETQs != null)
			logger.debug("Previous Qs='" + prevAETQs.toString()
					+ "' REPLACED in sourcesByAEtitle with New Qs='" + qs + "'");

		logger.info("Added QuerySource with ipKey=" + ipKey + " and hostnameKey="
				+ hostnameKey + " and aetKey=" + aetKey);
		// Adds the source to the pack tree, which is what the children lookups in
		// checkPacsesCollaborationSettings and getDefaultSource see.
		putChild(qs);
		if (this.getChildrenLimit() > 0) {
			qs.setChildrenLimit(this.getChildrenLimit());
		}
		return qs;
	}

	/**
	 * Propagates the IOException from findSourceByAssociation when no source matches; the byte[]
	 * overload below logs the error and drops the file instead.
	 */
	public void addFile(Association as, String fileName) throws IOException {
		QuerySource qs = findSourceByAssociation(as);
		qs.addFile(fileName);
	}

	/**
	 * Runs the query synchronously on the caller's thread after clearing that source's previous
	 * results. A null source throws NullPointerException.
	 */
	public QuerySource queryGivenQs(QuerySource qs, PatternPatient pp, int responseLimit,
			UserIdentity userIdentity, PatientDataLevelType limitLevel) {
		if (qs == null)
			throw new NullPointerException("Got empty PacsConfigType object");
		qs.clearChilds();
		qs.prepareToRun(pp, Source.SourceState.SEARCH, responseLimit, userIdentity, limitLevel);
		qs.run();
		return qs;
	}

	public QueryPack queryAllConfiguredQs(PatternPatient pp, int responseLimit,
			UserIdentity userIdentity, PatientDataLevelType limitLevel) {
		return queryAllOrGivenConfiguredQs(pp, responseLimit, userIdentity, limitLevel,
				null, null);
	}

	/**
	 * Fans the query out, waits for every task, then post-processes. searchLevel is set on each
	 * chosen source only for this run and is reset to null afterwards. Task failures and
	 * interruptions are logged and do not stop the rest of the method, so whatever the sources
	 * collected is still used.
	 */
	public QueryPack queryAllOrGivenConfiguredQs(PatternPatient pp, int responseLimit,
			UserIdentity userIdentity, PatientDataLevelType limitLevel,
			List<String> choosenPacsIds, PatientDataLevelType searchLevel) {
		Vector<Future<?>> searchFutures = new Vector<Future<?>>();
		ArrayList<QuerySource> choosenSources = new ArrayList<QuerySource>();
		int searchableSourcesCount = 0;
		for (Map.Entry<String, QuerySource> entry : sourcesByIp.entrySet()) {
			QuerySource qs = entry.getValue();
			if (logger.isDebugEnabled())
				logger.debug("iteracja po zrodlach: " + qs.getID() + "\n" + "pacsy: "
						+ choosenPacsIds);
			// With no id list, only searchable sources are queried. With a list, any source whose
			// host:port key is listed is queried, even if it is not searchable; the re-query in
			// researchForSourcesWithSearchLocalizedOn relies on this.
			if ((choosenPacsIds == null && qs.isSearchable())
					|| (choosenPacsIds != null && choosenPacsIds.contains(Utils
							.getKeyHttp(qs.getCalledHost(), qs.getCalledPort())))) {
				qs.setCurrentSearchLevel(searchLevel);
				qs.prepareToRun(pp, Source.SourceState.SEARCH, responseLimit, userIdentity,
						limitLevel);
				choosenSources.add(qs);
				// A cache hit marks the source as cached and hands it the stored response history.
				// On a miss, the source gets a fresh list, and that list is what is later stored
				// in QueryCache.
				List<DimseRSPCache> dimseRSPHistory = QueryCache.get(qs.getSourceID(), pp);
				if (dimseRSPHistory != null) {
					qs.cached = true;
					qs.dimseRSPHistory = dimseRSPHistory;
				} else {
					qs.cached = false;
					qs.dimseRSPHistory = new ArrayList<DimseRSPCache>();
				}
				// All tasks are submitted before any is awaited, so up to processor-count sources
				// query at the same time.
				searchFutures.add(QUERY_PACK_EXECUTOR_SERVICE.submit(qs));
			}
			// Counted over all sources, not just the chosen ones; the count is only used for the
			// configuration warning.
			if (qs.isSearchable())
				searchableSourcesCount++;
		}

		if (searchFutures.size() == 0) {
			logger.warn("Zero sources choosen to query!");
		}

		if (searchableSourcesCount <= 0) {
			logger.warn("Searchable sources count " + searchableSourcesCount
					+ " check configuration!");
		}

		// Futures are awaited in submission order; the later post-processing reads every source's
		// study list, so it must wait until all of them finish.
		for (Future<?> task : searchFutures) {
			try {
				task.get();
			} catch (InterruptedException e) {
				logger.warn("SearchThread was interrupted: " + e.toString(), e);
			} catch (ExecutionException e) {
				logger.warn("SearchThread execution exception: " + e.toString(), e);
			}
		}
		hideLocalAvailableStudies(choosenSources);
		logger.debug("Cleaning currentSearchLevel.");
		for (int i = 0; i < choosenSources.size(); i++) {
			choosenSources.get(i).setCurrentSearchLevel(null);
		}

		// When every chosen source came back empty, the result of the re-query is returned, so the
		// caching step below is skipped for empty results.
		if (!wasFoundAnything(choosenSources))
			return researchForSourcesWithSearchLocalizedOn(choosenSources, pp,
					responseLimit, userIdentity, limitLevel, searchLevel);

		// The query counts as series level when the pattern carries a non-empty series instance
		// UID, which selects SERIES_LEVEL_QUERY_EXPIRATION over HIGH_LEVEL_QUERY_EXPIRATION.
		boolean seriesLevel = !pp.getStudy().getSerie().getSerInsUID().isEmpty();
		long expirationSeconds = seriesLevel ? SERIES_LEVEL_QUERY_EXPIRATION
				: HIGH_LEVEL_QUERY_EXPIRATION;
		if (expirationSeconds > 0) {
			for (QuerySource qs : choosenSources) {
				// Stores only on a miss, so answering from an existing cache entry does not
				// re-store it with a fresh expiration.
				if (QueryCache.get(qs.getSourceID(), pp) == null) {
					QueryCache.put(qs.getSourceID(), pp, qs.dimseRSPHistory,
							expirationSeconds);
				}
			}
		}

		return this;
	}

	/**
	 * Removes a study from a central source when a local source that references that central
	 * source returned the same study. Central studies are first grouped per study-id tag, then per
	 * central source id, then per id value. For example, a local study whose id-tag value is "X1"
	 * is looked up under "X1" in the referenced central group. If isTheSame agrees, that study is
	 * removed from the central source's tree, so only the local copy stays in the results. Nothing
	 * happens unless both local and central sources were chosen.
	 */
	public void hideLocalAvailableStudies(List<QuerySource> choosenSources) {

		List<QuerySource> localSources = new ArrayList<QuerySource>();
		List<QuerySource> centralSources = new ArrayList<QuerySource>();
		HashSet<Integer> idTags = new HashSet<Integer>();
		splitSourcesByTypeAndPrepareIdTagsSet(choosenSources, localSources,
				centralSources, idTags);

		if (localSources.isEmpty() || centralSources.isEmpty()) {
			return;
		}

		Map<Integer, Map<String, Map<String, Study>>> groupedStudiesForidTag = prepareGroupedStudiesForIdTag(
				centralSources, idTags);

		for (int i = 0; i < localSources.size(); i++) {
			QuerySource currentLocalSource = localSources.get(i);

			// Settings are not null here, because only sources that have collaboration settings
			// become local sources.
			String centralRefs = currentLocalSource.getConfig()
					.getPacsesCollaborationSettingsType().getCentralRef();
			if (centralRefs == null) {
				continue;
			}
			String[] centralRefTab = centralRefs.split(",");
			for (String centralRef : centralRefTab) {
				int studyIdTag = currentLocalSource.getStudyIdTag();
				Map<String, Map<String, Study>> pacsIdToIdTagToStudy = groupedStudiesForidTag
						.get(studyIdTag);
				// The per-tag map exists because idTags holds every local source's id tag. The
				// central entry is keyed by the central source's getSourceID, and the same
				// reference must also be a key of sourcesByIp; otherwise the method warns and
				// skips it.
				Map<String, Study> tagIdToStudies = pacsIdToIdTagToStudy
						.get(centralRef);
				QuerySource centralSourceForCurrentSource = this.sourcesByIp
						.get(centralRef);
				if (centralSourceForCurrentSource == null) {
					logger.warn("Can't find central source: " + centralRef
							+ " refered by " + currentLocalSource.getCalledAET()
							+ " available sources " + this.sourcesByIp.keySet());
					continue;
				}
				if (tagIdToStudies == null) {
					continue;
				}
				List<Study> localStudies = currentLocalSource.getStudyList();
				for (Study currentLocalSourceStudy : localStudies) {
					String idValue = currentLocalSourceStudy.getDatasetMap()
							.get(studyIdTag);
					Study studyInCentral = tagIdToStudies.get(idValue);
					log(currentLocalSource, centralRef, studyIdTag, studyInCentral);
					if (isTheSame(studyInCentral, currentLocalSourceStudy)) {
						centralSourceForCurrentSource.removeChild(studyInCentral
								.getParent(), studyInCentral);
					}
				}
			}
		}
	}

	private void log(QuerySource currentLocalSource, String centralRef,
			int studyIdTag, Study studyInCentral) {
		if (studyInCentral != null && logger.isDebugEnabled()) {
			logger.debug("Study "
					+ studyInCentral.getDatasetMap().get(Integer.valueOf(studyIdTag))
					+ " exists in pacs " + currentLocalSource.getSourceID()
					+ " and in central pacs " + centralRef);
		}
	}

	/**
	 * Two studies count as the same only if, for every tag configured on the local source, both
	 * values are null or both are equal strings. A tag present on only one side also fails the
	 * match, and an empty tag list makes every pair match. A missing central study never matches.
	 */
	private boolean isTheSame(Study centralStudy, Study localStudy) {
		if (centralStudy == null) {
			return false;
		}
		// The study's parent's parent is taken as its QuerySource, so a study must sit exactly two
		// levels below its source in the tree.
		QuerySource localSource = (QuerySource) localStudy.getParent().getParent();
		int[] tagsToCompareStudy = localSource.getTagsToCompareStudy();
		for (int tag : tagsToCompareStudy) {
			String valueForStudyInLocal = localStudy.getDatasetMap().get(tag);
			String valueForStudyInCentral = centralStudy.getDatasetMap().get(
					tag);
			if (valueForStudyInLocal != null
					&& valueForStudyInCentral != null
					&& !valueForStudyInLocal.equals(valueForStudyInCentral)
					|| (valueForStudyInLocal == null && valueForStudyInCentral != null)
					|| (valueForStudyInLocal != null && valueForStudyInCentral == null)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sources without collaboration settings go into neither list. A source that is not central,
	 * or that has a centralRef, is local and contributes its study-id tag. A central source is
	 * also added to the central list, so a central source with its own centralRef lands in both.
	 */
	public void splitSourcesByTypeAndPrepareIdTagsSet(
			List<QuerySource> choosenSources, List<QuerySource> localSources,
			List<QuerySource> centralSources, HashSet<Integer> idTags) {
		for (QuerySource querySource : choosenSources) {
			PacsesCollaborationSettingsType pacsesCollaborationSettings = querySource
					.getConfig().getPacsesCollaborationSettingsType();
			if (pacsesCollaborationSettings == null) {
				continue;
			}
			if (!pacsesCollaborationSettings.isCentral()
					|| (pacsesCollaborationSettings.getCentralRef() != null)) {
				localSources.add(querySource);
				idTags.add(querySource.getStudyIdTag());
			}
			if (pacsesCollaborationSettings.isCentral()) {
				centralSources.add(querySource);
			}
		}
	}

	/**
	 * Builds one grouping per distinct id tag, so local sources that use different tags are each
	 * matched against central studies indexed by their own tag.
	 */
	public Map<Integer, Map<String, Map<String, Study>>> prepareGroupedStudiesForIdTag(
			List<QuerySource> centralSources, HashSet<Integer> idTags) {
		Map<Integer, Map<String, Map<String, Study>>> groupedStudiesForidTag = new HashMap<Integer, Map<String, Map<String, Study>>>();
		for (Integer idTag : idTags) {
			Map<String, Map<String, Study>> groupedStudies = prepareGroupedStudiesForCentralSources(
					centralSources, idTag);
			groupedStudiesForidTag.put(idTag, groupedStudies);
		}
		return groupedStudiesForidTag;
	}

	/**
	 * Maps each central source id to that source's studies, grouped by the value of idTag.
	 */
	public Map<String, Map<String, Study>> prepareGroupedStudiesForCentralSources(
			List<QuerySource> centralSources, int idTag) {
		Map<String, Map<String, Study>> groupedStudies = new HashMap<String, Map<String, Study>>();
		for (QuerySource centralSource : centralSources) {
			groupedStudies.put(centralSource.getSourceID(), centralSource
					.getGrouppedStudies(idTag));
		}
		return groupedStudies;
	}

	/**
	 * Repeats the query once, limited to the sources with searchLocalized on, after overriding
	 * that setting to false. researchDone stops the nested queryAllOrGivenConfiguredQs call from
	 * re-entering here when it also finds nothing. The flag is reset afterwards so that the next
	 * top-level query can re-search again. The override is cleared with null after the re-query.
	 */
	private QueryPack researchForSourcesWithSearchLocalizedOn(
			ArrayList<QuerySource> choosenSources, PatternPatient pp,
			int responseLimit, UserIdentity userIdentity,
			PatientDataLevelType limitLevel, PatientDataLevelType searchLevel) {
		if (researchDone)
			return this;
		ArrayList<String> searchLocalizedOnSources = new ArrayList<String>();
		for (int i = 0; i < choosenSources.size(); i++) {
			QuerySource qs = choosenSources.get(i);
			if (qs.isSearchLocalized()) {
				searchLocalizedOnSources.add(Utils.getKeyHttp(qs.getCalledHost(), qs
						.getCalledPort()));
			}
		}
		if (searchLocalizedOnSources.size() == 0) {
			if (logger.isInfoEnabled())
				logger.info("Nothing to do - no source with searchLocalized on.");
			return this;
		}
		researchDone = true;

		switchSearchLocalizedSetting(choosenSources, false);

		QueryPack ret = queryAllOrGivenConfiguredQs(pp, responseLimit, userIdentity,
				limitLevel, searchLocalizedOnSources, searchLevel);

		switchSearchLocalizedSetting(choosenSources, null);
		researchDone = false;

		return ret;
	}

	public void switchSearchLocalizedSetting(ArrayList<QuerySource> choosenSources,
			Boolean newSetting) {
		logger.warn("Overrideing searchLocalized with " + newSetting + " for "
				+ choosenSources);
		for (int i = 0; i < choosenSources.size(); i++) {
			choosenSources.get(i).overrideSearchLocalized(newSetting);
		}
	}

	/**
	 * Sums the study-list sizes over the chosen sources; any study from any source counts as a
	 * result.
	 */
	public boolean wasFoundAnything(ArrayList<QuerySource> choosenSources) {
		int studyCount = 0;
		for (int i = 0; i < choosenSources.size(); i++) {
			QuerySource choosenSource = choosenSources.get(i);
			studyCount += choosenSource.getStudyList().size();
		}

		if (studyCount == 0) {
			if (logger.isInfoEnabled())
				logger.info("Nothing found.");
			return false;
		}
		return true;
	}

	/**
	 * Uses one plain Thread per searchable source rather than the shared pool. All threads are
	 * started before any join, so the modifications run in parallel and the method returns only
	 * after all of them end.
	 */
	public void modifyAttrsInAllConfiguredQs(Dataset dataset, UserIdentity userIdentity) {
		Vector<Thread> searchThreads = new Vector<Thread>();

		for (QuerySource qs : sourcesByIp.values()) {
			if (!qs.isSearchable())
				continue;

			qs.prepareToModify(dataset, Source.SourceState.STORING, userIdentity);

			searchThreads.add(new Thread(qs));
		}

		for (Thread thread : searchThreads)
			thread.start();

		for (Thread thread : searchThreads)
			try {
				thread.join();
			} catch (InterruptedException e) {
				logger.warn("SearchThread was interrupted: " + e.toString(), e);
			}
	}

	// ////////////////////////////////////
	// ////stoppable runnable//////////////
	public void run() {
		// DO NOT USE
	}

	/**
	 * Returns the ids of the sources whose own stopGracefully reported something non-blank, joined
	 * with ", ". For example, if sources A and C report, the result is "A, C". Returns null when
	 * none report.
	 */
	public String stopGracefully() {
		StringBuilder sb = new StringBuilder();
		String temp = null;
		for (QuerySource qs : sourcesByIp.values()) {
			temp = qs.stopGracefully();
			if (temp != null && (temp.trim().length() > 0)) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(qs.getSourceID());
			}
		}
		String s = sb.toString();
		if (s.trim().length() > 0) {
			return s;
		}
		return null;
	}

	// ////////////////////////////////////
	// ////stoppable runnable//////////////

	public QuerySource getDefaultSource() {
		QuerySource qs;
		try {
			// Any failure, whether there are no children or the first child is not a QuerySource,
			// is logged, and null is returned.
			DicomData dd = getFirstChild();
			qs = (QuerySource) dd;
			return qs;
		} catch (Exception ex) {
			logger.error("Unable to get defaultSource from Epc.queryRoot");
		}

		return null;
	}

	@Override
	public String getToStringPrefix() {
		return "QUERYPACK: ";
	}

	/**
	 * Always returns an empty string, whatever the separator.
	 */
	public String toString(String separator) {
		return "";
	}

	/**
	 * Matches case-insensitively in three passes: searchable sources first, then any source in
	 * sourcesByIp, then any source in sourcesByHostname. A null aet throws at toLowerCase.
	 */
	public QuerySource findSourceByAET(String aet) {
		aet = aet.toLowerCase();
		// najpierw tylko te searchable
		for (QuerySource qs : sourcesByIp.values()) {
			if (qs.getCalledAET().equalsIgnoreCase(aet) && qs.isSearchable())
				return qs;
		}
		// potem wszyskie
		for (QuerySource qs : sourcesByIp.values()) {
			if (qs.getCalledAET().equalsIgnoreCase(aet))
				return qs;
		}
		// po hostname wszystkie
		for (QuerySource qs : sourcesByHostname.values()) {
			if (qs.getCalledAET().equalsIgnoreCase(aet))
				return qs;
		}
		return null;
	}

	/**
	 * Resolves the sending source in this order: the cache by association hash; then every
	 * configured host's addresses, requiring the same AET, address and canonical host name; then
	 * ipKey; then hostnameKey; then the AE title alone. Every hit is cached. When nothing matches,
	 * IOException is thrown. An uncached call can perform several DNS lookups.
	 */
	public QuerySource findSourceByAssociation(Association as) throws IOException {

		// sprawdz czy juz szukalismy po tym hashu
		QuerySource cached = associationToQuerySourceCache.get(as.hashCode());
		if (cached != null) {
			if (logger.isInfoEnabled())
				logger.info("Returning cached " + cached + " for Association with "
						+ as.getRemoteAET() + "@" + as.hashCode());
			return cached;
		}
		String aet = as.getRemoteAET().toLowerCase();

		InetAddress ia = as.getSocket().getInetAddress();

		// check if any of ip addresses is the same
		for (Map.Entry<String, QuerySource> entry : sourcesByIp.entrySet()) {
			QuerySource querySource = entry.getValue();
			InetAddress[] allInetAddresses;
			try {
				allInetAddresses = InetAddress.getAllByName(querySource.getHostname());
			} catch (UnknownHostException e) {
				logger.warn("Unable to resolve host '" + querySource.getHostname() + "': "
						+ e.toString());
				continue;
			}

			for (InetAddress inetAddress : allInetAddresses) {
				if (querySource.getCalledAET().toLowerCase().equals(aet)
						&& inetAddress.getHostAddress().equals(ia.getHostAddress())
						&& (inetAddress.getCanonicalHostName()
								.equals(ia.getCanonicalHostName()))) {
					LOGGER.info("Found querySource with ip " + ia.getHostAddress()
							+ " and canonicalHostName " + ia.getCanonicalHostName()
							+ " and calledAET " + querySource.getCalledAET());
					associationToQuerySourceCache.put(as.hashCode(), querySource);
					return querySource;
				}
			}
		}

		logger.warn("Getting source by hostAddress=" + ia.getHostAddress()
				+ " and canonicalHostName" + ia.getCanonicalHostName()
				+ " unsuccessfull, will try to use ipKey");

		String ipKey = QuerySource.generateUniqKey(aet, ia.getHostAddress());
		QuerySource resIp = sourcesByIp.get(ipKey);
		if (resIp != null) {
			associationToQuerySourceCache.put(as.hashCode(), resIp);
			return resIp;
		}

		logger.warn("Getting source by ipKey=" + ipKey
				+ " unsuccessfull, will try to use hostname");

		long start = System.currentTimeMillis();
		// The reverse lookup behind getHostName is timed, and a warning is logged when it takes
		// more than 40 ms.
		String hostnameKey = QuerySource.generateUniqKey(aet, ia.getHostName());
		long delay = System.currentTimeMillis() - start;
		if (delay > 40)
			logger.warn("Slow finding hostname for " + ia.getHostAddress() + " took "
					+ delay + " ms");
		QuerySource resHostname = sourcesByHostname.get(hostnameKey);
		if (resHostname != null) {

			associationToQuerySourceCache.put(as.hashCode(), resHostname);
			return resHostname;
		}

		logger.warn("Getting source by hostnameKey=" + hostnameKey
				+ " unsuccessfull, will try to use only aeTitle (" + aet + ")");
		// sourcesByAEtitle keys are lower-cased at registration, matching the lower-cased remote
		// AET used here.
		QuerySource resAETitle = sourcesByAEtitle.get(aet);
		if (resAETitle != null) {
			logger.warn("Getting source by aeTitle=" + aet + " successfull");

			associationToQuerySourceCache.put(as.hashCode(), resAETitle);
			return resAETitle;
		}

		throw new IOException("Unable to find source by association: ipKey=" + ia
				.getHostAddress()
				+ ", hostname="
				+ ia.getHostName()
				+ ", aet=" + aet);
	}

	@Override
	protected void addDicomDirDataElements(DicomDataSet parentItem, File baseDir)
			throws OperationNotSupportedException, IOException {
		// Building DICOMDIR elements is not supported for a query pack and always throws.
		throw new NotImplementedException();
	}

	/**
	 * Clears results on every configured source, whether or not it is searchable.
	 */
	public void clearSearchResults() {
		for (QuerySource qs : sourcesByIp.values()) {
			qs.clearChilds();
		}
	}

	/**
	 * Returns the map's live values view, so later registrations and removals show through it.
	 */
	public Collection<QuerySource> getConfiguredQuerySources() {
		return sourcesByIp.values();
	}

	public HashMap<String, QuerySource> getSourcesByIp() {
		return sourcesByIp;
	}

	/**
	 * A lookup failure is logged and the file is silently dropped.
	 */
	public void addFile(Association as, byte[] dcmBytes, String fileName) {
		QuerySource qs = null;
		try {
			qs = findSourceByAssociation(as);
		} catch (IOException e) {
			logger.error("", e);
		}

		if (qs != null) {
			qs.addFile(dcmBytes, fileName);
		}

	}

	/**
	 * A null id list applies the level to every source; otherwise only sources whose host:port key
	 * is listed are changed. restoreDefaultRetrieveResolution undoes this by setting null.
	 */
	public void adjustRetrieveResolution(List<String> choosenPacsIds,
			PatientDataLevelType retrieveLevel) {

		Iterator<QuerySource> it = getConfiguredQuerySources().iterator();
		while (it.hasNext()) {
			QuerySource qs = it.next();
			String id = Utils.getKeyHttp(qs.getCalledHost(), qs.getCalledPort());
			if (choosenPacsIds != null
					&& (!choosenPacsIds.contains(id))) {
				continue;
			}

			if (LOGGER.isDebugEnabled())
				LOGGER.debug("\tobecny queryLevel " + retrieveLevel);
			qs.setCurrentRetrieveResolution(retrieveLevel);
		}
	}

	@Override
	public Collection<Source> getSources() {
		List<Source> sources = new ArrayList<Source>();
		for (QuerySource querySource : getConfiguredQuerySources()) {
			sources.add(querySource);
		}
		return sources;
	}

	public void restoreDefaultRetrieveResolution() {
		Iterator<QuerySource> it = getConfiguredQuerySources().iterator();
		while (it.hasNext()) {
			it.next().setCurrentRetrieveResolution(null);
		}
	}
}
