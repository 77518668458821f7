/*
 * Callback contract for query/retrieve progress: datasets received with counts, query cancellation
 * or completion, and each retrieved file's called AE title and host.
 */
package pl.com.norsalix.med.pacsData.statusMonitor;

public interface QueryRetrieveMonitor {
    void datasetReceived(int totalCount, int fetchedCount, String originatorAET, String progressLabel);
    
    void queryCancelled(String levelAsString, String keys);
    
    void queryFinished(String levelAsString, String keys);

	void fileRetrieved(String calledAET, String calledHost);
}
