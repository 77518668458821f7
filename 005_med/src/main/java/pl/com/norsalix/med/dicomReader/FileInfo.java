package pl.com.norsalix.med.dicomReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

import ij.ImagePlus;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.dicomData.DicomStream;
import pl.com.norsalix.med.dicomReader.utils.PixelSpacing;
import pl.com.norsalix.med.utils.coords.Point3DDouble;
import pl.com.norsalix.med.utils.lut.VoiLut;

/**
 * ImageJ's file info filled from the tags of a DICOM file, with the DICOM fields the decoders and
 * the frame geometry use. The pixel data is read later through getDicomStream(), one frame at a
 * time, so nImages stays 1 and offset stays 0.
 */
public class FileInfo extends ij.io.FileInfo {

	private static Logger logger = Logger.getLogger(FileInfo.class.getName());

	private static final String EXPLICIT_VR_BIG_ENDIAN = "1.2.840.10008.1.2.2";

	/**
	 * Which spacing calibrates the image: Pixel Spacing (0028,0030), Imager Pixel Spacing
	 * (0018,1164), or both present.
	 */
	public enum PixelSpacingCalibrationMode {
		PIXEL_SPACING, IMAGER_PIXEL_SPACING, BOTH
	}

	public String transferSyntaxUid;
	public int numberOfFrames = 1;
	public int bytesPerFrame;
	public int bitsAllocated;
	public int planarConfiguration;
	public String photoInterpretation;
	public double rescaleIntercept = 0;
	public double rescaleSlope = 1;
	/** Null when the file has no window. */
	public Double windowCenter, windowWidth;
	public String modality;
	public double gantryTilt;
	public PixelSpacing pixelSpacing;
	public PixelSpacing imagerPixelSpacing;
	/** PIXEL_SPACING when (0028,0030) is present, else IMAGER_PIXEL_SPACING when (0018,1164) is, else null. */
	public PixelSpacingCalibrationMode initialPixelSpacingMode;
	public double[] imagePositionPatient = { 0, 0, 0 };
	public Point3DDouble imagePositionPatientP = new Point3DDouble(0, 0, 0);
	public double[] imageOrientationPatient = { 1, 0, 0, 0, 1, 0 };

	private boolean imagePositionIncorrect = true;
	private boolean imageOrientationIncorrect = true;
	private String path = "";
	private DicomStream dicomStream;
	private DicomDataElement pixelDataElement;
	private VoiLut voiLut;
	private KeyObject keyObject;

	public FileInfo(DicomTagReader tr) throws IOException {
		path = tr.getPath();
		fileName = tr.getFileName();
		directory = tr.getDirectory();
		dicomStream = tr.getDicomStream(false);

		// a data set without the meta group is read as Implicit VR Little Endian
		transferSyntaxUid = tr.getStringValueForElement(0x00020010, "1.2.840.10008.1.2");
		intelByteOrder = !EXPLICIT_VR_BIG_ENDIAN.equals(transferSyntaxUid);
		modality = tr.getStringValueForElement(0x00080060, null);

		width = tr.getIntValueForElement(0x00280011, 0);
		height = tr.getIntValueForElement(0x00280010, 0);
		samplesPerPixel = tr.getIntValueForElement(0x00280002, 1);
		planarConfiguration = tr.getIntValueForElement(0x00280006, 0);
		photoInterpretation = tr.getStringValueForElement(0x00280004, "");
		bitsAllocated = tr.getIntValueForElement(0x00280100, 16);
		int pixelRepresentation = tr.getIntValueForElement(0x00280103, 0);
		numberOfFrames = tr.getIntValueForElement(0x00280008, 1);
		if (numberOfFrames < 1)
			numberOfFrames = 1;
		bytesPerFrame = width * height * samplesPerPixel * bitsAllocated / 8;

		pixelDataElement = tr.findElement(0x7FE00010);
		boolean floatPixels = false;
		if (pixelDataElement == null && tr.findElement(0x7FE00008) != null) {
			// (7FE0,0008) Float Pixel Data
			pixelDataElement = tr.findElement(0x7FE00008);
			floatPixels = true;
		}

		whiteIsZero = photoInterpretation.equals("MONOCHROME1");
		readPalette(tr);
		fileType = chooseFileType(pixelRepresentation, floatPixels);

		rescaleIntercept = parseFirst(tr.getStringValueForElement(0x00281052, null), 0);
		rescaleSlope = parseFirst(tr.getStringValueForElement(0x00281053, null), 1);
		windowCenter = parseFirstOrNull(tr.getStringValueForElement(0x00281050, null));
		windowWidth = parseFirstOrNull(tr.getStringValueForElement(0x00281051, null));
		voiLut = readVoiLut(tr);

		pixelSpacing = readSpacing(tr.getStringValueForElement(0x00280030, null));
		imagerPixelSpacing = readSpacing(tr.getStringValueForElement(0x00181164, null));
		if (pixelSpacing != null)
			initialPixelSpacingMode = PixelSpacingCalibrationMode.PIXEL_SPACING;
		else if (imagerPixelSpacing != null)
			initialPixelSpacingMode = PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING;
		PixelSpacing initial = getPixelSpacing(initialPixelSpacingMode);
		if (initial != null) {
			pixelWidth = initial.pixelWidth;
			pixelHeight = initial.pixelHeight;
			unit = initial.unit;
		}
		// Spacing Between Slices (0018,0088), else Slice Thickness (0018,0050)
		double depth = parseFirst(tr.getStringValueForElement(0x00180088, null), 0);
		if (depth == 0)
			depth = parseFirst(tr.getStringValueForElement(0x00180050, null), 0);
		if (depth != 0)
			pixelDepth = Math.abs(depth);
		gantryTilt = parseFirst(tr.getStringValueForElement(0x00181120, null), 0);

		double[] position = parseValues(tr.getStringValueForElement(0x00200032, null));
		if (position != null && position.length == 3) {
			imagePositionPatient = position;
			imagePositionPatientP = new Point3DDouble(position);
			imagePositionIncorrect = false;
		}
		double[] orientation = parseValues(tr.getStringValueForElement(0x00200037, null));
		if (orientation != null && orientation.length == 6) {
			imageOrientationPatient = orientation;
			imageOrientationIncorrect = false;
		}

		if ("KO".equalsIgnoreCase(modality))
			keyObject = new KeyObject(tr);
	}

