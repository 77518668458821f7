/*
 * Checks how the lookup tables map stored pixel values to output: a window between two bounds on a
 * grey scale, optional inversion, an optional VOI LUT applied before the window, grey and colour
 * tables returning packed ARGB, and colour maps from ImagePlusLutFactory.
 */
package pl.com.norsalix.med.utils.lut;

import static org.junit.Assert.assertEquals;

import org.dcm4che2.data.VR;
import org.junit.Test;

public class LookUpTableTest {

	/** Little-endian 16-bit words, as VOI LUT data and descriptors are stored. */
	private static byte[] words(int... values) {
		// Each value is written low byte first, then bits 8 to 15.
		byte[] b = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			b[2 * i] = (byte) values[i];
			b[2 * i + 1] = (byte) (values[i] >> 8);
		}
		return b;
	}

	@Test
	public void windowsPixelsWithAndWithoutVoiLutAndColours() {
		LookUpTable lut = new LookUpTable();
		// Values at or below 100 give 0 and those above 355 give 255; passing true inverts the
		// ramp.
		lut.update(100, 355, 1024, false, null);
		assertEquals(0, lut.readValue(-5));
		assertEquals(0, lut.readValue(100));
		assertEquals(253, lut.readValue(354));
		assertEquals(255, lut.readValue(5000));
		lut.update(100, 355, 1024, true, null);
		assertEquals(255, lut.readValue(0));
		assertEquals(0, lut.readValue(400));

		// entries 10..13 map to 0, 200, 300, 1000; inputs outside take the first or last entry
		VoiLut voi = new VoiLut("voi", words(0, 200, 300, 1000), words(4, 10, 16), VR.US.code());
		lut.update(100, 355, 1024, false, voi);
		// Input 11 maps to 200 through the VOI LUT, and the window over 100..355 then turns it
		// into 99.
		assertEquals(99, lut.readValue(11));
		// Input 3 lies below the first entry and takes 0; input 99 lies above and takes 1000,
		// beyond the window.
		assertEquals(0, lut.readValue(3));
		assertEquals(255, lut.readValue(99));

		GrayShortLookupTable gray = new GrayShortLookupTable();
		gray.update(0, 1023, 1024, false, null);
		// A mid input gives equal grey channels with full alpha; the 10-bit table gives channels
		// that differ by one.
		assertEquals(0xFF7F7F7F, gray.readValue(512));
		Totoku10BitLookupTable totoku = new Totoku10BitLookupTable();
		totoku.update(0, 1023, 1024, false, null);
		assertEquals(0xFF80807F, totoku.readValue(512));

		LookUpTable hotIron = ImagePlusLutFactory.getLut(LutType.HOT_IRON);
		hotIron.update(0, 255, 256, false, null);
		// Half way along, the hot iron map is pure red; the top is white.
		assertEquals(0xFFFE0000, hotIron.readValue(128));
		assertEquals(0xFFFFFFFF, hotIron.readValue(255));
		LookUpTable pet20 = ImagePlusLutFactory.getLut(LutType.PET_20_STEP);
		pet20.update(0, 255, 256, false, null);
		assertEquals(0xFF600050, pet20.readValue(14));
		// a colour map of 200 rows (a gray ramp) still fills the 256 entries: 2 per row from the start
		double[][] ramp = new double[200][];
		for (int i = 0; i < ramp.length; i++)
			ramp[i] = new double[] { i, i, i, i };
		LookUpTable many = ImagePlusLutFactory.getLut(ramp);
		many.update(0, 255, 256, false, null);
		// Input 3 falls in row 1, at two entries per row, giving grey 1; input 255 falls in row
		// 127.
		assertEquals(0xFF010101, many.readValue(3));
		assertEquals(0xFF7F7F7F, many.readValue(255));
	}

	@Test
	public void voiLutDescriptorFollowsVrAndGrayTypesHaveNoFactoryLut() {
		// a first mapped value of 0xFFFB is 65531 as US but -5 as SS
		VoiLut us = new VoiLut("us", words(7, 9), words(2, 0xFFFB, 16), VR.US.code());
		VoiLut ss = new VoiLut("ss", words(7, 9), words(2, 0xFFFB, 16), VR.SS.code());
		// As US, -4 lies below 65531 and takes the first entry, 7; as SS the first mapped value is
		// -5, so -4 is the second entry, 9.
		assertEquals(7, us.getValue(-4));
		assertEquals(9, ss.getValue(-4));
		// The factory returns equal tables for the same type.
		assertEquals(ImagePlusLutFactory.getLut(LutType.PET), ImagePlusLutFactory.getLut(LutType.PET));
		try {
			// A grey type has no colour map and is refused.
			ImagePlusLutFactory.getLut(LutType.b8);
			org.junit.Assert.fail("gray type built");
		} catch (IllegalArgumentException expected) {
		}
	}
}
