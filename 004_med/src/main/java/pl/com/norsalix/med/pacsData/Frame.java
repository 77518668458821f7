/*
 * Models one image frame of a DICOM instance and maps between its pixel grid, millimetre positions
 * on the frame plane and 3D patient coordinates. Construction takes geometry from the parent
 * instance's FileInfo, then from the per-frame data set, whose Image Orientation and Image
 * Position override it; for multiframe instances the FileInfo is swapped for a copy carrying this
 * frame's values. Pixels are decoded lazily through the parent's DicomImageReader when
 * getImagePlus is called; overlays are painted, the FileInfo is replaced, side labels are rebuilt
 * and stored flips are reapplied. Plane helpers clip a plane against the four edges of a frame,
 * and a counter of protected users lets freeMemory skip free, which drops the decoded image.
 */
package pl.com.norsalix.med.pacsData;

import com.neppert.MultiTreeMap;

import ij.ImagePlus;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.naming.OperationNotSupportedException;

import pl.com.norsalix.exhibeon.configuration.jaxb.PatientDataLevelType;
import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.FileInfo;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;
import pl.com.norsalix.med.dicomReader.utils.Overlay;
import pl.com.norsalix.med.dicomReader.utils.OverlayXX;
import pl.com.norsalix.med.dicomReader.utils.PixelSpacing;
import pl.com.norsalix.med.pacsData.enums.ThumbsOrFramesMode;
import pl.com.norsalix.med.pacsData.pattern.PatternPatient;
import pl.com.norsalix.med.pacsData.ultrasound.UltrasoundRegion;
import pl.com.norsalix.med.utils.coords.Plane;
import pl.com.norsalix.med.utils.coords.Point2DDouble;
import pl.com.norsalix.med.utils.coords.Point3DDouble;

/**
 * Leaf of the patient, study, series, instance tree: several tree callbacks are empty or return
 * null, others delegate to the parent Instance, and getFirstFrame and getMiddleFrame return this
 * frame.
 */
public class Frame extends DicomData
{
	private static final long serialVersionUID = -3861705533746303025L;

	/**
	 * Geometry and size source for this frame; null when built without an instance, and replaced
	 * after each decode by the decoded image's FileInfo.
	 */
	protected transient FileInfo fileInfo;
	
	/**
	 * Row and column direction vectors start as zero vectors, which hasOrientation treats as
	 * undefined until real values are read.
	 */
	Point3DDouble rowOrientation = new Point3DDouble(0, 0, 0);
	Point3DDouble colOrientation = new Point3DDouble(0, 0, 0);
	/**
	 * Stays null until a position is read from FileInfo or the data set; isSpaceDefined reports
	 * false while it is null.
	 */
	Point3DDouble positionPatient = null;

	/**
	 * Decoded pixels; null until getImagePlus decodes and again after free, and isDecoded only
	 * tests this field for null.
	 */
	protected ImagePlus imagePlus;

	/**
	 * Zero-based index of this frame inside its instance, passed to the image reader and used to
	 * pick the Frame Time Vector entry and the overlay plane.
	 */
	protected int relatedFrameNr; 
	
	// Flip state of this frame, reapplied after each decoding
	private boolean flipHorizontal = false;
	private boolean flipVertical = false;
	
	/**
	 * The per-frame acquisition values are read from the data set in initImageOrientationData and
	 * stay null when the tag is absent or no data set was given.
	 */
	private String frameAcqDateTimeStr;
	private String exposureTimeInmsStr;
	private String exposureInmAsStr;
	private String xRayTubeCurrentInmAStr;
	/**
	 * Set to -1 when the data set lacks the tag, but left at 0 when no data set was given.
	 */
	private int inStackPositionNumber;
	private String stackID;
	
	/**
	 * Cache for getNormalVector; it keeps its value when the orientation fields are reassigned,
	 * until resetNormalVector clears it.
	 */
	Point3DDouble normalVector = null;
	/**
	 * Patient direction letter for each image edge, indexed by the DescriptionIndex constants.
	 */
	private String[] imageSidesDescriptions = new String[4];
	/**
	 * Set by setImageSides; the flip methods swap edge labels only while it is true.
	 */
	protected boolean hasImageOrientation = false;
	
	/**
	 * Number of holders that keep the decoded image; freeMemory(true) skips free while it is above
	 * zero, and each increment needs a matching removeMemoryProtectedUser.
	 */
	private int memoryProtectedUsers = 0;

	/**
	 * Scratch vector for both getMilimeterPositionOnFrame variants, holding the offset from
	 * positionPatient between the subtraction and the dot products.
	 */
	private Point3DDouble tempPoint = new Point3DDouble(0, 0, 0);

	/**
	 * Set from outside through setIteratedFrameNr and only shown in toString and log messages.
	 */
	private int iteratedFrameNr;
	/**
	 * Milliseconds timestamp refreshed by getImagePlus, decode and iterateAll, and used as the key
	 * in fillFramesSortedByAccessTime.
	 */
	private long lastAccessedTime;
	/**
	 * Lazy cache for getPixelSpacing, cleared when setPixelSpacingCalibrationModeBoolean changes
	 * the mode.
	 */
	private PixelSpacing pixelSpacing;
	private double sliceThickness;

	private Overlay overlay;
	
	/**
	 * Image of the same size as the frame that receives overlay pixels, built by appendOverlays
	 * only when the parent has overlays for this frame.
	 */
	private ImagePlus overlayImagePlus;
	/** in ms **/
	private double frameTime;
	
	/**
	 * One region per item of the ultrasound regions sequence, filled once during construction.
	 */
	private List<UltrasoundRegion> ultrasoundRegions = new ArrayList<UltrasoundRegion>();
	
	/**
	 * Edge indices in the order top, left, bottom, right, so adding one quarter turn in
	 * getRotatedSideIndex moves to the next entry modulo 4.
	 */
	public static class DescriptionIndex
	{
		public static final int TOP = 0;
		public static final int LEFT = 1;
		public static final int BOTTOM = 2;
		public static final int RIGHT = 3;
	}
	
	/**
	 * Passes no data set, so per-frame tags and ultrasound regions are not read for this frame.
	 */
	public Frame(Instance ins, int relatedFrameNr)
	{
		this(ins, relatedFrameNr, null);
	}
	
	/**
	 * produces null fileinfo if ins == null
	 * 
	 * @param ins
	 * @param relatedFrameNr
	 * @param set
	 */
	public Frame(Instance ins, int relatedFrameNr, DicomDataSet set)
	{
		super(ins);
		// With all three arguments absent the object is left bare, with no key, file info or
		// geometry.
		if (ins == null && relatedFrameNr == -1 && set == null)
			return;
		
		// A null instance leaves fileInfo null, so initImageOrientationData returns at once and
		// getWidth and getHeight report -1.
		if (ins != null)
			setFileInfo(ins.getFileInfo());
		
		this.relatedFrameNr = relatedFrameNr;

		// Pads the one-based number to width four with spaces, e.g. relatedFrameNr 0 gives "FRAME
		// 1"; sortedKey reuses it, so iterateAll orders frames by this text, which matches numeric
		// order up to 9999.
		uniqueKey = String.format("FRAME%4d", relatedFrameNr + 1);
		sortedKey = uniqueKey;
		// FileInfo must be set first because this call reads it and may replace it with a
		// corrected multiframe copy.
		initImageOrientationData(getFileInfo(), set);
		readFrameTime(set);
		
		readUltrasoundRegions(set);
	}
	
	/**
	 * A missing data set or regions sequence leaves ultrasoundRegions empty; otherwise each
	 * sequence item becomes one UltrasoundRegion in sequence order.
	 */
	private void readUltrasoundRegions(DicomDataSet set)
	{
		if (set == null)
			return;
		
		// (0018,6011) Sequence of Ultrasound Regions
		DicomDataSet regionsSqDs = set.getSubDatasetFromElement(0x00186011, true);
		if (regionsSqDs == null)
			return;
		
		// The cast through Vector<?> retypes the returned vector; any item that is not a
		// DicomDataSet fails with ClassCastException in the loop below.
		@SuppressWarnings("unchecked")
		Vector<DicomDataSet> subDatasets = (Vector<DicomDataSet>) (Vector<?>) regionsSqDs.getSubDatasets();
		for (DicomDataSet dicomDataSet : subDatasets)
		{
			UltrasoundRegion region = new UltrasoundRegion(dicomDataSet);
			ultrasoundRegions.add(region);
		}
	}
	
