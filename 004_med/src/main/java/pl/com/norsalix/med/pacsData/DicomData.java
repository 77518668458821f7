/*
 * Holds one node of a tree of DICOM query and retrieve data, with children, cached summaries and
 * the node's own dataset values. Each node stores its children in a TreeMap keyed by unique key.
 * It also keeps a lazily rebuilt MultiTreeMap keyed by sorted key, and all iteration, first-child
 * and middle-child choices go through that map. Every change to the child map must therefore null
 * the sorted view. New data enters through addChild, which merges a child into an existing one
 * with the same key and then asks the kept child to add the next level from the same reader.
 * Counts, frames and byte totals are summed bottom-up by calculateSummaryRecursive, and tag values
 * are looked up on a node and then on its ancestors.
 */
package pl.com.norsalix.med.pacsData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.neppert.MultiTreeMap;

import java.awt.FontMetrics;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.InsufficientResourcesException;
import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;
import org.dcm4che2.data.Tag;

import pl.com.norsalix.exhibeon.configuration.jaxb.AnnotationSettingsType;
import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.utils.AbstractLoggers;

public abstract class DicomData implements Serializable,Iterable<DicomData>,Comparable<String>{

	private static final long serialVersionUID = -2088079044312257562L;
	
	/**
	 * Joins a tag value to a sorted key in getSortedChildrenByTag, and is also handed to the
	 * comparator that orders those combined keys.
	 */
	private static final String KEY_SEPARATOR = ".";
	public static Logger LOGGER = Logger.getLogger(DicomData.class.getName());
	
	/**
	 * "ISO_IR 192" is the DICOM Specific Character Set term for UTF-8, paired with the Java
	 * charset name below.
	 */
	public static final String CHARSET_FOR_LOCALIZED_SEARCH_DICOM = "ISO_IR 192";
	public static final String CHARSET_FOR_LOCALIZED_SEARCH = "UTF-8"; 
	/**
	 * Global switch shared by every node. When true, calculateSummaryRecursive writes its computed
	 * instance count into datasetMap whenever the related study reports zero or fewer
	 * study-related instances.
	 */
	public static boolean isNumberOfStudyRelatedInstancesReplacedByCalculatedChildCount = false;
	public enum InstanceAvailability { ONLINE, NEARLINE, OFFLINE, UNAVAILABLE }
	
	/**
	 * Key of this node inside its parent's childs map. grantUniqueKey may extend it with a "#n"
	 * suffix.
	 */
	protected String uniqueKey;
	/**
	 * Orders siblings in sortedChilds and is the value used by compareTo.
	 */
	protected String sortedKey;
	protected TreeMap<String,DicomData> childs;
	/**
	 * Sorted view of childs. Null means stale, and getSortedChilds rebuilds it on the next use.
	 */
	private MultiTreeMap<String, DicomData> sortedChilds;
	protected int numberOfRelatedInstances;
	protected int numberOfFrames;
	/**
	 * Text cache for getNumberOfInstances(String). Null forces a rebuild.
	 */
	private String numberOfFramesString;
	protected long bytesNeeded;
	protected DicomData parent;
	/**
	 * Sticky flag. addChild passes this node's value to each child, and updateInvalidPatName only
	 * ORs it in.
	 */
	protected boolean invalidPatName;
	protected HashSet<String> modalitiesCollection;
	protected String modality;
	protected boolean multiframe;
	
	/**
	 * When non-null, getChild returns this node for every key.
	 */
	private volatile DicomData specificChildToReturn = null;
	private String shortDescription;
	private String thumbDescription;
	
	/**
	 * Maps tag number to text value for this node. When it is null, getPropertyByTag returns null
	 * without asking ancestors.
	 */
	protected HashMap<Integer,String> datasetMap = null;
	
	/**
	 * Zero or less means no cap. A positive value makes putChild evict the oldest added child once
	 * the count exceeds it.
	 */
	private int childrenLimit;
	/**
	 * Unique keys in the order they were put while a limit was active, oldest first.
	 */
	private List<String> childrenAddingOrder;
	
	private static AnnotationSettingsType annotationSettings = null;

	
	/**
	 * Looks in this node's map first and then up the parent chain. For example, a tag missing on
	 * this node but present on its parent returns the parent's value. Only the map's presence on
	 * the calling node is checked before the lookup.
	 */
	public String getPropertyByTag(int tag){
		if (datasetMap == null){
			return null;
		}
		String value = datasetMap.get(tag);
		if (value != null){
			return value;
		}
		DicomData parent = getParent();
		if (parent != null){
			return parent.getPropertyByTag(tag);
		}
		return null;
	}
	
