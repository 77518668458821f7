/*
 * Pairs a DicomTagReader and a tag count with the file's modification time taken at construction,
 * so callers can tell whether the file changed since.
 */
package pl.com.norsalix.med.dicomReader;

import java.io.File;

public class TagReaderHolder {

	private DicomTagReader dicomTagReader;
	private int numberOfTags;

	private File file;
	private long lastModified;

	public TagReaderHolder(String fileName) {
		file = new File(fileName);
		lastModified = file.lastModified();
	}

	public DicomTagReader getDicomTagReader() {
		return dicomTagReader;
	}

	public void setDicomTagReader(DicomTagReader dicomTagReader) {
		this.dicomTagReader = dicomTagReader;
	}

	public int getNumberOfTags() {
		return numberOfTags;
	}

	public void setNumberOfTags(int numberOfTags) {
		this.numberOfTags = numberOfTags;
	}

	/**
	 * File.lastModified gives 0 for a missing file, so a file deleted after construction counts as
	 * changed.
	 */
	public boolean lastModificationtimeChanged() {
		return lastModified != file.lastModified();
	}
}
