/*
 * Holds MWL elements in a TreeMap keyed by their integer tag, so every walk over the values runs
 * in ascending tag order. put(MwlElement) inserts an element, rolls the insert back when the
 * element already stored under that tag is better, and then processes the new element's value,
 * inserting any extra element that processing returns. createDcm4cheDataset, appendToString,
 * createBindedString and the protected add* helpers walk the values and hand the work to each
 * element. Each element in turn recurses into its own sub-dataset, so nested datasets are covered
 * by the same calls.
 */
package pl.com.norsalix.med.anonimization;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import javax.management.InvalidAttributeValueException;

import org.apache.log4j.Logger;
import org.dcm4che.data.Dataset;
import org.dcm4cheri.data.DcmObjectFactoryImpl;

public class MwlDataset extends TreeMap<Integer, MwlElement> {
	/**
	 * Selectors for createBindedString: KEEP_ORDER keeps tag order and duplicates, while
	 * REMOVE_DUPLICATES keeps each string once in no defined order.
	 */
	public static class CollectionType {
		public static final int KEEP_ORDER = 1;
		public static final int REMOVE_DUPLICATES = 2;
	}

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(MwlDataset.class.getName());
	protected int requestedCounter = 0;
	protected int conditionCounter = 0;

	/**
	 * TreeMap.clone is shallow, so the clone shares the same MwlElement objects with this dataset.
	 */
	@Override
	public MwlDataset clone() {
		return (MwlDataset) super.clone();
	}

	public MwlDataset() {
	}

	/**
	 * Returns the element previously stored under the same tag, or null if there was none.
	 * isBetterThan(null) is true, so prev is only dereferenced when it exists. The new element is
	 * processed even when the rollback restored prev, and a non-null extra element goes through
	 * this same method recursively.
	 */
	public MwlElement put(MwlElement mwlElement) {
		MwlElement prev = this.put(mwlElement.getTag(), mwlElement);
		if (!mwlElement.isBetterThan(prev)) {
			logger.warn("Starszy elepent okazal sie lepszy, zastapienie zostanie cofniete:\nstart element:"
					+ prev.toString() + "\nnowy element:" + mwlElement);
			this.put(prev.getTag(), prev);
		}
		MwlElement additionalElement = mwlElement.processValueSafe();
		if (additionalElement != null)
			put(additionalElement);
		return prev;
	}

	public Dataset createDcm4cheDataset() {
		DcmObjectFactoryImpl fact = new DcmObjectFactoryImpl();
		Dataset responseDataset = fact.newDataset();
		Iterator<MwlElement> it = values().iterator();
		while (it.hasNext()) {
			MwlElement element = it.next();
			element.addToResponseDataset(responseDataset);
		}
		return responseDataset;
	}

	public void appendToString(StringBuilder sb, String prefix,
			boolean asCriteria, boolean onlyBinded) {
		Iterator<MwlElement> it = values().iterator();
		while (it.hasNext()) {
			MwlElement e = it.next();
			e.appendToString(sb, prefix, asCriteria, onlyBinded);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendToString(sb, "", false, false);
		return sb.toString();
	}

	/**
	 * Collects bound strings from all elements, including nested ones, and joins them with the
	 * separator plus one trailing space. For example, "a" and "b" with "," give "a,b ". An empty
	 * collection gives null rather than an empty builder, and an unknown collectionType throws
	 * before anything is collected.
	 */
	public StringBuilder createBindedString(String bindedStringsSeparator,
			int collectionType) throws InvalidAttributeValueException {
		AbstractCollection<String> bindedStringsCollection = null;
		switch (collectionType) {
		case CollectionType.KEEP_ORDER:
			bindedStringsCollection = new ArrayList<String>();
			break;
		case CollectionType.REMOVE_DUPLICATES:
			bindedStringsCollection = new HashSet<String>(20);
			break;
		default:
			throw new InvalidAttributeValueException("Invalid collection type: "
					+ collectionType);
		}

		addBindedStrings(bindedStringsCollection);

		if (bindedStringsCollection.size() == 0) {
			logger
					.warn("addBindedStringsToSet returned empty set. Will return null");
			return null;
		}

		logger.debug("Will append " + bindedStringsCollection.size()
				+ " bindedStrings to StringBuilder");
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = bindedStringsCollection.iterator();
		while (it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(bindedStringsSeparator);
			}
		}
		sb.append(" ");
		return sb;
	}

	protected void addBindedStrings(Collection<String> col) {
		Iterator<MwlElement> it = this.values().iterator();
		while (it.hasNext()) {
			it.next().addBindedString(col);
		}
	}

	protected void addConditions(Collection<String> col,
			String conditionOrSeparator, boolean appendBracket) {
		Iterator<MwlElement> it = this.values().iterator();
		while (it.hasNext()) {
			it.next().addConditions(col, conditionOrSeparator, appendBracket);
		}
	}

	protected void addValues(Collection<String> col) {
		Iterator<MwlElement> it = this.values().iterator();
		while (it.hasNext()) {
			it.next().addValues(col);
		}
	}
}
