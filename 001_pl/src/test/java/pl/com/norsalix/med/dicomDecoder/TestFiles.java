package pl.com.norsalix.med.dicomDecoder;

import ij.ImagePlus;

import java.awt.image.BufferedImage;
import java.io.File;

import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.pacsData.LocalTestSource;

/**
 * The conversion tests' files (src/test/resources/convert, made by make.sh there; the MR file is
 * 004_med's), their first frames, rendered grey levels, and a tree built by Source.addFile.
 */
public class TestFiles {

	/** MR 2x2, 8 bits, slope 2, intercept 5, window 40/400, stored 0 64 128 255. */
	public static final String MR = new File("../004_med/src/test/resources/dcm/mr8.dcm").getAbsolutePath();

	/**
	 * The CT's stored 864 1064 1264 0 / 2000 964 1164 1064 (HU -160 40 240 -1024 / 976 -60 140 40)
	 * through its header window W400/L40.
	 */
	public static final int[] CT_W400_L40 = { 0, 127, 255, 0, 255, 63, 190, 127 };

	public static String file(String name) {
		try {
			return new File(TestFiles.class.getResource("/convert/" + name).toURI()).getAbsolutePath();
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	public static ImagePlus frame0(String path) {
		return DicomImageReaderFactory.getDicomImageReader(path).getFrame(0);
	}

	/** Grey levels row by row. */
	public static int[] pixels(BufferedImage img) {
		return img.getRaster().getPixels(0, 0, img.getWidth(), img.getHeight(), (int[]) null);
	}

	/** The instance a fresh tree makes of the file. */
	public static Instance instance(String path) {
		LocalTestSource tree = new LocalTestSource();
		tree.addFile(path);
		return tree.getFirstInstance();
	}
}
