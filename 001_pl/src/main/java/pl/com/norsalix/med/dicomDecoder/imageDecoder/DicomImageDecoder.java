/*
 * Base class for frame decoders over a DICOM file. A subclass's setStreamPosition moves the shared
 * dicomStream to a frame and returns that frame's byte length. getFrame then passes the length to
 * decode, which builds the ImagePlus, so the two calls must run in that order. markImageInfo
 * copies rescale calibration, window limits and pixel size from FileInfo onto a decoded image, and
 * createColorModel picks the palette or grayscale model that decoders and DicomImageDecoderUtils
 * both use.
 */
package pl.com.norsalix.med.dicomDecoder.imageDecoder;

import ij.ImagePlus;
import ij.LookUpTable;
import pl.com.norsalix.med.dicomReader.FileInfo;
import ij.process.ImageProcessor;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.dicomData.DicomStream;
import pl.com.norsalix.med.dicomReader.utils.VrDictionary;
import pl.com.norsalix.med.utils.Utils;

public abstract class DicomImageDecoder {
    private static Logger logger = Logger.getLogger(DicomImageDecoder.class.getName());
    private static final boolean DEBUG = DicomImageDecoder.logger.isDebugEnabled();
    protected DicomStream dicomStream;
    protected DicomDataElement pixelDataElement;
    protected FileInfo imageInfo;

    static {
        // Copies the bundled native libraries from resources/dlls once, when the class is first
        // loaded and before any decoder instance exists.
        Utils.copyResourcedDlls("resources/dlls");
    }

    /**
     * Fails fast when FileInfo has no pixel data element; otherwise the decoder keeps its own
     * DicomDataElement built from that element.
     */
    public DicomImageDecoder(final FileInfo imageInfo) throws Exception {
        this.imageInfo = imageInfo;
        this.dicomStream = imageInfo.getDicomStream();
        final DicomDataElement pixelData = imageInfo.getPixelDataElement();
        if (pixelData == null) {
            throw new Exception("Missing pixelDataElement in imageInfo object");
        }
        this.pixelDataElement = new DicomDataElement(pixelData);
    }

    protected DicomDataSet createPixelDataSet(final DicomDataElement pd, final String path) throws Exception {
        if (pd == null) {
            throw new IOException("Unable to find pixelData element, cannot create pixelDataSet.");
        }
        // A negative value length means the element has no known length, and -1 is passed as the
        // end offset. Otherwise the end is valueOffset + valueLength, for example 1000 + 52428 =
        // 53428.
        final long endOfSeqOffset = (pd.getValueLength() < 0) ? -1L : (pd.getValueOffset() + pd.getValueLength());
        final DicomDataSet pixelDataSet = new DicomDataSet(endOfSeqOffset, false, false);
        // Opens a fresh stream on path instead of using dicomStream and closes it in finally, so
        // the shared stream's position is left untouched.
        final DicomStream stream = new DicomStream(path, true);
        try {
            stream.seek(pd.getValueOffset());
            pixelDataSet.ReadAllTags(stream);
        } finally {
            if (stream.isOpened()) {
                stream.close();
            }
        }
        return pixelDataSet;
    }

    @Override
    public abstract String toString();

    protected abstract ImagePlus decode(final int dataLength) throws IOException;

    protected abstract int setStreamPosition(final int frameNr) throws IOException;

    public DicomStream getDicomStream() {
        return this.dicomStream;
    }

    /**
     * Always positions the stream first and decodes second, because the subclasses' decode reads
     * from the current stream position.
     */
    public ImagePlus getFrame(final int frameNr) throws IOException, FileNotFoundException, OutOfMemoryError, Throwable {
        final int dataLength = this.setStreamPosition(frameNr);
        return this.decode(dataLength);
    }

    protected void markImageInfo(final FileInfo fileInfo, final ImagePlus imp) {
        final ImageProcessor ip = imp.getProcessor();
        // A calibration function is set only when the intercept is nonzero and the slope is
        // exactly 1.
        if (this.imageInfo.rescaleIntercept != 0.0 && this.imageInfo.rescaleSlope == 1.0) {
            final double[] coeff = { 0.0, 0.0 };
            coeff[0] = this.imageInfo.rescaleIntercept;
            coeff[1] = this.imageInfo.rescaleSlope;
            imp.getCalibration().setFunction(0, coeff, "gray value");
        }
        if (this.imageInfo.windowWidth != null && this.imageInfo.windowCenter != null) {
            // The window limits, given in output units, are mapped back to stored pixel values
            // through the inverse rescale. Example: center 40, width 400, intercept -1024 and
            // slope 1 give min -160 and max 240, which become 864 and 1264. For type 1, whose
            // pixels were shifted up by 32768, they become 33632 and 34032.
            final double min = this.imageInfo.windowCenter - this.imageInfo.windowWidth / 2.0;
            final double max = this.imageInfo.windowCenter + this.imageInfo.windowWidth / 2.0;
            int moveOffset = 0;
            if (this.imageInfo.fileType == 1) {
                moveOffset = 32768;
            }
            final double minPixValue = (min - fileInfo.rescaleIntercept) / fileInfo.rescaleSlope + moveOffset;
            final double maxPixValue = (max - fileInfo.rescaleIntercept) / fileInfo.rescaleSlope + moveOffset;
            ip.setMinAndMax(minPixValue, maxPixValue);
        }
        imp.getCalibration().pixelWidth = fileInfo.pixelWidth;
        imp.getCalibration().pixelHeight = fileInfo.pixelHeight;
        imp.getCalibration().setUnit(fileInfo.unit);
    }

    public boolean savePixelDataToFile(final String path, final int frameNr) throws IOException {
        // Copies the frame's raw bytes one at a time from the positioned stream; the length comes
        // from the subclass's setStreamPosition.
        final int length = this.setStreamPosition(frameNr);
        final byte[] data = new byte[length];
        for (int i = 0; i < length; ++i) {
            data[i] = (byte) this.dicomStream.getByte();
        }
        final File f = new File(path);
        final File parent = f.getParentFile();
        // getParentFile returns null for a bare file name, and then no directory is created.
        if (parent != null) {
            parent.mkdirs();
        }
        final FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
        return true;
    }

    public abstract String getExtensionForPixelDataFormat();

    public static ColorModel createColorModel(final FileInfo fi) {
        // Type 5 with a LUT gets an indexed model of lutSize entries built from the palette
        // arrays. Every other case gets a grayscale model, inverted when whiteIsZero is set.
        if (fi.fileType == 5 && fi.lutSize > 0) {
            return new IndexColorModel(8, fi.lutSize, fi.reds, fi.greens, fi.blues);
        }
        return LookUpTable.createGrayscaleColorModel(fi.whiteIsZero);
    }

    public static void setShowMessage(final int[] tab) {
        // Replaces a static table on VrDictionary, so the setting applies process-wide rather than
        // to one decoder.
        VrDictionary.msgTab = tab;
    }
}
