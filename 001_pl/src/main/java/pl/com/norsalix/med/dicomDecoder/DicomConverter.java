/*
 * Contract for converting a DICOM source into an image written to an OutputStream, given a service
 * name. The longest overload adds an output name, a frame number, window/level, height, width and
 * a resized array; shorter ones drop these, and the shortest takes only the source.
 */
package pl.com.norsalix.med.dicomDecoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import pl.com.norsalix.med.WLTools.WindowLevel;

public interface DicomConverter
{
	public void convert(String input, String output, int frame,
			WindowLevel windowLevel, int height, int width, double[] resized, OutputStream out, String serviceName)
			throws FileNotFoundException, IOException;

	public void convert(String input, String output, int frame,
			WindowLevel windowLevel, int height, int width, OutputStream out, String serviceName)
			throws FileNotFoundException, IOException;

	public void convert(String input, String output, OutputStream out, String serviceName)
			throws FileNotFoundException, IOException;

	public void convert(String source, OutputStream out, String serviceName)
			throws FileNotFoundException, IOException;
}
