/*
 * Models a single DICOM data element: its tag split into group and element numbers, a value
 * representation (VR), value multiplicity, value length and raw value bytes, plus a nested
 * DicomDataSet for sequences and items. Elements come from a "tag=value" string, from a tag and VR
 * code, or from loadValuesFromStream, which reads the header, decides implicit or explicit VR, and
 * then reads, skips or recurses into the value. Display strings, the numeric value and the total
 * length are computed lazily and cached, and the public value setters clear those caches.
 * saveValuesToStream writes the header and then the bytes, copying them from a source reader when
 * they are not held in memory. All dictionary lookups go through one shared static
 * BasicDicomObject.
 */
package pl.com.norsalix.med.dicomReader.dicomData;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Vector;

import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidAttributesException;

import org.apache.log4j.Logger;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.SpecificCharacterSet;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.TagUtils;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.utils.CharacterFilter;
import pl.com.norsalix.med.dicomReader.utils.CharsetHolder;
import pl.com.norsalix.med.dicomReader.utils.DicomUtils;
import pl.com.norsalix.med.utils.Converter;
import pl.com.norsalix.med.utils.Utils;

public class DicomDataElement implements Serializable {
	/**
	 * Shared by all elements and used here only for dictionary queries (vrOf, nameOf, vm); it
	 * never stores element data.
	 */
	public static final BasicDicomObject dcmObject = new BasicDicomObject();
	public static Logger logger = Logger.getLogger(DicomDataElement.class.getName());
	public static final boolean PRINTWROTENBYTES = false;
	/**
	 * Values this long or longer are cut to this many characters plus "..." in setStringValues.
	 */
	public static final int maxStringLength = 120;
	protected int tag;
	int groupNr;
	int elemNr;
	protected VR vr;
	private String vm;
	private int valueLength;
    /**
     * Length as read or as last set through setValueLength(x, true); saveValuesToStream writes
     * this one unless useCalculatedValueLengths is set. setCalculatedValueLength and
     * setValueLength(x, false) leave it unchanged.
     */
    int oryginalValueLength;
	/**
	 * Cached header plus value length, -1 for an undefined length; null means not yet computed.
	 */
	private Integer totalLength;
	/**
	 * Size of the length field in the header (2 or 4 bytes); it is set only while reading from a
	 * stream.
	 */
	private byte lengthOfValueLength;
	/**
	 * Stream position of the first value byte; copyValueFromOrigin seeks here and referenced
	 * offset updates read it.
	 */
	long valueOffset;
	boolean implicitVr;
	/**
	 * Decoded text cache for getValue; null means decode again from bytes.
	 */
	private String value;
	private byte bytes[];
	private Double numValue;
	private DicomDataSet subDataSet;
	/**
	 * Element whose position becomes this element's numeric value in
	 * updateValueFromReferencedOffsetElement.
	 */
	private DicomDataElement referenceOffsetElement;
	private int referencedOffsetMode = ReferencedOffsetModes.NONE;
	/**
	 * Byte order of the stored bytes; it drives numeric decoding, byte placement in setValue and
	 * getPointerValue.
	 */
	private boolean littleEndian = true;

	/**
	 * The first three caches are filled by setDictionaryValues and the fourth by setStringValues.
	 */
	private String tagAsString = null;
	private String vrAsString = null;
	private String name = null;
	private String valueAsString = null;
	protected SpecificCharacterSet specificCharset = null;
	private DicomDataSet parent = null;
	private Vector<DicomDataElement> dataSubSet;
	
	/**
	 * toString prints only the tag while this is false; only setValueLoaded and copyValues change
	 * it.
	 */
	private boolean valueLoaded;
	/**
	 * End of this element in the source stream, needed to copy a value of undefined length.
	 */
	private transient long nextDataElementPosition;
	public transient long tagOffset;
	

	public DicomDataElement()
	{
		
	}
	public DicomDataElement(SpecificCharacterSet specificCharset, DicomDataSet parent)
	{
		this.specificCharset = specificCharset;
		this.parent = parent;
	}

	/**
	 * Parses "tag=value": the text before the first '=' is the tag, and the text after it goes
	 * through setValue(String), so that value must pass the editability checks. Per String.split,
	 * "X=" yields one part and sets no value, and "X=a=b" sets "a" with a warning.
	 */
	public DicomDataElement(String tagEqValue, SpecificCharacterSet specificCharset, DicomDataSet parent) throws InvalidAttributesException, OperationNotSupportedException {
        this.parent = parent;
		if ( tagEqValue == null)
			throw new InvalidAttributesException("Input value is null");
        this.specificCharset = specificCharset;
		String[] tv =  tagEqValue.split("=");
        String tagStr = null;
        try
        {
        	tagStr=tv[0];
        	tag = DicomUtils.parseTagString(tagStr);
        }
        catch (Exception ex)
        {
        	// Any failure while parsing the tag is reported as InvalidAttributesException carrying
        	// the tag text.
        	throw new InvalidAttributesException("Unable to parse tagStr: '" + tagStr+"'");
        }
        // For example, tag 0x00100020 gives group 0x0010 and element 0x0020.
        groupNr = (tag >> 16) & 0xffff;
        elemNr = tag & 0xffff;
        setDictionaryValues();
        if (tv.length > 2)
        {
    		logger.warn("Too many arguments, in dicomArg: '" + tagEqValue + "', will use only first");
        }
        
        	if (tv.length >=2)
        	{
        		setValue(tv[1]);
        	}
	}
	public DicomDataElement(int tag, SpecificCharacterSet specificCharset, DicomDataSet parent) {
		this (-1, tag, null, ReferencedOffsetModes.NONE, specificCharset, parent);
	}
	
	public DicomDataElement(int vr, int tag, SpecificCharacterSet specificCharset, DicomDataSet parent) {
		this(vr, tag, null, ReferencedOffsetModes.NONE, specificCharset, parent);
	}