	/**
	 * A leading "-" marks a tag already written as a signed decimal int, which is parsed directly.
	 * Any other text is converted by dcm4che2's Tag.toTag.
	 */
	public String getPropertyByTag(String tag){
		if (tag.startsWith("-")){
			return getPropertyByTag(Integer.parseInt(tag));
		} else {
			return getPropertyByTag(Tag.toTag(tag));
		}
	}
	
	/**
	 * A null parent makes a root node. Nodes start as multiframe with an empty child map.
	 */
	public DicomData(DicomData parent){
		this.parent = parent;
		multiframe = true;
		childs = new TreeMap<String,DicomData>();
	}

	public DicomData getParent() {
		return parent;
	}

	public long getBytesNeeded() {
		return bytesNeeded;
	}
	
	protected abstract void updateInfo(DicomData source);

	public abstract void addChild(DatasetReader dr,PatternPatient patient);
	
	/**
	 * Clears the cached instance text because the counts may change. The key is granted before the
	 * lookup, so a node that asks for a unique key gets a free suffixed key and normally becomes a
	 * new child instead of merging. If a child with the key already exists, thisChild is only used
	 * as a source for updateInfo and is then dropped. The kept child inherits the invalid-name
	 * flag and then receives the reader to add its own children.
	 */
	protected DicomData addChild(DatasetReader dr,PatternPatient patient,DicomData thisChild){
		DicomData persistentChild;
		numberOfFramesString = null;
		if(thisChild.shouldGrantUniqueKey()){
			thisChild.grantUniqueKey();
		}
		
		persistentChild = getChild(thisChild.getUniqueKey());
		if(persistentChild==null){
			persistentChild = thisChild;
			putChild(thisChild);
		}else persistentChild.updateInfo(thisChild);
		persistentChild.updateInvalidPatName(invalidPatName);
		persistentChild.addChild(dr,patient);
		return persistentChild;
	}
	
	public abstract DicomData getScrollableObject();
	
	public static String formatKey(String key){
		return key.trim().toUpperCase();
	}
	
	public String toString(){
		return toString("; ");
	}

	public String getPopupMenuString(){
		return getPopupMenuString("  ");
	}
	
	public abstract String getPopupMenuString(String beginning);

	public boolean isMultiframe() {
		return multiframe;
	}
	
	public abstract String toString(String delimiter);
	public abstract String getToStringPrefix();
	
	public abstract PatternPatient createPatternPatient(int queryRetrieve);
	protected abstract Hashtable<Integer, String> getSearchPatternDefault();
	public abstract Source getParentSource();
	public abstract PatientDataLevelType getQueryLevel();
	public abstract PatientDataLevelType getRetrieveLevel();

