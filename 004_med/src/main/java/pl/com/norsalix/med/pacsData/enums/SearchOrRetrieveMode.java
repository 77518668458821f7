/*
 * Two int mode constants, 1 for search and 2 for retrieve.
 */
package pl.com.norsalix.med.pacsData.enums;

public final class SearchOrRetrieveMode {
	
	public static final int searchMode = 1;
	public static final int retrieveMode = 2;
}
