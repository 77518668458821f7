/*
 * Derives display window/level settings and calibrated pixel values for DICOM images held by
 * ImageJ. getWL picks its source in priority order: the file's VOI LUT range, then the instance's
 * stored window center and width, then getAutoWl over the processor's pixel range, and last the
 * processor's current min and max. getAutoWl turns raw stored values into calibrated ones with the
 * rescale slope and intercept. getCalibratedValue does the same for a single value when no VOI LUT
 * is present. Every result is a CUSTOM WindowLevel.
 */
package pl.com.norsalix.med.WLTools;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;
import ij.process.ImageProcessor;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.utils.lut.VoiLut;

public class WLTools
{
	public static Logger logger = Logger.getLogger(WLTools.class.getName());
	public enum WlMode
	{
		DEFUALT, AUTO, CUSTOM
	}

	public static long getCalibratedValue(long rowValue, ImagePlus imp)
	{
		long calVal;
		if (FileInfo.of(imp).getVoiLut() != null)
		{
			VoiLut v = FileInfo.of(imp).getVoiLut();
			calVal = v.getValue((int) rowValue);
		}
		else
		{
			double interc = FileInfo.of(imp).rescaleIntercept;
			double slope = FileInfo.of(imp).rescaleSlope;
			// The fraction is dropped toward zero: raw 100, slope 0.5 and intercept -1024 give
			// -974.
			calVal = (long) (rowValue * slope + interc);
		}
		return calVal;
	}

	/**
	 * return window/level wl for data from FileInfo and Instance
	 */
	public static WindowLevel getWL(ImageProcessor ip, Instance instance, FileInfo fileInfo)
	{
		// wybrac format VOILUT, jesli istnieje
		if (fileInfo != null && fileInfo.getVoiLut() != null)
		{
			VoiLut voiLut = fileInfo.getVoiLut();
			Double window = (double) (voiLut.getMax() - voiLut.getMin());
			Double level = (voiLut.getMax() + voiLut.getMin()) / 2.0;
			return new WindowLevel(window, level);
		}
		else if (instance.getWindowCenter() != null && instance.getWindowWidth() != null)
		{
			Double level = instance.getWindowCenter();
			Double window = instance.getWindowWidth();
			return new WindowLevel(window, level);
		}
		else if// pozniej liniowy
		(fileInfo != null)
		{
			return getAutoWl(ip, fileInfo.rescaleIntercept, fileInfo.rescaleSlope, fileInfo.fileType);
		}
		else
		{
			double min = ip.getMin();
			double max = ip.getMax();
			Double window = max - min;
			Double level = min + window / 2f;
			return new WindowLevel(window, level);
		}
	}

	public static WindowLevel getAutoWl(ImageProcessor ip, double intercept, double slope, int fileType)
	{
		short offset = (fileType == FileInfo.GRAY16_SIGNED) ? (short) -32768 : (short) 0;
		// Resetting first makes min and max cover the full pixel range rather than any display
		// range set earlier.
		ip.resetMinAndMax();
		double min = ip.getMin() + offset;// for default 0 signed
		double max = ip.getMax() + offset;// for signed
		double window = max - min;
		double level = min + window / (float) 2;
		// Window and level are found in raw units and then scaled; min 0, max 1000, slope 1 and
		// intercept -1024 give window 1000 and level -524.
		window = window * slope;
		level = level * slope + intercept;
		return new WindowLevel(window, level);
	}
}
