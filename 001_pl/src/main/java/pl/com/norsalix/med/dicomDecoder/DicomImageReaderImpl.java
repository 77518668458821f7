/*
 * Reads frames and raw pixel data from one DICOM file. The constructor takes the parsed FileInfo,
 * looks up the transfer syntax name for logging and picks a decoder by transfer syntax UID; only a
 * found decoder marks the reader ready. getFrame wraps getFrameUncaught and turns failures into a
 * 4x4 blank placeholder. The savePixelDataToFile overloads build a file name from the frame number
 * and the decoder's extension and pass the writing to the decoder. Size and frame count come
 * straight from the FileInfo.
 */
package pl.com.norsalix.med.dicomDecoder;

import ij.ImagePlus;
import pl.com.norsalix.med.dicomReader.FileInfo;
import ij.process.ByteProcessor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import pl.com.norsalix.med.dicomDecoder.imageDecoder.DicomCornellJpegLosslessDecoder;
import pl.com.norsalix.med.dicomDecoder.imageDecoder.DicomImageDecoder;
import pl.com.norsalix.med.dicomDecoder.imageDecoder.DicomImageJDecoder;
import pl.com.norsalix.med.dicomDecoder.imageDecoder.DicomJ2kDecoder;
import pl.com.norsalix.med.dicomDecoder.imageDecoder.DicomJpegJaiDecoder;
import pl.com.norsalix.med.dicomDecoder.imageDecoder.DicomJpegLsDecoder;
import pl.com.norsalix.med.dicomDecoder.imageDecoder.DicomJpegSwtDecoder;
import pl.com.norsalix.med.dicomDecoder.imageDecoder.DicomMpegDecoder;
import pl.com.norsalix.med.dicomDecoder.imageDecoder.DicomRLEDecoder;
import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.pacsData.DicomImageReader;
import pl.com.norsalix.med.utils.Utils;

public class DicomImageReaderImpl implements DicomImageReader
{
	public static Logger logger = Logger.getLogger(DicomImageReaderImpl.class.getName());

	/**
	 * Side length of the blank byte image that getFrame returns when a frame cannot be produced.
	 */
	public static final int EMPTYIMAGESIZE = 4;

	public DicomImageDecoder decoder;
	private String compressionName;
	/**
	 * @return the fileName
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * @return the path
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * @return the imageInfo
	 */
	public FileInfo getImageInfo()
	{
		return imageInfo;
	}
	private String fileName;
	private String path;
	private FileInfo imageInfo;
	/**
	 * Set only once a decoder has been created, so a reader for an unknown or failing transfer
	 * syntax stays false.
	 */
	private boolean ready = false;

	public boolean isReady()
	{
		return ready;
	}

	/**
	 * Leaves every field null; copy relies on it and fills in only the FileInfo.
	 */
	public DicomImageReaderImpl()
	{
	}

	/* **********************************************************************
	   CONSTRUCTOR - INITIALIZATION CODE
	   ********************************************************************** */

	public DicomImageReaderImpl(DicomTagReader tr)
			throws IOException
	{
		this(new FileInfo(tr));
	}

	/**
	 * An unknown transfer syntax does not throw here: decoder stays null, ready stays false, and
	 * getDecoderName or the save methods would then fail on the null decoder.
	 */
	public DicomImageReaderImpl(FileInfo fileInfo)
			throws IOException
	{
		imageInfo = fileInfo;
		path = fileInfo.getPath();
		fileName = fileInfo.getFileName();
		// Used only in log messages, so a UID missing from the dictionary just logs null.
		compressionName = Utils.transferSyntaxDictionary.get(imageInfo.transferSyntaxUid);
		this.decoder = CreateDecoder(imageInfo.transferSyntaxUid, fileInfo);

		if (decoder == null)
		{
			return;
		}

		logger.debug("Format: " + compressionName + ", prepared decoder: " + decoder.toString() + ", file: " + fileName);

		ready = true;
	}

