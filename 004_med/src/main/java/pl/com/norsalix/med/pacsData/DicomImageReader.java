/*
 * Declares how to get each frame of a multi-frame image as an ImageJ ImagePlus, along with its
 * path, frame count and size, plus closing and copying.
 */
package pl.com.norsalix.med.pacsData;

import ij.ImagePlus;

public interface DicomImageReader {

    ImagePlus getFrame(int i);

    void closeDicomStream();

    String getPath();

    int getNumberOfFrames();

    int getColumns();

    int getRows();

    DicomImageReader copy() throws CloneNotSupportedException;

}
