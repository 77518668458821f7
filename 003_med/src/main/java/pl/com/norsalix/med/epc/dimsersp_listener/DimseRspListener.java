/*
 * Contract for caching tag values per instance UID, with each value keyed by an integer tag, plus
 * an option to remove an entry as it is read.
 */
package pl.com.norsalix.med.epc.dimsersp_listener;

import java.util.Map;

public interface DimseRspListener {
	
	void saveTagsForInstance(String sopInstanceUID, Map<Integer, String> values);
	
	Map<Integer, String> readTagsForInstance(String sopInstanceUID, boolean deleteReaded);
	
	Map<String, Map<Integer, String>> getCache();
}
