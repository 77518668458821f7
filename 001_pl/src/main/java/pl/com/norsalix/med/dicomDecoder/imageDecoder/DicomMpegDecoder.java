/*
 * Finds the pixel data element holding MPEG data and positions dicomStream at it, while decode
 * always throws. The constructor takes the largest element as the stream and stores its index in
 * blankFrames, and setStreamPosition seeks there for frame 0 only.
 */
package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;

import java.io.IOException;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

/**
 * Decoder for MPEG encoded pixel data; decoding itself is not implemented.
 */
public class DicomMpegDecoder extends DicomImageDecoder {
	
	protected int blankFrames;
	protected DicomDataSet pixelDataSet;
	
	public DicomMpegDecoder(FileInfo imageInfo) throws Exception {
		super(imageInfo);
		pixelDataSet = createPixelDataSet(pixelDataElement, imageInfo.getPath());
		if (pixelDataSet == null)
			return;
		int pixelDataSetSize = pixelDataSet.size();
		
		int biggestValue = 0;
		
		// the largest element is taken as the stream to read
		for (int i=0; i<pixelDataSetSize; i++) {
			DicomDataElement dd = pixelDataSet.getDataElement(i);
			if (dd.getValueLength() > biggestValue) {
				blankFrames = i;
				biggestValue = dd.getValueLength();
			}
		}
	}

	public String toString() {
		return "Mpeg decoder - NOT IMPLEMENTED";
	}

	@Override
	protected ImagePlus decode(int dataLength) throws IOException {
		throw new IOException("Method not implemented");
	}


	@Override
	protected int setStreamPosition(int frameNr) throws IOException {
		// Every frame number above 0 is rejected, so only frame 0 can be positioned.
		if (frameNr > 0)
			throw new IOException("Skipping frames NOT IMPLEMENTED");

		int nr=frameNr+blankFrames;
		DicomDataElement currentDataElement = pixelDataSet.getDataElement(nr);
		if (currentDataElement==null)
			throw new IOException("Stream positioning error: element nr "+nr+" does not exist");		

		dicomStream.seek(currentDataElement.getValueOffset());

		return currentDataElement.getValueLength();
	}
	
	@Override
	public String getExtensionForPixelDataFormat() {
		return "mpeg";
	}
}
