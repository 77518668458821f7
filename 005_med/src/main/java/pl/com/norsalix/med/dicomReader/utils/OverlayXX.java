/*
 * Holds the attributes and bit-packed pixel data of one overlay plane, filled by
 * Overlay.initOverlay. It turns one frame's set bits into (x, y) coordinates within the overlay's
 * column width. The data is split evenly across the overlay's frames.
 */
package pl.com.norsalix.med.dicomReader.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OverlayXX implements Serializable {

    private static final long serialVersionUID = 1L;

    private int overlayRows;
    private int overlayColumns;
    private String overlayOrigin;
    private int overlayBitsAllocated;
    private int overlayBitPosition;
    /**
     * Packed overlay bits for all frames in order; null means the element was absent.
     */
    private byte[] overlayData;

    private String overlayDescription;
    private Object overlaySubtype;
    private String overlayLabel;

    private Object roiArea;
    private Object roiMean;
    private Object roiStandardDeviation;

    /**
     * Divides the data length in getWhitePoints, so it must be nonzero whenever data is present.
     */
    private int numberOfFramesInOverlay;

    public static enum OverlayType {
        G, R
    };

    /**
     * -1 means the origin is not given; Overlay then treats this overlay as covering every frame.
     */
    private int imageFrameOrigin = -1;

    public int getOverlayRows() {
        return overlayRows;
    }

    public void setOverlayRows(int overlayRows) {
        this.overlayRows = overlayRows;
    }

    public int getOverlayColumns() {
        return overlayColumns;
    }

    public void setOverlayColumns(int overlayColumns) {
        this.overlayColumns = overlayColumns;
    }

    public String getOverlayOrigin() {
        return overlayOrigin;
    }

    public void setOverlayOrigin(String overlayOrigin) {
        this.overlayOrigin = overlayOrigin;
    }

    public int getOverlayBitsAllocated() {
        return overlayBitsAllocated;
    }

    public void setOverlayBitsAllocated(int overlayBitsAllocated) {
        this.overlayBitsAllocated = overlayBitsAllocated;
    }

    public int getOverlayBitPosition() {
        return overlayBitPosition;
    }

    public void setOverlayBitPosition(int overlayBitPosition) {
        this.overlayBitPosition = overlayBitPosition;
    }

    public byte[] getOverlayData() {
        return overlayData;
    }

    public void setOverlayData(byte[] overlayData) {
        this.overlayData = overlayData;
    }

    public String getOverlayDescription() {
        return overlayDescription;
    }

    public void setOverlayDescription(String overlayDescription) {
        this.overlayDescription = overlayDescription;
    }

    public String getOverlayLabel() {
        return overlayLabel;
    }

    public void setOverlayLabel(String overlayLabel) {
        this.overlayLabel = overlayLabel;
    }

    public int getNumberOfFramesInOverlay() {
        return numberOfFramesInOverlay;
    }

    public void setNumberOfFramesInOverlay(int numberOfFramesInOverlay) {
        this.numberOfFramesInOverlay = numberOfFramesInOverlay;
    }

    public int getImageFrameOrigin() {
        return imageFrameOrigin;
    }

    public void setImageFrameOrigin(int imageFrameOrigin) {
        this.imageFrameOrigin = imageFrameOrigin;
    }

    /**
     * frameIndex counts within this overlay's own frames and must be below
     * numberOfFramesInOverlay. For a 512×512 single-frame plane of 32768 bytes, frame 0 covers
     * bytes 0 to 32767. Integer division drops any bytes left over after the last frame.
     */
    public List<int[]> getWhitePoints(int frameIndex) {

        List<int[]> ret = new ArrayList<int[]>();

        if (overlayData == null) {
            return ret;
        }
        int bytesPerFrame = overlayData.length / numberOfFramesInOverlay;
        int indexInOverlayData = frameIndex * bytesPerFrame;
        for (int i = indexInOverlayData; i < indexInOverlayData + bytesPerFrame; i++) {

            byte b = overlayData[i];

            // A zero byte has no set bits, so it is skipped.
            if (b != 0) {

                calculateWhitePointsCords(b, i - indexInOverlayData, ret, overlayRows, overlayColumns);
            }
        }

        return ret;

    }

    // each byte holds 8 overlay pixels, least significant bit first
    private void calculateWhitePointsCords(byte b, int byteIndexInBytesForOverlayPlane, List<int[]> ret, int row, int col) {
        byte[] pixelsB = new byte[8];
        int wp = 0;
        for (int i = 0; i < 8; i++) {
            // Masking with 1 after the shift reads bit i correctly even when the byte is negative.
            byte pixelsBi = (byte) (b >> i & 1);
            pixelsB[i] = pixelsBi;
            if (pixelsBi == 1) {
                int pointIndex = i + byteIndexInBytesForOverlayPlane * 8;

                int x = pointIndex % col;
                int y = pointIndex / col;
                ret.add(new int[] { x, y });
                wp++;
            }
        }
    }
}
