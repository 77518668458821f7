/*
 * Builds Frame objects either from an instance, a frame number and a parsed dataset, or from an
 * ImagePlus and an existing frame.
 */
package pl.com.norsalix.med.pacsData.factory;

import ij.ImagePlus;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.pacsData.Frame;
import pl.com.norsalix.med.pacsData.Instance;

public interface FrameFactory {
	
	Frame createFrame(Instance instance, int frameNumber, DicomDataSet dicomDataSet);
	Frame createFrame(ImagePlus ip, Frame frame);
}
