package pl.com.norsalix.med.dicomReader.dicomelement;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A table which maps DICOM tag codes into human readable names.
 * The data is loaded once from dictionary.json
 *
 */
public class DicomDictionary {

  /** Maps DICOM Tag codes into readable names */
  private static final HashMap<String, String> tagToName = new HashMap<>();
  private static final Character[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  static {
    ObjectMapper objectMapper = new ObjectMapper();
    // On any read or parse failure the trace is printed and the map stays empty, so every lookup
    // then returns null.
    try {
      tagToName.putAll(objectMapper.readValue(
          DicomDictionary.class.getClassLoader().getResource("dictionary.json"), HashMap.class));
    } catch (JsonParseException e) {
      e.printStackTrace();
    } catch (JsonMappingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Converts a string produced by {@link #getTag(int)} to a tag (an integer)
   * @param tag A tag string, for example (0010,0050)
   * @return Group and Element (the tag encoded into an integer)
   */
  public static int getTag(String tag) {
    List<Character> hexDigitsList = Arrays.asList(HEX_DIGITS);
    StringBuffer stringBuffer = new StringBuffer();
    // Only uppercase hex digits are kept, so "(0010,0050)" becomes "00100050" and lowercase
    // letters are dropped; no digits, or more than eight, makes parseUnsignedInt throw
    // NumberFormatException.
    for(char character : tag.toCharArray()) {
      if(hexDigitsList.contains(character)) {
        stringBuffer.append(character);
      }
    }
    // groups above 7FFF (e.g. FFFE) set the sign bit
    return Integer.parseUnsignedInt(stringBuffer.toString(), 16);
  }

  /**
   * Converts an integer contain tag number to a string, returns a string in form of (dddd,dddd) where d is hexadecimal digit,
   * or null if the tag isn't known by the DICOM dictionary.
   * @param tag a tag number
   * @return a tag string
   */
  public static String getTag(int tag) {
    String tagString = intToString(tag);
    return tagToName.containsKey(tagString) ? tagString : null;
  }

  /**
   * Returns a human readable name associated to the tag, or null if the tag
   * isn't known by the DICOM dictionary.
   */
  public static String getName(int tag) {
    return getName(intToString(tag));
  }

  /**
   * Returns a human readable name associated to a tag. The tag must be in
   * form (ffff,ffff) where f is a hexadecimal digit.
   */
  public static String getName(String tag) {
    // The match is exact, so keys need the uppercase form intToString produces.
    return tagToName.get(tag);
  }

  /**
   * Returns a set containing all known tags. The set can be used to retrieve the
   * tags and names.
   */
  public static Set<String> tags() {
    // This is the live key view of the shared static map; removing from it removes dictionary
    // entries for every caller.
    return tagToName.keySet();
  }

  /**
   * Returns a collection of tag names.
   */
  public static Collection<String> names() {
    return tagToName.values();
  }

  private static String intToString(int tag) {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append('(');
    // The arithmetic shift copies the sign bit for groups above 7FFF, but shortToHex reads only
    // the low 16 bits, so 0xFFFEE000 still gives "(FFFE,E000)".
    stringBuffer.append(shortToHex(tag >> 16));
    stringBuffer.append(',');
    stringBuffer.append(shortToHex(tag));
    stringBuffer.append(')');
    return stringBuffer.toString();
  }

  private static String shortToHex(int val) {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(HEX_DIGITS[(val >> 12) & 0xf]);
    stringBuffer.append(HEX_DIGITS[(val >> 8) & 0xf]);
    stringBuffer.append(HEX_DIGITS[(val >>4) & 0xf]);
    stringBuffer.append(HEX_DIGITS[val & 0xf]);
    return stringBuffer.toString();
  }
}
