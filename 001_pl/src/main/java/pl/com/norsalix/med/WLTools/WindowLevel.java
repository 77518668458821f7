/*
 * Holds a window/level pair tagged with a mode. The public constructor always tags CUSTOM, while
 * the AUTO and DEFUALT factories leave window and level null, so callers must check getWlMode
 * before reading the numbers.
 */
package pl.com.norsalix.med.WLTools;

import pl.com.norsalix.med.WLTools.WLTools.WlMode;

public class WindowLevel
{
	private Double window;
	private Double level;
	private WlMode wlMode;

	public WindowLevel(Double window, Double level)
	{
		this.window = window;
		this.level = level;
		wlMode = WlMode.CUSTOM;
	}

	public static WindowLevel createAutoWindowLevel()
	{
		return new WindowLevel(WlMode.AUTO);
	}

	public static WindowLevel createDefaultWindowLevel()
	{
		return new WindowLevel(WlMode.DEFUALT);
	}

	private WindowLevel(WlMode wlMode)
	{
		this.wlMode = wlMode;
	}

	public Double getWindow()
	{
		return window;
	}

	public Double getLevel()
	{
		return level;
	}

	public WlMode getWlMode()
	{
		return wlMode;
	}

	@Override
	public String toString()
	{
		return "WindowLevel: " + window + "/" + level + " wlMode: " + wlMode;
	}
}