	/**
	 * A VR code above zero overrides the dictionary VR, and passing -1 keeps the dictionary's.
	 * Sequences and items start with an empty child data set and an undefined length (-1). Items
	 * and delimiters are marked implicit because their headers carry no VR field.
	 */
	public DicomDataElement(int vr, int tag, DicomDataElement referenceOffsetDataElement, int referencedOffsetMode,
			SpecificCharacterSet specificCharset, DicomDataSet parent) {
		this.tag = tag;
		this.groupNr = (tag >> 16) & 0xffff ;
		this.elemNr = tag & 0xffff;
		this.referenceOffsetElement = referenceOffsetDataElement;
		this.referencedOffsetMode = referencedOffsetMode;
		this.specificCharset = specificCharset;
		// On a new object vr is still null, so this installs the dictionary VR before the argument
		// can override it.
		setDictionaryValues();
		this.parent = parent;
		if (vr > 0)
		{
			// Warns only when the dictionary gives a real VR other than UN that differs from the
			// requested code.
			if (! VR.UN.equals(this.vr) && this.vr != null && this.vr.code() != vr) {
				logger.warn("Overriding vr type different than in dictionary");
			}
			this.vr = VR.valueOf(vr);
		}
		
		if (VR.SQ.equals(this.vr)) {
			this.subDataSet = new DicomDataSet(false);
			setValueLength(-1);
		}
		else if (this.tag == 0xFFFEE000) // item tag
		{
			this.subDataSet = new DicomDataSet(false);
			setValueLength(-1);
			this.implicitVr = true;
		}
		else if (this.isDelimitationElement())
			this.implicitVr = true;
	}
	

	
	public DicomDataElement(DicomDataElement d) {
		copyValues(d);
	}

	/**
	 * Child data set and reference element are rebuilt through their copy constructors, but the
	 * bytes array is shared with the source. The display caches, lengthOfValueLength and
	 * nextDataElementPosition are not copied; the caches refill lazily.
	 */
	public void copyValues(DicomDataElement d) {
		this.tag = d.tag;
		this.parent = d.parent;
		this.groupNr = d.groupNr;
		this.elemNr = d.elemNr;
		this.vr = d.vr;
		this.vm = d.vm;
		this.valueLength = d.valueLength;
		this.oryginalValueLength = d.oryginalValueLength;
		this.totalLength = d.totalLength;
		this.valueOffset = d.valueOffset;
		this.implicitVr = d.implicitVr;
		this.value = d.value;
		this.bytes = d.bytes;
		this.numValue = d.numValue;
		this.tagOffset = d.tagOffset;
		if (d.subDataSet != null)
			this.subDataSet = new DicomDataSet(d.subDataSet);
		if (d.referenceOffsetElement != null)
			this.referenceOffsetElement = new DicomDataElement(d.referenceOffsetElement);
		this.referencedOffsetMode = d.referencedOffsetMode;
		this.littleEndian = d.littleEndian;
		this.specificCharset = d.specificCharset;
		this.valueLoaded = d.valueLoaded;
		
	}

	public int getNumberOfChilds() {
		if (subDataSet == null)
			return 0;
		return subDataSet.getNumberOfDataElements();
	}

	public DicomDataElement getChild(int nr) {
		if (subDataSet == null)
			return null;
		return subDataSet.getDataElement(nr);
	}

	public int getElemNr() {
		return elemNr;
	}

	public int getGroupNr() {
		return groupNr;
	}

	public boolean isImplicitVr() {
		return implicitVr;
	}

	public int getTag() {
		return tag;
	}

	/**
	 * Decodes bytes once with the element's charset and caches the text. A single trailing NUL pad
	 * is dropped, so "AB\0" becomes "AB", but two trailing NULs or a lone NUL stay.
	 */
	public String getValue() {
		if (value == null) {
			if (bytes == null)
				value = "";
			else {
				value = convertToString(bytes);
				int len = value.length();
				if (len > 1 && value.charAt(len - 1) == 0 && value.charAt(len - 2) != 0)
					value = value.substring(0, len - 1);
			}
		}
		return value;
	}

	
	/**
	 * Only the content is dropped; the value lengths keep their old numbers.
	 */
	public void clearValue() {
		clearCachedValues();
		this.bytes = null;
	}
	
	@JsonIgnore
	public void setValue(byte[] newBytes) throws OperationNotSupportedException {
		clearCachedValues();
		if (newBytes == null)
		{
			this.bytes = null;
			return;
		}
		Integer fixedLength = DicomDataElement.getFixedLengthForVr(this.vr);
		try {
			setValue(newBytes, fixedLength);
		} catch (OperationNotSupportedException ex)
		{
			throw new OperationNotSupportedException(ex.getMessage() + " for elem: " + toString());
			
		}
	}

	/**
	 * Empty input sets length 0. Input shorter than the VR's fixed length is padded up to it;
	 * otherwise the length is made even by Converter.makeEven. A length that still differs from
	 * the fixed one throws, so 4 bytes for a US element (fixed 2) are refused.
	 */
	private void setValue(byte[] newBytes, Integer fixedLength) throws OperationNotSupportedException {
		if (newBytes == null || newBytes.length == 0)
		{
			this.setValueLength(0);
			this.bytes = null;
			return;
		}
		else if (fixedLength != null && newBytes.length < fixedLength)
			setValueLength(fixedLength);
		else 
			setValueLength(Converter.makeEven(newBytes.length));
		if (fixedLength != null && fixedLength != getValueLength()) {
			throw new OperationNotSupportedException("Does not match standard fixed length (std=" + fixedLength + ", this="
					+ getValueLength() + ")");
		}
		// The buffer is first filled with the VR's padding byte, so any tail left after copying
		// keeps the standard padding.
		this.bytes = new byte[getValueLength()];
		if (this.vr != null) {
			 // ustawiamy wartosci np. 0x20 lub 0x00 ( w zaleznosci od typu ) na pozostale bajty z vl
			for (int i = 0; i < this.bytes.length; i++)
				this.bytes[i] = (byte) this.vr.padding();
		}
		// kopiujemy bajty z newBytes tak aby nie skopiowac padding bytes i aby nie wyjsc poza rozmiar tablicy
		int len = Math.min(newBytes.length, this.bytes.length);
		if (newBytes.length > len)
			logger.warn("(Dicom Standard) Invalid value length for element: " + toString());
		// only binary numbers take the byte order; text keeps its order
		if (littleEndian || !isVrNumericValue(this.vr))
			for (int i = 0; i < len; i++)
				this.bytes[i] = newBytes[i];
		else
			for (int i = 0; i < len; i++)
				this.bytes[this.bytes.length-1-i] = newBytes[i];
	}

