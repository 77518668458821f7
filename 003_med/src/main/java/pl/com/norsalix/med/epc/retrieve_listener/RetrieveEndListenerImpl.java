/*
 * Holds a settable RetrieveEndObserver. It can also build a QuerySource that takes its ID, config,
 * children and dataset map from another source. While doing so, it writes the source's value under
 * one integer tag into every study below that source.
 */
package pl.com.norsalix.med.epc.retrieve_listener;

import com.neppert.MultiTreeMap;

import java.util.Iterator;

import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Query.QueryPack;
import pl.com.norsalix.med.pacsData.Query.QuerySource;

public class RetrieveEndListenerImpl implements RetrieveEndListener {

    private RetrieveEndObserver retrieveEndObserver;

	@Override
	public void onRetrieveFinished(QueryPack source) {
	}

	private QuerySource copySource(QuerySource cQs) {
		// Only the ID and config go into the constructor; the other four arguments are null.
		QuerySource ret = new QuerySource(cQs.getID(), cQs.getConfig(), null, null,
				null, null);

		MultiTreeMap<String, DicomData> sortedChilds = cQs.getSortedChilds();
		for (Iterator chIt = sortedChilds.keySet().iterator(); chIt.hasNext();) {
			String k = (String) chIt.next();

			DicomData ch = (DicomData) sortedChilds.get(k);

			ret.putChildFromOutside(ch);
		}

		// propagate the source id of the copied source to each of its studies
		String sourceID = (String) cQs.getDatasetMap().get(
				-18925);

		MultiTreeMap<String, DicomData> patientsList = cQs.getSortedChilds();

		for (Iterator patIt = patientsList.keySet().iterator(); patIt.hasNext();) {
			String patK = (String) patIt.next();
			DicomData pat = (DicomData) patientsList.get(patK);

			// Two levels are assumed below the source: patients as its children, and studies as
			// each patient's children.
			MultiTreeMap<String, DicomData> patStudiesList = pat
					.getSortedChilds();

			for (Iterator stIt = patStudiesList.keySet().iterator(); stIt
					.hasNext();) {
				String k = (String) stIt.next();
				DicomData study = (DicomData) patStudiesList.get(k);
				study.getDatasetMap().put(-18925, sourceID);

			}

		}
        // The dataset map is set last, after the studies have been stamped with the value read
        // from it.
        ret.setDatasetMap(cQs.getDatasetMap());
		return ret;
	}

	/**
	 * The observer stays null until this setter is called.
	 */
	public void setRetrieveEndObserver(RetrieveEndObserver retrieveEndObserver) {
		this.retrieveEndObserver = retrieveEndObserver;
	}

	public RetrieveEndObserver getRetrieveEndObserver() {
		return retrieveEndObserver;
	}

}
