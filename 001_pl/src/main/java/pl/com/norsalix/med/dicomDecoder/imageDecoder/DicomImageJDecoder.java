/*
 * Decodes uncompressed frames with ImageJ's FileOpener, which reads directly from the DICOM stream
 * after it has been positioned at the frame's first byte.
 */
package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;
import ij.io.FileOpener;

import java.io.IOException;

import org.apache.log4j.Logger;

public class DicomImageJDecoder extends DicomImageDecoder {

	public static Logger logger = Logger.getLogger(DicomImageJDecoder.class.getName());
	/**
	 * Field initializers run after super(imageInfo), so imageInfo is already set when the opener
	 * is built.
	 */
	private FileOpener fileOpener = new FileOpener(imageInfo);

	public DicomImageJDecoder(FileInfo imageInfo) throws Exception {
		super(imageInfo);
	}

	@Override
	public String toString() {
		return "ImageJ decompressor";
	}

	@Override
	public String getExtensionForPixelDataFormat() {
		return "dat";
	}

	@Override
	protected ImagePlus decode(final int dataLength) throws IOException { // setStreamPosition
																			// must be called first
		imageInfo.inputStream = dicomStream;
		// The opener was built with this imageInfo, whose inputStream now points at the shared
		// dicomStream as left by setStreamPosition; dataLength is not used.
		ImagePlus imp = fileOpener.open(false);
		markImageInfo(imageInfo, imp);
		return imp;
	}

	@Override
	protected int setStreamPosition(int frameNr) throws IOException {
		// Frames are stored back to back after the value offset, and the long cast keeps the
		// product from overflowing int. Example: frame 2 of 524288-byte frames at offset 1000
		// seeks to 1049576.
		long offset = pixelDataElement.getValueOffset() + ((long) frameNr * imageInfo.bytesPerFrame);
		dicomStream.seek(offset);
		return imageInfo.bytesPerFrame;
	}

}
