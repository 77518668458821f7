/*
 * Keeps one tag map per instance UID in a synchronized HashMap. Saving overwrites any earlier map
 * and logs a warning. Reading returns one shared empty map when the UID has nothing cached.
 */
package pl.com.norsalix.med.epc.dimsersp_listener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DimseRspListenerImpl implements DimseRspListener {

	private static final Logger logger = Logger.getLogger(DimseRspListenerImpl.class);
	private Map<String, Map<Integer, String>> cache;
	private Map<Integer, String> emptyMap;
	
	public DimseRspListenerImpl() {
		cache = Collections.synchronizedMap(new HashMap<String, Map<Integer,String>>());
		// This map is returned for every UID that is not in the cache, so all such misses receive
		// this same instance.
		emptyMap = new HashMap<Integer, String>(0);
	}
	
	@Override
	public void saveTagsForInstance(String sopInstanceUID, Map<Integer, String> values) {
		logger.debug("saveTagsForInstance " + sopInstanceUID + " values " + values);
		// put returns the map it replaced, so a UID saved twice keeps only the latest values.
		Map<Integer, String> prev = cache.put(sopInstanceUID, values);
		if (prev != null){
			logger.warn("Tags for instance " + sopInstanceUID + " were in cache.");
		}
	}

	private Map<Integer, String> readTagsForInstance0(String sopInstanceUID, boolean deleteReaded){
		// With deleteReaded set, remove both returns and evicts the entry, so a second read of the
		// same UID gets the empty map.
		if (deleteReaded){			
			return cache.remove(sopInstanceUID);
		}else{
			return cache.get(sopInstanceUID);
		}
	}

	/**
	 * Returned map is not safe for iteration 
	 */
	@Override
	public Map<String, Map<Integer, String>> getCache() {
		return cache;
	}

	@Override
	public Map<Integer, String> readTagsForInstance(String sopInstanceUID, boolean deleteReaded) {
		Map<Integer, String> res = readTagsForInstance0(sopInstanceUID, deleteReaded);
		if (res == null){
			res = emptyMap;
		}
		return res;
	}
}
