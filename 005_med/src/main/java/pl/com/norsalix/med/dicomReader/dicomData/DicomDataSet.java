package pl.com.norsalix.med.dicomReader.dicomData;

import com.neppert.MultiTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;
import org.dcm4che2.data.SpecificCharacterSet;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.io.DicomCodingException;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.utils.CharacterFilter;
import pl.com.norsalix.med.dicomReader.utils.DicomUtils;
import pl.com.norsalix.med.utils.Utils;

/**
 * The Class DicomDataSet.
 */
public class DicomDataSet implements DatasetReader , Serializable
{
	static private Logger logger = Logger.getLogger(DicomDataSet.class.getName());
	/**
	 * Read once at class load, so changing the log level later does not switch debug output.
	 */
	static private final boolean DEBUG = logger.isDebugEnabled();
	static private final int TAGSLIMIT = 100000; // limit of nr of Tags loaded from dicom stream

	/**
	 * Keyed by the tag widened to an unsigned long (tag & 0xffffffffL), so a tag with the top bit
	 * set, such as 0xFFFEE000, sorts after (7FE0,0010) instead of before (0002,0000). Every get,
	 * put and remove on this map must use the same mask or it misses. sort(), calculateOffsets()
	 * and updateGroupLengths() all follow this map's iteration order.
	 */
	private Map elementsMap = new MultiTreeMap();
	
	/**
	 * Elements in the order they were put or read, duplicates included. sort() rebuilds it from
	 * the map order, and writeAllTags(), size() and index access go by this order.
	 */
	private Vector<DicomDataElement> vector = new Vector<DicomDataElement>(100, 50);
	/** The sub datasets found in the dataset . */
	protected Vector<DicomDataSet> subDatasets = new Vector<DicomDataSet>(5, 10);

	public int size() { return vector.size(); }

	/** The number of tags. */
	protected int nrOfTags = 0;
	public int getNrOfTags() { return nrOfTags; }

	/** The number of duplicated tags. */
	protected int nrOfDuplicatedTags = 0;

	/** The number of tags with empty values. */
	protected int nrOfEmptyTags = 0;

	/** The end of dataset or subsequence position. */
	protected long endOfSequencePos = Long.MAX_VALUE;

	/** The total length is calculated based on tags values length */
	protected Integer totalLength = null;

	/** If false, parse only items or fragments containing a single item. If true, parse all items found.*/
	protected boolean parseItems = true;
	
	/** Flag that is set only for main dicom file, and for fmi section in dicomdir. */
	protected boolean rootDataset = false;

	/** If TRUE then findElement() is searching recursively also in sequenced datasets. */
	private boolean findRecursive = false;

	/**	If FALSE then put() replaces the element with the same tag in the map. */
	private boolean duplicatedTagsAllowed = true;
	
	private SpecificCharacterSet specificCharacterSet = null;
	
	/** If TRUE then the copy constructor copies the rootDataset flag. */
	private static boolean copyRootDatasetProperty = false;
	
	private Integer group = null;
	
	private Boolean implicitVr = null;
	
	private TransferSyntax transferSyntax;
	
	/** Instantiates a new DicomDataSet. */
	public DicomDataSet( boolean rootDataset ) { this.rootDataset = rootDataset; this.group = 0; }
	
	/**
	 * Instantiates a new DicomDataSet
	 * @param duplicatedTagsAllowed
	 * 			if false, elements with the same tag replace each other
	 * @param findrecursive
	 * 			if true, findElement() searches also sub datasets
	 */
	public DicomDataSet(boolean duplicatedTagsAllowed, boolean findrecursive) 
	{
		this.duplicatedTagsAllowed = duplicatedTagsAllowed;
		this.findRecursive = findrecursive;
	}
	
	/**
	 * Instantiate a new DicomDataSet loading tag-value pairs from dicomArg string into DicomDataSet.
	 * Tag-Value pairs are separated by '|', e.g.:
	(0008,0020)=20071015|(deid_type_id)=10|(deid_crypto_algo)=AES128|(deid_crypto_key)=<KEY>
	 */
	public DicomDataSet( String tagEqValueStrings ) 
	{
		// A null string gives an empty dataset.
		if ( tagEqValueStrings == null )
			return;
		
		// Pairs are separated by '|'. A pair that fails is logged and skipped while the rest still
		// load, and the character set is still null at this point.
		String[] tagValues = tagEqValueStrings.split("\\|");
		for ( String tagValue : tagValues )
		{
			try
			{
				DicomDataElement newElem = new DicomDataElement( tagValue, specificCharacterSet, this );
				this.put( newElem );
			}
			catch (Exception ex)
			{
				logger.warn("Problem when putting element from dicomArg: " + ex.getMessage());
			}
		}
	}

	/**
	 * Instantiates a new dicom stream dataset.
	 * 
	 * @param endOfSequencePos
	 *            the end of sequence position
	 * @param parseItems
	 *            the parse items flag
	 * @param rootDataset
	 *            the root dataset flag
	 */
	public DicomDataSet( long endOfSequencePos, boolean parseItems, boolean rootDataset )
	{
		this.rootDataset = rootDataset;
		this.endOfSequencePos = endOfSequencePos;
		// A negative end position means no limit.
		if (this.endOfSequencePos<0)
			this.endOfSequencePos = Long.MAX_VALUE;
		this.parseItems = parseItems;
	}
	
	/**
	 * Instantiates a new dicom stream dataset.
	 * 
	 * @param endOfSequencePos
	 *            the end of sequence position
	 * @param parseItems
	 *            the parse items flag
	 * @param rootDataset
	 *            the root dataset flag
	 * @param specificCharacterSet
	 * 			  optional new SpecificCharacterSet
	 * @param group
	 *            the group number of the dataset
	 */
	public DicomDataSet(long endOfSequencePos, boolean parseItems, boolean rootDataset, SpecificCharacterSet specificCharacterSet, int group )
	{
		this.specificCharacterSet = specificCharacterSet;
		this.rootDataset = rootDataset;
		this.endOfSequencePos = endOfSequencePos;
		if (this.endOfSequencePos < 0)
			this.endOfSequencePos = Long.MAX_VALUE;
		this.parseItems = parseItems;
		this.group = group;
	}

