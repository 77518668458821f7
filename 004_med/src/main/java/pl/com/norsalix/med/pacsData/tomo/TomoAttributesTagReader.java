/*
 * Builds TomoAttributes from a dataset reader and returns null when none of the six tags are
 * present, so callers can tell an image with no tomo data from one with partial attributes.
 */
package pl.com.norsalix.med.pacsData.tomo;

import pl.com.norsalix.med.dicomReader.DatasetReader;

public class TomoAttributesTagReader {

 
  public static TomoAttributes createTomoAttributes(DatasetReader r){
    String tomoLayerHeight = r.getStringValueForElement(0x181460, null);
    String tomoAngle = r.getStringValueForElement(0x181470, null);
    String tomoTime = r.getStringValueForElement(0x181480, null);
    String tomoType = r.getStringValueForElement(0x181490, null);
    int numberOfTomosynthesisSourceImages = r.getIntValueForElement(0x181495, -1);
    String tomoClass = r.getStringValueForElement(0x181491, null);

    // Returns null only when every value is at its default; a single present value, such as an
    // angle alone, yields an object with the other strings null and the count -1.
    if(tomoLayerHeight == null && tomoAngle == null && tomoType == null 
        && tomoTime == null && numberOfTomosynthesisSourceImages == -1 && tomoClass == null)
      return null;
    
    return new TomoAttributes(tomoLayerHeight, tomoAngle, tomoTime, tomoType, numberOfTomosynthesisSourceImages, tomoClass);
  }

  
}
