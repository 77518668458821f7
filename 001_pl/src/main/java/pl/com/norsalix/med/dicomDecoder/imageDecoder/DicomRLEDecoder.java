/*
 * Decodes RLE-compressed DICOM frames into ImageJ images. setStreamPosition picks the pixel data
 * item for a frame and seeks the file stream to it. decode must follow, because it reads the
 * segment header at that position and relies on the item offset that setStreamPosition stored.
 * Each segment is expanded into one byte array. The stream is then swapped for an in-memory stream
 * over that array, and the parent's decode builds the image from it.
 */
package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;

import java.io.IOException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.dicomData.DicomStream;

public class DicomRLEDecoder extends DicomImageJDecoder {
		public static Logger logger = Logger.getLogger(DicomRLEDecoder.class.getName());
		protected int blankFrames;
		protected DicomDataSet pixelDataSet;
		protected int totalFrames;
		protected int	bytesAllocated;
		protected int bytesPerStripe;
		protected int frameSize;
		protected int	nrOfStripes;
		protected long currentPixelDataOffset;
		protected DicomStream originDicomStream;
		
		public DicomRLEDecoder(FileInfo imageInfo) throws Exception {
	        super(imageInfo);
	        pixelDataSet = createPixelDataSet(pixelDataElement, imageInfo.getPath());
			totalFrames = imageInfo.numberOfFrames;
			originDicomStream = imageInfo.getDicomStream();

			// When the item count differs from the frame count, one leading item is taken as not
			// being a frame, and every frame index is shifted by one.
			int pixelDataSetSize = pixelDataSet.size();
			if (pixelDataSetSize == totalFrames) {
				blankFrames = 0;
			} else {
				//for imageJ this is blank (undisclosed) frame
				blankFrames = 1;
			}
			// Sizes are in bytes: for example 512x512 pixels, 16 bits allocated and 3 samples give
			// bytesAllocated 2, bytesPerStripe 524288 and frameSize 1572864.
			bytesAllocated = this.imageInfo.bitsAllocated/8;
			bytesPerStripe = this.imageInfo.width*this.imageInfo.height*bytesAllocated;
			frameSize = bytesPerStripe*this.imageInfo.samplesPerPixel;
	    }


		@Override
		public String toString() {
			return "RLE decoder with ImageJ decompressor";
		}
		
		@Override
		public String getExtensionForPixelDataFormat() {
			return "rle";
		}

		@Override
		protected int setStreamPosition(int frameNr) throws IOException {
			// The previous decode left dicomStream pointing at an in-memory buffer, so the file
			// stream is restored before seeking.
			dicomStream = originDicomStream;
			int nr = frameNr+blankFrames;
			DicomDataElement currentDataElement = pixelDataSet.getDataElement(nr);
			if(currentDataElement == null) {
				throw new IOException("Stream positioning error: element nr "+nr+" does not exist");
			}
			// Kept so that segment offsets from the RLE header, which count from the start of this
			// item's value, can be turned into absolute stream positions.
			currentPixelDataOffset = currentDataElement.getValueOffset();
			dicomStream.seek(currentPixelDataOffset);
			return currentDataElement.getValueLength();
		}

		@Override
		protected ImagePlus decode(int dataLength) throws IOException {
			try {
				//RLE stream format:
				//header
				int rleHeaderSize = 16;
				// The header is sixteen int values: the segment count, then the segment start
				// offsets.
				int[] rleHeader = new int[rleHeaderSize];
				for(int i=0;i<rleHeaderSize;i++) {
					rleHeader[i] = dicomStream.getInt();
				}
				nrOfStripes = rleHeader[0];
				// At most 15 segments fit, since header slot i+1 holds the offset of segment i; a
				// larger count would index past the array.
				if (nrOfStripes < 0 || nrOfStripes >= rleHeaderSize) {
					throw new IOException("Invalid number of RLE segments: " + nrOfStripes);
				}
				if (frameSize < 0) {
					throw new IOException("Invalid frame size: " + frameSize);
				}
				// Segments fill disjoint byte positions of this buffer, so it holds the whole
				// decoded frame; positions no segment reaches stay zero.
				byte[] pixels = new byte[frameSize];
				
				for(int stripeNr=0;stripeNr<nrOfStripes;stripeNr++) {
					decompressStripe(stripeNr, rleHeader, pixels);
				}
				//pixels bytes are prepared
				//to use general super.decode method we set dicom stream with new data
				dicomStream = new DicomStream(pixels);
				return super.decode(dataLength);
			} catch (Exception e) {
				// Any failure is logged and reaches the caller as a null image.
				logger.error("#IR001# (error: "+e.toString()+")");
			}

			return null;
		}