	/**
	 * Runs the recursive check first. For an object whose class name is QueryStudy, it then calls
	 * removeUIDsFromCache by reflection. Any reflection failure is printed and swallowed, and the
	 * returned result is unaffected.
	 */
	public boolean isNeedToRetrieveAll() throws InsufficientResourcesException{
		boolean reti = isNeedToRetrieveAllRecursive();
		
		// QueryStudy keeps a UID cache that has to be cleared after the check
		if (this != null && this.getClass().getName().equals("pl.com.norsalix.med.pacsData.Query.QueryStudy")){
			try {
				Method remUIDs = this.getClass().getMethod("removeUIDsFromCache");
				remUIDs.invoke(this);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		} 
		return reti;		
		
	}
	
	/**
	 * True as soon as any node in the subtree has no children. For example, a study with two
	 * series, one of them empty, returns true.
	 */
	protected boolean isNeedToRetrieveAllRecursive() throws InsufficientResourcesException{
		if(getChildsSize()==0){
			return true;
		}else for(Iterator<DicomData> it = getChildsIterator();it.hasNext();){
			if(it.next().isNeedToRetrieveAllRecursive())return true;
		}
		return false;
	}
	
	/**
	 * Returns false once the retrieve level is at or beyond the requested level in enum order.
	 * Otherwise it searches when this node has no children or any child still needs searching.
	 */
	public boolean isNeedToSearch(PatientDataLevelType level){
		if(getRetrieveLevel().compareTo(level)>=0)return false;
		if(getChildsSize()==0)return true;
		for (DicomData dicomData: this) {
			if(dicomData.isNeedToSearch(level))return true;
		}
		return false;
	}

	/**
	 * A node with no children returns false here, while the recursive form returns true for an
	 * empty node.
	 */
	public boolean isNeedToRetrieveFirst(){
		for (Iterator<DicomData> it = getChildsIterator();it.hasNext();){
			if (it.next().isNeedToRetrieveFirstRecursive()) return true;
		}
		return false;
	}
	
	/**
	 * Follows only the first child by sorted key. Unless a subclass overrides this method, the
	 * descent ends at a node with no children and yields true.
	 */
	protected boolean isNeedToRetrieveFirstRecursive(){
		if(getChildsSize()==0){
			return true;
		}
		return getFirstChild().isNeedToRetrieveFirstRecursive();
	}
	
	public boolean shouldBeSearched(){
		return getChildsSize()==0;
	}
	
	public abstract Study getRelatedStudy();
	public abstract Study getParentStudy();
	
	public String getUniqueKey(){
		return uniqueKey;
	}
	
	public String getSortedKey() {
		return sortedKey;
	}
	
	public abstract boolean isValid();
	protected boolean shouldGrantUniqueKey() {
		return false;
	}

	/**
	 * Needs a non-null parent, because it probes the parent's childs map. Suffixes are always
	 * built from the original key, so "A" with "A" and "A#1" already present becomes "A#2".
	 */
	protected void grantUniqueKey(){
		String initialUniqueKey = uniqueKey;
		int i = 0;
		while(parent.childs.containsKey(uniqueKey)){
			i++;
			uniqueKey = initialUniqueKey+"#"+i;
		}
		if(i>0)LOGGER.info("Generated new unique key: '"+initialUniqueKey+"' => '"+uniqueKey+"'");
		
	}
	
	/**
	 * Invalidates the sorted view before replacing the entry. It returns the child that previously
	 * held the same unique key, if any, and then applies the children limit.
	 */
	protected DicomData putChild(DicomData child){
		if(LOGGER.isDebugEnabled())LOGGER.debug("Will put child: "+child.getUniqueKey());
		sortedChilds = null;
		DicomData previous = childs.put(child.getUniqueKey(), child);
		applyChildrenLimit(child);
		return previous;
	}

	/**
	 * Re-putting a key moves it to the newest position. At most one child is evicted per put. For
	 * example, with a limit of 2, putting A, B and then C removes A. If the limit was lowered
	 * below the current size, the count shrinks by only one per put.
	 */
	private void applyChildrenLimit(DicomData child) {
		if (childrenLimit > 0) {
			if (childrenAddingOrder == null) {
				childrenAddingOrder = new ArrayList<String>();
			}
			childrenAddingOrder.remove(child.getUniqueKey());
			childrenAddingOrder.add(child.getUniqueKey());
			if (childs.size() > childrenLimit) {
				DicomData removed = childs.remove(childrenAddingOrder.get(0));
				if (removed != null) sortedChilds = null;
				childrenAddingOrder.remove(0);
				if (LOGGER.isInfoEnabled()) LOGGER.info("Remove child " + removed + " current size " + childs.size() + " limit " + childrenLimit);
			}
		}
	}
	
	public DicomData putChildFromOutside(DicomData child){
		return putChild(child);
	}
	
	/**
	 * The source's key must already be present, or a specific child must be pinned, because the
	 * looked-up child is used without a null check.
	 */
	public DicomData updateChildInfo(DicomData source){
		DicomData child = getChild(source.getUniqueKey());
		child.updateInfo(source);
		return child;
	}
	
	/**
	 * A pinned child overrides the key lookup entirely.
	 */
	public DicomData getChild(String key){
		return (specificChildToReturn != null) ? specificChildToReturn : childs.get(key);
	}
		
	public void clearChilds(){
		childs.clear();
		sortedChilds = null;
	}
	
	/**
	 * Iterates in sorted-key order, not unique-key order.
	 */
	@Deprecated
	public Iterator<DicomData> getChildsIterator(){
		return getSortedChilds().values().iterator();
	}

	/**
	 * For-each loops over a node visit its children in sorted-key order and rebuild the sorted
	 * view first if it is stale.
	 */
	public Iterator<DicomData> iterator(){
		return getSortedChilds().values().iterator();
	}

	public int getChildsSize() {
		if (childs == null){
			return 0;
		}
		return childs.size();
	}
	
	/**
	 * Returns the child under the smallest sorted key, or null when there are no children.
	 */
	public DicomData getFirstChild(){
		int childsSize = getChildsSize();
		return (childsSize<1)?null: getSortedChilds().get(getSortedChilds().firstKey());
	}
	
	/**
	 * Pinning a child here also pins this node in its parent, and so on up to the root, so
	 * getChild at every level returns the path to dicomData. Passing null clears the pins all the
	 * way up.
	 */
	@Deprecated
	protected void setSpecificChildToReturn(DicomData dicomData) {
		DicomData parent = getParent();
		if(dicomData==null){
			this.specificChildToReturn=null;
			if(parent!=null)parent.setSpecificChildToReturn(null);
		}else {
			specificChildToReturn=dicomData;
			if(parent!=null)parent.setSpecificChildToReturn(this);;
		}
	}
	
	public void grantSearched(PatientDataLevelType level, boolean updateCaches) throws IOException, ConcurrentModificationException, Exception{
		getParentSource().grantGivenDicomDataSearched(this,level,updateCaches);
	}
	
	public void grantRetrieved(ThumbsOrFramesMode mode,boolean bothSides) throws Exception{
		getParentSource().grantGivenDicomDataRetrieved(this,mode,bothSides);
	}
	
	public void grantRetrieved(ThumbsOrFramesMode mode) throws Exception{
		getParentSource().grantGivenDicomDataRetrieved(this,mode,false);
	}
	
	public boolean shouldBeIteratedInThread(ThumbsOrFramesMode mode){
		return true;
	}
	
	public int getNumberOfFrames(){
		return numberOfFrames;
	}
	
	/**
	 * Goes through the overridable hook, so subclasses may report a computed count instead of the
	 * stored field.
	 */
	public int getNumberOfInstances() {
		return getCalculatedNumberOfRelatedInstances();
	}
	
	protected int getCalculatedNumberOfRelatedInstances(){
		return numberOfRelatedInstances;
	}
	
	/**
	 * This base version of the recursive collector adds nothing itself and only descends, so
	 * patients come from subclass overrides.
	 */
	public ArrayList<Patient> getPatientList(){
		ArrayList<Patient> patientList = new ArrayList<Patient>();
		addToPatientListRecursive(patientList);
		return patientList;
	}
	
	protected void addToPatientListRecursive(ArrayList<Patient> patientList){
		for (DicomData dicomData : this) {
			dicomData.addToPatientListRecursive(patientList);
		}
	}
	
	public ArrayList<Study> getStudyList(){
		return getStudyList(Integer.MAX_VALUE);
	}
	
	/**
	 * The count limit is only passed down and is not enforced at this level.
	 */
	public ArrayList<Study> getStudyList(int countLimit){
		ArrayList<Study> studyList = new ArrayList<Study>();
		for(DicomData patient: this){
			patient.addToStudyListRecursive(studyList,countLimit);
		}
		return studyList;
	}
	
	protected void addToStudyListRecursive(ArrayList<Study> studyList, int countLimit){
		for (DicomData dicomData : this) {
			dicomData.addToStudyListRecursive(studyList, countLimit);
		}
	}
	
	/**
	 * Maps each study's value for groupingTag to the first study in getStudyList order that has
	 * it. Null or empty values are skipped, and later studies with the same value are skipped with
	 * a warning. For example, studies with values X, X and Y give a map of two entries. Each study
	 * must have a non-null dataset map.
	 */
	public Map<String, Study> getGrouppedStudies(int groupingTag) {
		ArrayList<Study> studies = getStudyList();
		Map<String, Study> grouppedStudies = new HashMap<String, Study>();
		for (Study s : studies) {
			String groupingKey = s.getDatasetMap().get(groupingTag);
			Study arleadyExistingStudy = grouppedStudies.get(groupingKey);
			if (groupingKey == null || groupingKey.isEmpty()) {
				LOGGER.warn("Empty key for study "+s+" groupingTag "+Integer.toHexString(groupingTag)+" skip grupping this study");
				continue;
			}
			if (arleadyExistingStudy != null) {
				LOGGER.warn("Arleady exists mapping for key \""+groupingKey+"\" with value "+arleadyExistingStudy+" groupingTag "+Integer.toHexString(groupingTag)+" skip grupping this study");
				continue;
			}
			grouppedStudies.put(groupingKey, s);
		}
		return grouppedStudies;
	}
	
	/**
	 * FramesMode collects every instance below this node. ThumbsMode takes one first instance per
	 * direct child and skips children that have none.
	 */
	public ArrayList<Instance> getInstanceList(ThumbsOrFramesMode mode){
		ArrayList<Instance> instanceList = new ArrayList<Instance>();
		switch(mode){
		case FramesMode:
			addToInstanceListRecursive(instanceList);
			break;
		case ThumbsMode:
			for (DicomData child: this) {
				Instance instanceToThumbnail = child.getFirstInstance();
				if (instanceToThumbnail != null) {
					instanceList.add(instanceToThumbnail);
				}
			}
			break;
		}
		return instanceList;
	}
	/**
	 * Asks each child in sorted order and returns the first non-null match. A node with no
	 * children returns null.
	 */
	public Instance getInstance(String sopInstanceUID){
		Iterator<DicomData> itPatient=iterator();
		while(itPatient.hasNext()){
			DicomData nextPatient=itPatient.next();
			Instance i=nextPatient.getInstance(sopInstanceUID);
			if(i!=null)return i;
		}
		return null;
	}
	
	public ArrayList<Instance> getSrInstanceList(){
		ArrayList<Instance> instanceList = new ArrayList<Instance>();
		addToSrInstanceListRecursive(instanceList);
		return instanceList;
	}
	
	/**
	 * Descends only into children whose modality is "SR". Each child therefore needs a non-null
	 * modality string, because isSr calls equals on it.
	 */
	protected void addToSrInstanceListRecursive(ArrayList<Instance> instanceList){
		for (DicomData dicomData : this) {
			if(dicomData.isSr()){
				dicomData.addToSrInstanceListRecursive(instanceList);
			}
		}
	}
	
	/**
	 * Builds the same list as getInstanceList for both modes.
	 */
	public ArrayList<Instance> getInstanceListForSerie(ThumbsOrFramesMode mode){
		ArrayList<Instance> instanceList = new ArrayList<Instance>();
		switch(mode){
		case FramesMode:
			addToInstanceListRecursive(instanceList);
			break;
		case ThumbsMode:
			for (DicomData child: this) {
				Instance instanceToThumbnail = child.getFirstInstance();
				if (instanceToThumbnail != null) {
					instanceList.add(instanceToThumbnail);
				}
			}
			break;
		}
		return instanceList;
	}
	
	protected void addToInstanceListRecursive(ArrayList<Instance> instanceList){
		for (DicomData dicomData : this) {
			dicomData.addToInstanceListRecursive(instanceList);
		}
	}
	
	protected boolean isSr(){
		return getModalityString().equals("SR");
	}
	
	public String getNumberOfInstances(String frames){
		// Cached text. Examples: 0 instances gives "", 3 instances with 10 frames gives "3 (10
		// frames)", 5 instances with 5 frames gives "5". The cache is cleared in addChild and
		// calculateSummaryRecursive.
		if(numberOfFramesString==null){
			// The frames label becomes part of the cached text, so a later call with another label
			// returns the earlier text until the cache is cleared.
			if(getCalculatedNumberOfRelatedInstances()==0)numberOfFramesString="";
			else if(numberOfFrames<=getCalculatedNumberOfRelatedInstances()) numberOfFramesString = String.valueOf(getCalculatedNumberOfRelatedInstances());
			else numberOfFramesString = String.valueOf(getCalculatedNumberOfRelatedInstances()) +" ("+numberOfFrames+" "+frames+")";
		}
		return numberOfFramesString;
	}
	
	public boolean isInvalidPatName() {
		return invalidPatName;
	}

	public void setInvalidPatName(boolean invalidPatName) {
		this.invalidPatName = invalidPatName;
	}

	/**
	 * Once a name has been marked invalid, later false values do not reset it.
	 */
	public void updateInvalidPatName(boolean invalidPatName) {
		this.invalidPatName |= invalidPatName;
	}
	
	/**
	 * Walks the children in sorted order and passes the same collections down, so any filling
	 * happens in overrides.
	 */
	public void iterateAll(MultiTreeMap studiesSortedByStudyInstanceUID,
			HashSet<String> idSet, HashSet<String> uniqueKeysAll,
			Hashtable<String, Instance> imagesHashByInstanceUIDFromAllSeries) {
		iterateAll(studiesSortedByStudyInstanceUID, idSet, uniqueKeysAll, imagesHashByInstanceUIDFromAllSeries, getSortedChilds());
	}

	private void iterateAll(
			MultiTreeMap studiesSortedByStudyInstanceUID,
			HashSet<String> idSet, HashSet<String> uniqueKeysAll,
			Hashtable<String, Instance> imagesHashByInstanceUIDFromAllSeries, SortedMap<String, DicomData> sortedMap) {
		Iterator<DicomData> it = sortedMap.values().iterator();
		while(it.hasNext()){
			DicomData dicomData = it.next();
			dicomData.iterateAll(studiesSortedByStudyInstanceUID, idSet, uniqueKeysAll, imagesHashByInstanceUIDFromAllSeries);
		}	
	}

	/**
	 * Rebuilds the view from every entry of childs, keyed by each child's sorted key. It returns
	 * null only when childs itself is null.
	 */
	public MultiTreeMap<String, DicomData> getSortedChilds() {
		if (childs == null)
			return null;

		if (sortedChilds == null) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Creating new sortedChilds for: " + toString());
			sortedChilds = new MultiTreeMap<String, DicomData>();
			for (DicomData child : this.childs.values()) {
				sortedChilds.put(child.getSortedKey(), child);
			}
		}

		return sortedChilds;
	}
	
