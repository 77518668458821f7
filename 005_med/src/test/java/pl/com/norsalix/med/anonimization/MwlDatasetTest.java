/*
 * Checks how the worklist rules in mwlRules.xml turn a request into an SQL query and a database
 * row back into a dcm4che dataset. Before each test a fresh in-memory H2 database gets three
 * patients, each with one procedure step. A request MwlXmlDataset gets values on some tags;
 * createBindedString yields the select list, addConditions the WHERE clauses, select runs the
 * join, fill copies the row into the rules, and createDcm4cheDataset builds the response. The last
 * test checks duplicate bindings, an invalid collection type and a dataset with no bindings.
 */
package pl.com.norsalix.med.anonimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.management.InvalidAttributeValueException;
import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4cheri.util.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.com.norsalix.exhibeon.configuration.jaxb.MwlDatasetType;
import pl.com.norsalix.exhibeon.configuration.jaxb.MwlElementType;

/**
 * Worklist datasets from database rows: the rules in src/test/resources/mwl/mwlRules.xml bind tags to
 * the columns of an in-memory H2 database; the server that would run these steps is not part of the
 * project, so the test takes its place.
 */
public class MwlDatasetTest {

	private Connection db;

	@Before
	public void createDatabase() throws Exception {
		// An H2 in-memory URL with no name gives a database private to this connection that is
		// dropped when it closes, so every test starts from the same three rows.
		db = DriverManager.getConnection("jdbc:h2:mem:");
		db.createStatement().execute("CREATE TABLE patient (id INT, pat_id VARCHAR(16), last_name VARCHAR(32),"
				+ " first_name VARCHAR(32), birth_date VARCHAR(8))");
		db.createStatement().execute("CREATE TABLE procedure_step (acc_no VARCHAR(16), patient_id INT,"
				+ " modality VARCHAR(2), start_date VARCHAR(8), description VARCHAR(64))");
		// Indexes 0 to 4 of a row fill the patient table and 5 to 8 the procedure step; the step's
		// patient_id is the patient's id at index 0.
		Object[][] rows = { { 1, "PID1", "Nowak", "Anna", "19800101", "ACC1", "CT", "20240120", "CT glowy" },
				{ 2, "PID2", "O'Brien", "Sean", "19700505", "ACC2", "MR", "20240120", "MR barku" },
				{ 3, "PID3", "Nowicki", "Janusz", "19900909", "ACC3", "MR", "20240121", "MR stawu" } };
		PreparedStatement p = db.prepareStatement("INSERT INTO patient VALUES (?, ?, ?, ?, ?)");
		PreparedStatement s = db.prepareStatement("INSERT INTO procedure_step VALUES (?, ?, ?, ?, ?)");
		for (Object[] r : rows) {
			for (int i = 0; i < 5; i++)
				p.setObject(i + 1, r[i]);
			p.execute();
			s.setObject(1, r[5]);
			s.setObject(2, r[0]);
			// Columns 6 to 8 go to parameters 3 to 5, after accession number and patient id.
			for (int i = 6; i < 9; i++)
				s.setObject(i - 3, r[i]);
			s.execute();
		}
	}

	@After
	public void closeDatabase() throws Exception {
		db.close();
	}

	/**
	 * Unmarshalling with a declared type ignores the root element's name, which is why the inline
	 * XML can use short roots such as <d> and <e>.
	 */
	static <T> T unmarshal(String xml, Class<T> type) throws Exception {
		return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
	}

	static MwlDatasetType rules() throws Exception {
		return JAXBContext.newInstance(MwlDatasetType.class).createUnmarshaller()
				.unmarshal(new StreamSource(MwlDatasetTest.class.getResource("/mwl/mwlRules.xml").toString()), MwlDatasetType.class)
				.getValue();
	}

	/** The query the worklist server would make: the binded columns of all rules, the conditions of the valued ones. */
	private ResultSet select(MwlDataset request) throws Exception {
		// The select list ends with a space, so "FROM" can follow directly; each condition ends
		// with one too, so joining with "AND " yields valid SQL.
		String columns = request.createBindedString(", ", MwlDataset.CollectionType.KEEP_ORDER).toString();
		List<String> conditions = new ArrayList<String>();
		// The last argument controls wrapping: true gives "(p.last_name LIKE 'Now%' ) " as checked
		// below, false gives the bare "p.last_name LIKE '%owi%' ".
		request.addConditions(conditions, " OR ", true);
		return db.createStatement().executeQuery("SELECT " + columns + "FROM patient p JOIN procedure_step s"
				+ " ON s.patient_id = p.id WHERE " + String.join("AND ", conditions));
	}

	/** Sets each binded rule's value from the current row, as the worklist server would. */
	static void fill(MwlDataset ds, ResultSet row) throws Exception {
		// Recurses into sub-datasets such as the scheduled procedure step sequence, so nested
		// rules also take their columns from the same row.
		for (MwlElement e : ds.values()) {
			// Only rules with a binding take a value; the others, such as sex, stay empty, which
			// is why (0010,0040) comes back as "".
			if (e.bindedDbFields != null)
				e.setValue(e.bindedDbFields.createValueFromResultSet(row, e.resultValuesSeparator));
			if (e.getSubDataset() != null)
				fill(e.getSubDataset(), row);
		}
	}

	/**
	 * Linear scan over the dataset's elements; null when the tag is absent.
	 */
	static DcmElement element(Dataset ds, int tag) {
		for (Iterator<DcmElement> it = ds.iterator(); it.hasNext();) {
			DcmElement e = it.next();
			if (e.tag() == tag)
				return e;
		}
		return null;
	}

