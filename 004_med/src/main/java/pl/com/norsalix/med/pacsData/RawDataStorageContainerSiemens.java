package pl.com.norsalix.med.pacsData;

/**
 * Siemens raw data: the XML descriptor from (0021,1170) and the payload from (7FE1,1010), see
 * TagsPrivate.
 */
public class RawDataStorageContainerSiemens extends RawDataStorageContainer {
}
