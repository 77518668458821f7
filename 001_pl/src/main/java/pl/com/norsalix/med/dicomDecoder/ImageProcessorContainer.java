/*
 * Pairs an ImageJ processor with a croppChanged flag, both fixed at construction, so one value
 * carries both.
 */
package pl.com.norsalix.med.dicomDecoder;

import ij.process.ImageProcessor;

public class ImageProcessorContainer
{
	public final ImageProcessor imageProcessor;
	public final boolean croppChanged;
	
	public ImageProcessorContainer(ImageProcessor imageProcessor, boolean croppChanged)
	{
		this.imageProcessor = imageProcessor;
		this.croppChanged = croppChanged;
	}
}
