/*
 * Deprecated contract for handing over retrieved data as a QueryPack, and for being told when that
 * pack is ready and when it has been stored in the cache.
 */
package pl.com.norsalix.med.epc.retrieve_listener;

import pl.com.norsalix.med.pacsData.Query.QueryPack;

@Deprecated
public interface RetrieveEndObserver {
	public void notifyTargerQueryPackReady();
	
	/**
	 * Returns retrieved data wrapped in QPack.
	 */
	public QueryPack getTargetQueryPack();

	public void targetQueryPackStoredInCache();
}
