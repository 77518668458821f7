package pl.com.norsalix.med.pacsData;

/**
 * A vendor's raw (non-image) payload kept in a DICOM file, with the XML that describes it.
 */
public abstract class RawDataStorageContainer {

	private byte[] xmlDescriptor;
	private byte[] binaryData;

	public byte[] getXmlDescriptor() {
		return xmlDescriptor;
	}

	public void setXmlDescriptor(byte[] xmlDescriptor) {
		this.xmlDescriptor = xmlDescriptor;
	}

	public byte[] getBinaryData() {
		return binaryData;
	}

	public void setBinaryData(byte[] binaryData) {
		this.binaryData = binaryData;
	}
}