	/**
	 * Builds a new map whose keys are the tag value, the separator and the old sorted key. For
	 * example, value "CT" with sorted key "001" gives "CT.001". A child without the tag
	 * contributes the text "null" in front of its key. An empty or null tag returns the normal
	 * sorted view.
	 */
	public MultiTreeMap<String,DicomData> getSortedChildrenByTag(String tag) {
		if (tag == null || tag.isEmpty()){
			return getSortedChilds();
		}
		MultiTreeMap<String, DicomData> sortedChildrenBySortedKey = getSortedChilds();
		MultiTreeMap<String,DicomData> sortedChildren = new MultiTreeMap<String, DicomData>(new CustomStringComparator(KEY_SEPARATOR));
		Set<String> keys = sortedChildrenBySortedKey.keySet();
		for (String key : keys) {
			DicomData dicomData = sortedChildrenBySortedKey.get(key);
			String datasetValue = dicomData.getPropertyByTag(tag);
			// the tag value goes first, the original sorted key keeps the order within equal values
			String sortedWithKey = datasetValue + KEY_SEPARATOR + key;
			sortedChildren.put(sortedWithKey, dicomData);
		}
		return sortedChildren;
	}

	/**
	 * rekurencyjnie aż do najgłębszego
	 */
	public Frame getFirstFrame(){
		// Takes the first child by sorted key at each level. This base version never creates a
		// Frame, so the result comes from a subclass or is null.
		SortedMap<String, DicomData> childsSorted = this.getSortedChilds();
		if(childsSorted != null && childsSorted.size() > 0){
			return childsSorted.get(childsSorted.firstKey()).getFirstFrame();
		}else{
			return null;
		}
	}
	