	/** Instantiates a new dicom stream dataset.*/
	public DicomDataSet( DicomDataSet d )
	{
		// Only the counters, the group and, when the static flag is set, rootDataset are taken
		// over. Character set, find and duplicate flags, end position and implicit VR keep their
		// defaults. Each element is copied and re-put, so put() registers the sub dataset of every
		// copied element that has one.
		nrOfTags = d.nrOfTags;
		if (copyRootDatasetProperty)
			rootDataset = d.rootDataset;

		int size = d.vector.size();
		for ( int i = 0; i < size; ++i )
		{
			DicomDataElement temp = d.vector.get(i);
			DicomDataElement newTemp = new DicomDataElement(temp);
			this.put(newTemp);
		}
		this.group = d.group;
		nrOfDuplicatedTags = d.nrOfDuplicatedTags;
	}
	
	/**
	 * Gets the sub datasets.
	 * 
	 * @return The sub datasets.
	 */
	public Vector<DicomDataSet> getSubDatasets()
	{
		return subDatasets;
	}

	/**
	 * Gets the nr of duplicated tags.
	 * 
	 * @return The nr of duplicated tags.
	 */
	public int getNrOfDuplicatedTags()
	{
		return this.nrOfDuplicatedTags;
	}
	
	/**
	 * Reads DICOM tags (attributes) from given {@link DicomStream} instance based on fixed defined setting
	 * @param dicomStream DicomStream, in which actual reading position point to.
	 * @return return number of read tags
	 * @throws IOException
	 */
	public int ReadAllTags(DicomStream dicomStream) throws IOException
	{
		// Values of 1000 bytes or more are the threshold passed on for skipping instead of
		// loading.
		return ReadAllTags(dicomStream, 1000);
	}

	/**
	 * Reads DICOM tags (attributes) from given {@link DicomStream} instance based on given minLengthToSkip parameter
	 * @param dicomStream DicomStream, in which actual reading position point to.
	 * @param minLengthToSkip requested value length based on which we wont to skip tag body instead of loading it 
	 * @return return number of read tags
	 * @throws IOException
	 */
	public int ReadAllTags( DicomStream dicomStream, int minLengthToSkip ) throws IOException
	{
		return ReadAllTags(dicomStream, minLengthToSkip, false);
	}

	/**
	 * Reads DICOM tags (attributes).
	 * @param dicomStream - DicomStream engine to read tags from.
	 * @param minLengthToSkip requested value length based on which we wont to skip tag body instead of loading it 
	 * @return return number of read tags
	 * @throws IOException
	 * @Try to read Dataset in fileStream for current position. Stream can contains no stream finish tags
	 */
	public int ReadAllTags( DicomStream dicomStream, int minLengthToSkip, boolean isItem ) throws IOException
	{
		DicomDataElement d;
		boolean readFinished = false;
		int tagCounter = 0;
		
		HashSet<Integer> tagsWithRequiredValue = DicomTagReader.getTagsWithRequiredValue();
		// Only non-root datasets ask the element reader to look for a delimiter after pixel data
		// of undefined length.
		boolean findDelimForPixelDataWithUndefinedLength = !rootDataset;
		
		// Fewer than 8 bytes cannot hold a tag header, so reading stops there. A negative end
		// position given to a constructor became Long.MAX_VALUE, which leaves the stream end as
		// the only bound.
		while ( !readFinished && dicomStream.available() > 7 && dicomStream.getPos() < endOfSequencePos )
		{
			try
			{
				d = new DicomDataElement( specificCharacterSet, this );
				
				d.loadValuesFromStream( dicomStream, parseItems, minLengthToSkip, tagsWithRequiredValue, 
						findDelimForPixelDataWithUndefinedLength, isItem, endOfSequencePos );
				d.setValueLoaded( true );
				
				if (DEBUG)
					logger.debug(d);
				
				// put() returns false for a repeated tag, so tagCounter and nrOfTags count
				// distinct tags only, although the duplicate is still stored.
				if (put( d ))
					tagCounter++;
				
				updateDetactedImplicitVr(dicomStream, d);
				
				// The check runs after the element is stored, so at most TAGSLIMIT + 1 elements
				// (100001) remain.
				if (vector.size()>TAGSLIMIT)
				{
					logger.warn( "Too much tags (more than " + TAGSLIMIT+"). Reading tags interrupted.(file: "+dicomStream.path+")" );
					readFinished = true;
				}
				else if (d.getValueLength() < -1)
				{
					// Among negative lengths only -1 (0xffffffff, undefined length) is accepted;
					// anything lower stops reading.
					readFinished = true;
				}
				else if (d.tag == 0xFFFEE0DD && !rootDataset) // sequence delimitation detected
				{
					// Delimiters end only a nested dataset. In the root dataset they are stored
					// and reading goes on.
					readFinished = true;
				}
				else if (d.tag == 0xFFFEE00D && !rootDataset) // item delimitation detected
				{
					readFinished = true;
				}
				else if (d.getValueLength() == 0xffffffff && d.tag == 0x7FE00010) {
					/** Pixel data with undefined length.*/
					readFinished = true;
				}
				else if (d.tag == 0x80005) { // charset change
					String charSetStr = this.getStringValueForElement( 0x80005, "");
					// Switching now makes the elements that follow in this dataset decode with the
					// new character set.
					this.specificCharacterSet = SpecificCharacterSet.valueOf(new String[]{charSetStr});
				}
				else if (d.tag == 0x20010) { // transferSyntax change
					// (0002,0010) holds the transfer syntax UID; the parsed value is what
					// getTransferSyntax() returns.
					this.transferSyntax = TransferSyntax.valueOf(d.getValue());
					
				}
			}
			catch (DicomCodingException e)
			{
				// Coding errors and other exceptions are logged with the stream path. In every
				// case the elements read so far are kept and counted.
				logger.error("#DR001#: " + e.getMessage() + " (file: "+dicomStream.path+")");
				readFinished = true;
			}
			catch (java.io.IOException e)
			{
				// read errors end reading silently
				readFinished = true;
			}
			catch (Exception e)
			{
				logger.error( "#DR001# (file: "+dicomStream.path+"),(error: " + e.toString() + ")" );
				readFinished = true;
		    }
		}
		
		// This runs after every read, so a character set given to the constructor is kept unless
		// (0008,0005) is found; the default is used only when none is set. In an odd-group dataset
		// findElement returns null, so the existing one is kept. With findRecursive set, a (0008,0005) inside a sub
		// dataset can be picked up.
		String charSetStr = this.getStringValueForElement( 0x80005, null);
		if ( charSetStr != null || this.specificCharacterSet == null )
			this.specificCharacterSet = SpecificCharacterSet.valueOf(new String[]{charSetStr != null ? charSetStr : ""});
		
		// This adds to a running total, so repeated calls on one dataset accumulate.
		this.nrOfTags += tagCounter;
		return tagCounter;
	}
	

