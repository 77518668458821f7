/*
 * Lists keys for window, level, width and height, current and original.
 */
package pl.com.norsalix.med.dicomDecoder;

public enum ImageHeader
{
	window, level,
	width,
	height,
	widthOryginal,
	heightOryginal
}