	static String value(Dataset ds, int tag) {
		DcmElement e = element(ds, tag);
		// promptValue caps the text at 64 characters and trim removes the DICOM padding before
		// comparing.
		return e == null ? null : StringUtils.promptValue(e.vr(), e.getByteBuffer(), 64).trim();
	}

	@Test
	public void worklistDatasetFromDatabaseRows() throws Exception {
		MwlXmlDataset request = new MwlXmlDataset(rules(), " AS ");
		// The "*" wildcard becomes "%" in a LIKE condition.
		request.get(0x00100010).setValue("Now*");
		// Modality lives in the nested (0040,0100) sequence, yet its condition joins the same
		// top-level list as the name's.
		request.get(0x00400100).getSubDataset().get(0x00080060).setValue("MR");

		// The select list follows rule order, nested rules included.
		assertEquals("s.acc_no AS ACC, p.last_name AS LN, p.first_name AS FN, p.pat_id AS PID, p.birth_date AS BD,"
				+ " s.modality AS MODALITY, s.start_date AS SD, s.description AS SPD ",
				request.createBindedString(", ", MwlDataset.CollectionType.KEEP_ORDER).toString());
		List<String> conditions = new ArrayList<String>();
		request.addConditions(conditions, " OR ", true);
		assertEquals(Arrays.asList("(p.last_name LIKE 'Now%' ) ", "(s.modality = 'MR' ) "), conditions);

		ResultSet row = select(request);
		assertTrue(row.next());
		fill(request, row);
		// Exactly one row matches both conditions: a last name starting "Now" and modality MR.
		assertFalse(row.next());
		List<String> values = new ArrayList<String>();
		request.addValues(values);
		// The patient name value is built from two columns joined by "^"; every value is quoted
		// and surrounded by spaces.
		assertEquals(Arrays.asList(" 'ACC3' ", " 'Nowicki^Janusz' ", " 'PID3' ", " '19900909' ", " 'MR' ", " '20240121' ",
				" 'MR stawu' "), values);

		Dataset response = request.createDcm4cheDataset();
		// Six top-level elements: five patient and request tags, sex included though empty, and
		// the scheduled procedure step sequence holding the other three.
		assertEquals(6, response.size());
		assertEquals("ACC3", value(response, 0x00080050));
		assertEquals("Nowicki^Janusz", value(response, 0x00100010));
		assertEquals("PID3", value(response, 0x00100020));
		assertEquals("19900909", value(response, 0x00100030));
		assertEquals("", value(response, 0x00100040));
		DcmElement sps = element(response, 0x00400100);
		assertEquals(1, sps.countItems());
		assertEquals("MR", value(sps.getItem(0), 0x00080060));
		assertEquals("20240121", value(sps.getItem(0), 0x00400002));
		assertEquals("MR stawu", value(sps.getItem(0), 0x00400007));
	}

	/** Wildcards become SQL patterns, quotes stay inside the literal, and a default element gives the operator. */
	@Test
	public void conditionsOfTheRequest() throws Exception {
		MwlXmlDataset request = new MwlXmlDataset(rules(), " AS ");
		// The apostrophe stays inside the SQL literal, so the query runs and finds only the one
		// matching patient.
		request.get(0x00100010).setValue("O'Br*");
		ResultSet row = select(request);
		assertTrue(row.next());
		assertEquals("PID2", row.getString("PID"));
		assertFalse(row.next());

		// A default element supplying %LIKE% as operator, which wraps the value in "%" on both
		// sides.
		MwlElementType defaults = unmarshal("<e tag='(0010,0010)'><bindedDbField bindedString='-' conditionOperator='%LIKE%'/></e>",
				MwlElementType.class);
		// The third constructor argument gives rules that declare no operator the defaults'
		// operator.
		request = new MwlXmlDataset(unmarshal("<d><mwlElement tag='(0010,0010)'><bindedDbField bindedString='p.last_name AS LN'/>"
				+ "</mwlElement></d>", MwlDatasetType.class), " AS ", new DefaultMwlElement(defaults, " AS "));
		request.get(0x00100010).setValue("owi");
		List<String> conditions = new ArrayList<String>();
		request.addConditions(conditions, " OR ", false);
		assertEquals(Arrays.asList("p.last_name LIKE '%owi%' "), conditions);
		row = select(request);
		assertTrue(row.next());
		assertEquals("Nowicki", row.getString("LN"));
	}

	@Test
	public void bindedStrings() throws Exception {
		MwlXmlDataset ds = new MwlXmlDataset(unmarshal("<d>"
				+ "<mwlElement tag='(0008,0050)'><bindedDbField bindedString='s.acc_no AS ACC'/></mwlElement>"
				+ "<mwlElement tag='(0020,0010)'><bindedDbField bindedString='s.acc_no AS ACC'/></mwlElement>"
				+ "</d>", MwlDatasetType.class), " AS ");
		// REMOVE_DUPLICATES drops the second, identical binding; KEEP_ORDER keeps both.
		assertEquals("s.acc_no AS ACC ", ds.createBindedString(", ", MwlDataset.CollectionType.REMOVE_DUPLICATES).toString());
		assertEquals("s.acc_no AS ACC, s.acc_no AS ACC ", ds.createBindedString(", ", MwlDataset.CollectionType.KEEP_ORDER).toString());
		try {
			// 3 is not one of the collection type constants, so InvalidAttributeValueException is
			// thrown.
			ds.createBindedString(", ", 3);
			fail("no such collection type");
		} catch (InvalidAttributeValueException expected) {
		}
		// A dataset whose rules bind no column gives null, not an empty string.
		assertNull(new MwlXmlDataset(unmarshal("<d><mwlElement tag='(0010,0040)'/></d>", MwlDatasetType.class), " AS ")
				.createBindedString(", ", MwlDataset.CollectionType.KEEP_ORDER));
	}
}
