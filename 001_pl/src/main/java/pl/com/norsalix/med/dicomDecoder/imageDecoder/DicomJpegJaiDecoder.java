/*
 * Decodes JPEG-compressed DICOM frames with the mediaLib JPEG codec and is the base for the JPEG
 * 2000 and SWT decoders. The constructor builds the list of encapsulated pixel data elements and
 * works out whether a leading extra element must be skipped. setStreamPosition maps a frame number
 * onto one element, seeks dicomStream to its value and returns its length, which decode receives
 * as dataLength. decode reads the JPEG from that position, optionally inverts the bytes, and
 * convertToImagePlus chooses a byte, short, float or RGB processor from FileInfo.fileType.
 */
package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import com.sun.medialib.codec.jiio.mediaLibImage;
import com.sun.medialib.codec.jpeg.Decoder;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.image.ColorModel;
import java.io.IOException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class DicomJpegJaiDecoder extends DicomImageDecoder {

	private static Logger logger = Logger.getLogger(DicomJpegJaiDecoder.class.getName());
	
	/**
	 * Read once when the class loads, so a later change of log level does not switch these debug
	 * messages on or off.
	 */
	private static final boolean DEBUG = logger.isDebugEnabled();
	
	/**
	 * Either 0 or 1 and added to every frame number to find its data element.
	 */
	protected int blankFrames;
	protected DicomDataSet pixelDataSet;
	/** The frame that setStreamPosition last positioned. */
	protected int currentFrame;
	

	public DicomJpegJaiDecoder (FileInfo imageInfo) throws Exception {
		super(imageInfo);
		pixelDataSet = createPixelDataSet(imageInfo.getPixelDataElement(), imageInfo.getPath());
		int pixelDataSetSize = pixelDataSet.size();
		
		// an extra leading element (offset table) means the first element is skipped
		if (pixelDataSetSize <= this.imageInfo.numberOfFrames)
			blankFrames = 0;
		else
			blankFrames = 1;
	}
	
	
	/* (non-Javadoc)
	 * @see pl.com.norsalix.med.dicomDecoder.imageDecoder.DicomImageDecoder#setStreamPosition(int)
	 */
	@Override
	protected int setStreamPosition(int frameNr) throws IOException {
			
		int nr=frameNr+blankFrames;
		// Saved for subclasses that decode by frame index instead of by stream position, such as
		// the JPEG 2000 ImageIO path.
		currentFrame = frameNr;
		DicomDataElement currentDataElement = pixelDataSet.getDataElement(nr);
		if (currentDataElement==null)
			throw new IOException("Stream positioning error: element nr "+nr+" does not exist");		

		// Puts dicomStream at the first byte of the frame's value so the decoder that runs next
		// starts there.
		dicomStream.seek(currentDataElement.getValueOffset());
		
		if (DEBUG)
			logger.debug("Datalength for frame "+frameNr+" is: "+currentDataElement.getValueLength()+" (next should start at "+(currentDataElement.getValueOffset()+currentDataElement.getValueLength())+")");
		return currentDataElement.getValueLength();
	}
	
	
	
	@Override
	protected ImagePlus decode(int dataLength) throws IOException{
		final long t1 = System.currentTimeMillis();
		
		// The codec reads straight from dicomStream, so it depends on the seek made by
		// setStreamPosition; dataLength is not used here.
		Decoder jpegDecoder = new Decoder(dicomStream);
		mediaLibImage data = jpegDecoder.decode(null);
					
		if (data == null)
			throw new IOException("JpegDecoder returned null mediaLibImage");
		
		// Inversion is done on the mediaLib buffer before conversion, so the ImagePlus receives
		// the already inverted bytes.
		handleDataInversion(data);
        ImagePlus imp = convertToImagePlus(data, imageInfo);
        
        markImageInfo(imageInfo, imp);
        
        final long t2 = System.currentTimeMillis();
        if (DEBUG)
        	logger.debug("JpegDecoder time: "+(t2-t1)+"ms");

		return imp;
	}

	/**
	 * File types 0, 5 and 8 take byte data, 1, 2 and 13 take short data, 3, 4, 11, 14 and 16 take
	 * float data, and the remaining listed types are built as packed RGB. A missing buffer of the
	 * expected kind raises an IOException naming the file.
	 */
	protected static ImagePlus convertToImagePlus(mediaLibImage mlImage, FileInfo fi) throws IOException {		
		printMediaLibInfo(mlImage, fi);
		
		final long t1 = System.currentTimeMillis();
        
		ImagePlus imp = null;
		ImageProcessor ip = null;
		Object pixels = null;
		
		ColorModel cm = createColorModel(fi);
		
		switch (fi.fileType) {
			case 0:
			case 5:
			case 8:
				pixels = mlImage.getByteData();
				if (pixels == null)
					throw new IOException("No Byte data in mediaLibImage for file: "+fi.toString());
				
				ip = new ByteProcessor(fi.width, fi.height, (byte[])pixels, cm);
				imp= new ImagePlus(fi.getFileName(), ip);
				break;
			case 1:
			case 2:
			case 13:
				pixels = mlImage.getShortData();
				if (pixels == null)
					throw new IOException("No Short data in mediaLibImage for file: "+fi.toString());
				if (fi.fileType==1){
					//signed short
					short[] p = (short[])pixels;
					// Adding 32768 moves signed samples into the unsigned range ShortProcessor
					// expects: -32768 becomes 0, 0 becomes 32768 and 32767 becomes 65535.
					for (int i=0;i<p.length;i++){
						p[i] = (short)(p[i]+32768);  
					}
				}
				ip = new ShortProcessor(fi.width, fi.height, (short[])pixels, cm);
				imp= new ImagePlus(fi.getFileName(), ip);
				break;
			case 3:
			case 4:
			case 11:
			case 14:
			case 16:
				pixels = mlImage.getFloatData();
				if (pixels == null)
					throw new IOException("No Float data in mediaLibImage for file: "+fi.toString());
				ip = new FloatProcessor(fi.width, fi.height, (float[])pixels, cm);
				imp = new ImagePlus(fi.getFileName(), ip);
				break;
			case 6:
			case 7:
			case 9:
			case 10:
			case 15:
			case 17:
			case 18:
			case 19:
				byte[] d = mlImage.getByteData();
				if (d == null)
					throw new IOException("No Byte data in mediaLibImage for file: "+fi.toString());
				int size = fi.width*fi.height;
				// Checked before copying so a short buffer fails with a message instead of an
				// index error in the loop below.
				if (d.length<3*size)
					throw new IOException("Not enough Byte data ("+d.length+" < "+3*size+") in mediaLibImage for file: "+fi.toString());
					
				int[] myPixels = new int[size];
				
				
				// Stride is converted from bytes to whole pixels. Example: width 5 with a stride
				// of 18 bytes gives 6 pixels per row, so one padding pixel (3 bytes) is skipped
				// after each row.
				int stride = mlImage.getStride()/3;
				int intPos =0;
				int bytePos = 0;
				// The JPEG decoder always outputs interleaved samples, also for a planar file type.
				if (DEBUG)
					logger.debug("Copying bytes to pixels as RGB");
				for (int iy=0; iy<fi.height; iy++) {
					for (int ix=0; ix<fi.width; ix++) {
						// Three consecutive bytes are packed as 0xRRGGBB, the layout
						// ColorProcessor uses.
						int r = (d[bytePos++]<<16) & 0xff0000;
						int g = (d[bytePos++]<<8) & 0xff00;
						int b = (d[bytePos++]) & 0xff;
						myPixels[intPos++] =  (r | g | b);
					}
					// skip the row padding
					for (int j=fi.width; j<stride; j++) bytePos +=3;
				}
				ip = new ColorProcessor(fi.width, fi.height, myPixels);
				imp = new ImagePlus(fi.getFileName(), ip);
				break;
			
		}
       
        final long t2 = System.currentTimeMillis();
        if (DEBUG)
        	logger.debug("CreateImagePlus time: "+(t2-t1)+"ms");
		
		// Attaches the FileInfo so callers can read the DICOM metadata from the ImagePlus.
		imp.setFileInfo(fi);
		return imp;
	}
	
	
	/**
	 * @param mlImage image that is converted to ImagePlus
	 * @param fi
	 */
	public static void printMediaLibInfo(mediaLibImage mlImage, FileInfo fi) {
	
		// Only logs: the buffer length is reported for the last non-null buffer kind checked, and
		// size mismatches between the codec and the DICOM tags give warnings without changing
		// anything.
		int w1 = mlImage.getWidth();
		int h1 = mlImage.getHeight();
		
		int offset = mlImage.getOffset();
		if (DEBUG){
			byte[] b = mlImage.getByteData();
			short[] s = mlImage.getShortData();
			int[] i = mlImage.getIntData();
			byte[] bi = mlImage.getBitData();
			String lenStr="";
			if (b!=null) lenStr="byte len="+b.length;
			if (s!=null) lenStr="short len="+s.length;
			if (i!=null) lenStr="int len="+i.length;
			if (bi!=null) lenStr="bit len="+bi.length;
			logger.debug("MediaLib: w="+w1+", h="+h1+", "+lenStr+", offset="+offset);
		}
		
		int w2 = fi.width;
		int h2 = fi.height;

		if (DEBUG){
			String str ="FileInfo: ";
			str+="w="+w2;
			str+=", h="+h2;
			str+=", data len="+fi.width*fi.height;
			str+=", type="+fi.getType();
			logger.debug(str);
		}
		
		if (w1!=w2)
			logger.warn("#IR004# (media lib width:"+w1+")(file info width:"+w2+")");
		if (h1!=h2)
			logger.warn("#IR005# (media lib height:"+h1+")(file info height:"+h2+")");
	}
	
	public String toString() {
		return "com.sun.medialib.codec.jpeg.Decoder";
	}

	@Override
	public String getExtensionForPixelDataFormat() {
		return "jpg";
	}
	
	protected void handleDataInversion(mediaLibImage mlImage) {
		// Only images with type 1 and format 11 or 14 are inverted; all others return unchanged.
		if (mlImage.getType() != 1) return;
		
		int format = mlImage.getFormat();
		if (format != 11
				&&
			format != 14
			)
			return;
		
		byte[] data = mlImage.getByteData();
		if (data == null) return;
		
		logger.info("Inversing data");
		int len = data.length;
		// Starts at the buffer offset and maps each byte to 255 minus its value, so 0 becomes 255
		// and 200 becomes 55.
		for (int i = mlImage.getOffset(); i < len; i++){
			data[i] = (byte)((255-data[i]) & 0xFF);
		}
		
	}
}