	/**
	 * ImageJ's pixel format: palette images with 8 bits become COLOR8, signed data GRAY16_SIGNED
	 * or GRAY32_INT, three samples RGB (interleaved) or RGB_PLANAR.
	 */
	private int chooseFileType(int pixelRepresentation, boolean floatPixels) {
		if (samplesPerPixel == 3) {
			if (bitsAllocated == 16)
				return planarConfiguration == 1 ? RGB48_PLANAR : RGB48;
			return planarConfiguration == 1 ? RGB_PLANAR : RGB;
		}
		switch (bitsAllocated) {
		case 1:
			return BITMAP;
		case 8:
			return lutSize > 0 ? COLOR8 : GRAY8;
		case 32:
			if (floatPixels)
				return GRAY32_FLOAT;
			return pixelRepresentation == 1 ? GRAY32_INT : GRAY32_UNSIGNED;
		default:
			return pixelRepresentation == 1 ? GRAY16_SIGNED : GRAY16_UNSIGNED;
		}
	}

	/**
	 * Palette Color Lookup Table Data (0028,1201-1203), 16-bit entries. An 8-bit descriptor
	 * (0028,1101) keeps the low byte of each entry, otherwise the high byte is kept.
	 */
	private void readPalette(DicomTagReader tr) {
		if (!photoInterpretation.startsWith("PALETTE"))
			return;
		byte[] r = tr.getBytesForElement(0x00281201, null);
		byte[] g = tr.getBytesForElement(0x00281202, null);
		byte[] b = tr.getBytesForElement(0x00281203, null);
		if (r == null || g == null || b == null)
			return;
		int entries = Math.min(256, Math.min(r.length, Math.min(g.length, b.length)) / 2);
		short[] descriptor = readShorts(tr.getBytesForElement(0x00281101, null));
		boolean eightBit = descriptor != null && descriptor.length == 3 && descriptor[2] == 8;
		reds = paletteBytes(r, entries, eightBit);
		greens = paletteBytes(g, entries, eightBit);
		blues = paletteBytes(b, entries, eightBit);
		lutSize = entries;
	}

	private byte[] paletteBytes(byte[] data, int entries, boolean eightBit) {
		short[] values = readShorts(data);
		byte[] result = new byte[entries];
		for (int i = 0; i < entries; i++)
			result[i] = (byte) (eightBit ? values[i] : (values[i] >> 8));
		return result;
	}