	/**
	 * Walks the first child by sorted key down the tree. The instance comes from a subclass
	 * override, or the result is null when a node has no children.
	 */
	public Instance getFirstInstance() {
		SortedMap<String, DicomData> dataSortedChildrenMap = getSortedChilds();
		if (dataSortedChildrenMap != null && dataSortedChildrenMap.size() > 0) {
			return dataSortedChildrenMap.get(dataSortedChildrenMap.firstKey()).getFirstInstance();
		}
		
		return null;
	}
	
	/**
	 * The loop consumes size/2+1 children, so it stops on the child at index size/2. For example,
	 * 4 children pick the third and 5 children pick the third. The walk then repeats below that
	 * child.
	 */
	public DicomData getMiddleFrame(){
		if(getChildsSize()==0)return null;
		int i = getChildsSize()/2;
		DicomData middleFrame = null;
		Iterator<DicomData> it = getChildsIterator();
		while(it.hasNext() && i>=0){
			middleFrame = it.next();
			i--;
		}
		return middleFrame.getMiddleFrame();
	}
	
	/**
	 * Wraps the recursive pass with timing sent to the performance logger.
	 */
	public void calculateSummary() {
		long startSummary = System.currentTimeMillis();
		calculateSummaryRecursive();
		long endSummary = System.currentTimeMillis();
		AbstractLoggers.perfLogger.debug("Time to calculateSummary: "+(endSummary-startSummary)+" ms");
	}
	 