	/**
	 * The stream-level flag is taken once, from the first element above 0x80000, which means past
	 * (0008,0000). Group 0002 meta elements are explicit VR whatever the transfer syntax. Tags
	 * with the top bit set are negative ints here, so they never qualify. An even-group dataset
	 * copies the stream's flag; while that is still null, the next element tries again. Otherwise
	 * the element's own flag is used.
	 */
	private void updateDetactedImplicitVr(DicomStream dicomStream, DicomDataElement d) {
		if ( dicomStream.getDetectedImplicitVr() == null && d.getTag() > 0x80000 ) 
		{
			dicomStream.setDetectedImplicitVr( d.implicitVr );
		}
		
        if ( implicitVr == null )
        {
        	if ( group != null && (group % 2) == 0 ) {
        		implicitVr = dicomStream.getDetectedImplicitVr();
        	} else if ( d.getTag() > 0x80000 ) {
        		implicitVr = d.implicitVr;
        	}
        }
	}
	
	public void writeAllTags( DicomStreamWriter outputStream ) throws IOException 
	{ 
		writeAllTags(outputStream, null); 
	}

	/**
	 * Method attempts to save all dicom tags to stream stored in given tagReader, 
	 * in case of dicomDirs, no source is given, so tagReader object should be null.
	 * DicomDataElement contains all required properties which allow to load not read but skipped DataElement value.
	 * @param outputStream stream to which tags values should be saved, must point to new stream, with empty file
	 * @param sourceTagReader original TagReader containing all original data elements as "DataElement" reference.
	 * 					when not null each DataElement should contain reference to original tagReader.
	 * 					Thanks to this, saving missing DataElements could be done using original source.
	 * @throws IOException
	 */
	public void writeAllTags( DicomStreamWriter outputStream, DicomTagReader sourceTagReader ) throws IOException
	{
    	writeAllTags( outputStream, sourceTagReader, false );
	}
	
	/**
	 * Method attempts to save all dicom tags to stream stored in given tagReader, 
	 * in case of dicomDirs, no source is given, so tagReader object should be null.
	 * DicomDataElement contains all required properties which allow to load not read but skipped DataElement value.
	 * @param outputStream stream to which tags values should be saved, must point to new stream, with empty file
	 * @param sourceTagReader original TagReader containing all original data elements as "DataElement" reference.
	 * 					when not null each DataElement should contain reference to original tagReader.
	 * 					Thanks to this, saving missing DataElements could be done using original source.
	 * @param recalculateValueLength mode for using calculated value lengths
	 * @throws IOException
	 */
	public void writeAllTags( DicomStreamWriter outputStream, DicomTagReader sourceTagReader, boolean recalculateValueLength ) throws IOException
	{
	   for ( int i=0; i<vector.size(); i++ )
	   {
		   DicomDataElement dd = vector.get( i );
		   if ( i < vector.size()-1 )
		   {
			   DicomDataElement ddNext = vector.get( i+1 );
			   // Each element is given the source offset of the element after it before being
			   // saved; the last element gets none.
			   dd.setNextDataElementPosition(ddNext.tagOffset);
		   }
		   dd.saveValuesToStream(outputStream, sourceTagReader, recalculateValueLength);
	   }
	}
	
	/**
	 * Reads DICOM tag (attribute) from given {@link DicomStream} instance based on given minLengthToSkip parameter
	 * @param dicomStream DicomStream, in which actual reading position point to.
	 * @param minLengthToSkip requested value length based on which we wont to skip tag body instead of loading it 
	 * @return return DicomDataElement read after the requested tag, or null.
	 * @Try to read Dataset in fileStream for current position. Stream can contains no stream finish tags
	 */
	protected DicomDataElement ReadTag(DicomStream dicomStream, int tag, int minLengthToSkip) 
	{
       // Reads forward from the current position. The first element past the requested tag is
       // returned without being stored. An exact match is stored and null is returned. Smaller
       // tags in the same group are discarded. For a smaller tag in another group with element
       // number 0 (its group length), the stream skips that many bytes. The loop ends only by
       // returning or on an exception, which also gives null.
       DicomDataElement d;
       boolean readFinished = false;
       int groupNr = (tag>>16);
       while ( !readFinished )
       {
			try
			{
	  		    d = new DicomDataElement(specificCharacterSet, this);
	  		    d.loadValuesFromStream( dicomStream, parseItems, minLengthToSkip, DicomTagReader.getTagsWithRequiredValue(), !rootDataset, false, 0L );
				d.setValueLoaded(true);
	    		if (d.tag > tag) {
	    		    return d;
	    		}
	    		else if (d.tag == tag) 
	    		{
	    		    put(d);
	    		    return null;
	    		}
	    		else
	    		{   // d.tag < tag
	    		    if (d.groupNr != groupNr)
	    		    { // skip the whole group using its group length
	    		    	if (d.elemNr == 0)
	    		    	{
	    		    	    dicomStream.skip( d.getNumValue().longValue() );
	    		    	}
	    		    }
	    		}
			}
			catch (java.io.IOException e)
			{
				readFinished = true;
			}
	        catch (Exception e)
	        {
				logger.error( "#DR001# (error: " + e.toString() );
				readFinished = true; 
	        }
		}
	    return null;
	}
	
