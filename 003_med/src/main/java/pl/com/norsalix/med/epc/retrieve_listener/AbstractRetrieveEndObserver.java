/*
 * Creates an empty QueryPack on first request and hands back that same pack until
 * targetQueryPackStoredInCache clears it. The next call after that builds a fresh one.
 */
package pl.com.norsalix.med.epc.retrieve_listener;

import pl.com.norsalix.med.pacsData.Query.QueryPack;

public abstract class AbstractRetrieveEndObserver implements RetrieveEndObserver {

	private QueryPack targetQueryPack;
	
	public AbstractRetrieveEndObserver() {
        super();
    }
	
	@Override
	public QueryPack getTargetQueryPack() {
		if (targetQueryPack == null){
			targetQueryPack = QueryPack.createEmptyQueryPack();
		}
		return targetQueryPack;
	}

	@Override
	public void targetQueryPackStoredInCache() {
		targetQueryPack = null;
	}
}
