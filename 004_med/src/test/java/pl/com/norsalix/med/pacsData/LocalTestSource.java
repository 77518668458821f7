/*
 * Builds an in-memory DICOM tree from test files, with no remote archive behind it. createPatient
 * returns a Patient whose factory method makes a Study, whose factory makes a Serie, whose factory
 * makes an Instance, so addChild yields a plain four-level hierarchy. resource() turns fixture
 * names into absolute paths for the other tests. The query, retrieve, store and grant operations
 * throw UnsupportedOperationException, and the status methods return null.
 */
package pl.com.norsalix.med.pacsData;

import java.io.File;

import org.dcm4che.data.Dataset;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.exhibeon.configuration.jaxb.StuIdLocationType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;

/**
 * A Source over local files for the tests: Source.addFile builds the tree with plain Patient,
 * Study, Serie and Instance subclasses. It has no PACS behind it.
 */
public class LocalTestSource extends Source {

	private static final long serialVersionUID = 1L;

	public LocalTestSource() {
		// The name "LOCAL" becomes the first path segment of generated storage paths, as
		// FilePathGeneratorTest expects.
		super("LOCAL");
	}

	/** Absolute path of a test file in src/test/resources/dcm. */
	public static String resource(String name) {
		try {
			// Class.getResource returns null for a missing fixture, so toURI throws a
			// NullPointerException, which the catch turns into an IllegalArgumentException naming
			// the file.
			return new File(LocalTestSource.class.getResource("/dcm/" + name).toURI()).getAbsolutePath();
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	@Override
	public void addChild(DatasetReader dr, PatternPatient pattern) {
		// The pattern is passed on unchanged; only the patient comes from this class's own
		// factory.
		addChild(dr, pattern, createPatient(dr));
	}

	@Override
	public Patient createPatient(DatasetReader reader) {
		// Each factory passes its own anonymous instance as the parent, so every level links back
		// to the one above it.
		return new Patient(this, reader) {
			private static final long serialVersionUID = 1L;

			@Override
			public Study createStudy(DatasetReader dsr) {
				return new Study(this, dsr) {
					private static final long serialVersionUID = 1L;

					@Override
					public Serie createSerie(DatasetReader sdr) {
						return new Serie(this, sdr) {
							private static final long serialVersionUID = 1L;

							@Override
							public Instance createInstance(DatasetReader idr) {
								return new Instance(this, idr) {
									private static final long serialVersionUID = 1L;
								};
							}
						};
					}
				};
			}
		};
	}

	@Override
	public void executeQuery(PatternPatient patternPatient, PatientDataLevelType rootLevel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void executeRetrieve(PatternPatient patternPatient) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void executeStore(Dataset d) {
		throw new UnsupportedOperationException();
	}

	@Override
	public PatientDataLevelType getRequestedSearchLevel() {
		return PatientDataLevelType.IMAGE;
	}

	@Override
	public int getType() {
		return Types.LocalSource;
	}

	@Override
	public StuIdLocationType getStuIdLocation() {
		return StuIdLocationType.STUDY_ID;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public void grantGivenDicomDataSearched(DicomData patient, PatientDataLevelType limitLevel, boolean force) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void grantGivenDicomDataRetrieved(DicomData dicomData, ThumbsOrFramesMode mode, boolean generateEcgCurves) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRetrieveExceptionMassages() {
		return null;
	}

	@Override
	public String stopGracefully() {
		return null;
	}
}