	/**
	 * @param imagePlus2
	 * @param frame
	 */
	public Frame(ImagePlus imagePlus2, Frame frame)
	{
		// Starts without a parent, then sets the parent field directly to a copy of the template
		// frame's instance built from the wrapped image's FileInfo; relatedFrameNr stays 0 and the
		// key, frame time and per-frame tags stay unset.
		super(null);
		this.imagePlus = imagePlus2;
		setFileInfo(FileInfo.of(imagePlus));
		parent = frame.getInstance().copy(getFileInfo());
		
		initImageOrientationData(getFileInfo(), null);
	}

	/**
	 * frameTime stays 0 unless the parent instance is time-incremented; then it comes either from
	 * the per-frame entry of the Frame Time Vector or from the single Frame Time shared by all
	 * frames, read through the int accessor.
	 */
	private void readFrameTime(DicomDataSet set)
	{
		Instance parent = getParent();
		if (!parent.isTimeIncrement())
			return;
		
		// (0018,1065) Frame Time Vector
		if (parent.getFrameIncrementPointer().intValue() == 0x00181065)
		{	
			String value = set.getStringValueForElement(0x00181065, null);
			if (value == null || value.isEmpty())
				return;
			
			// The vector is backslash separated, e.g. "0\33.3\33.3" with relatedFrameNr 1 gives
			// 33.3; a list shorter than the index leaves frameTime at 0.
			String[] strings = value.split("\\\\");
			if (strings.length > relatedFrameNr)
				frameTime = Double.parseDouble(strings[relatedFrameNr]);
		}
		else
			// (0018,1063) Frame Time
			frameTime = set.getIntValueForElement(0x00181063);
	}
	
	/**
	 * Fills position and orientation in two passes: first from FileInfo when both values are
	 * flagged correct, then from the per-frame data set, whose values, when present and long
	 * enough, override the first pass. Afterwards the FileInfo may be swapped for a corrected
	 * multiframe copy, and side labels are rebuilt from whatever FileInfo is current.
	 */
	@Deprecated
	protected void initImageOrientationData(FileInfo fileInfo, DicomDataSet set)
	{
		// Without FileInfo the defaults stay, zero orientation and null position, and
		// setImageSides is skipped too.
		if (fileInfo == null)
		{
			return;
		}
		
		if (!fileInfo.isImagePositionIncorrect() && !fileInfo.isImageOrientationIncorrect())
		{
			double[] pos = fileInfo.imagePositionPatient;
			positionPatient = new Point3DDouble(pos);
			
			// Zero pre-fill keeps missing components at 0 when the orientation array is short;
			// entries 0 to 2 go to the row vector and 3 to 5 to the column vector.
			final double o1 = 0, o2 = 0, o3 = 0;
			final double o4 = 0, o5 = 0, o6 = 0;
			double[] rows = new double[]{o1, o2, o3};
			double[] cols = new double[]{o4, o5, o6};
			
			for (int i =0; i < getFileInfo().imageOrientationPatient.length; i++)
			{
				final double dv = getFileInfo().imageOrientationPatient[i];
				if (i < 3)
					rows[i] = dv;
				else
					cols[i - 3] = dv;
			}
			
			rowOrientation = new Point3DDouble(rows);
			colOrientation = new Point3DDouble(cols);
		}
		
		if (set != null)
		{
			// Recursive lookup lets the getters below find tags that sit inside nested sequences
			// of the data set.
			set.setFindRecursive(true);

			frameAcqDateTimeStr = set.getStringValueForElement(/* (0018,9074) Frame Acquisition DateTime */ 0x00189074, null);
			exposureTimeInmsStr = set.getStringValueForElement(/* (0018,9328) Exposure Time in ms */ 0x00189328, null);

			exposureInmAsStr = set.getStringValueForElement(/* (0018,9332) Exposure in mAs */ 0x00189332, null);
			xRayTubeCurrentInmAStr = set.getStringValueForElement(/* (0018,9330) X-Ray Tube Current in mA */ 0x00189330, null);
			
			String orientation2 = set.getStringValueForElement(/* IMAGE_ORIENTATION_PATIENT_20_0037 */ 0x00200037, null);
			inStackPositionNumber = set.getIntValueForElement(/* (0020,9057) In-Stack Position Number */ 0x00209057, -1);
			stackID = set.getStringValueForElement(/* (0020,9056) Stack ID */ 0x00209056, null);
			
			// The length check skips short or empty values; e.g. "1\0\0\0\1\0" has 11 characters
			// and passes, and a parse error falls back to the default row (1,0,0) and column
			// (0,1,0).
			if (orientation2 != null && orientation2.length() > 10)
			{
				double d[] = parseGeneralVector(orientation2, new double[] { 1, 0, 0, 0, 1, 0 });
				rowOrientation = new Point3DDouble(new double[] { d[0], d[1], d[2] });
				colOrientation = new Point3DDouble(new double[] { d[3], d[4], d[5] });
			}

			//position LPS
			String tmpValue = set.getStringValueForElement(/* (0020,0032) Image Position (Patient) */ 0x00200032, null);
			// "0\0\0" has 5 characters and passes this check; a parse error falls back to the
			// origin.
			if (tmpValue != null && tmpValue.length() > 4)
			{
				double d[] = parseGeneralVector(tmpValue, new double[] { 0, 0, 0 });
				positionPatient = new Point3DDouble(d);
			}
			
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Frame position: " + getPosition() + " Rows: " + getRowOrientation() + " cols: " + getColOrientation());
			
			//set corrected imageOrientation and imagePosition
			// !!! for current frame only
			FileInfo fi = getFileInfo();
			// If cloning fails the error is logged and the uncorrected FileInfo stays in place.
			if (fi != null)
			{
				try
				{
					setFileInfo(correctFileInfoForMultiframe(fi));
				}
				catch (Exception e)
				{
					LOGGER.error("Can't clone fileinfo", e);
				}
			}
		}

		// Runs even without a data set; it reads orientation from the FileInfo, not from the row
		// and column fields.
		setImageSides();
	}

	/**
	 * For multiframe FileInfo returns a clone carrying this frame's orientation and position, both
	 * flagged correct, so the instance's shared FileInfo keeps its own values; single-frame
	 * FileInfo is returned as is, and a null position gives a null position array.
	 */
	private FileInfo correctFileInfoForMultiframe(FileInfo fi) throws CloneNotSupportedException
	{
		//if multiframe
		if (fi.numberOfFrames > 1)
		{
			FileInfo ret = fi.cloneObject();
			ret.imageOrientationPatient = getImageOrientation();
			ret.imagePositionPatientP = getPosition();
			ret.imagePositionPatient = ret.imagePositionPatientP != null ? ret.imagePositionPatientP.toArray() : null;
			
			ret.setImageOrientationIncorrect(false);
			ret.setImagePositionIncorrect(false);
			
			return ret;
		}
		return fi;
	}
	
	@Override
	public Instance getParent()
	{
		return (Instance) super.getParent();
	}
	
	public Point3DDouble getRowOrientation()
	{
		return rowOrientation;
	}
	
	public Point3DDouble getColOrientation()
	{
		return colOrientation;
	}
	
	/**
	 * Reloads position and orientation from FileInfo into new field objects, leaving normalVector
	 * cached, then maps pixel column x and row y to patient coordinates; the call passes y first
	 * because the helper takes the row index i before the column index j.
	 */
	public double[] getPatientPixelLocation(int x, int y)
	{
		updateImageOrientation();
		double o1 = getFileInfo().imagePositionPatient[0];
		double o2 = getFileInfo().imagePositionPatient[1];
		double o3 = getFileInfo().imagePositionPatient[2];
		
		positionPatient = new Point3DDouble(o1, o2, o3);

		double r1 = getFileInfo().imageOrientationPatient[0];
		double r2 = getFileInfo().imageOrientationPatient[1];
		double r3 = getFileInfo().imageOrientationPatient[2];
		rowOrientation = new Point3DDouble(r1, r2, r3);
		
		double c1 = getFileInfo().imageOrientationPatient[3];
		double c2 = getFileInfo().imageOrientationPatient[4];
		double c3 = getFileInfo().imageOrientationPatient[5];
		colOrientation = new Point3DDouble(c1, c2, c3);

		double dhy = getFileInfo().pixelHeight;
		double dhx = getFileInfo().pixelWidth;
		
		return getPatientPixelLocation(y, x, positionPatient, rowOrientation, colOrientation, 
										dhx, dhy);
	}
	
