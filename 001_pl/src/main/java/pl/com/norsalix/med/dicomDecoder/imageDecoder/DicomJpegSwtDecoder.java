/*
 * Decodes JPEG frames with SWT's JPEG loader and falls back to the mediaLib decoder of the
 * superclass when that fails. getFrame positions the stream, tries the SWT decode, and on any
 * Throwable positions again and calls the inherited decode. Conversion supports only 8-bit grey
 * and RGB file types; every other file type listed raises an IOException, which getFrame's
 * fallback then catches.
 */
package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.image.ColorModel;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.internal.image.JPEGFileFormat;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class DicomJpegSwtDecoder extends DicomJpegJaiDecoder {

	private static Logger logger = Logger.getLogger(DicomJpegSwtDecoder.class.getName());

	private static final boolean DEBUG = logger.isDebugEnabled();

	protected int blankFrames;
	protected DicomDataSet pixelDataSet;

	public DicomJpegSwtDecoder (FileInfo imageInfo) throws Exception {
		super(imageInfo);	
	}

	/**
	 * Catching Throwable also covers errors such as OutOfMemoryError thrown by the SWT loader, so
	 * those too lead to the mediaLib attempt.
	 */
	@Override
	public ImagePlus getFrame(int frameNr) throws IOException,
			FileNotFoundException, OutOfMemoryError, Throwable {
		
		try {
			int dataLength = setStreamPosition(frameNr);
			return decode(dataLength);
		} catch (Throwable t) {
			logger.warn("\n\t -> Error when decoding with " + toString()		+ ":\n\t -> " + t.toString()
						+ "\n\t -> will use decoder from superclass");
			// The failed load has already moved dicomStream, so the frame is positioned again
			// before the fallback reads it.
			int dataLength = setStreamPosition(frameNr);
			return super.decode(dataLength);
		}
	}


	@Override
	protected ImagePlus decode(int dataLength) throws IOException{
		final long t1 = System.currentTimeMillis();

		// decode only the first image
		ImageData data = JPEGFileFormat.load(dicomStream, null)[0];

		ImagePlus imp = convertToImagePlus(data, imageInfo);

		markImageInfo(imageInfo, imp);

		final long t2 = System.currentTimeMillis();
		if (DEBUG)
			logger.debug("JpegDecoder time: "+(t2-t1)+"ms");

		return imp;
	}

	/**
	 * Builds the processor from SWT ImageData, whose rows may be longer than the image width.
	 */
	private static ImagePlus convertToImagePlus(ImageData imageData, FileInfo fi) throws IOException {		
		final long t1 = System.currentTimeMillis();

		ImagePlus imp = null;
		ImageProcessor ip = null;
		Object pixels = null;

		ColorModel cm = createColorModel(fi);

		switch (fi.fileType) {
		case 0:
		case 5:
		case 8:
			pixels = imageData.data;
			if (pixels == null)
				throw new IOException("No Byte data in mediaLibImage for file: "+fi.toString());
			// Rows are padded to bytesPerLine. Example: width 5 with 8 bytes per line copies bytes
			// 0-4, 8-12, 16-20 and so on into a packed 5-byte-per-row array.
			if (imageData.bytesPerLine != fi.width) {
				// copy the rows without their padding
				byte[] rows = new byte[fi.width*fi.height];
				for (int y=0; y<fi.height; y++)
					System.arraycopy(imageData.data, y*imageData.bytesPerLine, rows, y*fi.width, fi.width);
				pixels = rows;
			}

			ip = new ByteProcessor(fi.width, fi.height, (byte[])pixels, cm);
			imp= new ImagePlus(fi.getFileName(), ip);
			break;
		case 1:
		case 2:
		case 13:
			// Short and float file types are rejected, so only the byte and RGB cases produce an
			// image here.
			throw new IOException("Filetype '"+fi.fileType+"' not supported in decoder 'org.eclipse.swt.internal.image'");
		case 3:
		case 4:
		case 11:
		case 14:
		case 16:
				throw new IOException("Filetype '"+fi.fileType+"' not supported in decoder 'org.eclipse.swt.internal.image'");
		case 6:
		case 7:
		case 9:
		case 10:
		case 15:
		case 17:
		case 18:
		case 19:
			byte[] d = imageData.data;
			if (d == null)
				throw new IOException("No Byte data in swt imageData for file: "+fi.toString());
			int size = fi.width*fi.height;
			if (d.length<3*size)
				throw new IOException("Not enough Byte data ("+d.length+" < "+3*size+") in mediaLibImage for file: "+fi.toString());

			pixels = new int[size];


			// Computed but not used; the loop below advances by bytesPerLine instead.
			int stride = imageData.bytesPerLine/3;
			int intPos =0;
			int bytePos = 0;
			// The SWT loader always outputs interleaved samples, also for a planar file type.
			if (DEBUG)
				logger.debug("Copying bytes to pixels as RGB");
			for (int iy=0; iy<fi.height; iy++) {
				int ix = 0;
				for (ix=0; ix<fi.width; ix++) {
					int r = (d[bytePos++]) & 0xff;
					int g = (d[bytePos++]<<8) & 0xff00;
					int b = (d[bytePos++]<<16) & 0xff0000;
					((int[])pixels)[intPos++] =  (r | g | b);
				}
				// skip the row padding (bytes, not always whole pixels)
				bytePos = (iy + 1) * imageData.bytesPerLine;
			}
			ip = new ColorProcessor(fi.width, fi.height, (int[])pixels);
			imp = new ImagePlus(fi.getFileName(), ip);
			break;
		case 12:		
			throw new IOException("Filetype '"+fi.fileType+"' not supported in decoder 'org.eclipse.swt.internal.image'");
		}

		final long t2 = System.currentTimeMillis();
		if (DEBUG)
			logger.debug("CreateImagePlus time: "+(t2-t1)+"ms");

		imp.setFileInfo(fi);
		return imp;
	}



	public String toString() {
		return "org.eclipse.swt.internal.image";
	}

}
