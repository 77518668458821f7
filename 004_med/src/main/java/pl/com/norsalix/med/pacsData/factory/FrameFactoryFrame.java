/*
 * Implements FrameFactory by passing each call's arguments unchanged to the matching Frame
 * constructor, so every object it creates is a plain Frame with no added logic.
 */
package pl.com.norsalix.med.pacsData.factory;

import ij.ImagePlus;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.pacsData.Frame;
import pl.com.norsalix.med.pacsData.Instance;

public class FrameFactoryFrame implements FrameFactory {
	
	@Override
	public Frame createFrame(Instance instance, int frameNumber, DicomDataSet dicomDataSet) {
		return new Frame(instance, frameNumber, dicomDataSet);
	}
	
	@Override
	public Frame createFrame(ImagePlus ip, Frame frame) {
		return new Frame(ip, frame);
	}
}