	/**
	 * Put new element. 
	 * @param d
	 * @return true if the element was not a duplicate
	 */
    public boolean put(DicomDataElement d)
    { 
    	// A sub dataset is registered even when its element turns out to be a duplicate.
    	if ( d.getSubDataSet() != null ) {
    		this.subDatasets.add(d.getSubDataSet());
    	}
    	
    	boolean duplicated = false;

        // With duplicates disallowed, the old map entry is dropped first so the new element wins.
        // In both modes, a previous entry reported by the map counts as a duplicate and makes
        // put() return false.
        if (duplicatedTagsAllowed == false) {
        	Object o = removeElement( d.tag );
        	if ( o != null )
        		duplicated = true;
        }
    	
        vector.add(d);
        Object o = elementsMap.put( d.tag & 0xffffffffL, d);
        
    	if ( o != null )
    		duplicated = true;
    	if (duplicated)
    		nrOfDuplicatedTags++;
    	
		return !duplicated;
    }
    
    /**
     * Constructs DicomDataElement specified by given offset to the end od given referenceOffsetElement (for OB,OW,UN).
     * It could be done for OB ot OW values. 
     * @See definition of DicomDataElement
     * @param tag - structural id
     * @param referenceOffsetElement - reference tag with pointer value
     * @param referenceOffsetMode - 0 when offset calculated to the begin of  referenceOffsetElement, >0 to the end.  
     * @return returns DicomDataElement or overrides and existing already with the same id
     * @throws OperationNotSupportedException
     */
    public DicomDataElement put(int tag, DicomDataElement referenceOffsetElement, int referenceOffsetMode) throws OperationNotSupportedException
    {
        // "0" is a placeholder until validate() calls updateReferencedOffsets() on every element.
        DicomDataElement d = new DicomDataElement(-1, tag, referenceOffsetElement, referenceOffsetMode, specificCharacterSet, this);
        d.setValue( "0" );
        put( d );
        return d;
    }

    /**
     * Constructs DicomDataElement specified by given structural id. DicomDataElement value is set to given numeric value.
     * It could be done for  IS,SH,FD,DS,DA,TM values. 
     * @param id - structural id
     * @param value - numeric value stored in dataElement equal toString() method
     */
    public DicomDataElement put(int id, long value) throws OperationNotSupportedException
    {
        DicomDataElement d = new DicomDataElement(id, specificCharacterSet, this);
        d.setValue( String.valueOf(value) );
        put( d );
        return d;
    }
    /**
     * Constructs DicomDataElement specified by given structural id. DicomDataElement value is set to given string.
     * It could be done for AS,DA,TM,CS,AE,LO,LT,SH,PN,UI,ST,UT values. 
     * @param id - structural id
     * @param value - string value stored in dataElement
     */
    public DicomDataElement put(int id, String value, boolean ignoreIfNull) throws OperationNotSupportedException
    {
    	if (value==null && ignoreIfNull)
    		return null;
    	
        DicomDataElement d = new DicomDataElement(id, specificCharacterSet, this);
        d.setValue( value );
        put( d );
        return d;
    }

    /**
     * Constructs DicomDataElement specified by given structural id. DicomDataElement value is set to value of param value: structural id
     * It could be done for AS,DA,TM,CS,AE,LO,LT,SH,PN,UI,ST,UT values. 
     * @param id - structural id
     * @param value - string value stored in dataElement
     */
    public DicomDataElement put(int id, Object value, boolean ignoreIfNull) throws OperationNotSupportedException
    {
    	if (value==null && ignoreIfNull)
    		return null;
    	// Without ignoreIfNull, a null value is stored as an empty string instead of being
    	// skipped.
    	if (value == null)
    		return put(id, "", ignoreIfNull);
    	
    	return put(id, value.toString(), ignoreIfNull);
    }

    /**
     * Constructs DicomDataElement specified by given structural id. DicomDataElement value is set to given character String.
     * It could be done for AS,DA,TM,CS,AE,LO,LT,SH,PN,UI,ST,UT values. 
     * @param id - structural id
     * @param value - string value stored in dataElement
     */
    public DicomDataElement put(int id, String value) throws OperationNotSupportedException
    {
    	return put(id, value, false);
    }

    /**
     * Constructs DicomDataElement specified by given structural id. DicomDataElement value is set to given byte value.
     * @param id - structural id
     * @param value - byte[] value stored in dataElement
     */
    public DicomDataElement put(int id, byte[] value) throws OperationNotSupportedException
    {
        DicomDataElement d = new DicomDataElement(id, specificCharacterSet, this);
        d.setValue( value );
        put( d );
        return d;
    }

    /**
     * Constructs DicomDataElement specified by given structural id. DicomDataElement value is set to null.
     * @param id - structural id
     */
    public DicomDataElement put(int id) throws OperationNotSupportedException
    {
        DicomDataElement d = new DicomDataElement(id, specificCharacterSet, this);
        put( d );
        return d;
    }

    /**
     * Constructs DicomDataElement specified by given structural id. DicomDataElement value is set to given byte value.
     * It could be done for OB, OW values. Other options should create one of constructors based on stmring values. 
     * @param vr - structural vr 
     * @param id - structural id
     * @param value - byte[] value stored in dataElement
     */
    public DicomDataElement put(int vr, int id, byte[] value) throws OperationNotSupportedException
    {
        DicomDataElement d = new DicomDataElement(vr, id, specificCharacterSet, this); 
        d.setValue( value );
        put( d );
        return d;
    }

	/**
	 * Gets the total length of dataset, calculated on first call.
	 * 
	 * @return The total length of dataset.
	 */
	public int getTotalLength()
	{
		// The value is cached on first use; put() and removeElement() do not clear it, and
		// validate() recalculates it.
		if ( totalLength == null )
			calculateTotalLength();
		return totalLength.intValue();
	}
	