	private short[] readShorts(byte[] data) {
		if (data == null)
			return null;
		ByteBuffer bb = ByteBuffer.wrap(data).order(intelByteOrder ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		short[] result = new short[data.length / 2];
		for (int i = 0; i < result.length; i++)
			result[i] = bb.getShort();
		return result;
	}

	/**
	 * First item of the VOI LUT Sequence (0028,3010): explanation (0028,3003), data (0028,3006)
	 * and descriptor (0028,3002) with its VR.
	 */
	private VoiLut readVoiLut(DicomTagReader tr) {
		DicomDataSet sequence = tr.getSubDatasetFromElement(0x00283010, true);
		if (sequence == null || sequence.getSubDatasets().isEmpty())
			return null;
		DicomDataSet item = sequence.getSubDatasets().get(0);
		byte[] data = item.getBytesForElement(0x00283006, null);
		DicomDataElement descriptor = item.findElement(0x00283002);
		if (data == null || data.length < 2)
			return null;
		byte[] descriptorBytes = descriptor != null ? descriptor.getBytes() : null;
		int vr = descriptor != null ? descriptor.getVr() : 0;
		return new VoiLut(item.getStringValueForElement(0x00283003, ""), data, descriptorBytes, vr);
	}

	/**
	 * "row\column" spacing in mm; null when absent or not two numbers.
	 */
	private static PixelSpacing readSpacing(String value) {
		double[] v = parseValues(value);
		if (v == null || v.length != 2)
			return null;
		return new PixelSpacing(v[1], v[0]);
	}

	/**
	 * Backslash-separated decimal strings; null when absent or when any value does not parse.
	 */
	private static double[] parseValues(String value) {
		if (value == null || value.trim().isEmpty())
			return null;
		String[] parts = value.trim().split("\\\\");
		double[] result = new double[parts.length];
		try {
			for (int i = 0; i < parts.length; i++)
				result[i] = Double.parseDouble(parts[i].trim());
		} catch (NumberFormatException e) {
			logger.debug("Unparsable numbers: " + value);
			return null;
		}
		return result;
	}

	private static Double parseFirstOrNull(String value) {
		double[] v = parseValues(value);
		return v == null ? null : v[0];
	}

	private static double parseFirst(String value, double ifNull) {
		Double v = parseFirstOrNull(value);
		return v == null ? ifNull : v;
	}

	/**
	 * The DICOM file info set on an image. Real ImageJ's getFileInfo() builds a new plain one, so
	 * the one given to setFileInfo comes back from getOriginalFileInfo(). Null when the image
	 * carries none.
	 */
	public static FileInfo of(ImagePlus imp) {
		ij.io.FileInfo fi = imp.getOriginalFileInfo();
		return fi instanceof FileInfo ? (FileInfo) fi : null;
	}

	public PixelSpacing getPixelSpacing(PixelSpacingCalibrationMode mode) {
		if (mode == null)
			return null;
		switch (mode) {
		case IMAGER_PIXEL_SPACING:
			return imagerPixelSpacing;
		default:
			return pixelSpacing != null ? pixelSpacing : imagerPixelSpacing;
		}
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The stream of the tag reader, opened again if reading the tags closed it.
	 */
	public DicomStream getDicomStream() throws FileNotFoundException {
		if (dicomStream != null && !dicomStream.isOpened())
			dicomStream.open();
		return dicomStream;
	}

	public void closeDicomStream() {
		try {
			if (dicomStream != null && dicomStream.isOpened())
				dicomStream.close();
		} catch (IOException e) {
			logger.warn("Unable to close stream of " + path + ": " + e);
		}
	}

	public DicomDataElement getPixelDataElement() {
		return pixelDataElement;
	}

	public VoiLut getVoiLut() {
		return voiLut;
	}

	/**
	 * The parsed Key Object Selection document; null unless the modality is KO.
	 */
	public KeyObject getKeyObject() {
		return keyObject;
	}

	public boolean isImagePositionIncorrect() {
		return imagePositionIncorrect;
	}

	public void setImagePositionIncorrect(boolean imagePositionIncorrect) {
		this.imagePositionIncorrect = imagePositionIncorrect;
	}

	public boolean isImageOrientationIncorrect() {
		return imageOrientationIncorrect;
	}

	public void setImageOrientationIncorrect(boolean imageOrientationIncorrect) {
		this.imageOrientationIncorrect = imageOrientationIncorrect;
	}

	/**
	 * Shallow copy: arrays, stream and pixel data element are shared until the caller replaces
	 * them.
	 */
	public FileInfo cloneObject() throws CloneNotSupportedException {
		Object copy = clone();
		if (copy == null)
			throw new CloneNotSupportedException("FileInfo of " + path);
		return (FileInfo) copy;
	}

	/**
	 * Name of the pixel format, e.g. "ushort" for GRAY16_UNSIGNED.
	 */
	public String getType() {
		switch (fileType) {
		case GRAY8:
			return "byte";
		case GRAY16_SIGNED:
			return "short";
		case GRAY16_UNSIGNED:
			return "ushort";
		case GRAY32_INT:
			return "int";
		case GRAY32_UNSIGNED:
			return "uint";
		case GRAY32_FLOAT:
			return "float";
		case COLOR8:
			return "byte(lut)";
		case RGB:
			return "RGB";
		case RGB_PLANAR:
			return "RGB(p)";
		case RGB48:
			return "RGB48";
		case RGB48_PLANAR:
			return "RGB48(p)";
		case BITMAP:
			return "bitmap";
		default:
			return "unknown";
		}
	}
}
