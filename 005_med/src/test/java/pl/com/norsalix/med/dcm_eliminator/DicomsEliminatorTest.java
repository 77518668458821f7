/*
 * Checks the condition language of DicomsEliminator against one test file: tag[hex] or tag[path],
 * comparison operators, and joins folded left to right. Each check builds an eliminator from one
 * condition string and asks whether the file should be ignored. The last test also reads tags by
 * path and makes a condition use a prepared reader registered under a name.
 */
package pl.com.norsalix.med.dcm_eliminator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import pl.com.norsalix.med.dicomReader.DicomTagReader;
import pl.com.norsalix.med.dicomReader.DicomTagReaderTest;

public class DicomsEliminatorTest {

	private static boolean ignored(String condition) throws Exception {
		// A new eliminator per condition, always run against the explicit little-endian latin-1
		// file from DicomTagReaderTest.
		return new DicomsEliminator(condition).shouldBeFileIgnored(DicomTagReaderTest.path("explicit-le-latin1"));
	}

	@Test
	public void eliminatesByNumericTextAndHexTagConditions() throws Exception {
		assertTrue(ignored("tag[00280010]==4&&&tag[00100020]==PID001"));
		assertFalse(ignored("tag[00280010]>>512&&&tag[00100020]==PID001"));
		// "ct" means contains: the false left part OR the true right part gives true.
		assertTrue(ignored("tag[00280010]>>512&&|tag[0020000D]ct1.2.826.0.1.3680043"));
	}

	@Test
	public void numericOperatorsAndLeftToRightFolding() throws Exception {
		assertTrue(ignored("tag[00280011]>=4"));
		assertTrue(ignored("tag[00280011]<=4"));
		assertFalse(ignored("tag[00280011]<<4"));
		assertFalse(ignored("tag[00280011]!=4"));
		// Decimal values compare as numbers: (0018,0088) holds 2.5.
		assertTrue(ignored("tag[00180088]>>2.4"));
		// (true | false) & false, no precedence of & over |
		assertFalse(ignored("tag[00280010]==4&&|tag[00280010]==5&&&tag[00280011]==5"));
		// a missing tag makes its condition false, whatever the operator
		assertFalse(ignored("tag[00181000]!=1"));
		try {
			// "=>" is not an operator, so DicomsEliminatorException is thrown.
			ignored("tag[00280010]=>4");
			fail();
		} catch (DicomsEliminatorException expected) {
		}
	}

	/** Text values are compared without their DICOM padding (PatientName has 11 characters). */
	@Test
	public void textConditionsOnPaddedValuesAndPaths() throws Exception {
		assertTrue(ignored("tag[00100010]==Müller^Jörg"));
		assertFalse(ignored("tag[00100010]!=Müller^Jörg"));
		assertTrue(ignored("tag[0040A730/i0/0040A160]ctGröße"));

		DicomTagReader[] used = new DicomTagReader[1];
		DicomsEliminator e = new DicomsEliminator("tag[00080060]==XX");
		// readTags takes a comma list of tags and paths, hands back the reader it used through the
		// one-element array, and keys a path's value by its last tag.
		Map<Integer, String> tags = e.readTags(DicomTagReaderTest.path("explicit-le-latin1"), "00080060,0040A730/i1/0040A040", used);
		assertEquals("OT", tags.get(0x00080060));
		assertEquals("NUM", tags.get(0x0040A040));
		e.putPath2DicomTagReader("any", used[0]);
		assertTrue(new DicomsEliminator("tag[00080060]==OT").matchCondition(DicomTagReaderTest.path("explicit-le-latin1")));
		// matchCondition with the registered name uses the prepared reader instead of a file;
		// modality OT is not XX, so false.
		assertFalse(e.matchCondition("any"));
	}
}