	public void calculateTotalLength()
	{
		// Any delimiter at this level, or any element of negative total length, makes the whole
		// length -1. Otherwise it is the plain sum; for example, elements of 12 and 20 bytes give
		// 32.
		if ( this.contains( 0xFFFEE00D, false ) || this.contains( 0xFFFEE0DD, false ) ) {
			// delimitation items mean undefined length - set -1
			totalLength = new Integer(-1);
			return;
		}
		
		boolean hasUndefinedLen = false;
		int length = 0;
		
		for (int i = 0; i < vector.size(); i++)
		{
		    DicomDataElement dd = vector.get(i);
		    if ( dd.getTotalLength() < 0 ) {
		    	hasUndefinedLen = true;
		    } else {
		    	length += dd.getTotalLength();
		    }
		}
		
		if ( hasUndefinedLen ) {
			totalLength = new Integer(-1);
		} else {
			totalLength = new Integer(length);
		}
	}
	
	/**
	 * perform operations needed for correct saving it to stream of sorted order (MultiTreeMap)
	 */
	public void validate() throws OperationNotSupportedException
	{
		// Sorting comes first so the vector follows map order before lengths are summed. Sub
		// datasets are validated before the root offsets because calculateOffsets() moves past
		// each sequence by its sub dataset's total length. Referenced offsets are updated last,
		// after the offsets exist.
		this.sort();
		this.calculateTotalLength();
		// now recursive for subSequences
		for (int i=0; i<subDatasets.size(); i++)
		{
			subDatasets.get(i).validate();
		}
		
		if ( rootDataset )
		{
			// the total length of group 0002 is stored in group length element (0002,0000),
			// then offsets are calculated starting after the preamble and the "DICM" prefix
			updateGroupLengths( DicomUtils.parseTagString( "(0002,0000)" ) );
			this.sort(); // a group length element added above goes to its place in tag order
			// The 128-byte preamble plus the 4-byte "DICM" prefix gives 132. With an 8-byte
			// header, the first value would start at 140.
			int startOffset = 128 + "DICM".length();
			calculateOffsets( startOffset );
		}
		
		// manage referencedOffsetDataElements
		updateReferencedOffsets();
	}
	
	/**
	 * Masking off the element number gives the group length tag itself; for example, (0002,0010)
	 * gives 0x00020000. The total lengths of all other elements in that group are summed. A
	 * missing group length element is created only when the sum is positive, but an existing one
	 * is always overwritten. For example, elements of 26 and 30 bytes store "56".
	 */
	private void updateGroupLengths( int anyElementFromGroup ) throws OperationNotSupportedException
	{
		// we have to calculate total length of tags for group
		int targetGroupNr = (anyElementFromGroup & 0xFFFF0000); 
		
		long len = 0;
		Iterator<DicomDataElement> it = elementsMap.values().iterator();
		while ( it.hasNext() )
		{
			DicomDataElement dd = it.next();
			if ( dd.getTag() == targetGroupNr ) 
			{
				// group length element itself should not be included in length counting
			} 
			else 
			{
				int currentGroupNr = (dd.getTag() & 0xFFFF0000);
				if ( currentGroupNr == targetGroupNr ) {
					len += dd.getTotalLength();
				}
			}
		}
		// let's firstly find existing group length element in dataset
		DicomDataElement groupLenElem = findElement( targetGroupNr );
		// let's check if was there - if not we have to add new one
		if ( groupLenElem == null && len > 0 )
			groupLenElem = put( targetGroupNr );
		// store the computed group length
		if ( groupLenElem != null )
			groupLenElem.setValue( String.valueOf(len) );
	}
	
	public void updateReferencedOffsets() throws OperationNotSupportedException {
		Iterator<DicomDataElement> it = elementsMap.values().iterator();
		while ( it.hasNext() )
		{
			DicomDataElement dd = it.next();
			dd.updateValueFromReferencedOffsetElement();
		}
	}

	/**
	 * This walks the map, not the vector, so offsets follow tag order. Each valueOffset points
	 * just past the element's header. A sub dataset is laid out from that point, and the running
	 * offset then advances by its total length. The return value is the offset after the last
	 * element.
	 */
	public long calculateOffsets( long startOffset ) 
	{
		long currentOffset = startOffset;
		
		Iterator<DicomDataElement> it = elementsMap.values().iterator();
		while ( it.hasNext() )
		{
			DicomDataElement de = it.next();
			
			currentOffset += de.getHeaderLength();
			de.valueOffset = currentOffset;
			
			if ( de.getSubDataSet() == null )
			{
				currentOffset += de.getValueLength();
			} 
			else 
			{
			    de.getSubDataSet().calculateOffsets( currentOffset );
		    	currentOffset += de.getSubDataSet().getTotalLength();
			}
		}
		return currentOffset;
	}
	/**
	 * Sort datasets
	 * @return size difference (if positive - some tags were duplicated and are removed)
	 */
	public int sort( ) 
	{
		// A positive difference means the vector held more entries than the map. After the rebuild
		// the vector holds exactly the map's values in map order, so those extras are gone.
		int diff = vector.size() - elementsMap.size();
		if ( diff != 0 ) // some elements could be duplicated when calling put() method - this should be removed
		{
			logger.info("VectorSize-MapSize=" + diff + ", so some elements were duplicated, and will be removed during sort process" );
		}
		
		vector.clear();
		Iterator<DicomDataElement> it = elementsMap.values().iterator();
		while ( it.hasNext() ) {
			vector.add(it.next());
		}
		
		for ( DicomDataSet dicomDataSet : subDatasets ) {
			dicomDataSet.sort();
		}
		return diff;
	}

	@Override
	public DicomDataElement getDicomDataElement(int tag) {
		return findElement( tag );
	}


	/**
	 * Find element in dataset. When findRecursive is set, sub datasets are searched too.
	 * Datasets of private groups return null.
	 * @param elementTag element that should be found
	 */
	public DicomDataElement findElement( int elementTag ) 
	{
		// A dataset of an odd (private) group answers null for every tag, including elements it
		// holds. contains(tag, false) does not pass through this check.
		if ( isThisDataSetPrivate() )
			return null;
		
		DicomDataElement dd = (DicomDataElement)elementsMap.get( elementTag & 0xffffffffL );
		if ( dd != null )
			return dd;
		
		// Sub datasets are searched depth first in the order they were added, and the first match
		// wins.
		if ( !findRecursive )
			return null;

		for ( int i = 0; i < subDatasets.size(); i++ )
		{
			DicomDataSet subDs = subDatasets.get( i );
			DicomDataElement subElem = subDs.findElement( elementTag );
			if (subElem != null)
				return subElem;
		}
		return null;
	}
	