	/**
	 * Only rebuilds side labels, and only once an image has been decoded.
	 */
	public void updateImageOrientation()
	{
		if (imagePlus == null)
			return;

		setImageSides();
	}
	
	/**
	 * Variant that writes into point and updates the existing position and orientation objects in
	 * place, so references obtained from getPosition or the orientation getters see the change;
	 * the position comes from the decoded image's FileInfo, which must exist, as must
	 * positionPatient.
	 */
	public void getPatientPixelLocationP(int x, int y, Point3DDouble point)
	{
		FileInfo fileInfo = FileInfo.of(imagePlus);
		positionPatient.x = fileInfo.imagePositionPatient[0];
		positionPatient.y = fileInfo.imagePositionPatient[1];
		positionPatient.z = fileInfo.imagePositionPatient[2];
		
		updateImageOrientation();
		
		double[] imageOrientationPatient = getFileInfo().imageOrientationPatient;
		
		rowOrientation.setPosition(imageOrientationPatient[0], imageOrientationPatient[1], imageOrientationPatient[2]);
		colOrientation.setPosition(imageOrientationPatient[3], imageOrientationPatient[4], imageOrientationPatient[5]);

		double dhy = fileInfo.pixelHeight;
		double dhx = fileInfo.pixelWidth;

		getPatientPixelLocationP(y, x, positionPatient, rowOrientation, colOrientation, dhx, dhy, point);
	}
	
	/**
	 * Lazily computes the cross product of the row and column vectors and keeps it until
	 * resetNormalVector.
	 */
	public Point3DDouble getNormalVector()
	{
		if (normalVector == null)
			normalVector = rowOrientation.crossProd(colOrientation);
		return normalVector;
	}
	
	public void resetNormalVector()
	{
		normalVector = null;
	}

	/**
	 * Computes position + row * pixelWidth * j + col * pixelHeight * i; e.g. position (10,20,30),
	 * row (1,0,0), col (0,1,0), pixelWidth 0.5, pixelHeight 2, j 4, i 3 gives (12, 26, 30).
	 */
	private double[] getPatientPixelLocation(int i, int j, Point3DDouble position,
			Point3DDouble row, Point3DDouble col, double dhx, double dhy)
	{
		double x0 = 0;
		double y0 = 0;
		double z0 = 0;

		double xn = x0 + row.x * dhx * j;
		double yn = y0 + row.y * dhx * j;
		double zn = z0 + row.z * dhx * j;

		double xtmp = col.x * dhy * i;
		double ytmp = col.y * dhy * i;
		double ztmp = col.z * dhy * i;

		double xt = xn + xtmp;
		double yt = yn + ytmp;
		double zt = zn + ztmp;
		
		double xtf = position.x + xt;
		double ytf = position.y + yt;
		double ztf = position.z + zt;

		double[] finalTemp = new double[3];

		finalTemp[0] = xtf;
		finalTemp[1] = ytf;
		finalTemp[2] = ztf;
		
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("1.2 [0] "+row.x + "*" + dhx + "*" + j + " + " + 	"" + col.x + "*" + dhy + "*" + i + " + " + "" + position.x + " = " + xtf);
			LOGGER.debug("1.2 [1] "+row.y + "*" + dhx + "*" + j + " + " + 	"" + col.y + "*" + dhy + "*" + i + " + " + "" + position.y + " = " + ytf);
			LOGGER.debug("1.2 [2] "+row.z + "*" + dhx + "*" + j + " + " + 	"" + col.z + "*" + dhy + "*" + i + " + " + "" + position.z + " = " + ztf);
		}
		
