/*
 * Two int tag constants, each parsed once from an eight-digit hexadecimal string.
 */
package pl.com.norsalix.med.pacsData.dictionaries;

public class TagsPrivate {
	
	public static final int XML_DESCRIPTOR_TAG = Integer.parseInt("00211170", 16);
	public static final int DATA_TAG = Integer.parseInt("7FE11010", 16);
	
}
