/*
 * A two-value enum for choosing between ThumbsMode and FramesMode.
 */
package pl.com.norsalix.med.pacsData.enums;

public enum ThumbsOrFramesMode {
	ThumbsMode, FramesMode
}