		/**
		 * Maps a segment number to a sample and a byte within it: with 2 bytes per sample, segment
		 * 3 is byte 1 of sample 1. For interleaved pixels (planar configuration 0), writing starts
		 * at that sample in pixel 0 and steps one whole pixel; otherwise it starts at that
		 * sample's plane and steps one sample.
		 */
		protected void decompressStripe(int stripeNr, int[] rleHeader, byte[] pixels) throws IOException {
			int samples = stripeNr/bytesAllocated;
			int bytes = stripeNr%bytesAllocated;
			int sampleOffset = 0;
			int offsetBetweenSamples = 0;
			if(imageInfo.planarConfiguration == 0) {
				sampleOffset = samples * bytesAllocated;
				offsetBetweenSamples = imageInfo.samplesPerPixel * bytesAllocated ;
			} else {
				sampleOffset = samples * bytesAllocated * imageInfo.width * imageInfo.height;
				offsetBetweenSamples = bytesAllocated;
			}
			int pixelsPos = 0;
			
			boolean enableReverseByteOrder = false;
			if(enableReverseByteOrder) {
				pixelsPos = sampleOffset+bytes;
			} else {
				// The byte index is mirrored so that segment 0 lands at the highest address of
				// each sample: with 2 bytes, segment 0 starts at offset 1 and segment 1 at offset
				// 0, giving little-endian samples.
				pixelsPos = sampleOffset+bytesAllocated-bytes-1;
			}
			int byteOffset = rleHeader[stripeNr+1];
			dicomStream.seek(currentPixelDataOffset+byteOffset);
			
			decompressRle(pixels, pixelsPos, offsetBetweenSamples);
		}
		
		/**
		 * Expands PackBits-style runs into every step-th byte from startPos until the buffer ends.
		 * A control byte of -128 is skipped, -1 to -127 repeats the next byte 1-ch times, and 0 to
		 * 127 copies ch+1 literal bytes.
		 */
		protected void decompressRle(byte[] decodedBytes, int startPos, int step) throws IOException {
	    	int decodedPos = startPos;
	    	byte ch;
	    	int nBytes;
	    	
	    	while (decodedPos < decodedBytes.length) {
	    		ch = (byte) dicomStream.read();
			    if (ch == -128) {
			        continue;
			    }
			    if ((ch&0x80)!=0) {
			        // For example, ch = -3 gives 4 copies.
			        nBytes = -ch+1;
			        // Decoding of the segment stops if the run's last byte would fall outside the
			        // buffer: with step 6, length 12 and position 4, a run of 2 ends at index 10
			        // and fits, but a run of 3 ends at 16 and stops decoding.
			        if(decodedPos + step*(nBytes-1) < decodedBytes.length) {
				        ch = (byte) dicomStream.read();
				        while (nBytes-- > 0) {
				            decodedBytes[decodedPos] = ch;
				            decodedPos += step;
				        }
			        } else {
			        	break;
			        }
			        continue;
			    }
			    else {
			        nBytes = ch+1;
			        if(decodedPos + step*(nBytes-1) < decodedBytes.length) {
				        while (nBytes-- > 0) {
				            decodedBytes[decodedPos] = (byte) dicomStream.read();
				            decodedPos += step;
				        }
			        } else {
			        	break;
			        }
			        continue;
			    }
			}
		}
		

}