	/**
	 * Refuses with the reason from isEditableWithReason, so sequences, items, OB/OW and values
	 * that cannot round-trip through text cannot be set here. Null clears the bytes. Numeric VRs
	 * take a decimal integer, and other VRs are encoded with the element's charset.
	 */
	public void setValue(String newVal) throws OperationNotSupportedException {
		
		String res = isEditableWithReason();
		if (res != null)
			throw new OperationNotSupportedException("Setting value for this element unsupported: " + res + ", elem: " + toString());
		
		clearCachedValues();
		if (newVal == null)
		{
			this.bytes = null;
			return;
		}
		Integer fixedLength = getFixedLengthForVr(vr);
		byte[] newBytes = null;
		if (isVrNumericValue(this.vr))
		{
			if (!getVm().equals("1"))
				throw new OperationNotSupportedException("Setting value unsupported for numeric value with VM != 1");

			try
			{
                // Emits the least significant byte first until the rest is zero or the fixed
                // length is reached; for example, "258" gives {0x02, 0x01}. A three-byte result
                // gets a zero fourth byte to reach a four-byte size.
                long numVal = Long.parseLong(newVal);
                Vector<Byte> v = new Vector<Byte>(newVal.length());
                int maxLen = fixedLength != null ? fixedLength : Integer.MAX_VALUE;
                do
                {
                	byte b = (byte) (numVal & 0xff);
                    v.add(b);
                    numVal = numVal >> 8;
                } while (numVal != 0 && v.size() < maxLen);
                if (v.size() == 3)
                	v.add((byte)0);
                newBytes = new byte[v.size()];
                for (int i = 0;i < v.size(); i++)
                	newBytes[i] = v.get(i);
			}
			catch (NumberFormatException ex)
			{
				// Unparsable text keeps the current bytes, or sets an empty value if there are
				// none, rather than throwing.
				if (newVal.length() > 0)
					logger.debug("Unable to parse to long value: '" + newVal + "'. Will keep old one");
				if (this.bytes != null)
					newBytes = this.bytes;
				else
					newBytes = new byte[0];
			}
		}
		else
		{
			newBytes = convertToByteArray(newVal);
		}
		setValue(newBytes, fixedLength);
	}

	/**
	 * Returns the byte length the standard fixes for a VR, or null for variable-length VRs and for
	 * a null VR.
	 */
	public static Integer getFixedLengthForVr(VR vr) {
		if (vr == null)
			return null;
		switch (vr.code()) {
		case 17988: // FD
			return 8;
		case 16723: // AS
		case 16724: // AT
		case 17996: // FL
		case 21324: // SL
		case 21836: // UL
			return 4;
		case 21331: // SS
		case 21843: // US
			return 2;
		default:
			return null;
		}
	}

	/**
	 * Dropping totalLength makes the next getTotalLength recompute it; the tag, VR and name
	 * strings stay because they do not depend on the value.
	 */
	private void clearCachedValues() {
		value = null;
		numValue = null;
		valueAsString = null;
		totalLength =  null;
	}

	/**
	 * Chooses a decoder by VR: binary integers are read from bytes, AS/DS/IS are parsed from text,
	 * FD is read as a double, and anything else gives NaN. The result stays cached until a setter
	 * clears it.
	 */
	public Double getNumValue() {
		if (numValue == null) {
			if (isVrNumericValue(vr))
				numValue = (double) getValueFromNumericValue(bytes, littleEndian);
			else if (isVrNumericString(vr))
				numValue = DicomDataElement.getValueFromNumericString(getValue());
			else if (isVrDoubleValue(vr))
				numValue = getValueFromDoubleValue(bytes, littleEndian);
			else
				numValue = Double.NaN;
		}
		return numValue;
	}