	public DicomImageDecoder getDecoder()
	{
		return decoder;
	}

	public String getDecoderName()
	{
		return decoder.toString();
	}

	public void closeDicomStream()
	{
		try
		{
			// Any failure, including a null decoder, is logged and swallowed, so callers get no
			// signal that closing failed.
			decoder.getDicomStream().close();
		}
		catch (Exception ex)
		{
			logger.error("#DR007# (error: " + ex.toString() + ")");
		}
	}

	/* Create appropriate decoder from transfer syntax */
	private DicomImageDecoder CreateDecoder(String transferSuntaxUid, FileInfo fileInfo)
	{
		// Branches are tested in order and the first match wins. UIDs .50, .57, .70, .80 and .81
		// therefore never reach the JAI branch. Moving that branch up would change their decoder. Any
		// exception, including a null UID, is logged and gives a null decoder.
		DicomImageDecoder decoder = null;
		
		try
		{
			// Reads the imageInfo field rather than the parameters, so the constructor must assign
			// imageInfo before calling this method.
			if (imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2") ||
					imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.1") ||
					imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.1.99") ||
					imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.2"))
			{
				decoder = new DicomImageJDecoder(imageInfo);
			}
			else if (imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.50"))
			{
				decoder = new DicomJpegSwtDecoder(imageInfo);
			}
			else if (imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.57")
					|| imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.70"))
			{
				decoder = new DicomCornellJpegLosslessDecoder(imageInfo);
			}
			else if (imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.80")
					|| imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.81"))
			{
				decoder = new DicomJpegLsDecoder(imageInfo);
			}
			else if (imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.50") ||
					imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.51") ||
					imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.57") ||
					imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.70") ||
					imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.80") ||
					imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.81"))
			{
				decoder = new DicomJpegJaiDecoder(imageInfo);
			}
			else if (imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.90") ||
					imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.91"))
			{
				decoder = new DicomJ2kDecoder(imageInfo);
			}
			else if (imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.5"))
			{
				decoder = new DicomRLEDecoder(imageInfo);
			}
			else if (imageInfo.transferSyntaxUid.equals("1.2.840.10008.1.2.4.100"))
			{
				decoder = new DicomMpegDecoder(imageInfo);
				// MPEG data is treated as a single frame, so afterwards frame 0 is the only index
				// the range check accepts.
				imageInfo.numberOfFrames = 1;
			}
			else
			{
				// Unmatched UIDs leave decoder null, which the constructor takes as not ready.
				logger.error("#DR008# (transfer syntax:" + imageInfo.transferSyntaxUid +
						"),(compression name:" + this.compressionName + ")");
			}
		}
		catch (Exception e)
		{

			logger.fatal("#DR002# (file name:" + fileName +
					"),(error message:" + e.getMessage());
		}
		return decoder;
	}

	public ImagePlus getFrameUncaught(int frameNr)
			throws FileNotFoundException, IOException, OutOfMemoryError, Throwable
	{
		// With 3 frames the valid indices are 0 to 2; index 3 or -1 logs and returns null instead
		// of throwing.
		if (frameNr < 0 || frameNr >= imageInfo.numberOfFrames)
		{
			logger.error("#DR009# (nr frame:" + frameNr + ") (all frames: " + imageInfo.numberOfFrames + ")");
			return null;
		}
		ImagePlus imp = decoder.getFrame(frameNr);
		if (imp == null)
		{
			// A null decoder result is raised as a bare Throwable, so getFrame reports it as an
			// unsupported format.
			throw new Throwable();
		}
		imp.setFileInfo(imageInfo);
		return imp;
	}

	/**
	 * Never returns null: caught failures and an out-of-range index all end in the 4x4
	 * placeholder.
	 */
	public ImagePlus getFrame(int frameNr)
	{
		ImagePlus imp = null;
		try
		{

			imp = getFrameUncaught(frameNr);
		}
		catch (FileNotFoundException ex)
		{
			logger.error(ex.toString());
		}
		catch (IOException e)
		{
			logger.error("#DR010# (nr frame: " + frameNr + ")(file: " + fileName + ")(error: " + e.toString() + ")\n" + Arrays.toString(e.getStackTrace()));

		}
		catch (OutOfMemoryError ex)
		{
			logger.error("OutOfMemoryError for file:\n\t -> " + decoder.getDicomStream().getPath() +
					":\n\t -> " + ex.toString());
			// This branch returns its own placeholder straight away, so that image does not get
			// the FileInfo attached below.
			return new ImagePlus("", new ByteProcessor(EMPTYIMAGESIZE, EMPTYIMAGESIZE));
		}
		catch (Throwable ex)
		{
			logger.error("Unsupported file format in:\n\t -> " + imageInfo.transferSyntaxUid +
					"\n" + this.getPath() + ":\n\t -> " + ex.toString()
					+ "\n\t java.library.path: " + System.getProperty("java.library.path"));
		}
		finally
		{
			// Also covers the out-of-range case, where getFrameUncaught returns null without
			// throwing.
			if (imp == null)
			{
				imp = new ImagePlus("", new ByteProcessor(EMPTYIMAGESIZE, EMPTYIMAGESIZE));
			}
		}
		// Attached again so the placeholder carries the file's metadata too.
		imp.setFileInfo(imageInfo);
		return imp;
	}

	/* Save pixel data to a file. */
	public boolean savePixelDataToFile(String outputDirectory)
	{
		return savePixelDataToFile(outputDirectory, 0);
	}

	public boolean savePixelDataToFile(String outputDirectory, int frameNr)
	{
		/* Indeks */
		String fileName = this.fileName;
		// Frame 0 and negative frames get no suffix, 1 to 9 are zero-padded to two digits, 10 and
		// above are used as is: file "img" with frame 7 becomes "img_07", with frame 12 "img_12".
		if (frameNr >= 10)
		{
			fileName += "_" + frameNr;
		}
		else if (frameNr >= 1)
		{
			fileName += "_0" + frameNr;
		}

		/* Rozszerzenie wlasciwe dla formatu */
		fileName += '.' + decoder.getExtensionForPixelDataFormat();

		return savePixelDataToFile(outputDirectory, fileName, frameNr);
	}

	public boolean savePixelDataToFile(String outputDirectory, String fileName, int frameNr)
	{
		String path = outputDirectory;
		// Adds a slash only when one is missing: "out" plus "a.raw" gives "out/a.raw", and "out/"
		// gives the same.
		if (!path.endsWith("/"))
		{
			path = path + "/";
		}
		path += fileName;
		try
		{
			return decoder.savePixelDataToFile(path, frameNr);
		}
		catch (Exception e)
		{
			logger.error("#DR011# (nr frame: " + frameNr + ")" +
					"(from: " + this.fileName + " to file: " + path + ")" +
					"(error: " + e.toString() + ")");
			// Any decoder exception becomes false after logging, so callers see only success or
			// failure.
			return false;
		}
	}

	@Override
	public int getNumberOfFrames()
	{
		return imageInfo.numberOfFrames;
	}

	@Override
	public int getColumns()
	{
		return imageInfo.width;
	}
	public int getWidth()
	{
		return imageInfo.width;
	}

	@Override
	public int getRows()
	{
		return imageInfo.height;
	}
	public int getHeight()
	{
		return imageInfo.height;
	}

	@Override
	public DicomImageReaderImpl copy() throws CloneNotSupportedException
	{
		// Only the FileInfo is cloned; decoder, path, file name and ready stay at their defaults,
		// so the copy reports not ready.
		DicomImageReaderImpl copy = new DicomImageReaderImpl();
		copy.imageInfo = imageInfo.cloneObject();
		return copy;
	}
}
