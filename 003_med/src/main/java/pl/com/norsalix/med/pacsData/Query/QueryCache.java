/*
 * Caches lists of DIMSE response records per source and query pattern in a static concurrent map,
 * and a single-threaded scheduler evicts each entry after a delay given at put time. Keys combine
 * the source ID, the query level name and the search table entries sorted by tag. A static switch
 * disables both lookup and storage, and entries already stored stay until their timers remove
 * them.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;

public class QueryCache {

    /**
     * All expiry tasks run one after another on this single thread.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    private static final Map<String, List<DimseRSPCache>> CACHE = new ConcurrentHashMap<>();
    
    private static boolean use = true;

    public static List<DimseRSPCache> get(final String sourceId, final PatternPatient patternPatient) {
        if(!use){
            // Null is returned both when caching is off and on a cache miss.
            return null;
        }
        String key = getCacheKey(sourceId, patternPatient);
        return CACHE.get(key);
    }

    public static void put(final String sourceId, final PatternPatient patternPatient, 
            final List<DimseRSPCache> dimseRSPHistory, final long expirationSeconds) {
        if(!use){
            return;
        }
        final String key = getCacheKey(sourceId, patternPatient);
        CACHE.put(key, dimseRSPHistory);
        // drop the entry once it expires
        EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                // The two-argument remove deletes only while the key still maps to this same list,
                // so an older timer never evicts a newer put under the same key.
                CACHE.remove(key, dimseRSPHistory);
            }
        }, expirationSeconds, TimeUnit.SECONDS);
    }

    private static String getCacheKey(final String sourceId, final PatternPatient patternPatient) {
        Hashtable<Integer, String> searchTable = patternPatient.getSearchTable();
        PatientDataLevelType queryLevel = patternPatient.getQueryLevel();
        // For example, source "S1", level STUDY and table {16:"A"} give the key "S1_STUDY_16_A_".
        return sourceId + "_" + queryLevel.name() + "_" + createSearchTableKey(searchTable);
    }

    private static String createSearchTableKey(final Hashtable<Integer, String> searchTable) {
        // Sorting the tags makes the key independent of the Hashtable's iteration order, so equal
        // patterns share one entry.
        final List<Integer> tags = new ArrayList<Integer>(searchTable.keySet());
        Collections.sort(tags);
        StringBuilder keyBuilder = new StringBuilder();
        for (int tag : tags) {
            keyBuilder.append(tag);
            keyBuilder.append("_");
            keyBuilder.append(searchTable.get(tag));
            keyBuilder.append("_");
        }
        return keyBuilder.toString();
    }

    public static boolean isUse() {
        return use;
    }

    public static void setUse(boolean use) {
        QueryCache.use = use;
    }
    
}
