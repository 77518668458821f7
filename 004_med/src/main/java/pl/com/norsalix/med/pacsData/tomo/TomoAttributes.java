/*
 * Serializable, JSON-annotated value object for tomosynthesis attributes read from a DICOM
 * dataset, keeping strings as read and the source-image count as an int. TomoAttributesTagReader
 * fills it through the full constructor, while the no-argument constructor and setters allow it to
 * be built empty and filled field by field.
 */
package pl.com.norsalix.med.pacsData.tomo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class TomoAttributes implements Serializable {
  private static final long serialVersionUID = -984954517819086685L;
  
  @JsonProperty
  String tomoLayerHeight;
  @JsonProperty
  String tomoAngle;
  @JsonProperty
  String tomoTime;
  @JsonProperty
  String tomoType;
  @JsonProperty
  String tomoClass;
  /**
   * The tag reader stores -1 here when the value is absent, so -1 means not present rather than
   * zero images.
   */
  @JsonProperty
  int numberOfTomosynthesisSourceImages;
  
  /**
   * The parameter order differs from the field order: tomoClass comes last, after the image count.
   */
  public TomoAttributes(String tomoLayerHeight, String tomoAngle,
      String tomoTime, String tomoType, int numberOfTomosynthesisSourceImages, 
      String tomoClass) {
    this.tomoLayerHeight = tomoLayerHeight;
    this.tomoAngle = tomoAngle;
    this.tomoTime = tomoTime;
    this.tomoType = tomoType;
    this.tomoClass = tomoClass;
    this.numberOfTomosynthesisSourceImages = numberOfTomosynthesisSourceImages;
  }

  public TomoAttributes() {
  }

  public String getTomoClass() {
    return tomoClass;
  }

  public void setTomoClass(String tomoClass) {
    this.tomoClass = tomoClass;
  }

  public String getTomoLayerHeight() {
    return tomoLayerHeight;
  }

  public void setTomoLayerHeight(String tomoLayerHeight) {
    this.tomoLayerHeight = tomoLayerHeight;
  }

  public String getTomoAngle() {
    return tomoAngle;
  }

  public void setTomoAngle(String tomoAngle) {
    this.tomoAngle = tomoAngle;
  }

  public String getTomoTime() {
    return tomoTime;
  }

  public void setTomoTime(String tomoTime) {
    this.tomoTime = tomoTime;
  }

  public String getTomoType() {
    return tomoType;
  }

  public void setTomoType(String tomoType) {
    this.tomoType = tomoType;
  }

  public int getNumberOfTomosynthesisSourceImages() {
    return numberOfTomosynthesisSourceImages;
  }

  public void setNumberOfTomosynthesisSourceImages(
      int numberOfTomosynthesisSourceImages) {
    this.numberOfTomosynthesisSourceImages = numberOfTomosynthesisSourceImages;
  }
  
}