	/**
	 * Each child is recalculated before its totals are added, so values always come from fresh
	 * child sums. A node without children ends with zeros unless a subclass overrides this method.
	 */
	public void calculateSummaryRecursive() {
		numberOfFrames=0;
		numberOfRelatedInstances=0;
		bytesNeeded=0;
		numberOfFramesString = null;
		for(Iterator<DicomData> it=getChildsIterator();it.hasNext();){
			DicomData child=it.next();
			child.calculateSummaryRecursive();
			numberOfFrames+=child.numberOfFrames;
			numberOfRelatedInstances+=child.getCalculatedNumberOfRelatedInstances();
			bytesNeeded+=child.bytesNeeded;
		}
		Study study = getRelatedStudy();
		// The backfill applies only when the global switch is on, this node has a dataset map, and
		// the related study exists with a non-positive count.
		if(isNumberOfStudyRelatedInstancesReplacedByCalculatedChildCount && datasetMap != null && study != null && study.getNumberOfStudyRelatedInstances() <= 0){
			datasetMap.put(Tag.NumberOfStudyRelatedInstances, Integer.toString(numberOfRelatedInstances));
		}
	}

	public String toStringRecursive(){
		return toStringRecursive(PatientDataLevelType.ALL);
	}
	
	/**
	 * Writes this node on one tab-delimited line and each child on a following line. The descent
	 * stops at nodes whose query level is above the requested visibility level in enum order.
	 */
	public String toStringRecursive(PatientDataLevelType visibilityLevel){
		StringBuilder sb = new StringBuilder();
		sb.append(getToStringPrefix());
		sb.append(toString("\t"));
		if (childs == null) {
			return sb.toString();
		}
		if (visibilityLevel.compareTo(getQueryLevel())<0) {
			return sb.toString();
		}
		for(Iterator<DicomData> it=getChildsIterator();it.hasNext();){
			DicomData child=it.next();
			sb.append("\n");
			sb.append(child.toStringRecursive(visibilityLevel));
		}
		return sb.toString();
	}

	/**
	 * The base version only passes the request down to the children.
	 */
	public void freeMemory(boolean parsedElementsToo) {
		for(Iterator<DicomData> it=getChildsIterator();it.hasNext();){
			DicomData child=it.next();
			child.freeMemory(parsedElementsToo);
		}
	}
	
	@JsonProperty
	public String getModalityString() {
		return modality;
	}
	
