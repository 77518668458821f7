/*
 * Decides whether a DICOM file should be skipped. A condition string is parsed into per-tag
 * comparisons, the tags they name are read from the file, and the results are folded left to
 * right. The constructor builds the condition list and the comma-joined tag path string once.
 * shouldBeFileIgnored then reads those paths through readTags, which reuses a reader registered
 * with putPath2DicomTagReader for that path.
 */
package pl.com.norsalix.med.dcm_eliminator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;

public class DicomsEliminator{

	private final static Logger logger = Logger.getLogger(DicomsEliminator.class);

	/**
	 * Kept in input order, which decides how the connecting operators fold.
	 */
	private ArrayList<SimpleCondition> conditionsLst = new ArrayList<SimpleCondition>();

	private HashSet<String> uniqTagsNum;

	/**
	 * Comma-joined distinct tag paths of all conditions, passed to readTags on each check.
	 */
	private String requestedTags0;

	private Map<String, DicomTagReader> path2DicomTagReader;

	public DicomsEliminator(String condition) {
		initializeCondition(condition);
	}

	public DicomsEliminator() {
	}

	public boolean matchCondition(String pathToDicom) throws IOException, DicomsEliminatorException {
		return shouldBeFileIgnored(pathToDicom);
	}

	public boolean shouldBeFileIgnored(String pathToDicom) throws IOException, DicomsEliminatorException {
		Map<Integer, String> readedTags = this.readTags(pathToDicom, requestedTags0);

		logger.debug("readedTags "+readedTags);
		
		ArrayList<Boolean> conditionsValues = new ArrayList<Boolean>();
		
		for (int i = 0; i < conditionsLst.size(); i++) {
			boolean boolVal;
			// Each entry is the condition's own result. A tag absent from the file gives null, for
			// which logicalVal returns false.
			if (boolVal = !conditionsLst.get(i).logicalVal(readedTags.get(conditionsLst.get(i).getIntegerTagNum()))) {
			}
			conditionsValues.add(!boolVal);
		}

		/*
		 * conditionsValues ( (true) | (false) & (true))
		 */
		boolean finalRetVal = conditionsValues.get(0);
		// Folds strictly left to right with no precedence, starting from index 0, so at least one
		// condition must be set. Results true,false,true with connectors "", "&", "|" give (true &
		// false) | true = true. The first condition's connector is never read, and an unknown
		// connector prints a message and leaves the result unchanged.
		for (int i = 0; i < conditionsLst.size() - 1; i++) {
			if (conditionsLst.get(i + 1).getConnectingOperator().equals("&")) {
				finalRetVal &= conditionsValues.get(i + 1);

			} else if (conditionsLst.get(i + 1).getConnectingOperator().equals("|")) {
				finalRetVal |= conditionsValues.get(i + 1);
			} else {
				System.out.println("Nieprawidlowy stan lub poczatek. Operator laczacy "
						+ conditionsLst.get(i + 1).getConnectingOperator());
			}

		}

		return finalRetVal;
	}

	private void initializeCondition(String expression) {
		logger.debug("Initialize skip file conditions.");
		conditionsLst.clear();

		// A segment's text before "tag[" becomes its connector. For example,
		// "tag[00280010]>=1&&|tag[00280011]==x" joins the second clause with "|".
		String[] conditions = expression.split("&&");

		for (int i = 0; i < conditions.length; i++) {
			SimpleCondition sc = new SimpleCondition(conditions[i]);

			try {
				// A compared value that parses as a number keeps numeric comparison; anything else
				// is rebuilt as a TextTagCondition comparing strings.
				Double.parseDouble(sc.getComparedValue());
				conditionsLst.add(sc);
				
			} catch (NumberFormatException e) {
				sc = new TextTagCondition(conditions[i]);
				conditionsLst.add(sc);
			}

		}

		uniqTagsNum = new HashSet<String>();

		for (int i = 0; i < conditionsLst.size(); i++) {
			uniqTagsNum.add(conditionsLst.get(i).getTagNum());
		}

		// The set's toString, e.g. "[00280010, 00280011]", becomes "00280010,00280011". Its order
		// follows the HashSet, which readTags does not depend on.
		this.requestedTags0 = ("" + uniqTagsNum).replace("[", "").replace("]", "").replace(" ", "");

	}

	public Map<Integer, String> readTags(String pathToDicom, String requestedTags) throws IOException {
		return readTags(pathToDicom,requestedTags, null);
	}
	public Map<Integer, String> readTags(String pathToDicom, String requestedTags, DicomTagReader[] dicomTagReaderReference) throws IOException {
		
		Map<Integer, String> retMap = new HashMap<Integer, String>();
		DicomTagReader dtr = null;
		// A reader registered for this exact path is reused without rereading; otherwise the file
		// is opened and all tags are read here.
		if(path2DicomTagReader!=null && path2DicomTagReader.containsKey(pathToDicom)){
			dtr = path2DicomTagReader.get(pathToDicom);
		}else{
			dtr = new DicomTagReader(pathToDicom);
			dtr.ReadAllTags();
		}
		
		
		String tagVal = null;

		List<String> tagPathList = splitTagPaths(requestedTags);
		//tyle ile zadanych tagow do dodania
		for (int i = 0; i < tagPathList.size(); i++) {
			DicomDataElement element = dtr.findElementByPath(tagPathList.get(i));
			if(element != null){
				// Parsable elements give their formatted string, others their raw value trimmed.
				tagVal = element.isParsable() ? element.getValueAsString() : element.getValue().trim();
			}
			if (element != null && tagVal != null) {
				// Paths ending in the same tag share one key. Equal values are accepted; differing
				// ones throw a RuntimeException.
				String previous = retMap.put(element.getTag(), tagVal);
				if (previous != null && !previous.equals(tagVal)) {
					throw new RuntimeException("Arleady exists different value for key " + element.getTag() + " : " + previous + " trying put: " + tagVal);
				}
			}
		}
		// The one-element array acts as an out-parameter returning the reader that was used.
		if(dicomTagReaderReference!=null){
			dicomTagReaderReference[0]=dtr;
		}
		return retMap;
	}

	private List<String> splitTagPaths(String requestedTags) throws NumberFormatException {
		List<String> serchedTagsPaths = new ArrayList<>();
		// Entries are not trimmed, so spaces around commas stay part of each path.
		String[] tagsNumbers = requestedTags.split(",");
		for (int i = 0; i < tagsNumbers.length; i++) {
			serchedTagsPaths.add(tagsNumbers[i]);
		}
		return serchedTagsPaths;
	}
	public void putPath2DicomTagReader(String path, DicomTagReader dicomTagReader) {
		// The map is created on the first non-null reader; null readers are ignored.
		if(this.path2DicomTagReader == null && dicomTagReader!=null) {
			path2DicomTagReader = new HashMap<>();
		} 
		if(dicomTagReader != null) {
			this.path2DicomTagReader.put(path, dicomTagReader);
		}
	}

}