	private boolean isThisDataSetPrivate() {
		return (group != null && ((group % 2) != 0));
	}

	/** 
	 * Removal of element from both vector and map, according to given tag
	 * @param tag
	 * @return removed element from map
	 */
	public DicomDataElement removeElement( int tag ) {
		// The map is keyed by the masked tag, while the vector is matched on the plain int. Every
		// vector entry with that tag is removed; the return value is what the map removed.
		DicomDataElement mdd = (DicomDataElement)elementsMap.remove( tag & 0xffffffffL );
		for ( Iterator<DicomDataElement> it = vector.iterator(); it.hasNext(); ) {
			DicomDataElement vdd = it.next();
			if ( vdd.getTag() == tag )
				it.remove();
		}
		return mdd;
	}
	
	@Override
	public void setFindRecursive(boolean findRecursive) {
		// This propagates only to sub datasets present now; ones added later keep their own flag.
		this.findRecursive = findRecursive;
		for (int i = 0; i < subDatasets.size(); i++)
        {
		    DicomDataSet subDs = subDatasets.get(i);
		    subDs.setFindRecursive(findRecursive);
        }
	}
	
	public boolean contains( int tag, boolean recursive )
	{
	    // The recursive form goes through findElement, so it descends only when findRecursive is
	    // set and returns false in a private-group dataset.
	    if (recursive)
	    {
	    	DicomDataElement dd = findElement( tag );
	    	return dd != null; 
	    }
	    return elementsMap.get( tag & 0xffffffffL ) != null;
	}
	
	public int getNumberOfDataElements()
	{
		return vector.size();
	}

	public DicomDataElement getDataElement(int index) {
		return vector.get(index);
	}

	@Override
	public Double getDoubleValueForElement(int tag, Double ifNull) {
		DicomDataElement d = findElement( tag );
		if (d == null)
			return ifNull;
		return d.getNumValue();
	}

	/**
	 * Method providing value of Tag, {@link DicomDataElement}, as double
	 * @param tag - tag
	 * @return double value of tag or 0.0 when element is missing
	 */
	@Override
	public double getDoubleValueForElement(int tag)
	{
		return getDoubleValueForElement(tag, Double.valueOf(0.0));
	}

	/**
	 * Method providing value of Tag, {@link DicomDataElement}, as Integer.
	 * @param tag - tag
	 * @return int value of tag or 0 when element is missing
	 */
	@Override
	public int getIntValueForElement(int tag)
	{
		// intValue() truncates toward zero; for example, 2.9 gives 2 and -2.9 gives -2. A missing
		// element gives 0.
		return getDoubleValueForElement(tag, Double.valueOf(0.0)).intValue();
	}
	
	@Override
	public int getIntValueForElement(int tag, int ifNull) {
		return getDoubleValueForElement(tag, Double.valueOf(ifNull)).intValue();
	}

	/**
	 * Method providing string value of Tag, {@link DicomDataElement}, as string.
	 * @param tag - tag 
	 * @return string value of tag
	 */
	@Override
	public String getStringValueForElement(int tag)
	{
		return getStringValueForElement(tag, "");
	}

	@Override
	public String getStringValueForElement( int tag, String ifNull ) {
		DicomDataElement d = findElement( tag );
		if (d == null)
			return ifNull;
		if (d.getValue() == null)
			return ifNull;
		// The value is trimmed before filtering; getStringsValueForElement() does not trim.
		return CharacterFilter.correctCharactersIllegalInXmlDependoOnConfig(d.getValue().trim());
	}

	/**
	 * Method providing string value of Tag, {@link DicomDataElement}, as string.
	 * @param tag - tag 
	 * @return string value of tag
	 */
	@Override
	public String[] getStringsValueForElement( int tag )
	{
		String[] strArray = {""};
		return getStringsValueForElement(tag, strArray);
	}

	@Override
	public String[] getStringsValueForElement( int tag, String[] ifNull ) {
		DicomDataElement d = findElement( tag );
		if (d == null)
			return ifNull;
		if (d.getValue() == null)
			return ifNull;
		// The whole value goes into a single entry, with no splitting of multiple values.
		String[] strArray = {d.getValue()};
		return CharacterFilter.correctCharactersIllegalInXmlDependoOnConfig(strArray);
	}
	
	/**
	 * Method providing DicomDataSet that is stored as sequence for a given Tag, 
	 * or null.
	 * @param tag - element as {@link DicomDataElement} 
	 * @return DicomDataSet element stored in seqence or null
	 */
	public DicomDataSet getSubDatasetFromElement(int tag, boolean nullIfEmpty)
	{
		DicomDataElement d = findElement(tag);
		if (d == null)
		    return null;
		
		// nullIfEmpty turns an existing sub dataset with no elements into null.
		if (nullIfEmpty && d.getSubDataSet()!=null && d.getSubDataSet().size()==0) {
			return null;
		}
		
		return d.getSubDataSet();
	}

	/**
     * Method for get actual SpecificCharacterSet
     * @return
     */
	@Override
	public SpecificCharacterSet getSpecificCharacterSet()
	{
		// An unset character set is replaced by the default built from an empty name and stays
		// set.
		if (specificCharacterSet==null)
			specificCharacterSet = SpecificCharacterSet.valueOf(new String[]{""});
		return specificCharacterSet;
	}
	
	/**
	 * Printout all tags to a System console.
	 */
	public void PrintTags()
	{
		System.out.println(toString());
	}
	
