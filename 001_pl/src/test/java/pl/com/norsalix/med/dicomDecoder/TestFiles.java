package pl.com.norsalix.med.dicomDecoder;

import ij.ImagePlus;

import java.awt.image.BufferedImage;
import java.io.File;

import org.dcm4che.data.Dataset;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.exhibeon.configuration.jaxb.StuIdLocationType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.pacsData.DicomData;
import pl.com.norsalix.med.pacsData.Instance;
import pl.com.norsalix.med.pacsData.Patient;
import pl.com.norsalix.med.pacsData.Serie;
import pl.com.norsalix.med.pacsData.Source;
import pl.com.norsalix.med.pacsData.Study;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;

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
		Tree tree = new Tree();
		tree.addFile(path);
		return tree.getFirstInstance();
	}

	/** A Source over local files: plain Patient, Study, Serie and Instance subclasses, no PACS. */
	static class Tree extends Source {
		private static final long serialVersionUID = 1L;

		Tree() {
			super("LOCAL");
		}

		@Override
		public void addChild(DatasetReader dr, PatternPatient pattern) {
			addChild(dr, pattern, createPatient(dr));
		}

		@Override
		public Patient createPatient(DatasetReader reader) {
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
		public void executeQuery(PatternPatient p, PatientDataLevelType rootLevel) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void executeRetrieve(PatternPatient p) {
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
		public void grantGivenDicomDataSearched(DicomData d, PatientDataLevelType l, boolean force) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void grantGivenDicomDataRetrieved(DicomData d, ThumbsOrFramesMode m, boolean ecg) {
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
}
