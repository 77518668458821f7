package pl.com.norsalix.med.WLTools;

import static org.junit.Assert.assertEquals;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.MR;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.file;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.frame0;
import static pl.com.norsalix.med.dicomDecoder.TestFiles.instance;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import org.junit.Test;

import pl.com.norsalix.med.dicomReader.FileInfo;

/**
 * Window/level from a VOI LUT, the instance's header, the pixels or the processor; the automatic
 * window and calibrated values of a rescaled CT and MR.
 */
public class WLToolsTest {

	private static void assertWl(double window, double level, WindowLevel wl) {
		assertEquals("window", window, wl.getWindow(), 1e-9);
		assertEquals("level", level, wl.getLevel(), 1e-9);
	}

	@Test
	public void windowComesFromTheVoiLutTheHeaderThePixelsOrTheProcessor() {
		ImagePlus voi = frame0(file("voi.dcm"));
		assertWl(4000, 2000, WLTools.getWL(voi.getProcessor(), null, FileInfo.of(voi)));

		ImagePlus ct = frame0(file("ct.dcm"));
		assertWl(400, 40, WLTools.getWL(ct.getProcessor(), instance(file("ct.dcm")), FileInfo.of(ct)));

		// stored 300..400, no window in the file
		ImagePlus xa = frame0(file("dsa.dcm"));
		assertWl(100, 350, WLTools.getWL(xa.getProcessor(), instance(file("dsa.dcm")), FileInfo.of(xa)));

		ImageProcessor ip = xa.getProcessor();
		ip.setMinAndMax(320, 330);
		assertWl(10, 325, WLTools.getWL(ip, instance(file("dsa.dcm")), null));
	}

	@Test
	public void autoWindowAndCalibratedValuesFollowTheRescale() {
		// CT: stored 0..2000 are -1024..976 HU
		ImagePlus ct = frame0(file("ct.dcm"));
		assertWl(2000, -24, WLTools.getAutoWl(ct.getProcessor(), -1024, 1, FileInfo.GRAY16_SIGNED));
		assertEquals(40, WLTools.getCalibratedValue(1064, ct));

		// MR: stored 0..255 with slope 2 and intercept 5 are 5..515
		ImagePlus mr = frame0(MR);
		assertWl(510, 260, WLTools.getAutoWl(mr.getProcessor(), 5, 2, FileInfo.GRAY8));
		assertEquals(133, WLTools.getCalibratedValue(64, mr));

		assertEquals(4000, WLTools.getCalibratedValue(3, frame0(file("voi.dcm"))));
	}
}