	/**
	 * Printout  all tags to a given StringBuilder .
	 * 
	 * @param sb
	 *            the sb
	 */
	protected void PrintTagList( StringBuilder sb ) {
		PrintTagList( sb, "\t",  Integer.MAX_VALUE );
	}
	
	
	/**
	 * Printout  all tags to a given StringBuilder .
	 * 
	 * @param sb
	 *            the sb
	 *            
	 */
	protected void PrintTagList( StringBuilder sb, String prefix, int limit )
	{
		int counter = 0;
		for ( int i = 0; i < vector.size() && counter < limit; i++, counter++ )
		{
			DicomDataElement d = this.vector.get( i );
			DicomDataSet ds = d.getSubDataSet();
			if ( ds != null )
			{
				sb.append( prefix + "\t" );
				sb.append( "--------- SQ: " + d.toString() + " -------------------\n" );
				ds.PrintTagList( sb, prefix + "\t| ", limit - counter );
				// Nested tags count against the limit through nrOfTags, which only ReadAllTags()
				// increases, so nested tags of a built dataset add nothing.
				counter += ds.nrOfTags;
			}
			else
			{
				if ( d.isDelimitationElement() ) {
					sb.append( prefix );
					sb.append( "--------- SQ END" );
					sb.append( d.toString() );
					sb.append( "---------------" );
				} else {
					sb.append( prefix );
					sb.append( d.toString() );
				}
				sb.append( "\n" );
			}
		}
	}

	/**
	 * Method to provide all tag and values as tree for calling process
	 * @return
	 */
	public Vector<DicomDataElement> getAllTagsAsVector() {
		return vector;
	}

	/**
	 * Check if next element is a delimitation item, and if so, return it
	 * @param currentIndex index that is last loaded 
	 * @return dataElement of type delimmiter or null 
	 */
	private DicomDataElement getNextElementIfDelimitation( int currentIndex ) 
	{
		int nextIndex = currentIndex + 1;
		if ( nextIndex >= vector.size() )
			return null;

		DicomDataElement dd = vector.get( nextIndex );
		
		if ( dd.tag == 0xFFFEE00D )
			return dd; // item delimitation
		if ( dd.tag == 0xFFFEE0DD )
			return dd; // Sequence delimitation 
		return null;
	}

	/**
	 * Method expect to provide most characteristic element of the dataset
	 * @return
	 */
	public DicomDataElement getMostCharacteristicElement() {
		DicomDataElement dd = null;
		
		if (dd==null)
		{
			// The first of these three tags that is found wins, in this order.
			int tag = 0x40A040; // (0040,A040)
			dd = findElement(tag);
		}
		if (dd==null)
		{
			int tag = 0x41430; // (0004,1430)
			dd = findElement(tag);
		}
		if (dd==null)
		{
			int tag = 0x80104; // (0008,0104)
			dd = findElement(tag);
		}
		
		return dd;
	}

	public byte[] saveValuesToStream() throws IOException, OperationNotSupportedException {
		// validate() runs first so the vector is in sorted order and lengths, group lengths and
		// offsets are current. Elements are written with no source reader.
		this.validate();
		ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
		DicomStreamWriter streamWriter = new DicomStreamWriter(bytesStream);
		Iterator<DicomDataElement> it = vector.iterator();
		while ( it.hasNext() ) 
		{
			DicomDataElement de = it.next();
			de.saveValuesToStream( streamWriter, null );
		}
		streamWriter.flush();
		return bytesStream.toByteArray();
	}

	/**
	 * Gets the group nr of tag given in integer value (e.g. 0xffff)
	 * @param tag integer value of tag for which group nr should be returned
	 * @return
	 */
	static public int getGroupNr(int tag) {
		// >> sign-extends, so the mask is needed; for example, 0xFFFEE000 >> 16 is 0xFFFFFFFE,
		// masked to 0xFFFE.
		return ((tag >>16) & 0xffff);
	}

	/**
	 * Gets the element nr of tag given in integer value (e.g. 0xffff)
	 * @param tag integer value of tag for which element nr should be returned
	 * @return
	 */
	static public int getElemNr(int tag) {
		return (tag & 0xffff);
	}

	/**
	 * Method to determine if if current dataSet is allow to insert duplicated tags to map
	 * @return actual flag
	 */
	public boolean isDuplicatedTagsAllowed() {
		return duplicatedTagsAllowed;
	}

	/**
	 * Setting new falgs for duplicatedTagAllowed property
	 * @param duplicatedTagsAllowed
	 */
	public void setDuplicatedTagsAllowed(boolean duplicatedTagsAllowed) {
		this.duplicatedTagsAllowed = duplicatedTagsAllowed;
	}

	/**
	 * Method for checking if reference criteria that are tags and related values matches to actual dataSet.
	 * @param criteria refence dataSet with tags/values that are criterization parameteres
	 * @return true when criteria are matche to actual DataSet
	 */
	public boolean doesMatchCriteria( DicomDataSet criteria ) {
		if ( criteria == null )
			return true;
		
		// Every criteria element must exist here and be equal. Null or empty criteria always
		// match. Lookups use findElement(), so a private-group dataset fails any non-empty
		// criteria.
		Iterator<DicomDataElement> it = criteria.elementsMap.values().iterator();
		while ( it.hasNext() )
		{
			 DicomDataElement crit = it.next();
			 DicomDataElement dd = this.findElement( crit.tag );
			 if ( dd == null )
				 return false;
			 
			 if ( !dd.equals(crit) )
				 return false;
		}
		 
		return true;
	}

	/**
	 * Method was created for possibility to replace all values found in tag
	 * @param changeDataset
	 * @param testMode
	 * @throws OperationNotSupportedException 
	 */
	public void replaceValues(DicomDataSet changeDataset, boolean testMode) throws OperationNotSupportedException {
		if ( changeDataset == null )
			return;
		
		Iterator<DicomDataElement> it = changeDataset.elementsMap.values().iterator();
		while ( it.hasNext() )
		{
			 DicomDataElement newValueElem = it.next();
			 DicomDataElement oldValueElem = this.findElement( newValueElem.tag );
			 if ( oldValueElem == null )
				 continue;
			 
			 String oldValue = oldValueElem.getValue();
			 // In test mode each found element is rewritten with its own current value. Tags not
			 // present here are skipped, and getBytes() uses the platform default charset, not the
			 // dataset's character set.
			 String newValue = ((testMode)?oldValue:newValueElem.getValue());
			 
			 if (testMode)
				 logger.debug("Testing tag: "+oldValueElem.toString());
			 else
				 logger.debug("In tag '" + newValueElem.getTagAsString() +"' replacing value '"+oldValue+"' with '" + newValue + "'");
			 
			 oldValueElem.setValue(  newValue.getBytes() );
		}
		 
	}