	/**
	 * Joins the modalities with the delimiter in HashSet order, which is unspecified. For example,
	 * {"CT","MR"} with "\\" gives either "CT\MR" or "MR\CT". A null set gives "".
	 */
	public static String createModalityString(HashSet<String> modalitiesCollection,String delimiter){
		if(modalitiesCollection==null)return "";
		StringBuilder sb = new StringBuilder();
		for(Iterator<String> it=modalitiesCollection.iterator();it.hasNext();){
			sb.append(it.next());
			if(it.hasNext())sb.append(delimiter);
		}
		return sb.toString();
	}

	/**
	 * Returns an empty string for no children, so zero is not displayed.
	 */
	public String getChildsCountString() {
		return (getChildsSize()==0)?"":String.valueOf(getChildsSize());
	}

	/**
	 * Creates an Item record and lets the subclass fill it. The record is appended to ds only if
	 * it received elements. Child records are appended to the same ds after it, each linked to the
	 * next sibling's record, and the last one's link is set to null. This record then points to
	 * the first child's record, which is null when there are no children, and is marked in use.
	 */
	protected DicomDataElement addDicomDirDataChilds(DicomDataSet ds,File outputDirectory) throws OperationNotSupportedException, IOException{
		DicomDataElement recordContainerElement = new DicomDataElement(Tag.Item, null, ds);
		DicomDataSet recordContainerDS = recordContainerElement.getSubDataSet();
		addDicomDirDataElements(recordContainerDS,outputDirectory);
		if (recordContainerDS.size() > 0) {
			ds.put(recordContainerElement);
		}
		DicomDataElement firstElement = null;
		DicomDataElement last = null;
		for(Iterator<DicomData> it=getChildsIterator();it.hasNext();){
			DicomData child=it.next();
			DicomDataElement currentElement = child.addDicomDirDataChilds(ds,outputDirectory);
			if (firstElement == null)firstElement = currentElement;
			if (last != null) {
				last.getSubDataSet().put(Tag.OffsetOfTheNextDirectoryRecord, currentElement, 1);
			}
			last = currentElement;
		}
		if (last != null) {
			last.getSubDataSet().put(Tag.OffsetOfTheNextDirectoryRecord, null, 1);
		}
		recordContainerDS.put(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, firstElement, 1);
		recordContainerDS.put(Tag.RecordInUseFlag, new byte[]{(byte)0xff,(byte)0xff});
		return recordContainerElement;
	}
	
	protected abstract void addDicomDirDataElements(DicomDataSet ds,File outputDirectory) throws OperationNotSupportedException, IOException;

	/**
	 * The result is cached after the first call, so later metrics or widths are ignored. The width
	 * budget is maxTextWidth minus the ellipsis width minus 5, with a minimum of 1. Up to three
	 * passes cut the text in proportion to the overshoot. For example, a budget of 90 with 30
	 * characters measuring 150 px keeps floor(29*90/150)=17 characters, and "..." is appended if
	 * any cut happened.
	 */
	public String getThumbDescription(FontMetrics metric, int maxTextWidth) {
		if (thumbDescription == null) {
			thumbDescription = getShortDescription();

			// cut off the text to fit into the width of picture
			String ellipsis = "...";
			int tooLong = maxTextWidth - metric.stringWidth(ellipsis) - 5;
			if (tooLong < 1) tooLong = 1;
			
			boolean trimmed = false;
			for (int tries = 0; tries < 3; tries++) {
				int length = thumbDescription.length();
				int actualWidth = metric.stringWidth(thumbDescription);
				if (actualWidth >= tooLong) {
					int lengthNeeded = (int)Math.floor((double)(length-1) * (Double.valueOf(tooLong) / Double.valueOf(actualWidth)));
					thumbDescription = thumbDescription.substring(0, lengthNeeded);
					trimmed = true;
				}
			}
			
			if (trimmed) thumbDescription += ellipsis;
		}

		return thumbDescription;
	}

	/**
	 * Built once by the subclass and shared with getThumbDescription.
	 */
	public String getShortDescription() {
		if (shortDescription == null) {
			shortDescription = createThumbDescription();
		}

		return shortDescription;
	}

	protected abstract String createThumbDescription();

	/**
	 * The TreeSet keeps the paths sorted and drops duplicates. The base recursion adds no paths
	 * itself.
	 */
	public TreeSet<String> createFileListAll(){
		TreeSet<String> fileListAll = new TreeSet<String>();
		addToFileListAllRecursive(fileListAll);
		return fileListAll;
	}
	
	protected void addToFileListAllRecursive(TreeSet<String> fileListAll){
		for (DicomData child: this) {
			child.addToFileListAllRecursive(fileListAll);
		}
	}

	/**
	 * For each direct child, follows only the first-child chain, so each child branch contributes
	 * through its first path.
	 */
	public TreeSet<String> createFileListFirst(){
		TreeSet<String> fileListFirst = new TreeSet<String>();
		for (DicomData child: this) {
			child.addToFileListFirstRecursive(fileListFirst);
		}
		return fileListFirst;
	}
	
