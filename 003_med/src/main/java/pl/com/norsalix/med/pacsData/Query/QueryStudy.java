/*
 * Study node of a query result tree. It creates QuerySerie children, adds the parent patient's
 * character set to its default search pattern and chooses the object scrolled in image view from
 * the source's retrieve resolution. It prefers diacritic texts during localized search and can
 * drop its study, series and instance keys from the source's response cache.
 */
package pl.com.norsalix.med.pacsData.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.epc.dimsersp_listener.DimseRspListener;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.pacsData.Patient;
import pl.com.norsalix.med.pacsData.Serie;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;

public class QueryStudy extends Study {
	private static final long serialVersionUID = -3479216860548038043L;
	public static Logger logger = Logger.getLogger(QueryStudy.class.getName());

	public QueryStudy(Patient parentPatient, DatasetReader datasetReader) {
		super(parentPatient, datasetReader);
    }

	public QuerySerie createSerie(DatasetReader datasetReader) {
		return new QuerySerie(this, datasetReader);
	}


	@Override
	protected Hashtable<Integer, String> getSearchPatternDefault() {
		// The character set code goes into the table returned by the superclass, only when the
		// parent is a QueryPatient and the code is non-empty.
		Hashtable<Integer, String> searchPatternDefault = super.getSearchPatternDefault();
		Patient parentPatient = getParent();
		if (parentPatient instanceof QueryPatient) {
			QueryPatient qp = (QueryPatient) parentPatient;
			String specificCharacterSetCode = qp.getSpecificCharacterSetCode();
			if (specificCharacterSetCode.length() > 0)
				searchPatternDefault.put(org.dcm4che2.data.Tag.SpecificCharacterSet, specificCharacterSetCode);
		}
		return searchPatternDefault;
	}

	/**
	 * zwraca obiekt który będzie przewijanie w Image View. domyślnie jest to Study, ale może to być serie jeżeli w studdy jest kilka serii które zawierają obrazy
	 */
	@Override
	public DicomData getScrollableObject() {
		// The overridden getParentSource casts, so a non-query source throws ClassCastException
		// there. This else branch is reached only when the source is null.
		if ( getParentSource() instanceof QuerySource) {
			QuerySource qs = getParentSource();
			// compareTo follows enum declaration order. A resolution declared at or after SERIES
			// returns the first scrollable series in sorted child order, and the study itself when
			// none is scrollable.
			if (qs.getRetrieveResolution().compareTo(PatientDataLevelType.SERIES) >= 0) {
				Collection<DicomData> values = getSortedChilds().values();
				for (DicomData dd : values) {
					if (dd instanceof Serie) {
						Serie serie = (Serie) dd;
						if (serie.isScrollable()) {
							return serie;
						}
					}
				}
				return this;
			} else {
				return this;
			}
		} else {
			return super.getScrollableObject();
		}
	}

	@Override
	public QuerySource getParentSource() {
		return (QuerySource)super.getParentSource();
	}

	public String getStudyDescriptionString() {
		// A non-blank diacritic description is used only during localized search. Otherwise the
		// superclass text is returned.
		if (	getParentSource().isSearchLocalized()
				&& (diactricStudyDescription != null) && diactricStudyDescription.trim().length() > 0) {
			return diactricStudyDescription;
		}
		return super.getStudyDescriptionString();
	}
	
	public String getRequestingServiceString() {
		// Same localized rule applied to the requesting service.
		if (	getParentSource().isSearchLocalized()
				&& (diactricRequestingService != null) && diactricRequestingService.trim().length() > 0) {
			return diactricRequestingService;
		}
		return super.getRequestingServiceString();
	}

	/**
	 * removes all UIDs associated with this studyUID from cache
	 */
	public void removeUIDsFromCache() {
		// Passing true to readTagsForInstance removes each entry, first the study key, then every
		// series key, then every instance SOP UID. A null cache leaves nothing to do.
		if (logger.isDebugEnabled())
			logger.debug("removeUIDs ");
		QuerySource source = getParentSource();
		DimseRspListener cache = source.getDimseRspListener();
		if (cache == null)
			return;

		//remove study uid
		String ser = null;
		cache.readTagsForInstance(getUniqueKey(), true);
		//remove series uids
		Iterator<String> seriesIt = getSortedChilds().keySet().iterator();
		while (seriesIt.hasNext()) {
			String serK = seriesIt.next();
			ser = serK;
			cache.readTagsForInstance(serK, true);
		}

		//remove instances uids
		ArrayList<Instance> instances = getInstanceList(ThumbsOrFramesMode.FramesMode);
		for ( int i = 0; i < instances.size(); i++ )
			cache.readTagsForInstance(instances.get(i).getSOPInsUID(), true);
	}
}
