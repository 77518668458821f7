/*
 * Callback that receives the QueryPack once a retrieve has finished.
 */
package pl.com.norsalix.med.epc.retrieve_listener;

import pl.com.norsalix.med.pacsData.Query.QueryPack;

public interface RetrieveEndListener {	
	public void onRetrieveFinished(QueryPack source);  
}
