/*
 * Decodes JPEG-LS compressed DICOM pixel data into an ImageJ ImagePlus. decode reads exactly
 * dataLength bytes from the inherited dicomStream, passes them to JpegLS.decode and takes the
 * raster's byte buffer. Images with 8 bits allocated are wrapped directly; any other depth is
 * rebuilt as 16-bit samples and passed through handleDataInversion before conversion. Both paths
 * end with markImageInfo on the shared imageInfo.
 */
package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import com.sun.medialib.codec.jiio.mediaLibImage;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.jpegls.JpegLS;

public class DicomJpegLsDecoder extends DicomJpegJaiDecoder {

	private static final Logger logger = Logger.getLogger(DicomJpegLsDecoder.class.getName());
	
	public DicomJpegLsDecoder(FileInfo imageInfo) throws Exception {
		super(imageInfo);
	}
	
	@Override
	public String toString() {
	    return this.getClass().getSimpleName();
	  }
	
	@Override
	protected ImagePlus decode(int dataLength) throws IOException {
		long t1 = System.currentTimeMillis();
		
		byte[] jpgLsBytes = readPixelData(dataLength);
		
		BufferedImage decodedImg = JpegLS.decode(jpgLsBytes);
		// The raster must be byte-backed; for deeper images each sample spans two bytes, low byte
		// first.
		byte[] decodedBytes = ((DataBufferByte)decodedImg.getRaster().getDataBuffer()).getData();
		if (imageInfo.bitsAllocated == 8) {
			// 8-bit samples come one byte each, components side by side
			ImagePlus imp = convertToImagePlus(new mediaLibImage(imageInfo.fileType, imageInfo.samplesPerPixel, imageInfo.width, imageInfo.height,
					imageInfo.width * imageInfo.samplesPerPixel, 0, 0, decodedBytes), imageInfo);
			markImageInfo(imageInfo, imp);
			return imp;
		}
		
		// combine little-endian byte pairs into 16-bit samples
		short[] shorts = new short[decodedBytes.length/2];
	      int i = 0;
	      int sample, high;
	      int j = 0;
	      while (i < decodedBytes.length) {
	        high = (decodedBytes[1 + i]) & 255;
	        sample = (high << 8) | (decodedBytes[i]) & 255;
	        // Stops once the array is full.
	        if (shorts.length == j) break;
	        shorts[j] = (short) sample;
	        i += 2;
	        j++;
	      }
	      // Dropping these references lets the decoded buffer be collected while the short copy is
	      // converted.
	      decodedBytes=null;
	      decodedImg = null;
	      
		// Unlike the 8-bit path, this one uses a single sample per pixel, and only this path
		// applies inversion.
		mediaLibImage data = new mediaLibImage(imageInfo.fileType, 1, imageInfo.width, imageInfo.height, 0, 0, 0, shorts);
		
		handleDataInversion(data);
		ImagePlus imp = convertToImagePlus(data, imageInfo);
		
		markImageInfo(imageInfo, imp);
		long t2 = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("DicomJpLsDecoder time: " + (t2-t1)+"ms");
		}
		return imp;
	}

	/**
	 * A read may return fewer bytes than asked, so this loops until dataLength is reached. The
	 * final chunk shrinks so no bytes past the pixel data are consumed. For example, 150000 bytes
	 * are read as 65536, 65536, then 18928. A zero length returns an empty array, and an early end
	 * of stream throws EOFException.
	 */
	private byte[] readPixelData(int dataLength) throws IOException {
		if (dataLength < 0) {
			throw new IOException("Invalid pixel data length: " + dataLength);
		}
		final int chunkSize = 65536;
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(dataLength, chunkSize));
		byte[] chunk = new byte[Math.min(dataLength, chunkSize)];
		int remaining = dataLength;
		while (remaining > 0) {
			if (remaining < chunk.length) {
				chunk = new byte[remaining];
			}
			int n = dicomStream.read(chunk);
			if (n < 0) {
				throw new EOFException("Unexpected end of pixel data: " + (dataLength - remaining) + " of " + dataLength + " bytes read");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@Override
	public String getExtensionForPixelDataFormat() {
		// This is the extension reported for JPEG-LS pixel data.
		return "jls";
	}
}
