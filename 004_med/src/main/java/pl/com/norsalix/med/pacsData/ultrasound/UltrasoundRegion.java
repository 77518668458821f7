/*
 * Reads one ultrasound calibration region from a DICOM dataset at construction: its flags, pixel
 * bounding box, unit codes turned into readable labels, and per-axis deltas. Only the flags, units
 * and deltas are exposed to JSON; the bounds are used only by regionContainsPoint to test whether
 * a point falls inside.
 */
package pl.com.norsalix.med.pacsData.ultrasound;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataSet;

public class UltrasoundRegion implements Serializable {
  private static final long serialVersionUID = -6665744434863227510L;
  private int regionFlags;
  /**
   * The bounds are inclusive pixel coordinates, with the min corner at (X0, Y0) and the max corner
   * at (X1, Y1).
   */
  private int regionLocationMinX0;
  private int regionLocationMinY0;
  private int regionLocationMaxX1;
  private int regionLocationMaxY1;
  private String physicalUnitsXDirection;
  private String physicalUnitsYDirection;
  private double physicalDeltaX;
  private double physicalDeltaY;
  
  public UltrasoundRegion(DicomDataSet ds){
    regionFlags = ds.getIntValueForElement(0x186016);
    regionLocationMinX0 = ds.getIntValueForElement(0x186018);
    regionLocationMinY0 = ds.getIntValueForElement(0x18601a);
    regionLocationMaxX1 = ds.getIntValueForElement(0x18601c);
    regionLocationMaxY1 = ds.getIntValueForElement(0x18601e);
    physicalUnitsXDirection = units(ds.getIntValueForElement(0x186024));
    physicalUnitsYDirection = units(ds.getIntValueForElement(0x186026));
    physicalDeltaX = ds.getDoubleValueForElement(0x18602c);
    physicalDeltaY = ds.getDoubleValueForElement(0x18602e);
  }
  /**
   * Maps unit codes 0 to 12 to labels; any other code, such as 13 or -1, gives an empty string
   * rather than failing.
   */
  private String units(int valueForElement) {
    switch (valueForElement) {
    case 0:
      return "None or not applicable";
    case 1:
      return "Percent";
    case 2:
      return "dB";
    case 3:
      return "cm";
    case 4:
      return "seconds";
    case 5:
      return "hertz(seconds-1)";
    case 6:
      return "dB/seconds";
    case 7:
      return "cm/sec";
    case 8:
      return "cm2";
    case 9:
      return "cm2/sec";
    case 10:
      return "cm3";
    case 11:
      return "cm3/sec";
    case 12:
      return "degrees";
      
      default:
        break;
    }
    return "";
  }
  @JsonProperty
  public int getRegionFlags() {
    return regionFlags;
  }
  
  @JsonProperty
  public String getPhysicalUnitsXDirection() {
    return physicalUnitsXDirection;
  }
  
  @JsonProperty
  public String getPhysicalUnitsYDirection() {
    return physicalUnitsYDirection;
  }
  
  @JsonProperty
  public double getPhysicalDeltaX() {
    return physicalDeltaX;
  }
  
  @JsonProperty
  public double getPhysicalDeltaY() {
    return physicalDeltaY;
  }
  /**
   * Every edge is inclusive: for a region spanning 10 to 20 on both axes, (20, 10) is inside and
   * (20.5, 10) is not. A box whose min exceeds its max contains no point.
   */
  public boolean regionContainsPoint(double px, double py) {
    return regionLocationMinX0 <= px && regionLocationMinY0 <= py && regionLocationMaxX1 >= px && regionLocationMaxY1 >= py;
  }

}
