package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomStream;

/**
 * ImageIO reader for a whole DICOM file with encapsulated pixel data. Image n is frame n: its
 * fragments are joined into one bitstream and handed to the decompressor given with
 * setDecompressor (a JPEG 2000 or lossless JPEG reader), whose image is returned as it is.
 * Of the decompressor only setInput and read are called.
 */
public class DcmImageReaderExt extends ImageReader {

	private static final int ITEM = 0xFFFEE000;
	private static final int SEQUENCE_DELIMITER = 0xFFFEE0DD;

	private ImageReader decompressor;

	/** Per frame, the fragments as {offset, length} pairs in fileBytes; null until parsed. */
	private List<List<int[]>> frames;
	private byte[] fileBytes;
	private int width;
	private int height;

	public DcmImageReaderExt(ImageReaderSpi originatingProvider) {
		super(originatingProvider);
	}

	public void setDecompressor(ImageReader decompressor) {
		this.decompressor = decompressor;
	}

	@Override
	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		frames = null;
		fileBytes = null;
	}

	@Override
	public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
		if (decompressor == null) {
			throw new IllegalStateException("No decompressor set");
		}
		byte[] bitstream = getFrameBytes(imageIndex);
		ImageInputStream frameStream = new MemoryCacheImageInputStream(new ByteArrayInputStream(bitstream));
		try {
			decompressor.setInput(frameStream);
			return decompressor.read(0, null);
		} finally {
			frameStream.close();
		}
	}

	@Override
	public int getNumImages(boolean allowSearch) throws IOException {
		parse();
		return frames.size();
	}

	@Override
	public int getWidth(int imageIndex) throws IOException {
		parse();
		return width;
	}

	@Override
	public int getHeight(int imageIndex) throws IOException {
		parse();
		return height;
	}

	/**
	 * The decompressor's image types for the frame.
	 */
	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
		ImageInputStream frameStream = new MemoryCacheImageInputStream(new ByteArrayInputStream(getFrameBytes(imageIndex)));
		try {
			decompressor.setInput(frameStream);
			return decompressor.getImageTypes(0);
		} finally {
			frameStream.close();
		}
	}

	/** No metadata is read. */
	@Override
	public IIOMetadata getStreamMetadata() throws IOException {
		return null;
	}

	/** No metadata is read. */
	@Override
	public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
		return null;
	}

	private byte[] getFrameBytes(int imageIndex) throws IOException {
		parse();
		if (imageIndex < 0 || imageIndex >= frames.size()) {
			throw new IndexOutOfBoundsException("Frame " + imageIndex + " of " + frames.size());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] fragment : frames.get(imageIndex)) {
			out.write(fileBytes, fragment[0], fragment[1]);
		}
		return out.toByteArray();
	}

	/**
	 * Reads the file, finds the pixel data with the project's tag reader and splits its items
	 * into frames: by the Basic Offset Table when it is filled, else one fragment per frame when
	 * the counts match, else all fragments make one frame.
	 */
	private void parse() throws IOException {
		if (frames != null) {
			return;
		}
		ImageInputStream iis = (ImageInputStream) getInput();
		if (iis == null) {
			throw new IllegalStateException("No input set");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		iis.seek(0);
		for (int n; (n = iis.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		byte[] bytes = out.toByteArray();

		DicomTagReader tr = new DicomTagReader(new DicomStream(bytes));
		tr.ReadAllTags();
		DicomDataElement pixelData = tr.findElement(0x7FE00010);
		if (pixelData == null || pixelData.getValueLength() != -1) {
			throw new IIOException("No encapsulated pixel data in the DICOM file");
		}
		width = tr.getIntValueForElement(0x00280011, 0);
		height = tr.getIntValueForElement(0x00280010, 0);
		int frameCount = Math.max(1, tr.getIntValueForElement(0x00280008, 1));

		// Items are always explicit VR little endian: tag, 32-bit length, value.
		ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		List<int[]> items = new ArrayList<int[]>();
		int pos = (int) pixelData.getValueOffset();
		while (pos + 8 <= bytes.length) {
			int tag = ((bb.getShort(pos) & 0xFFFF) << 16) | (bb.getShort(pos + 2) & 0xFFFF);
			int length = bb.getInt(pos + 4);
			pos += 8;
			if (tag == SEQUENCE_DELIMITER) {
				break;
			}
			if (tag != ITEM || length < 0 || pos + length > bytes.length) {
				throw new IIOException("Corrupt pixel data item at offset " + (pos - 8));
			}
			items.add(new int[] { pos, length });
			pos += length;
		}
		if (items.size() < 2) {
			throw new IIOException("No pixel data fragments in the DICOM file");
		}

		List<List<int[]>> result = new ArrayList<List<int[]>>();
		int[] offsetTable = items.get(0);
		List<int[]> fragments = items.subList(1, items.size());
		if (offsetTable[1] >= 4 * frameCount) {
			// offsets count from the first byte of the first fragment's item tag
			int base = fragments.get(0)[0] - 8;
			for (int f = 0; f < frameCount; f++) {
				int start = base + bb.getInt(offsetTable[0] + 4 * f);
				int end = f + 1 < frameCount ? base + bb.getInt(offsetTable[0] + 4 * (f + 1)) : Integer.MAX_VALUE;
				List<int[]> frame = new ArrayList<int[]>();
				for (int[] fragment : fragments) {
					if (fragment[0] - 8 >= start && fragment[0] - 8 < end) {
						frame.add(fragment);
					}
				}
				result.add(frame);
			}
		} else if (fragments.size() == frameCount) {
			for (int[] fragment : fragments) {
				List<int[]> frame = new ArrayList<int[]>();
				frame.add(fragment);
				result.add(frame);
			}
		} else {
			result.add(new ArrayList<int[]>(fragments));
		}
		fileBytes = bytes;
		frames = result;
	}
}