	/**
	 * @return The flat Dataset content, doesn't fail on repeated tags
	 */
	@Override
	public String toString() {
		return toString("\t");
	}
	
	/**
	 * @return The flat Dataset content, doesn't fail on repeated tags
	 * @param prefix String that should be added before every line
	 */
	public String toString( String prefix ) 
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append( prefix );
		sb.append( "------------ Tag list begin ----------" );
		sb.append( "\n" );
		
		PrintTagList( sb, prefix, Integer.MAX_VALUE );
		
		sb.append( prefix );
		sb.append( "---------- End of tag list ------------------" );
		return sb.toString();
	}
	
	/**
	 * @return integer number of items
	 */
	public int getNumberOfItems() {
		int counter = 0;
		for ( int i = 0; i < vector.size(); i++ ) {
             DicomDataElement dd = vector.get( i );
             // Counts only item tags at this level, not inside sub datasets.
             if ( dd.getTag() == 0xFFFEE000 ) // item
            	 counter++;
		}
		return counter;
	}

	/**
	 * This method performs comparing values of tags and given tagReader (this is run time reference for comparing)
	 * @param obj - DicomTagReader that should be run time compared to this
	 * @return true only when all elements exists and tags equals elements values (byte sequence)
	 * If there are no some elements or too much it returns false
	 */
	public boolean equalsElemBytes( Object obj ) 
	{
		boolean result = true;
		if (obj instanceof DicomTagReader)
		{
			DicomTagReader tr = (DicomTagReader)obj;
			// Elements are compared by position, so the same elements in another order are
			// unequal. An argument that is not a DicomTagReader gives true.
			if (tr.getNumberOfDataElements()!=vector.size()) {
			   if (logger.isInfoEnabled())
				   logger.info(" different NumberOfDataElements: " + vector.size() + " != " + tr.getNumberOfDataElements());
			   return false;
			}

			for ( int i = 0; i < vector.size(); i++ ) 
			{
	             DicomDataElement elem = tr.getDataElement(i);
	             DicomDataElement baseElem = vector.get( i );
	             boolean equals = Arrays.equals(baseElem.getBytes(), elem.getBytes());
	             if ( equals == false ) {
	            	 logger.error("Niezgodna dlugosc danych w tagu:" + baseElem.toString() + " != " + elem.toString() );
	            	 return false; 
	             }
			}
		}
		
		return result;
	}

	/**
	 * This method performs comparing values total length of each tagsReader (this is run time reference for comparing)
	 * @param obj - DicomTagReader that should be run time compared to this
	 * @return true only when all elements exists and get totalLength() equals elements values comparing with this 
	 * If there are no some elements or too much it returns false
	 */
	public boolean equalsElemTotalLength(Object obj) 
	{
		boolean result = true;
		if (obj instanceof DicomTagReader)
		{
			DicomTagReader tr = (DicomTagReader)obj;

			// As in equalsElemBytes(), a different element count gives false.
			if (tr.getNumberOfDataElements()!=vector.size())
				return false;
			for ( int i = 0; i < vector.size(); i++ ) 
			{
	             DicomDataElement elem = tr.getDataElement(i);
	             DicomDataElement baseElem = vector.get( i );
	             boolean equals = (baseElem.getTotalLength() == elem.getTotalLength());
	             if ( equals == false ) {
	            	 logger.error("Niezgodna dlugosc elementu:" + baseElem.toString() + " != " + elem.toString() );
	            	 return false; 
	             }
			}
		}
		
		return result;
	}

	public static boolean isCopyRootDatasetProperty() {
		return copyRootDatasetProperty;
	}

	public static void setCopyRootDatasetProperty(boolean copyRootDatasetProperty) {
		// This is static, so it affects every copy made afterwards by the copy constructor.
		DicomDataSet.copyRootDatasetProperty = copyRootDatasetProperty;
		logger.warn("Seting copyRootDatasetProperty: "+copyRootDatasetProperty);
	}

	@Override
	public byte[] getBytesForElement(int tag, byte[] ifNull) {
		DicomDataElement d = findElement( tag );
		if (d == null)
			return ifNull;
		if (d.getBytes() == null)
			return ifNull;
		return d.getBytes();
	}

	/**
	 * Extracts value from tag as it would be a pointer.
	 * @param tag
	 * @return
	 */
	@Override
	public int getPointerValueForElement(int tag) {
		return getPointerValueForElement( tag, 0 );
	}

	/**
	 * Extracts value from tag as it would be a pointer
	 * @param tag
	 * @param ifNull
	 * @return
	 */
	@Override
	public int getPointerValueForElement(int tag, int ifNull) {
		DicomDataElement d = findElement( tag );
		if (d == null)
			return ifNull;
		if (d.getName() == null)
			return ifNull;
		return d.getPointerValue();
	}

	public Boolean getImplicitVr() {
		return implicitVr;
	}

	public void setImplicitVr(Boolean implicitVr) {
		this.implicitVr = implicitVr;
	}

	@Override
	public int[] getIntsValueForElement(int tag, int[] ifNull) {
		byte[] bytes = this.getBytesForElement(tag, null);
		if ( bytes == null)
			return ifNull;
		
		return Utils.bytes2Ints(bytes); 
	}

	@Override
	public short[] getShortsValueForElement(int tag, short[] ifNull) {
		byte[] bytes = this.getBytesForElement(tag, null);
		if ( bytes == null)
			return ifNull;
		
		return Utils.bytes2Shorts(bytes);
	}

	@Override
	public double[] getDoublesValueForElement(int tag, double[] ifNull) {
		byte[] bytes = this.getBytesForElement(tag, null);
		if ( bytes == null)
			return ifNull;
		
		return Utils.bytes2Decimal16(bytes);
	}

	public TransferSyntax getTransferSyntax() {
		return transferSyntax;
	}

	public void setTransferSyntax(TransferSyntax transferSyntax) {
		this.transferSyntax = transferSyntax;
	}

}
