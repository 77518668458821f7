/*
 * Holds per-frame image attributes as plain mutable fields, each with one getter and one setter
 * and no other logic. Until a field is set it reads as 0, or null for the byte array. The
 * position, row and column vectors are kept as separate x, y and z doubles rather than as arrays.
 */
package pl.com.norsalix.med.pacsData;

public class FrameData {

    /**
     * The setter stores the caller's array and the getter returns that same array, so changes to
     * its contents by either side are shared with this object.
     */
    private byte[] perImageDataPart;

    private double sliceThickness;

    /**
     * Stored as given, and this class enforces no relation between it and the pixel bytes.
     */
    private int highBit;

    private int numRows;

    private int numCols;

    /**
     * Kept apart from the slice thickness, and neither value is computed from the other or from
     * the positions.
     */
    private double spacingBetweenSlices;

    /**
     * The three components of the position vector. Set all three, since an unset component
     * silently reads as 0.
     */
    private double posVec_x;

    private double posVec_y;

    private double posVec_z;

    /**
     * Row vector components, stored the same way as the position vector.
     */
    private double rowVec_x;

    private double rowVec_y;

    private double rowVec_z;

    /**
     * Column vector components, in the same layout.
     */
    private double colVec_x;

    private double colVec_y;

    private double colVec_z;

    /**
     * A plain int with no range check, and nothing here ties it to the length of perImageDataPart.
     */
    private int low_B_Data_OffSet;

    private int low_B_Data_Size;

    /**
     * Spacing is split into separate X and Y values, and this class applies no units or checks to
     * either.
     */
    private double pixelSpacingX;

    private double pixelSpacingY;

    private double sliceLocation;

    /**
     * A plain int, because frames are neither ordered nor compared in this class.
     */
    private int imageNumber;

    public double getSliceThickness() {
        return sliceThickness;
    }

    public void setSliceThickness(double sliceThickness) {
        this.sliceThickness = sliceThickness;
    }

    public int getHighBit() {
        return highBit;
    }

    public void setHighBit(int highBit) {
        this.highBit = highBit;
    }

    public int getNumRows() {
        return numRows;
    }

    public void setNumRows(int numRows) {
        this.numRows = numRows;
    }

    public int getNumCols() {
        return numCols;
    }

    public void setNumCols(int numCols) {
        this.numCols = numCols;
    }

    public double getSpacingBetweenSlices() {
        return spacingBetweenSlices;
    }

    public void setSpacingBetweenSlices(double spacingBetweenSlices) {
        this.spacingBetweenSlices = spacingBetweenSlices;
    }

    public double getPosVec_x() {
        return posVec_x;
    }

    public void setPosVec_x(double posVec_x) {
        this.posVec_x = posVec_x;
    }

    public double getPosVec_y() {
        return posVec_y;
    }

    public void setPosVec_y(double posVec_y) {
        this.posVec_y = posVec_y;
    }

    public double getPosVec_z() {
        return posVec_z;
    }

    public void setPosVec_z(double posVec_z) {
        this.posVec_z = posVec_z;
    }

    public double getRowVec_x() {
        return rowVec_x;
    }

    public void setRowVec_x(double rowVec_x) {
        this.rowVec_x = rowVec_x;
    }

    public double getRowVec_y() {
        return rowVec_y;
    }

    public void setRowVec_y(double rowVec_y) {
        this.rowVec_y = rowVec_y;
    }

    public double getRowVec_z() {
        return rowVec_z;
    }

    public void setRowVec_z(double rowVec_z) {
        this.rowVec_z = rowVec_z;
    }

    public int getLow_B_Data_OffSet() {
        return low_B_Data_OffSet;
    }

    public void setLow_B_Data_OffSet(int low_B_Data_OffSet) {
        this.low_B_Data_OffSet = low_B_Data_OffSet;
    }

    public int getLow_B_Data_Size() {
        return low_B_Data_Size;
    }

    public void setLow_B_Data_Size(int low_B_Data_Size) {
        this.low_B_Data_Size = low_B_Data_Size;
    }

    public double getColVec_x() {
        return colVec_x;
    }

    public void setColVec_x(double colVec_x) {
        this.colVec_x = colVec_x;
    }

    public double getColVec_y() {
        return colVec_y;
    }

    public void setColVec_y(double colVec_y) {
        this.colVec_y = colVec_y;
    }

    public double getColVec_z() {
        return colVec_z;
    }

    public void setColVec_z(double colVec_z) {
        this.colVec_z = colVec_z;
    }

    public double getPixelSpacingX() {
        return pixelSpacingX;
    }

    public void setPixelSpacingX(double pixelSpacingX) {
        this.pixelSpacingX = pixelSpacingX;
    }

    public double getPixelSpacingY() {
        return pixelSpacingY;
    }

    public void setPixelSpacingY(double pixelSpacingY) {
        this.pixelSpacingY = pixelSpacingY;
    }

    public double getSliceLocation() {
        return sliceLocation;
    }

    public void setSliceLocation(double sliceLocation) {
        this.sliceLocation = sliceLocation;
    }

    public int getImageNumber() {
        return imageNumber;
    }

    public void setImageNumber(int imageNumber) {
        this.imageNumber = imageNumber;
    }

    public byte[] getPerImageDataPart() {
        return perImageDataPart;
    }

    public void setPerImageDataPart(byte[] perImageDataPart) {
        this.perImageDataPart = perImageDataPart;
    }
}