	protected void addToFileListFirstRecursive(TreeSet<String> fileListFirst){
		DicomData firstChild = getFirstChild();
		if (firstChild != null) firstChild.addToFileListFirstRecursive(fileListFirst);
	}
	
	/**
	 * Returns the number of frames added, summed from the children. The base version adds none of
	 * its own.
	 */
	public int fillFramesSortedByAccessTime(MultiTreeMap<Long,DicomData> frames){
		int result = 0;
		for (DicomData d: this) {
			result += d.fillFramesSortedByAccessTime(frames);
		}
		return result;
	}

	public MultiTreeMap<Long, DicomData> createFramesSortedByAccessTime() {
		MultiTreeMap<Long,DicomData> result = new MultiTreeMap<Long, DicomData>();
		long start = System.currentTimeMillis();
		int frames = fillFramesSortedByAccessTime(result);
		long end = System.currentTimeMillis();
		AbstractLoggers.perfLogger.debug("#MM035#" + String.format("Needed %d ms to sort %d frames by access time", (end-start), frames));
		return result;
	}

	public static AnnotationSettingsType getAnnotationSettings() {
		return annotationSettings;
	}

	public static void setAnnotationSettings(AnnotationSettingsType annotationSettings) {
		DicomData.annotationSettings = annotationSettings;
	}

	public HashMap<Integer, String> getDatasetMap() {
		return datasetMap;
	}

	public void setDatasetMap(HashMap<Integer, String> datasetMap) {
		this.datasetMap = datasetMap;
	}
	
	
	/**
	 * Compares this node's sorted key with a raw key string, so the sorted key must be non-null.
	 */
	public int compareTo(String key) {
		String thisKey = getSortedKey();
		return thisKey.compareTo(key);
	}

	/**
	 * Finds the patient among this node's children and removes the study from it. If the patient
	 * has no studies left, the patient is removed as well. Nothing happens when the patient is not
	 * a child here.
	 */
	public void removeChild(Patient patient, Study study) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("dicomdata  " +this.getClass().getSimpleName()); 
		}
			DicomData patientNode = this.childs.get(patient.getUniqueKey());
			if (patientNode == null) return;
			int remainInPatient = patientNode.removeStudy(study);
			if (remainInPatient < 1) {
				DicomData removedPatient = childs.remove(patient.getUniqueKey());
				if (sortedChilds != null) {
					sortedChilds.remove(patient);
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("removed pat: "+removedPatient);
				}
			}
	}

	/**
	 * Returns how many children remain, which the caller uses to decide whether to drop this node.
	 */
	private int removeStudy(Study study) {
		DicomData studyRemoved = this.childs.remove(study.getUniqueKey());
		DicomData removedFromSorted = null;
		if (sortedChilds != null) {
			removedFromSorted = sortedChilds.remove(study);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removed from childs "+studyRemoved + " size after remove :"+this.childs.size()+" found the same in sortedChilds " + (removedFromSorted !=null)+" sortedChilds initialized "+(sortedChilds !=null));
		}
		return this.childs.size();
	}

	public int getChildrenLimit() {
		return childrenLimit;
	}

	/**
	 * Logs a warning whenever the new or the old limit is positive. Nothing is evicted here, and
	 * eviction waits for the next putChild.
	 */
	public void setChildrenLimit(int childrenLimit) {
		if (childrenLimit > 0 || this.childrenLimit > 0) LOGGER.warn("Changing childrenLimit in "+getUniqueKey()+" to "+childrenLimit + " from "+this.childrenLimit);
		this.childrenLimit = childrenLimit;
	}
	/**
	 * Orders studies newest date first, and studies without a date go last. For example, dates 2
	 * and 5 and a missing date sort as 5, 2, then the missing one.
	 */
	public ArrayList<Study> getSortedStudyList(){
		ArrayList<Study> arrayToSort = getStudyList();
		Collections.sort(arrayToSort, new Comparator<Study>() {
			public int compare(Study o1, Study o2) {
				if (o1.getDate() == null) return (o2.getDate() == null) ? 0 : 1;
				if (o2.getDate() == null) return -1;
					return o2.getDate().compareTo(o1.getDate());
			}
		});
		return arrayToSort;
	}

	/**
	 * Returns false when the key is absent. When the removal empties this node, the node removes
	 * itself from its parent, which can cascade up to the root.
	 */
	public boolean removeChild(DicomData dicomData) {
		DicomData removed = childs.remove(dicomData.getUniqueKey());
		if (removed == null) return false;
		sortedChilds = null;
		if (childs.isEmpty()) {
			if (getParent() != null) {
				getParent().removeChild(this);
			}
		}

		return true;
	}

}
