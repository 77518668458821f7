package pl.com.norsalix.med.dicomDecoder;

import ij.ImagePlus;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

/**
 * A frame that paints one image offset by fixed margins. Its size is the image size plus twice
 * each margin.
 */
public class ImageFrame extends JFrame
{
	public static Logger logger = Logger.getLogger(ImageFrame.class.getName());
	
	static final long serialVersionUID = 1L;
	private int xMarg, yMarg;
	private Image img;

	public ImageFrame()
	{
		// paint draws in frame coordinates, which include the window decorations, so the top
		// margin is larger. A 512x512 image gives a 532x572 frame.
		xMarg = 10;
		yMarg = 30;

		// paint is overridden on the frame itself, so a resize must trigger a repaint explicitly.
		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent evt)
			{
				evt.getComponent().repaint();
			}
		});
	}

	public void updateImage(ImagePlus imp)
	{
		if (imp == null)
		{
			logger.error("#DR014# ");
			return;
		}
		updateImage(imp.getProcessor().createImage());
	}

	public void updateImage(BufferedImage img)
	{
		updateImage((Image) img);
	}

	/**
	 * Keeps the current frame size. InsertImage resizes the frame to fit the image instead.
	 */
	public void updateImage(Image img)
	{
		this.img = img;

		repaint();
	}

	public void InsertImage(ImagePlus imp)
	{

		if (imp == null)
		{
			return;
		}
		InsertImage(imp.getProcessor().createImage());
	}

	public void InsertImage(BufferedImage img)
	{
		InsertImage((Image) img);
	}

	public void InsertImage(Image img)
	{
		this.img = img;
		ResizeToFit();
		repaint();

	}

	/**
	 * Resize the frame so that it fits neatly around the image
	 */
	public void ResizeToFit()
	{

		if (img == null)
		{

			return;
		}

		// With a null observer, the width and height are -1 until the image has loaded.
		setSize(img.getWidth(null), img.getHeight(null));

	}

	/**
	 * Resize the frame to the specified size and add borders.
	 * 
	 * @param width
	 *            new width of the image frame
	 * @param height
	 *            new height of the image frame
	 */
	public void setSize(int width, int height)
	{
		// Every call adds the margins. Passing the frame's own current size would grow it by the
		// margins again.
		super.setSize(width + 2 * xMarg, height + 2 * yMarg);
	}

	/**
	 * Show the frame to the user
	 * 
	 * @param g
	 *            screen graphics context
	 */
	public void paint(Graphics g)
	{
		if (img == null)
		{

			return;
		}

		Graphics2D g2 = (Graphics2D) g;

		g2.drawImage(img, xMarg, yMarg, img.getWidth(null), img.getHeight(null), this);
	}

	public void SetImage(RenderedImage rImg)
	{
		InsertImage(fromRenderedToBuffered(rImg));

	}

	/**
	 * <code>fromRenderedToBuffered</code> takes a <code>RenderedImage</code>
	 * and converts it to a <code>BufferedImage</code>. If the
	 * <code>RenderedImage</code> already is a <code>BufferedImage</code> it is
	 * returned as is, otherwise its pixel data and properties are copied.
	 * 
	 * @param rImg
	 *            The image to convert.
	 * @return The converted <code>BufferedImage</code>.
	 */
	private BufferedImage fromRenderedToBuffered(RenderedImage rImg)
	{
		if (rImg instanceof BufferedImage)
		{
			return (BufferedImage) rImg;
		}
		ColorModel cm = rImg.getColorModel();
		int w = rImg.getWidth();
		int h = rImg.getHeight();
		WritableRaster raster = cm.createCompatibleWritableRaster(w, h);
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		String[] keys = rImg.getPropertyNames();
		if (keys != null)
		{
			for (int i = 0; i < keys.length; i++)
			{
				props.put(keys[i], rImg.getProperty(keys[i]));
			}
		}
		BufferedImage ret = new BufferedImage(cm, raster, isAlphaPremultiplied, props);
		// The BufferedImage wraps this same raster, so copying after construction still fills ret.
		rImg.copyData(raster);
		return ret;
	}

}