		return finalTemp;
	}

	/**
	 * Same formula as the array version, written into result without allocating.
	 */
	private void getPatientPixelLocationP(int i, int j, Point3DDouble position,
			Point3DDouble row, Point3DDouble col, double dhx, double dhy, Point3DDouble result)
	{
		double x0 = 0;
		double y0 = 0;
		double z0 = 0;

		double xtmp = row.x * (dhx * j);
		double ytmp = row.y * (dhx * j);
		double ztmp = row.z * (dhx * j);

		double xn = x0 + xtmp;
		double yn = y0 + ytmp;
		double zn = z0 + ztmp;

		
		double xt = col.x * (dhy * i);
		double yt = col.y * (dhy * i);
		double zt = col.z * (dhy * i);
		
		
		double xn1 = xn + xt;
		double yn1 = yn + yt;
		double zn1 = zn + zt;
		

		result.x = xn1 + position.x;
		result.y = yn1 + position.y;
		result.z = zn1 + position.z;
	}
	
	/**
	 * Subtracts the frame origin and takes dot products with the row and column vectors; e.g.
	 * origin (10,20,30), row (1,0,0), col (0,1,0) and point (15,26,30) give (5, 6) millimetres.
	 */
	public Point2DDouble getMilimeterPositionOnFrame(Point3DDouble pp, boolean doProjection)
	{ 
		if (doProjection)
			projectPointOnFrame(pp);

		pp.substract(positionPatient, tempPoint);

		double x = tempPoint.dotProduct(rowOrientation);
		double y = tempPoint.dotProduct(colOrientation);
		
		return new Point2DDouble(x, y);
	}
	
	/**
	 * Same computation as the method above, written into milimeterPosition without allocating.
	 */
	public void  getMilimeterPositionOnFrame(Point3DDouble pp, boolean doProjection, 
										Point2DDouble milimeterPosition)
	{ 
		if (doProjection)
			projectPointOnFrame(pp);

		pp.substract(positionPatient, tempPoint);

		milimeterPosition.x = tempPoint.dotProduct(rowOrientation);
		milimeterPosition.y = tempPoint.dotProduct(colOrientation);
	}

	/**
	 * Does not verify arguments.
	 * 
	 * @param position
	 * @return
	 */
	protected double[] getPatientPixelLocation(Point2DDouble position)
	{
		// Converts millimetres to pixel indices with the decoded image's calibration, decoding it
		// if needed, then maps those pixels to patient coordinates.
		Point ret = miliToImagePixel(position, getImagePlus());
		return getPatientPixelLocation(ret.x, ret.y);
	}

	/**
	 * Math.round(v - 0.49) equals floor(v + 0.01); e.g. x 1.2 mm with pixelWidth 0.5 gives 2.4, so
	 * pixel 2, while 2.995 already rounds up to 3.
	 */
	@Deprecated
	public static Point miliToImagePixel(Point2DDouble position, ImagePlus imagePlus2)
	{
		Point ret = new Point();
		Calibration calibration = imagePlus2.getCalibration();
		ret.x = (int) Math.round((position.x / calibration.pixelWidth ) - 0.49);
		ret.y = (int) Math.round((position.y / calibration.pixelHeight) - 0.49);
		
		return ret;
	}
	
	/**
	 * Cuts this frame's plane, taken from the decoded image's position and the normal vector,
	 * against the four edges of the other frame, giving up to two patient points.
	 */
	public Point3DDouble[] getCrossectionPointsPatientCoordinates(Frame frame)
	{
		double[] pos = FileInfo.of(getImagePlus()).imagePositionPatient;
		double px = pos[0];
		double py = pos[1];
		double pz = pos[2];

		Point3DDouble planePoint = new Point3DDouble(px, py, pz);
		Point3DDouble normalVector = getNormalVector();

		return getCrossectionPointsPatientCoordinates(planePoint,
			normalVector, frame);
	}
	
	private Point3DDouble[] getCrossectionPointsPatientCoordinates(Point3DDouble planePoint, 
				Point3DDouble normalVector, Frame frame)
	{
		// Corners come in perimeter order, so consecutive pairs are edges; the debug output prints
		// them in order 0, 1, 3, 2.
		Point3DDouble[] scoutCorners = frame.getCorners1243();
		
		if (LOGGER.isDebugEnabled())
		{
			System.out.println("Scout frame corners for 3dGrapher");
			System.out.println(String.format(scoutCorners[0].x + "," +  scoutCorners[0].y + "," + scoutCorners[0].z));
			System.out.println(String.format(scoutCorners[1].x + "," +  scoutCorners[1].y + "," + scoutCorners[1].z));
			System.out.println(String.format(scoutCorners[3].x + "," +  scoutCorners[3].y + "," + scoutCorners[3].z));
			System.out.println(String.format(scoutCorners[2].x + "," +  scoutCorners[2].y + "," + scoutCorners[2].z));
		}
		
		return getPlanePlaneIntersetion(planePoint, normalVector, scoutCorners);
	}

	/**
	 * 1243
	 * <br>
	 * <br> ^ 3	2
	 * <br> | 
	 * <br> y 0 1 &lt;-- x 
	 * <br>
	 * <br> i - rows - y
	 * <br> j - Columns - x
	 * 
	 * @return
	 */
	public Point3DDouble[] getCorners1243()
	{
		// X -Row
		// Y -Cols
		final int max_height = 	getFileInfo().height;
		// Corner 0 is the origin, 1 the end of the first row, 2 the far corner, 3 the start of the
		// last row; each is the centre of an edge pixel, and each call to getPatientPixelLocation
		// also refreshes the geometry fields from FileInfo.
		final int max_width = 	getFileInfo().width;

		double[] pos = getFileInfo().imagePositionPatient;
		Point3DDouble corner0 = new Point3DDouble(pos);
		
		double[] tempPixelLocation = getPatientPixelLocation(max_width - 1,
								0);
		Point3DDouble corner1 = new Point3DDouble(tempPixelLocation[0], 
						tempPixelLocation[1], tempPixelLocation[2]);
		
		tempPixelLocation = getPatientPixelLocation(0,
								max_height - 1);
		Point3DDouble corner3 = new Point3DDouble(tempPixelLocation[0], 
						tempPixelLocation[1], tempPixelLocation[2]);
		
		tempPixelLocation = getPatientPixelLocation(max_width - 1, 
								max_height - 1);
		Point3DDouble corner2 = new Point3DDouble(tempPixelLocation[0], 
						tempPixelLocation[1], tempPixelLocation[2]);
		
		Point3DDouble[] corners = new Point3DDouble[4];
		
		corners[0] = corner0;
		corners[1] = corner1;
		corners[2] = corner2;
		corners[3] = corner3;
		
		return corners;
	}
	
	/**
	 * Returns two intersecion points of the plane in patient coordinates
	 * 
	 * @param cossectionPlanePosition
	 * @param cossectionPlaneNormalVector
	 * @param plane
	 * 
	 * @return
	 */
	public static Point3DDouble[] getPlanePlaneIntersetion(Point3DDouble cossectionPlanePosition, 
			Point3DDouble cossectionPlaneNormalVector, Point3DDouble[] plane)
	{
		// Walks four edges as pairs i and i+1 modulo 4, the last closing from corner 3 to corner
		// 0; the first hit fills result[0], each later hit overwrites result[1], and slots stay
		// null with fewer hits; a plane through a corner hits both adjacent edges at the same
		// point.
		Point3DDouble[] result = new Point3DDouble[2];
		result[0] = null;
		for (int iterator = 0; iterator < plane.length; iterator++)
		{
			Point3DDouble planeSegmentIntersection = getPlaneSegmentIntersection(cossectionPlaneNormalVector,
							cossectionPlanePosition, plane[iterator % 4], plane[(iterator + 1) % 4]);
			if (planeSegmentIntersection != null && result[0] == null)
				result[0] = planeSegmentIntersection;
			else if (planeSegmentIntersection != null && result[0] != null)
				result[1] = planeSegmentIntersection;
		}
		return result;
	}
	
	/**
	 * Point on cross section of frame getCrossectionPointsPatientCoordinates
	 * 
	 * @param frame
	 * @return
	 */
	public Point2DDouble[] getCrossectionPointsFarameCoordinates(Frame frame)
	{
		Point3DDouble[] crossectionPointsPatient = getCrossectionPointsPatientCoordinates(frame);
		return crossPointsOnFrame(crossectionPointsPatient);
	}
	
	/**
	 * Point on cross section of frame getPlanePlaneIntersetion
	 * 
	 * @param plane
	 * @return
	 */
	public Point2DDouble[] getPlanePlaneCrossectionOnFrame(Plane plane)
	{
		Point3DDouble[] crossectionPointsPatient = getPlanePlaneIntersection(plane);
		return crossPointsOnFrame(crossectionPointsPatient);
	}
	
	/**
	 * Cuts the given plane's four edges with this frame's plane, built from the decoded image's
	 * position and this frame's normal.
	 */
	public Point3DDouble[] getPlanePlaneIntersection(Plane plane)
	{
		double[] pos = FileInfo.of(getImagePlus()).imagePositionPatient;

		Point3DDouble pp = new Point3DDouble(pos);
		Point3DDouble nv = getNormalVector();
		
		return getPlanePlaneIntersetion(pp, nv, plane.getCorners());
	}

	/**
	 * Reverses the roles: the slave plane's unbounded plane cuts the four edges of this frame.
	 */
	public Point3DDouble[] getPlaneUlimitedIntersection(Plane slavePlane)
	{
		Point3DDouble[] thisPlane = getCorners1243();
		Point3DDouble nv = slavePlane.getNormalUnitVector();
		return getPlanePlaneIntersetion(slavePlane.getPosition(), nv, thisPlane);
	}
	
	/**
	 * 
	 * @param crossectionPoints
	 * @return null if no intersection
	 */
	private Point2DDouble[] crossPointsOnFrame(Point3DDouble[] crossectionPoints)
	{
		// Maps patient-space hits to millimetres on this frame without projecting them; null only
		// when both hits are missing.
		Point2DDouble[] result = new Point2DDouble[2];
		if (crossectionPoints[0] == null && crossectionPoints[1] == null)
			return null;
		result[0] = getMilimeterPositionOnFrame(crossectionPoints[0], false);
		result[1] = getMilimeterPositionOnFrame(crossectionPoints[1], false);
		return result;
	}
	
	/**
	 * The segment runs from segmentPoint1 and is passed on as that start point plus the vector to
	 * segmentPoint2.
	 */
	public static Point3DDouble getPlaneSegmentIntersection(Point3DDouble normalVector, 
			Point3DDouble planePoint, Point3DDouble segmentPoint1, Point3DDouble segmentPoint2)
	{
		Point3DDouble st = segmentPoint1;

		return getPlaneSegmentIntersection_Vector(normalVector, planePoint, st,
				segmentPoint2.substract(st));
	}
	
	private static Point3DDouble getPlaneSegmentIntersection_Vector(Point3DDouble normalVector, 
			Point3DDouble planePoint, Point3DDouble pointOnLine,
			Point3DDouble lineVector)
	{
		double[] resultTab = new double[3];
		
		// position of the plane crossing along lineVector: ((p - p1) * n) / (a * n)
		double ratio = normalVector.dotProduct(planePoint.substract(pointOnLine))
		/ normalVector.dotProduct(lineVector);

		// Ratios outside 0 to 1 lie beyond the segment ends, a segment parallel to the plane gives
		// an infinite ratio that fails the range test, and one lying in the plane gives 0/0, which
		// is NaN; e.g. plane z = 5 with normal (0,0,1) and segment (0,0,0) to (0,0,10) gives 0.5
		// and the point (0,0,5).
		if (ratio < 0 || ratio > 1
				|| Double.isNaN(ratio))
			return null;
		
		for (int iterator = 0; iterator < resultTab.length; iterator++)
			resultTab[iterator] = pointOnLine.getCoordinte(iterator) + ratio
					* lineVector.getCoordinte(iterator);

		return new Point3DDouble(resultTab);
	}
	
	/**
	 * Returns the pixel spacing of this frame along the row, column and normal directions of the plane
	 * 
	 * @param crossectionPlane
	 * @return
	 */
	public double[] getCrossPixelSpacing(Plane crossectionPlane)
	{
		Point3DDouble direction = crossectionPlane.getRowOrientation();
		double r = getCrossPixelSpacingForSingleDirection(direction);
		
		direction = crossectionPlane.getColOrientation();
		double c = getCrossPixelSpacingForSingleDirection(direction);

		direction = crossectionPlane.getNormalUnitVector();
		double n = getCrossPixelSpacingForSingleDirection(direction);

		return new double[] { r, c, n };
	}

	/**
	 * Divides each frame spacing by the absolute cosine between the direction and that frame axis
	 * and keeps the smallest; a zero cosine becomes 1e-10, so that axis yields a huge value and
	 * never wins. E.g. a direction equal to the row vector returns pixelWidth, and one at 45
	 * degrees with pixelWidth 0.5 gives about 0.707 from the row axis.
	 */
	private double getCrossPixelSpacingForSingleDirection(Point3DDouble direction)
	{
		FileInfo imgInfo = FileInfo.of(getImagePlus());
		double hr = Math.abs(direction.dotProduct(rowOrientation));
		double hc = Math.abs(direction.dotProduct(colOrientation));
		double hnv = Math.abs(direction.dotProduct(getNormalVector()));
		
		if (hr == 0)
			hr = 0.0000000001;
		hr = imgInfo.pixelWidth / hr;
		
		if (hc == 0)
			hc = 0.0000000001;
		hc = imgInfo.pixelHeight / hc;
		
		if (hnv == 0)
			hnv = 0.0000000001;
		hnv = imgInfo.pixelDepth / hnv;
		
		return Math.abs(Math.min(Math.min(hr, hc), hnv));
	}

	/**
	 * Returns a new point, using the decoded image's position as the plane point.
	 */
	private Point3DDouble getProjectedPointOnFrame(Point3DDouble point)
	{
		return getPointProjectionOnPlane(getNormalVector(), 
				FileInfo.of(imagePlus).imagePositionPatientP, point);
	}

	public void projectPointOnFrame(Point3DDouble point)
	{
		Plane.projectPointOnPlane(getNormalVector(), 
				FileInfo.of(imagePlus).imagePositionPatientP, point);
	}

	/**
	 * Uses l = n · (planePoint - point) and returns point + l * n, a new point that lies on the
	 * plane for a unit normal; e.g. n (0,0,1), plane point (0,0,5) and point (1,2,9) give l = -4
	 * and (1,2,5).
	 */
	public static Point3DDouble getPointProjectionOnPlane(Point3DDouble normalVector, 
			Point3DDouble planePoint, Point3DDouble point)
	{
		Point3DDouble result = new Point3DDouble(1, 1, 1);
		
		double l = normalVector.dotProduct(planePoint.substract(point));
		
		for (int iterator = 0; iterator < 3; iterator++)
		{
			double coordinte = point.getCoordinte(iterator);
			result.setCoordinte(iterator, coordinte + l * normalVector.getCoordinte(iterator));
		}
		
		return result;
	}
	
	private double getW(double a, double b, double c, double d)
	{
		return a * d - c * b;
	}
	
	private double getW3x3(double a1, double a2, double a3, 
				double b1, double b2, double b3, double c1, double c2, double c3)
	{
		return a1 * b2 * c3 - a1 * b3 * c2 - a2 * b1 * c3 + a3 * b1 * c2 + a2 * b3 * c1 - a3 * b2 * c1;
	}

	/**
	 * Rounds half sizes, so width 511 gives 255.5, rounded to 256.
	 */
	public Point3DDouble getFrameMiddlePoint()
	{
		int halfW = (int) Math.round(getFileInfo().width / 2.0);
		int halfH = (int) Math.round(getFileInfo().height / 2.0);
		
		return new Point3DDouble(getPatientPixelLocation(halfW, halfH));
	}
	
	/**
	 * Uses width and height themselves, one step past the last pixel index, so the point lies one
	 * pixel spacing beyond the far corner of getCorners1243.
	 */
	public Point3DDouble getFrameMaxPoint()
	{
		int width = getFileInfo().width;
		int height = getFileInfo().height;
		
		return new Point3DDouble(getPatientPixelLocation(width, height));
	}
	
	public synchronized void addMemoryProtectedUser()
	{
		memoryProtectedUsers++;
	}
	
	public synchronized void removeMemoryProtectedUser()
	{
		memoryProtectedUsers--;
	}
	
	public synchronized boolean isMemoryProtected()
	{
		if (memoryProtectedUsers > 0)
			return true;
		return false;
	}
	
	@Override
	public PatternPatient createPatternPatient(int queryRetrieve)
	{
		return getParent().createPatternPatient(queryRetrieve);
	}

	public Instance getInstance()
	{
		return getParent();
	}
	
	public Point3DDouble getPosition()
	{
		return positionPatient;
	}
	
	@Override
	public void addChild(DatasetReader currentReader, PatternPatient pattern)
	{
	}
	
	@Override
	protected String createThumbDescription()
	{
		return null;
	}

	@Override
	public Source getParentSource()
	{
		return getParent().getParentSource();
	}

	@Override
	public String getPopupMenuString(String patientNumberFormatPattern)
	{
		return null;
	}

	@Override
	public PatientDataLevelType getQueryLevel()
	{
		return getParent().getQueryLevel();
	}

	@Override
	public Study getRelatedStudy()
	{
		return getParent().getRelatedStudy();
	}

	@Override
	public PatientDataLevelType getRetrieveLevel()
	{
		return getParent().getRetrieveLevel();
	}

	@Override
	public DicomData getScrollableObject()
	{
		return getParent().getScrollableObject();
	}

	@Override
	public String getToStringPrefix()
	{
		return "\t\t\t\t";
	}

	@Override
	public boolean isValid()
	{
		return getParent() != null;
	}

	/**
	 * Produces e.g. "FR 3" + sep + "[512x512]" + sep + "[insNR:...]" + sep; the parent must be
	 * set.
	 */
	@Override
	public String toString(String sep)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("FR ")
			.append(getIteratedFrameNr())
			.append(sep)
			.append("[").append(getWidth()).append("x")
			.append(getHeight()).append("]").append(sep)
			.append("[insNR:").append(getParent().insNR).append("]")
			.append(sep);
		
		return builder.toString();
	}

	@Override
	protected void updateInfo(DicomData child)
	{
	}

	/**
	 * Width and height report -1 and the frame byte count 0 when no FileInfo is set.
	 */
	public int getHeight()
	{
		if (getFileInfo() == null)
			return -1;
		return getFileInfo().height;
	}
	
	public int getWidth()
	{
		if (getFileInfo() == null)
			return -1;
		return getFileInfo().width;
	}
	
	
	public long getBytesPerFrame()
	{
		if (getFileInfo() == null)
			return 0;
		return getFileInfo().bytesPerFrame;
	}
	
	/**
	 * Synchronized so decode and flip run once per caller; forceUpdate re-decodes and reapplies
	 * stored flips, and isMemProtected registers a holder that must later be removed. When the
	 * parent has no reader, decode leaves imagePlus as it was.
	 */
	@Deprecated
	public synchronized ImagePlus getImagePlus(boolean forceUpdate,
			boolean isMemProtected)
	{
		updateLastAccessedTime();

		if (imagePlus == null || forceUpdate)
		{
			decode();
			applyFlip();
		}

		if (isMemProtected)
		{
			memoryProtectedUsers++;
		}

		return imagePlus;
	}
	
	@Deprecated
	public synchronized ImagePlus getImagePlus(boolean forceUpdate)
	{
		return getImagePlus(forceUpdate, false);
	}
	
	@Deprecated
	public synchronized ImagePlus getImagePlus()
	{
		return getImagePlus(false);
	}

	
	/**
	 * Order matters: read the frame, correct the image's FileInfo for multiframe, paint overlays,
	 * adopt that FileInfo, clear pixelSpacingMode so the next read uses the new FileInfo, then
	 * rebuild side labels; the reader's stream is closed in finally even when a step throws.
	 */
	private void decode()
	{
		Instance ins = getParent();
				
		DicomImageReader imageReader2 = getImageReader();
		
		// Without a reader the frame stays undecoded; the message is logged and, at debug level,
		// the current stack trace too.
		if (imageReader2 == null)
		{
			if (LOGGER.isInfoEnabled())
			{
				String message = String.format(Locale.US, "Null DicomImageReader for Frame [%s] (child of %s: %s)",
						this, getParent().getClass().getSimpleName(), getParent());
				
				LOGGER.info(message);
				
				if (LOGGER.isDebugEnabled())
				{
					StackTraceElement[] buildStack = 
						Thread.currentThread().getStackTrace();
					StringBuilder sb = new StringBuilder();
					sb.append("\nDEBUG STACKTRACE:");
					for (StackTraceElement elem: buildStack)
					{
						sb.append(" ").append(elem).append("\n");
					}
					LOGGER.debug(sb);
				}
			}
			return;
		}

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("will decode frame #" + (iteratedFrameNr + 1) + " [" + (relatedFrameNr + 1) + "] in:"
			+ " guiFrame " + Integer.toHexString(this.hashCode()) + ", ir="
			+ Integer.toHexString(imageReader2.hashCode()) + ", ins="
			+ Integer.toHexString(ins.hashCode()) + ", imagePlus=" + imagePlus);
		
		long startTm = System.currentTimeMillis();
		updateLastAccessedTime();
		try
		{
		imagePlus = imageReader2.getFrame(relatedFrameNr);

		try
		{
			FileInfo fileInfo = FileInfo.of(imagePlus);
			// On failure the error is logged and the image keeps its uncorrected FileInfo.
			FileInfo fileInfo_ = correctFileInfoForMultiframe(fileInfo);
			imagePlus.setFileInfo(fileInfo_);
		}
		catch (Exception e)
		{
			LOGGER.error("Can't correct fileinfo", e);
		}
		
		appendOverlays();
		
		long stopTm = System.currentTimeMillis();
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Decoding time: " + (stopTm - startTm) + " ms");

		setFileInfo(FileInfo.of(imagePlus));
		pixelSpacingMode = null;
		
		setImageSides();
		
		// The modified ImageJ reset a display filter on the processor here; real ImageJ keeps none.
		
		}
		finally
		{
			imageReader2.closeDicomStream();
		}
	}
	
	/**
	 * Asks the parent each time; nothing about overlays is cached here.
	 */
	public boolean hasOverlay()
	{
		Instance instance = getParent();
		List overlays = instance.getOverlayForFrame(relatedFrameNr);
		return overlays.size() > 0;
	}
	
	/**
	 * Overlays are painted into a new blank processor of the frame's size inside overlayImagePlus,
	 * not into the frame's own pixels.
	 */
	protected void appendOverlays()
	{
		Instance instance = getParent();
		List overlays = instance.getOverlayForFrame(relatedFrameNr);
		
		if (overlays.size() > 0)
		{
			overlayImagePlus = imagePlus.createImagePlus();
			
			ImageProcessor processor = imagePlus.getProcessor();
			ImageProcessor createProcessor = processor.createProcessor(
					processor.getWidth(), processor.getHeight());
			overlayImagePlus.setProcessor("Overlays", createProcessor);
			
			for (int i = 0; i < overlays.size(); ++i)
			{
				appendOverlay((OverlayXX) overlays.get(i), overlayImagePlus,
						new int[] { 1, 1, 1 });
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void appendOverlay(OverlayXX overlay, ImagePlus imagePlus,
			int[] color)
	{
		checkOverlayParams(overlay);
		
		int numberOfFrames = overlay.getNumberOfFramesInOverlay();
		// Each image frame draws its own plane frame, counted from Image Frame Origin (absent:
		// frame 1); a plane of one frame is drawn on every frame it applies to.
		int origin = overlay.getImageFrameOrigin() == -1 ? 1 : overlay.getImageFrameOrigin();
		// E.g. origin 3 and relatedFrameNr 4 select plane 2, while relatedFrameNr 1 gives -1 and
		// draws nothing.
		int i = numberOfFrames == 1 ? 0 : relatedFrameNr - (origin - 1);
		
		if (i >= 0 && i < numberOfFrames)
		{
			List whitePoints = overlay.getWhitePoints(i);
			
			for(int w = 0; w < whitePoints.size(); ++w)
			{
				int[] point = (int[]) whitePoints.get(w);
				// Each white point is an int pair of x and y, written into the overlay processor
				// passed in.
				imagePlus.getProcessor().putPixel(point[0],
						point[1],
						0x01010101);
			}
		}
	}
	
	/**
	 * Only one-bit overlays at bit position 0 are accepted; any other value throws a
	 * RuntimeException that leaves decode and getImagePlus.
	 */
	protected void checkOverlayParams(OverlayXX overlay)
	{
		if (overlay.getOverlayBitsAllocated() != 1)
		{
			throw new RuntimeException("Not supported OverlayBitsAllocated: " +
					overlay.getOverlayBitsAllocated());
		}
		if (overlay.getOverlayBitPosition() != 0)
		{
			throw new RuntimeException("Not supported OverlayBitPosition: " +
					overlay.getOverlayBitPosition());
		}
	}

	/**
	 * Closes the streams of the parent's reader, the parent's FileInfo, this frame's FileInfo and
	 * the decoded image's FileInfo, then drops imagePlus when that image has a FileInfo; flip
	 * flags stay, so the next decode reapplies them.
	 */
	public synchronized void free()
	{
		Instance parent = getParent();
		if (parent != null)
		{
			DicomImageReader imageReader = parent.getImageReader();
			if (imageReader != null)
				imageReader.closeDicomStream();

			FileInfo fileInfo = parent.getFileInfo();
			if (fileInfo != null)
				fileInfo.closeDicomStream();
		}
		
		// Refers to this frame's field; the local of the same name above is out of scope here.
		if (fileInfo != null)
			fileInfo.closeDicomStream();
		
		if (imagePlus != null && FileInfo.of(imagePlus) != null)
		{
			FileInfo.of(imagePlus).closeDicomStream();

			imagePlus = null;
		}
	}
	
	
	/**
	 * @return
	 */
	public FileInfo.PixelSpacingCalibrationMode setPixelSpacingCalibrationMode()
	{
		// Returns the cached mode without initialising it, so it can be null before
		// getPixelSpacingCalibrationMode runs.
		return pixelSpacingMode;
	}

	/**
	 * Lazily copies the initial mode from FileInfo; decode resets the cache so the next call reads
	 * the decoded FileInfo.
	 */
	public FileInfo.PixelSpacingCalibrationMode getPixelSpacingCalibrationMode()
	{
		if (pixelSpacingMode == null)
			pixelSpacingMode = getFileInfo().initialPixelSpacingMode;
		return pixelSpacingMode;
	}

	/**
	 * Null means the mode has not yet been read from FileInfo.
	 */
	FileInfo.PixelSpacingCalibrationMode pixelSpacingMode = null;
	
	/**
	 * Cached boolean view of the mode; null until getPixelSpacingCalibrationModeBoolean computes
	 * it.
	 */
	private Boolean pixelSpacingCalibrationModeBoolean;
	/**
	 * 
	 * @return
	 */
	public PixelSpacing setPixelSpacingCalibrationModeBoolean(boolean imagerMode)
	{
		PixelSpacing newPixelSpacing = null;
		
		// true selects imager pixel spacing and false pixel spacing; the spacing for the new mode
		// is taken from the fileInfo field and returned.
		if (imagerMode)
		{
			pixelSpacingMode = FileInfo.PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING;
			newPixelSpacing = fileInfo.imagerPixelSpacing;
		}
		else
		{
			pixelSpacingMode = FileInfo.PixelSpacingCalibrationMode.PIXEL_SPACING;
			newPixelSpacing = fileInfo.pixelSpacing;
		}
		// the cached spacing and flag follow the new mode
		pixelSpacing = null;
		pixelSpacingCalibrationModeBoolean = null;
		
		return newPixelSpacing;
	}
	
	/**
	 * 
	 * @return
	 */
	public boolean getPixelSpacingCalibrationModeBoolean()
	{
		// IMAGER_PIXEL_SPACING maps to true; PIXEL_SPACING, a null mode and any other mode map to
		// false, the last with a warning.
		if (pixelSpacingCalibrationModeBoolean == null)
		{
			if (getPixelSpacingCalibrationMode() == FileInfo.PixelSpacingCalibrationMode.PIXEL_SPACING)
				pixelSpacingCalibrationModeBoolean = false;
			else if (getPixelSpacingCalibrationMode() == FileInfo.PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING)
				pixelSpacingCalibrationModeBoolean = true;
			else if (getPixelSpacingCalibrationMode() == null)
				pixelSpacingCalibrationModeBoolean = false;
			else
			{
				LOGGER.warn("Unknown pixel spacing calibration type (" + getPixelSpacingCalibrationMode() + "). Check FileInfo.PixelSpacingCalibrationMode");
				pixelSpacingCalibrationModeBoolean = false;
			}
		}
		
		return pixelSpacingCalibrationModeBoolean;
	}
	
	/**
	 * Returns PIXEL_SPACING or IMAGER_PIXEL_SPACING when only one is present, BOTH when both are,
	 * and null when neither is.
	 */
	public FileInfo.PixelSpacingCalibrationMode getAvailablePixelSpacingCalibrationModes()
	{
		FileInfo.PixelSpacingCalibrationMode status = null;
		if (getFileInfo().pixelSpacing != null)
		{
			status = FileInfo.PixelSpacingCalibrationMode.PIXEL_SPACING;
		}

		if (getFileInfo().imagerPixelSpacing != null)
		{
			if (status == null)
				status = FileInfo.PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING;
			else
				status = FileInfo.PixelSpacingCalibrationMode.BOTH;
			
		}
		return status;
	}
	
	public boolean isDxFamilyIOD()
	{
		String lModality = getFileInfo().modality;
		// Case-insensitive match against four modality codes; the modality must be non-null.
		if (lModality.equalsIgnoreCase("DX") || lModality.equalsIgnoreCase("CR") || 
				lModality.equalsIgnoreCase("XA") || lModality.equalsIgnoreCase("MG"))
		{
			return true;
		}
		
		return false;
	}
	
	public FileInfo getFileInfo()
	{
		return fileInfo;
	}
	
	/**
	 * @param fileInfo
	 */
	public void setFileInfo(FileInfo fileInfo)
	{
		// Null is accepted but logged with a stack trace to show who set it.
		if (fileInfo == null)
		{
			if (LOGGER.isInfoEnabled())
			{
				LOGGER.info("Setting null fileInfo for frame: " + iteratedFrameNr, new Exception("trace"));
			}
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("", new Exception("DEBUG Thread Stacktrace: "));
			}
		}
		this.fileInfo = fileInfo;
	}
	
	public DicomImageReader getImageReader()
	{
		return getParent().getImageReader();
	}
	
	@Override
	public Frame getFirstFrame()
	{
		return this;
	}
	
	@Override
	public DicomData getMiddleFrame()
	{
		return this;
	}
	
	@Override
	public void iterateAll(MultiTreeMap map, HashSet<String> iteratedBranch,
							HashSet<String> parentLine, Hashtable<String, Instance> iteratedInstances)
	{
		// Needs the full parent chain; the map key joins the sorted keys of patient, study,
		// series, instance and frame, so map order follows the tree.
		Instance instance = getParent();
		Serie serie =  instance.getParent();
		Study study = serie.getParent();
		Patient patient = study.getParent();
		
		StringBuilder key = new StringBuilder();
		key.append(patient.getSortedKey());
		key.append(study.getSortedKey());
		key.append(serie.getSortedKey());
		key.append(instance.getSortedKey());
		key.append(this.getSortedKey());
		map.put(key.toString(), this);
		
		updateLastAccessedTime();
	}
	
	public void updateLastAccessedTime()
	{
		lastAccessedTime = System.currentTimeMillis();
	}

	@Override
	protected void addDicomDirDataElements(DicomDataSet sq, File dicomFile)
			throws OperationNotSupportedException, IOException
	{
	}

	public int getIteratedFrameNr()
	{
		return iteratedFrameNr;
	}
	
	public void setIteratedFrameNr(int frameNumber)
	{
		iteratedFrameNr = frameNumber;
	}
	
	/**
	 * For the row and column direction cosines, picks the axis with the largest magnitude, ties
	 * keeping the lower axis, and labels the sides by its sign. E.g. row (1,0,0) gives left "R"
	 * and right "L", and column (0,1,0) gives top "A" and bottom "P". A FileInfo flagged incorrect
	 * clears the orientation flag and keeps the old labels.
	 */
	protected void setImageSides()
	{
		if (getFileInfo() == null)
			return;
			
		double[] imageOrientationPatient = getFileInfo().imageOrientationPatient;
		
		if (getFileInfo().isImageOrientationIncorrect())
		{
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Missing or unsupported ImageOrientation tag content");

			setImageOrientationSet(false);
			return;
		}

		int id1 = -1;
		int id2 = -1;
		// Starting below any absolute value makes the first axis always win before comparisons.
		double md1 = -10;
		double md2 = -10;

		for (int iterator = 0; iterator < 3; iterator++)
		{
			double dv = Math.abs(imageOrientationPatient[iterator]);

			if (dv > md1)
			{
				md1 = dv;
				id1 = iterator;
			}

			dv = Math.abs(imageOrientationPatient[iterator + 3]);

			if (dv > md2)
			{
				md2 = dv;
				id2 = iterator;
			}

		}
		
		switch (id1)
		{
			case 0: // x axes
				if (imageOrientationPatient[0] > 0)
				{
					setImageSidesDescription(DescriptionIndex.LEFT, "R", false);
					setImageSidesDescription(DescriptionIndex.RIGHT, "L", false);
				}
				else
				{
					setImageSidesDescription(DescriptionIndex.LEFT, "L", false);
					setImageSidesDescription(DescriptionIndex.RIGHT, "R", false);
				}
				break;
			case 1: // y axes
				if (imageOrientationPatient[1] > 0)
				{
					setImageSidesDescription(DescriptionIndex.LEFT, "A", false);
					setImageSidesDescription(DescriptionIndex.RIGHT, "P", false);
				}
				else
				{
					setImageSidesDescription(DescriptionIndex.LEFT, "P", false);
					setImageSidesDescription(DescriptionIndex.RIGHT, "A", false);
				}

				break;
			case 2: // z axes
				if (imageOrientationPatient[2] > 0)
				{
					setImageSidesDescription(DescriptionIndex.LEFT, "I", false);
					setImageSidesDescription(DescriptionIndex.RIGHT, "S", false);
				}
				else
				{
					setImageSidesDescription(DescriptionIndex.LEFT, "S", false);
					setImageSidesDescription(DescriptionIndex.RIGHT, "I", false);
				}

				break;
		}
		
		switch (id2)
		{
			case 0: // x axes
				if (imageOrientationPatient[3] > 0)
				{
					setImageSidesDescription(DescriptionIndex.TOP, "R", false);
					setImageSidesDescription(DescriptionIndex.BOTTOM, "L", false);
				}
				else
				{
					setImageSidesDescription(DescriptionIndex.TOP, "L", false);
					setImageSidesDescription(DescriptionIndex.BOTTOM, "R", false);
				}
				break;
			case 1:  // y axes
				if (imageOrientationPatient[4] > 0)
				{
					setImageSidesDescription(DescriptionIndex.TOP, "A", false);
					setImageSidesDescription(DescriptionIndex.BOTTOM, "P", false);
				}
				else
				{
					setImageSidesDescription(DescriptionIndex.TOP, "P", false);
					setImageSidesDescription(DescriptionIndex.BOTTOM, "A", false);
				}

				break;
			case 2: // z axes
				if (imageOrientationPatient[5] > 0)
				{
					setImageSidesDescription(DescriptionIndex.TOP, "I", false);
					setImageSidesDescription(DescriptionIndex.BOTTOM, "S", false);
				}
				else
				{
					setImageSidesDescription(DescriptionIndex.TOP, "S", false);
					setImageSidesDescription(DescriptionIndex.BOTTOM, "I", false);
				}
				break;
		}
		
		setImageOrientationSet(true);
	}

	/**
	 * With rotation, the index is mapped through getRotatedSideIndex first; a negative result
	 * writes nothing.
	 */
	protected void setImageSidesDescription(int sideIndex, String descr, boolean withRotation)
	{
		int dsi = withRotation ? getRotatedSideIndex(sideIndex) : sideIndex;
		if (dsi < 0)
			return;
		
		imageSidesDescriptions[dsi] = descr;
	}
	
	/**
	 * Defaults to the rotated index, which with the fixed angle 0 is the same index.
	 */
	public String getImageSidesDescription(int sideIndex)
	{
		return getImageSidesDescription(sideIndex, true);
	}
	
	public String getImageSidesDescription(int sideIndex, boolean withRotation)
	{
		int dsi = withRotation ? getRotatedSideIndex(sideIndex) : sideIndex;
		if (dsi < 0)
			return null;
		
		return imageSidesDescriptions[dsi];
	}
	
	
	/**
	 * Decode yields unflipped pixels and labels rebuilt from orientation, so stored flips are
	 * replayed here, horizontal then vertical, to keep pixels and labels in step.
	 */
	private void applyFlip()
	{
		if (flipHorizontal)
			applyHorizontalFlip();
		if (flipVertical)
			applyVerticalFlip();
	}
	
	/**
	 * Toggles the stored state and flips the current pixels right away; before decoding only the
	 * state changes, and the flip is applied on the next decode.
	 */
	public void flipHorizontalImage()
	{
		flipHorizontal = !flipHorizontal;
		applyHorizontalFlip();
	}
	
	private void applyHorizontalFlip()
	{
		if (imagePlus == null)
			return;
		
		imagePlus.getProcessor().flipHorizontal();
		// Left and right labels swap only while orientation is known, matching the mirrored
		// pixels.
		if (hasImageOrientation)
		{
			String leftDescription = getImageSidesDescription(DescriptionIndex.LEFT, false);
			String rightDescription = getImageSidesDescription(DescriptionIndex.RIGHT, false);
			
			setImageSidesDescription(DescriptionIndex.RIGHT, leftDescription, false);
			setImageSidesDescription(DescriptionIndex.LEFT, rightDescription, false);
		}
	}
	
	public void flipVerticalImage()
	{
		flipVertical = !flipVertical;
		applyVerticalFlip();
	}
	
	private void applyVerticalFlip()
	{
		if (imagePlus == null)
			return;
		
		imagePlus.getProcessor().flipVertical();
		if (hasImageOrientation)
		{
			String topDescription = getImageSidesDescription(DescriptionIndex.TOP, false);
			String bottomDescription = getImageSidesDescription(DescriptionIndex.BOTTOM, false);
			
			setImageSidesDescription(DescriptionIndex.TOP, bottomDescription, false);
			setImageSidesDescription(DescriptionIndex.BOTTOM, topDescription, false);
		}
	}

	/**
	 * The angle is fixed at 0, so every index maps to itself.
	 */
	protected int getRotatedSideIndex(int sideIndex)
	{
		final double rotationAngle = 0;
		return getRotatedSideIndex(sideIndex, rotationAngle);
	}
	
	/**
	 * Maps a radian angle to whole quarter turns; e.g. TOP 0 at PI/2 gives 1 (LEFT), and RIGHT 3
	 * at PI gives 5 % 4 = 1. Negative angles give -1, and angles above 2 PI give -1 % 4, which in
	 * Java is -1.
	 */
	protected int getRotatedSideIndex(int sideIndex, double rotationAngle)
	{
		if (rotationAngle < 0)
			return -1;
		
		int rotatedSideIndex = -1;
		
		if (rotationAngle <= Math.PI / 4)
			rotatedSideIndex = sideIndex;
		else if (rotationAngle <= Math.PI * 3 / 4)
			rotatedSideIndex = sideIndex + 1; 
		else if (rotationAngle <= Math.PI * 5 / 4)
			rotatedSideIndex = sideIndex + 2;
		else if (rotationAngle <= Math.PI * 7 / 4)
			rotatedSideIndex = sideIndex + 3;
		else if (rotationAngle <= Math.PI * 8 / 4)
			rotatedSideIndex = sideIndex + 4;
		else
			rotatedSideIndex = -1;
		
		return rotatedSideIndex % 4;
	}

	protected void setImageOrientationSet(boolean isSet)
	{
		hasImageOrientation = isSet;
	}
	
	/**
	 * Returns a new array, row values then column values, or null when either vector is null.
	 */
	public double[] getImageOrientation()
	{
		if (rowOrientation == null || colOrientation == null)
		{
			if (LOGGER.isInfoEnabled())
				LOGGER.info("null ImageOrientation");
			return null;
		}
		
		double[] tab = new double[6];
		tab[0] = rowOrientation.x;
		tab[1] = rowOrientation.y;
		tab[2] = rowOrientation.z;
		
		tab[3] = colOrientation.x;
		tab[4] = colOrientation.y;
		tab[5] = colOrientation.z;
		
		return tab;
	}

	/**
	 * With applyOnlyToNonProtected, a frame that has protected users keeps its image.
	 */
	@Override
	public synchronized void freeMemory(boolean applyOnlyToNonProtected)
	{
		if (applyOnlyToNonProtected && isMemoryProtected())
			return;
		free();
	}

	@Override
	public Study getParentStudy()
	{
		// Walks instance, series and study; each parent must be set.
		return getParent().getParent().getParent();
	}

	@Override
	protected Hashtable<Integer, String> getSearchPatternDefault()
	{
		return new Hashtable<Integer, String>();
	}
	

	public boolean isDecoded(ThumbsOrFramesMode framesMode)
	{
		// ignore mode
		return imagePlus != null;
	}
	
	/**
	 * The regex matches one literal backslash; e.g. "1.5\-2\3" gives {1.5, -2, 3}. Any number
	 * format error returns the default, and the result length follows the field count, not the
	 * default's length.
	 */
	protected double[] parseGeneralVector(String strVector, double[] defaultValue)
	{
		try
		{
			String[] splittedString = strVector.split("\\\\");
			double[] tab = new double[splittedString.length];
			
			for (int iterator = 0; iterator < splittedString.length; iterator++)
			{
				tab[iterator] = Double.parseDouble(splittedString[iterator]);
			}
			
			return tab;
		}
		catch (NumberFormatException e)
		{
			LOGGER.error("Can't parse string: " + strVector + " to vector ", e);
		}
		return defaultValue;
	}
	
	/**
	 * 
	 * @param parseable
	 * @param tag - start tag
	 * @param secondTag - end tag
	 * @return
	 */
	public static String parse(String parseable, String tag, String secondTag)
	{
		// Returns the trimmed text after the first tag up to the next secondTag, both treated as
		// regexes; e.g. "a <b> c </b>" with "<b>" and "</b>" gives "c". A missing tag or null
		// input returns null.
		try
		{
			String[] split = parseable.split(tag);
			split = split[1].split(secondTag);
			return split[0].trim();
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	public String getFrameAcqDateTimeStr()
	{
		return frameAcqDateTimeStr;
	}

	public String getExposureTimeInmsStr()
	{
		return exposureTimeInmsStr;
	}

	public String getExposureInmAsStr()
	{
		return exposureInmAsStr;
	}

	public String getxRayTubeCurrentInmAStr()
	{
		return xRayTubeCurrentInmAStr;
	}

	public int getInStackPositionNumber()
	{
		return inStackPositionNumber;
	}

	public String getStackID()
	{
		return stackID;
	}

	/**
	 * Lazily reads spacing from FileInfo for the current mode; the cache is cleared whenever the
	 * mode is set.
	 */
	public PixelSpacing getPixelSpacing()
	{
		if (pixelSpacing == null)
		{
			FileInfo.PixelSpacingCalibrationMode pixelSpacingCalibrationMode = getPixelSpacingCalibrationMode();
			pixelSpacing = getFileInfo().getPixelSpacing(pixelSpacingCalibrationMode );
		}
		return pixelSpacing;
	}

	public ImagePlus getOverlayImagePlus()
	{
		return overlayImagePlus;
	}

	public void setOverlayImagePlus(ImagePlus overlayImagePlus)
	{
		this.overlayImagePlus = overlayImagePlus;
	}

	public long getLastAccessedTime()
	{
		return lastAccessedTime;
	}
	
	@Override
	public int fillFramesSortedByAccessTime(MultiTreeMap<Long, DicomData> map )
	{
		if (!isDecoded(ThumbsOrFramesMode.FramesMode))
			return 0;
		
		map.put(getLastAccessedTime(), this);
		return 1;
	}

	public boolean isImageOrientationSet()
	{
		return hasImageOrientation;
	}

	public double getFrameTime()
	{
		return frameTime;
	}
	
	/**
	 * Needs both direction vectors non-zero and a known position.
	 */
	public boolean isSpaceDefined()
	{
		if (hasOrientation())
		{
			if (getPosition() == null)
				return false;
			return true;
		}
		return false;
	}

	/**
	 * A zero vector is the initial value, so it counts as no orientation.
	 */
	private boolean hasOrientation()
	{
		return colOrientation != null
				&& !colOrientation.equals(new Point3DDouble(0, 0, 0))
				&& rowOrientation != null
				&& !rowOrientation.equals(new Point3DDouble(0, 0, 0));
	}

	/**
	 * Returns the field as is, without decoding or refreshing the access time.
	 */
	public ImagePlus getImagePlusPureGetter()
	{
		return imagePlus;
	}

	public boolean isFlipHorizontal()
	{
		return flipHorizontal;
	}

	public boolean isFlipVertical()
	{
		return flipVertical;
	}

	@Deprecated
	private Frame debugGuiFrame;

	@Deprecated
	public void setDebugGuiFrame(Frame debugGuiFrame)
	{
		this.debugGuiFrame = debugGuiFrame;
	}

	@Deprecated
	public Frame getDebugGuiFrame()
	{
		return debugGuiFrame;
	}

	public List<UltrasoundRegion> getUltrasoundRegions()
	{
		return ultrasoundRegions;
	}
}