	private Double getValueFromDoubleValue(byte[] b, boolean littleEndian) {
		//length zawsze = 8 bo tylko tyle obsluguje
		if (b == null)
			return Double.NaN;
		if (littleEndian)
		{
			return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
		}
		else
		{
			return ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN).getDouble();
		}
	}

	/**
	 * Only FD counts, and the check looks at the element's own vr field.
	 */
	private boolean isVrDoubleValue(VR vrType) {
		if (vr == null)
			return false;
		switch (vr.code()) {
		case 17988: // FD
			return true;
		default:
			return false;
		}
	}

	@JsonProperty
	public int getValueLength() {
		return valueLength;
	}

	public long getValueOffset() {
		return valueOffset;
	}

	/**
	 * Returns 0 when the VR is unknown.
	 */
	public int getVr() {
		return vr != null ? vr.code() : 0;
	}
	@JsonProperty
	public String getTagAsString() {
		if (tagAsString == null)
			setStringValues();
		return tagAsString;
	}
	@JsonProperty
	public String getVrAsString() {
		if (vrAsString == null)
			setStringValues();
		return vrAsString;
	}
	@JsonProperty
	public String getName() {
		if (name == null)
			setStringValues();
		return name;
	}
	@JsonProperty
	public String getValueAsString() {
		if (valueAsString == null)
			setStringValues();
		return valueAsString;
	}

	
	/**
	 * An already set vr wins over the dictionary's. A VR with code 0 is replaced by the code built
	 * from the first two characters of its name. Tags without a dictionary VR get "--", a
	 * private-element label and VM "-", and a dictionary VM of -1 is stored as "1".
	 */
	private void setDictionaryValues()
	{
		VR vr = dcmObject.vrOf(this.tag);
        if (this.vr != null)
        	vr = this.vr;
	
		this.tagAsString = TagUtils.toString(this.tag);
		if (vr != null) 
		{
			this.vr = vr;
			if (this.vr.code() == 0)
			{
				String sVr = vr.toString();
				String eVr = sVr.length() > 2 ? sVr.substring(0, 2) : sVr;
				this.vr = VR.valueOf(Converter.string2int(eVr));
			}
			this.vrAsString = Converter.int2string(vr.code());
			this.name = dcmObject.nameOf(this.tag);
			int dictVm = dcmObject.vm(this.tag);
			if (dictVm == -1)
				dictVm = 1;
			this.vm = String.valueOf(dictVm);
		} else {
			this.vrAsString = "--";
			this.name = "-Prywatny element-";
			this.vm = "-";
		}
	}
	/**
	 * Without bytes, the value length is shown in human-readable form with an [item], [sequence]
	 * or [binary data] label, or as an empty string when the length is 0. OB/OW show size and
	 * label only, and single-valued binary integers show their number. Other text is shown as a
	 * "/"-separated byte list when it has non-printable characters and is cut at maxStringLength.
	 */
	public void setStringValues() {
		setDictionaryValues();
		if (bytes == null) {
			if (this.getValueLength() == 0)
				this.valueAsString = "";
			else {
				if (this.getValueLength() > 0)
					this.valueAsString = Converter.convertToHumanReadableFormat(this.getValueLength());
				else
					this.valueAsString = "";
				if (this.tag == 0xFFFEE000)
					this.valueAsString += " [item]";
				else if (this.vr == VR.SQ)
					this.valueAsString += " [sequence]";
				else
					this.valueAsString += " [binary data]";
				
			}
		} else   {
			if (VR.OB.equals(this.vr) || VR.OW.equals(this.vr)) {
				
				if (this.getValueLength() > 0)
					this.valueAsString = Converter.convertToHumanReadableFormat(this.getValueLength());
				else
					this.valueAsString = "";
				this.valueAsString += " [binary data]";
			}
			else {
				String baseVal;
				if (this.isParsable())
				{
					this.valueAsString = String.valueOf(getNumValue().intValue());
				}
				else
				{
					baseVal = getValue();
					boolean asArray = Utils.containsNotPrintableChars(baseVal.getBytes());
					if (asArray)
						baseVal = Converter.arrayToString(baseVal.getBytes(), 40,"/");
					int len = baseVal.length();
					if (len >= maxStringLength)
						this.valueAsString = String.format("%s...", baseVal.substring(0, maxStringLength));
					else
						this.valueAsString = String.format("%s", baseVal);
				}
			}
			
		}
		
	}
	
	/**
	 * Returns null when the value can be handled as one binary integer, or else the reason it
	 * cannot.
	 */
	public String isParsableWithReason() {
		if (!isVrNumericValue(vr))
			return "Not numeric VR";
		if (!"1".equals(getVm()))
			return "Value multiplicity different than 1";
		return null;
	}
	
	public boolean isParsable() {
		if (isParsableWithReason() == null)
			return true;
		return false;
	}
	/**
	 * Checks run in order (children, then OB/OW, then numeric or text rules), and the first reason
	 * found is returned; null means setValue(String) will accept a value.
	 */
	public String isEditableWithReason() {
		if (getSubDataSet() != null)
			return "Has subDataSet";
		if (VR.OB.equals(vr) || VR.OW.equals(vr))
			return "VR = OB or OW";
		if (isVrNumericValue(vr))
		{
			String res = isParsableWithReason();
			if (res != null)
			{
				return res;
			}
		}
		else if (!isConvertableToBytes())
		{
			return "Is not convertable to bytes (would change if convert to bytes)";
		}

		return null;
	}
	
	public boolean isEditable() {
		if (isEditableWithReason() == null)
			return true;
		return false;
	}

	/**
	 * Decoding the bytes and encoding them again must give the same bytes exactly; otherwise
	 * editing through a string would silently change bytes the user never touched. No bytes at all
	 * counts as convertible.
	 */
	public boolean isConvertableToBytes() {
		
		if (this.bytes == null)
			return true;
		String s = convertToString(bytes);
		byte[] b = convertToByteArray(s);
		if (b.length != bytes.length)
			return false;
		for (int i = 0;i < b.length;i++)
			if (b[i] != bytes[i])
				return false;
		return true;
	}

	/**
	 * Without a specific character set, CharsetHolder does the conversion for both directions.
	 */
	private byte[] convertToByteArray(String s) {
		if (specificCharset != null)
			return specificCharset.encode(s);
		return CharsetHolder.string2Bytes(s);
	}

	private String convertToString(byte[] bytes) {
		if (bytes == null)
			return "";
		if (specificCharset != null)
			return specificCharset.decode(bytes);
		return CharsetHolder.bytes2String(bytes);
	}

	public DicomDataSet getSubDataSet() {
		return subDataSet;
	}

	@JsonProperty
	public Vector<DicomDataElement> getDataSubSet() {
		return subDataSet == null ? null : subDataSet.getAllTagsAsVector();
	}

	/**
	 * Elements not marked loaded print only the hex tag and the identity string, which keeps
	 * exception messages from setValue short.
	 */
	@Override
	public String toString() {
		if (!isValueLoaded())
		{
			return "Value not loaded tag " + Integer.toHexString(tag).toUpperCase() + " " + super.toString();
		}
		StringBuilder res = new StringBuilder();
		res.append(getTagAsString());
		res.append("\t");
		res.append(getVrAsString());
		res.append("\t");
		res.append("vm:");
		res.append(getVm());
		res.append("\t");
		res.append("vl:");
		res.append(getValueLength());
		res.append("\t");
		res.append(getNumValue());
		res.append("\t");
		res.append("[");
		res.append(name);
		res.append("]\t");
		res.append(getValueAsString());
		
        return res.toString();
	}

	
	/**
	 * Runs group, element and value length through Converter.switchBytes and rebuilds the tag from
	 * them, then flips the stream's byte order so every later read uses the new order.
	 */
	private void handleEndianOrderChanged(DicomStream stream) {
		setValueLength(Converter.switchBytes(getValueLength()));
		groupNr = Converter.switchBytes(groupNr);
		elemNr = Converter.switchBytes(elemNr);
		tag = groupNr << 16 & 0xffff0000 | elemNr & 0xffff;
		stream.invertLittleIndian();
	}

    /**
     * Reads one element at the stream's current position and leaves the stream after it: after its
     * children for containers, and after its value whether read or skipped. Values longer than
     * minLengthToSkip are skipped unless their tag is in tagsWithRequiredValue, so their bytes
     * stay null and are copied from the source when written. The method returns false on every
     * path.
     */
    public boolean loadValuesFromStream(DicomStream stream, boolean parseItems, int minLengthToSkip, HashSet<Integer> tagsWithRequiredValue,
                                        boolean findDelimForPixelDataWithoutLength, boolean parentIsItem, long itemLastBytePosition) throws IOException {
	    tagOffset = stream.getPos();
	    groupNr = stream.getShort();
	    elemNr = stream.getShort();

	    tag = groupNr << 16 & 0xffff0000 | elemNr & 0xffff;

	    // File meta elements (group 2) keep the stream's order; any other element whose stream
	    // order disagrees with the parent's transfer syntax switches the stream. This needs a
	    // non-null parent for such elements.
	    if ( groupNr != 2 )
	    {
		// changeing encoding
		TransferSyntax ts = this.parent.getTransferSyntax();
		if ( ts != null )
		    if ( stream.isLittleEndian() == ts.bigEndian() )
		    {
			this.littleEndian = !ts.bigEndian();
			handleEndianOrderChanged(stream);
			if ( logger.isDebugEnabled() ) logger.debug("Change endianes on tag "+Integer.toHexString(this.tag));
		    }
	    }

	    // These two bytes are read without byte order as a VR candidate, because in implicit
	    // streams they are really the first half of the 32-bit length.
	    int temp = stream.getShort(false);
	    this.implicitVr = detectVrMode(temp, stream);

	    parseVR(temp);

	    boolean allwaysWithoutVR;
	    if ( this.implicitVr == false )
	    {
		try
		{
		    if ( temp != 0 )
			this.vr = VR.valueOf(temp);
		}
		catch( Exception ex )
		{
		    this.vr = null;
		    logger.debug("Invalid value for vr: " + temp);
		}

		allwaysWithoutVR = isAllwaysWithoutVR();

		// An unknown VR on an element that should carry one makes the rest of the enclosing item
		// raw bytes of this element, and reading stops.
		if ( this.vr == null && allwaysWithoutVR == false)
		{
		    this.bytes = stream.getBytes((int) (itemLastBytePosition - stream.getPos()));
		    return false;
		}

		// OB, OF, OW, SQ, UN and UT carry two reserved bytes and a 32-bit length; other explicit
		// VRs have an unsigned 16-bit length.
		if ( isReservedWordAfterVr( this.vr ) )
		{
		    lengthOfValueLength = 4;
		    stream.getByte();
		    stream.getByte();
		    setValueLength(stream.getInt());
		}
		else
		{
		    lengthOfValueLength = 2;
		    setValueLength(stream.getShort() & 0xffff);
		    if ( hasEndianChanged() )
			handleEndianOrderChanged(stream);
		}
	    }
	    else
	    {
		lengthOfValueLength = 4;

		setDictionaryValues();
		// The two bytes consumed as a VR candidate are restored to the first half of the length
		// and joined with the next two bytes, with the halves ordered by the stream's byte order.
		// For example, with little endian, a low half 0x000A and a high half 0 give a length of
		// 10.
		temp = Converter.switchBytes(temp);

		int temp2 = stream.getShort(stream.littleEndian);

		if ( stream.littleEndian )
		    setValueLength( ( ( temp2 & 0xffff ) << 16 ) | ( temp & 0xffff ) );
		else
		    setValueLength( ( ( temp & 0xffff ) << 16 ) | ( temp2 & 0xffff ) );
	    }
	    this.valueOffset = stream.getPos();
	    this.littleEndian = stream.littleEndian;
	    // 0x7FE00010 = pixel data
	    if ( getValueLength() == -1 && tag != 0x7FE00010 && this.vr == null )
		this.vr = VR.SQ;

	    boolean thisIsItem = tag == 0xFFFEE000;
	    // The && operators bind first, so the condition means a sequence, an item when parseItems
	    // is set, or an undefined-length private element.
	    if ( VR.SQ.equals( this.vr ) || parseItems && thisIsItem || valueLength == -1 && TagUtils.isPrivateDataElement( tag ) )
	    {
		// A child data set of undefined length gets -1 as its end, so it stops on delimiters
		// instead of on a position.
		long endOfDatatSetOffset = getValueLength() < 0 ? -1 : valueOffset + getValueLength();

		this.subDataSet = new DicomDataSet(endOfDatatSetOffset, true, false, this.specificCharset, groupNr);
		this.subDataSet.setTransferSyntax(this.parent.getTransferSyntax());
		this.subDataSet.setImplicitVr(implicitVr);
		subDataSet.ReadAllTags(stream, minLengthToSkip, thisIsItem);
	    }
	    else
	    {
		// Pixel data of undefined length is measured by looking ahead for an item delimiter. If
		// none is found, it extends to the end of the enclosing item, and only the calculated
		// length records this.
		if ( getValueLength() == -1 && tag == 0x7FE00010 && findDelimForPixelDataWithoutLength )
		{
		    findItemDelimiterAndSetValueLength(stream);
		    if ( getValueLength() < 0 )
		    {
			int len = (int) (itemLastBytePosition - this.valueOffset);
			if ( len >= 0 )
			    setValueLength( len , false);
		    }
		}

		if ( !parseItems || !thisIsItem ) //parsujemy normalnie
		{
			// Items reach this point only when parseItems is false, so their whole content is
			// skipped with them.
			if ( getValueLength() > minLengthToSkip && tagsWithRequiredValue.contains(tag) == false || thisIsItem )
			{
				//ustawiamy aktualna pozycje na miejsce nastepnego tagu
                stream.skip(getValueLength());
            }
            else if ( this.getValueLength() <= 0 )
			{
				// An undefined length inside an item, other than on a delimiter, is measured up to
				// the next item delimiter and read.
				if ( this.getValueLength() < 0 && parentIsItem && this.tag != 0xFFFEE00D &&
						this.tag != 0xFFFEE0DD )
				{
					this.findItemDelimiterAndSetValueLength(stream);
					this.bytes = stream.getBytes(this.getValueLength());
				}
				else
					stream.skip(this.getValueLength());
			}
			else
			{
				// std case : getValueLength() = 0..len
				this.bytes = stream.getBytes(getValueLength());
			}
			// Text VR bytes pass through the XML character filter only when the global correction
			// switch is on.
			if ( CharacterFilter.isCorrectionOn() && CharacterFilter.isTextVr(this.vr) && this.bytes != null )
				this.bytes = CharacterFilter.correctCharactersIllegalInXml( convertToString( this.bytes ), this.bytes );

		}
	    }
	    return false;
    }
    
	private boolean hasEndianChanged() {
		return false;
	}
	/**
	 * Item and delimitation tags carry no VR field even in explicit VR streams.
	 */
	private boolean isAllwaysWithoutVR() {
	    return tag == 0xFFFEE000 || 
	    	tag == 0xFFFEE00D || 
	    	tag == 0xFFFEE0DD;
	}

	/**
	 * A zero candidate leaves the VR as it was, and an invalid one clears it.
	 */
	private void parseVR(int temp) {
		try
	    {
		if ( temp != 0 )
		    this.vr = VR.valueOf(temp);
	    }
	    catch( Exception ex )
	    {
		this.vr = null;
		logger.debug("Invalid value for vr: " + temp);
	    }
	}





	/**
	 * Looks ahead for the item delimitation tag and stores the distance only as the calculated
	 * length. The stream position is restored in every case, and a failed search just logs and
	 * keeps the old length.
	 */
	private void findItemDelimiterAndSetValueLength(DicomStream stream) throws IOException
    {
        long currentPos = stream.getPos();
        try
        {
            int offset = DicomTagReader.findOffsetToNearestTag(0xFFFEE00D, stream, stream.littleEndian);
            setCalculatedValueLength( offset );
        }
        catch (Exception ex)
        {
            logger.info(ex.getMessage());
        }
        stream.seek( currentPos );

    }
	
	
	private void readUntilSeqDelimiterItem(DicomStream stream) throws IOException {
		int untilTag = 0xFFFEE0DD;
		
		readUntilTag(stream, untilTag);
	}

	private void readUntilItemDelimiterItem(DicomStream stream) throws IOException {
		int untilTag = 0xFFFEE00D;
		readUntilTag(stream, untilTag);
	}

	private void readUntilTag(DicomStream stream, int untilTag) throws IOException {
		Vector<Byte> bytesV = new Vector<Byte>();
		int tag;
		while (true)
		{
			int g0 = stream.getByte();
			int g1 = stream.getByte();
			int e0 = stream.getByte();
			int e1 = stream.getByte();
			int groupNr;
			int elemNr;
			if (this.littleEndian)
			{
				groupNr = (short) ((g1 << 8) | g0);
				elemNr = (short) ((e1 << 8) | e0);
			}
			else
			{
				groupNr = (short) ((g0 << 8) | g1);
				elemNr = (short) ((e0 << 8) | e1);
			}
			tag = groupNr << 16 & 0xffff0000 | elemNr & 0xffff;
			if (tag == untilTag)
				break;
			bytesV.add((byte) g0);
			bytesV.add((byte) g1);
			bytesV.add((byte) e0);
			bytesV.add((byte) e1);
		}
		int size = bytesV.size();
		this.bytes = new byte[size];
		for (int i = 0;i < bytesV.size(); i++)
			bytes[i] = bytesV.get(i);
	}
	
	/**
	 * Items are always implicit. Two bytes that are a known VR code mean explicit VR. Otherwise
	 * private tags are implicit, other tags follow the parent's setting, and a parent without a
	 * setting means implicit.
	 */
	public boolean detectVrMode(int twoBytes, DicomStream stream) {
		if ( tag == 0xFFFEE000 )	return true;
		boolean notContains = ! DicomUtils.vrDict.containsKey(twoBytes);
		if (notContains && this.parent.getImplicitVr() != null )
			if (TagUtils.isPrivateDataElement(tag))		return true;
			else		return this.parent.getImplicitVr();
		else if (notContains)	return true;
		else return false;
	}


	/**
	 * Supports 1, 2 and 4 byte integers. Null gives 0 and any other length gives -1. For example,
	 * little-endian {0x02, 0x01} gives 258; a four-byte value above 0x7FFFFFFF comes out negative.
	 */
	public static int getValueFromNumericValue(byte[] b, boolean littleEndian) {
		if (b == null)
			return 0;
		int res = 0;
		switch (b.length) {
		case 4:
			if (littleEndian)
				res = ((b[3] & 0xff) << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff);
			else
				res = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
			break;
		case 2:
			if (littleEndian)
				res = ((b[1] & 0xff) << 8) | (b[0] & 0xff);
			else
				res = ((b[0] & 0xff) << 8) | (b[1] & 0xff);

			break;
		case 1:
			res = (b[0] & 0xff);
			break;
		default:
			res = -1;
		}
		return res;
	}

	/**
	 * Tries a plain parse of the trimmed text and then Utils.extractNumber; null or text neither
	 * can read gives 0.
	 */
	public static double getValueFromNumericString(String str) {
	    if (str == null)
	        return 0;
	    double res = 0;
	    try {
	        res = Double.valueOf(str.trim());
	    } catch (Exception e) {
			try
			{
				res = Utils.extractNumber(str);
			}
			catch (Exception ex)
			{
			}
	    }
	    return res;
	}

	
	/**
	 * Validates and then encodes into memory without a source reader, so values not held in bytes
	 * are left out after their header.
	 */
	public byte[] saveValuesToStream() throws IOException {
		validate();
		ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
		DicomStreamWriter streamWriter = new DicomStreamWriter(bytesStream);
		this.saveValuesToStream(streamWriter, null);
		streamWriter.flush();
		return bytesStream.toByteArray();
	}

	/**
	 * Sorting the children and recomputing lengths must happen before writing, so that header
	 * lengths match the content written.
	 */
	public void validate() {
		if (getSubDataSet() != null)
			getSubDataSet().sort();
		calculateTotalLength();
	}

	public void saveValuesToStream(DicomStreamWriter outputStream, DicomTagReader sourceTagReader) throws IOException {
		boolean useCalculatedValueLengths = false;
		saveValuesToStream(outputStream, sourceTagReader, useCalculatedValueLengths);
	}

	/**
	 * Writes the original value length unless useCalculatedValueLengths is set. The transfer
	 * syntax decides the writer's byte order and deflation for non-group-2 elements, and the
	 * source reader serves as parent when none is set. The header is followed by the value bytes,
	 * then by the children except under pixel data.
	 */
	public void saveValuesToStream(DicomStreamWriter outputStream, DicomTagReader sourceTagReader, boolean useCalculatedValueLengths) throws IOException {
		int vr;
		int finalValueLength = this.oryginalValueLength;
		if (useCalculatedValueLengths)
			finalValueLength = this.valueLength;
		try
		{
			if ( this.groupNr != 2 )
			{
				if (this.parent == null)
					this.parent = sourceTagReader;
				TransferSyntax ts = this.parent.getTransferSyntax();
				if ( ts != null )
					if ( outputStream.isLittleEndian() == ts.bigEndian() )
					{
						outputStream.invertLittleIndian();
					}
				if ( ts != null && ts.deflated() )
					outputStream.deflate();
			}
			outputStream.writeShort(this.groupNr, outputStream.littleEndian);
			outputStream.writeShort(this.elemNr, outputStream.littleEndian);

			// Implicit elements, items and delimiters have no VR field: the tag is followed
			// directly by a 32-bit length.
			if ( this.implicitVr || this.tag == 0xFFFEE000
				|| this.tag == 0xFFFEE00D
				|| this.tag == 0xFFFEE0DD )
				outputStream.writeInt(finalValueLength);
			else
			{
				vr = this.vr != null ? this.vr.code() : 0;
				// The VR characters are written without byte order, matching how
				// loadValuesFromStream reads them.
				outputStream.writeShort(vr, false);
				if ( isReservedWordAfterVr( this.vr ) )
				{
					outputStream.write(0);
					outputStream.write(0);
					outputStream.writeInt(finalValueLength);
				}
				else
					outputStream.writeShort(finalValueLength);
			}
			// Sequences and items carry no value bytes of their own; their content is written
			// through the child data set.
			if ( hasValue() && this.subDataSet == null )
			{
				if ( this.bytes == null )
				{
					copyValueFromOrigin(sourceTagReader, outputStream);
				}
				else
				{
					outputStream.write(this.bytes);
				}
			}
			if ( this.subDataSet != null && this.tag != 0x7FE00010 )
			{
				this.subDataSet.writeAllTags(outputStream, sourceTagReader, useCalculatedValueLengths);
			}
		}
		catch( IOException ex )
		{
			logger.error("Problem when writing dataElement to stream: " + this.toString(), ex);
			throw ex;
		}
	}

	private boolean hasValue() {
		if (VR.SQ.equals(this.vr))
			return false;
		if (this.tag == 0xFFFEE000)
			return false;
		return true;
	}

	/**
	 * Finds the source element by tag and seeks to its value in the source stream. An undefined
	 * length is copied up to the start of the next source element. Otherwise exactly the current
	 * value length is read and kept in bytes, so later writes no longer need the source. A missing
	 * source element throws.
	 */
	private void copyValueFromOrigin(DicomTagReader sourceTagReader, DicomStreamWriter outputStream) throws IOException {
		if (sourceTagReader == null)
		{
			logger.debug("inputStream == null => exiting");
			return;
		}
		if (getValueLength() == 0)
		{
			logger.debug("VL=0 -> skipping copyValueFromOrigin");
			return;
		}
		DicomDataElement sourceDataElement = sourceTagReader.findElement(this.tag);
		if (sourceDataElement == null)
			throw new RuntimeException("Nie znaleziono zrodlowego data elementu w zrodlowym tag readerze dla tagu: " + this.tag
							+ "! Moze to byc spowodowane ograniczeniem rozmiaru czytanych elementow w ReadAllTags()");
		DicomStream sourceStream = sourceTagReader.getDicomStream();
		sourceStream.seek(sourceDataElement.valueOffset);
		if (getValueLength() < 0) { //value length is unspecified, copy up to the next data element
			sourceStream.copyTo(outputStream, sourceDataElement.nextDataElementPosition - sourceDataElement.valueOffset);
		}
		else {
			this.bytes = sourceStream.getBytes(getValueLength());
			outputStream.write(this.bytes);
		}
	}

	/**
	 * These VRs take a 12-byte explicit header (tag 4, VR 2, reserved 2, length 4) instead of 8
	 * bytes.
	 */
	private static boolean isReservedWordAfterVr(VR vr) {
		if (vr == null)
			return false;
		switch (vr.code()) {
		case 20290: // OB
		case 20294: // OF
		case 20311: // OW
		case 21329: // SQ
		case 21838: // UN
		case 21844: // UT
			return true;
		default:
			return false;
		}

	}

	/**
	 * The "--" code used for private elements counts as both a binary and a string number here.
	 */
	private static boolean isVrNumericValue(VR vr) {
		if (vr == null)
			return false;
		switch (vr.code()) {
		case 11565: // "--"
		case 21324: // SL
		case 21331: // SS
		case 21836: // UL
		case 21843: // US
			return true;
		default:
			return false;
		}
	}
	// return true for Integer.valueOf(String) or Float.valueOf(string elemntsl
	private static boolean isVrNumericString(VR vr) {
		if (vr == null)
			return false;
		switch (vr.code()) {
		case 11565: // "--"
		case 16723: // AS
		case 17491: // DS
		case 18771: // IS
			return true;
		default:
			return false;
		}
	}

	/**
	 * Cached until the value changes; a result of -1 means undefined length.
	 */
	public int getTotalLength() {
		if (totalLength == null)
			calculateTotalLength();
		return totalLength;
	}

	/**
	 * Explicit headers are 8 bytes, or 12 for the VRs with reserved bytes; implicit headers are
	 * always 8.
	 */
	public int getHeaderLength() {
		int len = 0;
		len += 4; // group and elem number of tag ...
		if (!implicitVr) {
			len += 2; // VR 
			if (isReservedWordAfterVr(vr))
				len += 6;
			else
				len += 2;
		} else
			len += 4;
		return len;
	}
	
	/**
	 * With children, their total replaces this element's value length, and it also replaces the
	 * original length. For example, an explicit US element of length 2 totals 8 + 2 = 10, and any
	 * undefined length gives -1.
	 */
	private void calculateTotalLength() {
		totalLength = getHeaderLength();
		DicomDataSet ds = getSubDataSet();
		if (ds != null) 
		{
			setValueLength(ds.getTotalLength());
			if (getValueLength() < 0)
				totalLength = -1;
			else
				totalLength += getValueLength();
		} 
		else{
			if (getValueLength() < 0)
				totalLength = -1;
			else
				totalLength += getValueLength();
		}
	}
	
	public String getVm() {
		if (vm == null)
			setDictionaryValues();
		return vm;
	}

	public byte[] getBytes() {
		return bytes;
	}

	// oblicza wartosc elementu w zaleznosci od elementu referencyjnego/odselementu referencyjnego ustalonego w konstruktorze
	public void updateValueFromReferencedOffsetElement() throws OperationNotSupportedException {
		if (getSubDataSet() != null)
			getSubDataSet().updateReferencedOffsets();
		if (this.referencedOffsetMode == ReferencedOffsetModes.NONE)
			return;
		if (getFixedLengthForVr(this.vr) == null)
			throw new OperationNotSupportedException(
					"Cannot update value from referenced offset for elements without fixed VL (with variable value length)");
		long offset = 0;
		if (referenceOffsetElement == null)
			offset = 0;
		else if (this.referencedOffsetMode == ReferencedOffsetModes.valuePos)
			offset = referenceOffsetElement.valueOffset;
		else if (this.referencedOffsetMode == ReferencedOffsetModes.tagPos)
			offset = referenceOffsetElement.valueOffset - referenceOffsetElement.getHeaderLength();
		if (offset < 0)
			offset = 0;
		setValue(String.valueOf(offset));
	}

	public static final class ReferencedOffsetModes {
		public static final int NONE = 0;
		public static final int tagPos = 1;
		public static final int valuePos = 2;
	}

	/**
	 * This only stores the link; the value changes when updateValueFromReferencedOffsetElement
	 * runs.
	 */
	public void setReferencedOffsetElement(DicomDataElement referenceOffsetDataElement, int referencedOffsetMode) {
		this.referenceOffsetElement = referenceOffsetDataElement;
		this.referencedOffsetMode = referencedOffsetMode;
	}

	/**
	 * Equal means the same tag and identical bytes, so two same-tag elements whose bytes were
	 * never loaded compare equal. hashCode uses only the tag to stay consistent with this.
	 */
	@Override
	public boolean equals(Object obj) {
		if ( !(obj instanceof DicomDataElement))
			return false;
		DicomDataElement dd = (DicomDataElement) obj;
		if (dd.tag != tag)
			return false;
		byte[] b1 = dd.getBytes();
		byte[] b2 = getBytes();
		if (b1 == null && b2 == null)
			return true;
		else if (b1 == null || b2 == null)
			return false;
		if (b1.length != b2.length)
			return false;
		for (int i = 0 ;i < b1.length; i++)
			if (b1[i] != b2[i])
				return false;
		return true;
	}

	@Override
	public int hashCode() {
		return tag;
	}

	public boolean isDelimitationElement() {
		if (tag == 0xFFFEE00D) // item delimitation
			return true;
		else if (tag == 0xFFFEE0DD) // sequence delimitation
			return true;
		return false;
	}

	/**
	 * Changes only the working length, so saveValuesToStream still writes the original unless told
	 * to use calculated lengths.
	 */
	void setCalculatedValueLength(int valueLength) {
		this.valueLength = valueLength;
	}

	void setValueLength(int valueLength) {
		setValueLength(valueLength, true);
	}

	void setValueLength(int valueLength, boolean updateOriginalValue) {
		this.valueLength = valueLength;
		if (updateOriginalValue)
			this.oryginalValueLength = valueLength;
	}

	@JsonProperty
	public int getOryginalValueLength() {
		return oryginalValueLength;
	}

	public byte getLengthOfValueLength() {
		return lengthOfValueLength;
	}

	/**
	 * Reads the first four bytes as a tag reference, group then element, each in the element's
	 * byte order, and needs at least four bytes. For example, little-endian 10 00 20 00 gives
	 * 0x00100020.
	 */
	public int getPointerValue() {
		int g0 = bytes[0] & 0xff;
		int g1 = bytes[1] & 0xff;
		int e0 = bytes[2] & 0xff;
		int e1 = bytes[3] & 0xff;
		int groupNr;
		int elemNr;
		if (littleEndian)
		{
			groupNr = (short) ((g1 << 8) | g0);
			elemNr = (short) ((e1 << 8) | e0);
		}
		else
		{
			groupNr = (short) ((g0 << 8) | g1);
			elemNr = (short) ((e0 << 8) | e1);
		}
		int tag = groupNr << 16 & 0xffff0000 | elemNr & 0xffff;
		
		return tag;
	}
	public boolean isValueLoaded() {
		return valueLoaded;
	}
	public void setValueLoaded(boolean valueLoaded) {
		this.valueLoaded = valueLoaded;
	}
	/**
	 * Must be set before writing an undefined-length value copied from the source, because it
	 * marks where that copy ends.
	 */
	public void setNextDataElementPosition(long nextDataElementPosition) {
		this.nextDataElementPosition = nextDataElementPosition;
	}

}
