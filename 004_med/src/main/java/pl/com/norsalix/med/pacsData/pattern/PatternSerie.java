/*
 * A series-level query pattern built from the same tag-to-value map as its patient and study
 * patterns, or copied from a Serie. Every constructor creates one PatternInstance and sets its
 * back link here. isLike compares description and series number with a real series. Emptiness is
 * delegated to the instance pattern, and createInstance yields null instead of reading datasets.
 */
package pl.com.norsalix.med.pacsData.pattern;

import java.util.Hashtable;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.pacsData.Serie;

public class PatternSerie extends Serie {

	private static final long serialVersionUID = -847041173467988616L;

	public static Logger logger = Logger.getLogger(PatternSerie.class.getName());

	protected PatternInstance instance;
	/** The pattern this series pattern belongs to, set by the PatternStudy that creates it. */
	protected PatternStudy patternStudy;

	public PatternSerie() {
		super();
		instance = new PatternInstance();
		instance.patternSeries = this;
	}

	public PatternSerie(Hashtable<Integer, String> values) {
		// (0020,000E) Series Instance UID
		if (values.containsKey(0x0020000E)) {
			serInsUID = values.get(0x0020000E);
		} else {
			serInsUID = "";
		}

		// (0008,103E) Series Description
		if (values.containsKey(0x0008103E)) {
			description = values.get(0x0008103E);
		} else {
			description = "";
		}

		// (0020,0011) Series Number
		if (values.containsKey(0x00200011)) {
			String val = values.get(0x00200011);
			if (!val.equals("")) {
				// Every failure path leaves -1: "7" gives 7, "" gives -1, and "07a" gives -1 with
				// a log entry.
				try {
					serNR = Integer.parseInt(val);
				} catch (Exception e) {
					logger.info("PatternSerie constructor: serNR parse error" + e);
					serNR = -1;
				}
			} else {
				serNR = -1;
			}
		} else {
			serNR = -1;
		}

		// (0008,0060) Modality
		if (values.containsKey(0x00080060)) {
			modality = values.get(0x00080060);
		}

		// (0032,1033) Requesting Service
		if (values.containsKey(0x00321033)) {
			requestingService = values.get(0x00321033);
		}

		// The instance pattern reads its own tags from the same map; its back link is set here
		// because its constructor does not take a series.
		instance = new PatternInstance(values);
		instance.patternSeries = this;
	}

	public DicomData getPatternChild(){
		return instance;
	}

	/**
	 * Copies UID, number and description only; modality and requesting service are not copied, and
	 * the instance pattern starts empty.
	 */
	public PatternSerie(Serie serie) {
		super();
		instance = new PatternInstance();
		instance.patternSeries = this;
		description = serie.getDescription();
		serNR = serie.getSerNR();
		serInsUID = serie.getSerInsUID();
	}

	@Override
	public String toString(String newline) {
		String result = "";

		// Leaves out an empty UID, a -1 number and an empty description, then appends the instance
		// pattern's lines.
		if (serInsUID.length() > 0)
			result += "SerInsUID=" + serInsUID + newline;

		if (serNR != -1)
			result += "SeriesNumber=" + serNR + newline;

		if (description.length() > 0)
			result += "Description=" + description + newline;

		if (modality != null && modality.length() > 0)
			result += "Modality=" + modality + newline;

		result += instance.toString(newline);

		return result;
	}

	/**
	 * The description is matched as a case-insensitive substring, but the series number must be
	 * equal. A pattern with serNR -1 places no condition on the series number.
	 */
	public boolean isLike(Serie serie) {

		// An empty pattern description is contained in every description, so it matches any
		// series; modality and UID are never compared.
		String patternDescription = description.toLowerCase();
		String sDescription = serie.getDescription().toLowerCase();

		if (!sDescription.contains(patternDescription))
			return false;

		int sSerNR = serie.getSerNR();
		int rserNR = this.serNR;
		if (rserNR != -1 && sSerNR != rserNR)
			return false;

		return true;
	}

	public boolean isEmpty() {
		// Only the instance pattern is consulted; series fields such as UID or number do not
		// count.
		return instance.isEmpty();
	}

	public PatternInstance getInstance() {
		return instance;
	}

	public PatternStudy getPatternStudy() {
		return patternStudy;
	}

	@Override
	public Instance createInstance(DatasetReader datasetReader) {
		// Returns null for every dataset, so this pattern never produces instances from a reader.
		return null;
	}

	public String getRequestingService() {
		return requestingService;
	}
}
