/*
 * Checks Dcm4cheDataset as a DatasetReader over a dcm4che2 object: string, int, double, byte and
 * attribute-tag lookups, and what each gives for a missing element, with or without a default.
 */
package pl.com.norsalix.med.dicomReader.dicomData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.junit.Test;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.DicomTagReaderTest;

public class Dcm4cheDatasetTest {

	/** Read as the received-file mover of 003_med does: header only, then wrapped. */
	@Test
	public void exposesDcm4cheObjectAsDatasetReader() throws Exception {
		DicomInputStream in = new DicomInputStream(new FileInputStream(DicomTagReaderTest.path("explicit-le-latin1")));
		// StopTagInputHandler ends parsing at (7FE0,0010), so only the elements before the pixel
		// data are loaded.
		in.setHandler(new StopTagInputHandler(Tag.PixelData));
		DatasetReader r = new Dcm4cheDataset(new BasicDicomObject(in.readDicomObject()));
		// The stream is closed before any lookup, so every value below comes from the object
		// already read.
		in.close();

		assertEquals("Müller^Jörg", r.getStringValueForElement(Tag.PatientName));
		assertEquals("1.2.826.0.1.3680043.2.1143.100.1", r.getStringValueForElement(Tag.StudyInstanceUID));
		assertEquals(4, r.getIntValueForElement(Tag.Rows));
		// For a missing element the int getter without a default gives -1. The double and string
		// getters give the default passed in.
		assertEquals(-1, r.getIntValueForElement(Tag.NumberOfFrames));
		assertEquals(2.5, r.getDoubleValueForElement(0x00180088), 0);
		assertNull(r.getDoubleValueForElement(0x00180050, null));
		assertEquals("absent", r.getStringValueForElement(Tag.PatientBirthDate, "absent"));
		// The 4x4 overlay of the fixture holds 16 one-bit samples, so its data is 2 bytes long.
		assertEquals(2, r.getBytesForElement(0x60003000, null).length);
		// parsing stopped before the pixel data
		assertNull(r.getBytesForElement(Tag.PixelData, null));
	}

	@Test
	public void readsThePointerOfTheTagAsked() {
		BasicDicomObject o = new BasicDicomObject();
		// Two AT elements are present, and each query must return the pointer stored under the tag
		// asked for. (0020,9165) gives 0x00209056, while the absent (0020,9113) falls back to the
		// default -1.
		o.putString(0x00280009, VR.AT, "00181063");
		o.putString(0x00209165, VR.AT, "00209056");
		DatasetReader r = new Dcm4cheDataset(o);
		assertEquals(0x00209056, r.getPointerValueForElement(0x00209165, -1));
		assertEquals(-1, r.getPointerValueForElement(0x00209113, -1));
	}
}
