/*
 * Checks that modality-specific readers take expected values from small fixtures: PET
 * radiopharmaceutical data, mammography tomosynthesis attributes, NM reconstruction data and one
 * ultrasound region. Each reader receives a DicomTagReader that has already read all its tags.
 */
package pl.com.norsalix.med.pacsData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.pacsData.nm.NmInfo;
import pl.com.norsalix.med.pacsData.pet.PETTagReader;
import pl.com.norsalix.med.pacsData.pet.RadiopharmInfo;
import pl.com.norsalix.med.pacsData.tomo.TomoAttributes;
import pl.com.norsalix.med.pacsData.tomo.TomoAttributesTagReader;
import pl.com.norsalix.med.pacsData.ultrasound.UltrasoundRegion;

public class ModalityReadersTest {

	private static DicomTagReader read(String name) throws IOException {
		DicomTagReader tr = new DicomTagReader(LocalTestSource.resource(name));
		// ReadAllTags must run before any reader asks for a tag, and each call parses the fixture
		// again from disk.
		tr.ReadAllTags();
		return tr;
	}

	@Test
	public void readsPetTomoNmAndUltrasoundAttributes() throws IOException {
		RadiopharmInfo pet = PETTagReader.createRadiopharmInfo(read("pet.dcm"));
		assertEquals("70.5", pet.getPatientWeight());
		assertEquals("BQML", pet.getUnits());
		// DICOM pads odd-length text values with a trailing space, so "START" may arrive as "START
		// " and is trimmed before comparing.
		assertEquals("START", pet.getDecayCorrection().trim());
		assertEquals("370000000", pet.getRadionuclideTotatDose());
		assertEquals("6586.2", pet.getRadionuclideHalfLife());
		assertEquals("093000", pet.getRadiopharmaceuticalStartTime());

		TomoAttributes tomo = TomoAttributesTagReader.createTomoAttributes(read("mgtomo.dcm"));
		assertEquals("15", tomo.getTomoAngle());
		assertEquals("ISOCENTRIC", tomo.getTomoType());
		assertEquals(9, tomo.getNumberOfTomosynthesisSourceImages());
		// A file without tomosynthesis attributes yields null rather than an empty object.
		assertNull(TomoAttributesTagReader.createTomoAttributes(read("pet.dcm")));

		// The image type value "RECON TOMO" in the backslash-separated string selects RECON_TOMO,
		// which makes reconstruction info available.
		NmInfo nm = new NmInfo(read("nm.dcm"), "ORIGINAL\\PRIMARY\\RECON TOMO");
		assertEquals(NmInfo.NmImageType.RECON_TOMO, nm.getNmImageType());
		assertEquals(2.5, nm.getReconstructionInfo().getSpacingBetweenSlices(), 0);

		// Reads the sequence at this tag as sub-datasets, and the region wraps its first item.
		DicomDataSet regions = read("us.dcm").getSubDatasetFromElement(0x00186011, true);
		UltrasoundRegion region = new UltrasoundRegion(regions.getSubDatasets().get(0));
		assertEquals(2, region.getRegionFlags());
		assertEquals("cm", region.getPhysicalUnitsXDirection());
		assertEquals(0.02, region.getPhysicalDeltaY(), 0);
		// One point falls inside the region's bounds and the other outside, so both outcomes of
		// the containment test are checked.
		assertTrue(region.regionContainsPoint(1, 1));
		assertFalse(region.regionContainsPoint(1.5, 0));
	}
}
