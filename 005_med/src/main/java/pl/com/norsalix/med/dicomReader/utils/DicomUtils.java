/*
 * Shared DICOM helpers used across the reader. They provide fixed date and time formats, a lazily
 * built map from UID values to dcm4che2 constant names, and VR codes packed as two-letter integers
 * with maximum value lengths. They also turn tag text given as "(gggg,eeee)", a decimal number or
 * a dcm4che2 tag name into an int tag, plus small string helpers.
 */
package pl.com.norsalix.med.dicomReader.utils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;
import pl.com.norsalix.med.utils.Base34ToBase10Converter_Long;
import pl.com.norsalix.med.utils.Converter;

public class DicomUtils {

    /**
     * When debug logging is on, parseTagString also runs a round-trip check that can throw.
     */
    private static final Logger logger = LoggerFactory.getLogger(DicomUtils.class);

    public final static VrDictionary vrDict = new VrDictionary();

    /**
     * These formatters are shared static instances; SimpleDateFormat keeps parse state, so
     * concurrent callers need their own synchronization.
     */
    public static final SimpleDateFormat DICOM_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    public static final SimpleDateFormat dicomTimeFormat = new SimpleDateFormat("HHmmss"); 
    public static final SimpleDateFormat studySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat DICOM_DATE_OUTPUT = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat DICOM_TIME_SDF = new SimpleDateFormat("yyyyMMddHHmmss"); 
    
    public static String createTagInfo(int tag) {
        return Converter.int2hex(tag) + " - " + DicomDataElement.dcmObject.nameOf(tag);
    }

    public static String getNameForUID(String uid) {
        return getUIDToNameMap().get(uid);
    }

    /**
     * Cache filled on the first call to getUIDToNameMap and reused after that.
     */
    public static HashMap<String, String> uidToNameMap = null;

    /**
     * Reads every public field name of dcm4che2's UID class and asks UID.forName for its value,
     * mapping value to name. Names that throw are skipped, so getNameForUID returns null for a UID
     * with no constant.
     */
    public static HashMap<String, String> getUIDToNameMap() {
        if (uidToNameMap == null) {
            uidToNameMap = new HashMap<String, String>();
            Field[] fields = UID.class.getFields();
            for (Field f : fields) {
                String name = f.getName();
                try {
                    String uid = UID.forName(name);
                    uidToNameMap.put(uid, name);
                } catch (Exception ex) {
                }
            }
        }
        return uidToNameMap;
    }

    /**
     * Each VR code packs two ASCII letters into one int with the first letter in the high byte: AE
     * is 0x41 << 8 | 0x45 = 0x4145. AUTO is -1, outside any letter pair.
     */
    public static class VRs {
        public static final int AE = ('A' << 8) | 'E';
        public static final int AS = ('A' << 8) | 'S';
        public static final int AT = ('A' << 8) | 'T';
        public static final int CS = ('C' << 8) | 'S';
        public static final int DA = ('D' << 8) | 'A';
        public static final int DS = ('D' << 8) | 'S';
        public static final int DT = ('D' << 8) | 'T';
        public static final int FD = ('F' << 8) | 'D';
        public static final int FL = ('F' << 8) | 'L';
        public static final int IS = ('I' << 8) | 'S';
        public static final int LO = ('L' << 8) | 'O';
        public static final int LT = ('L' << 8) | 'T';
        public static final int OF = ('O' << 8) | 'F';
        public static final int PN = ('P' << 8) | 'N';
        public static final int SH = ('S' << 8) | 'H';
        public static final int SL = ('S' << 8) | 'L';
        public static final int SS = ('S' << 8) | 'S';
        public static final int ST = ('S' << 8) | 'T';
        public static final int TM = ('T' << 8) | 'M';
        public static final int UI = ('U' << 8) | 'I';
        public static final int UL = ('U' << 8) | 'L';
        public static final int US = ('U' << 8) | 'S';
        public static final int UT = ('U' << 8) | 'T';
        public static final int OB = ('O' << 8) | 'B';
        public static final int OW = ('O' << 8) | 'W';
        public static final int SQ = ('S' << 8) | 'Q';
        public static final int UN = ('U' << 8) | 'N';
        public static final int QQ = ('?' << 8) | '?';
        public static final int AUTO = -1;
        public static final int IMPLICIT_VR = ('-' << 8) | '-';

        @SuppressWarnings("fallthrough")
		public static int getMaxLen(int vr) {
            switch (vr) {
                case US:
                    return 2;
                case SS:
                    return 2;
                case AS:
                    return 4;
                case AT:
                    return 4;
                case SL:
                    return 4;
                case UL:
                    return 4;
                case FL:
                    return 4;
                case FD:
                    return 8;
                case DA:
                    return 8;
                case TM:
                    return 16;
                case DT:
                    return 26;
                case QQ:
                case UN:
                case SQ:
                case OW:
                case OB:
                    return Integer.MAX_VALUE;
                case OF:
                    return Integer.MAX_VALUE;
                case LT:
                    return 10240;
                case UT:
                    return Integer.MAX_VALUE;
                case ST:
                    return 1024;
                case DS:
                    return 16;
                case IS:
                    return 12;
                case SH:
                    return 16;
                case AE:
                    return 16;
                case CS:
                    return 16;
                case LO:
                    return 64;
                case PN:
                    return 64;
                case UI:
                    return 64;
            }
            return Integer.MAX_VALUE;
        }
    }

     
    /**
     * Tag text in parentheses is read as hex; anything else is tried as a decimal int and then as
     * a dcm4che2 tag name.
     */
    public static int parseTagString(String tagStr) {
        int tag = -1;
         

        tagStr = tagStr.trim();

        int p1 = tagStr.indexOf('(');
        int p2 = tagStr.indexOf(',');
        int p3 = tagStr.indexOf(')');

        // The bracketed form needs '(' before ',' before ')'; text like "0040,A123" without
        // brackets falls through to the decimal and name path.
        boolean comaFormat = (-1 < p1 && p1 < p2 && p2 < p3); // (0040,0001) or (0040, 0001)
        if (comaFormat) {

            String hexStr = tagStr.substring(p1 + 1, p3);
            // For "(0040, A123)" the text between the brackets is "0040, A123", and removing
            // brackets, commas and spaces leaves "0040A123".
            hexStr = hexStr.replaceAll("[\\(\\,\\) ]", "");
            String decStr = null;

            int res = -1;
            try {
                decStr = Base34ToBase10Converter_Long.convert(hexStr, 16);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Unable to convert hex to dec (hexStr=" + hexStr + ")");
            }
            try {
                // Parsing as long and then casting lets groups above 7FFF wrap to negative ints:
                // "FFFEE0DD" gives 4294893789, which becomes -73507.
                res = (int) Long.parseLong(decStr);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Unable to parse decStr to int in hexMode (, hexStr=" + hexStr + ", decStr=" + decStr + ")");
            }
            if (logger.isDebugEnabled()) {
                String verifyString = Converter.int2hex(res);
                // Comparison ignores case, so lowercase hex input passes the check when
                // Converter.int2hex returns the same digits.
                if (!hexStr.equalsIgnoreCase(verifyString)) {
                    throw new IllegalArgumentException("Conversion verification error: hexStr=" + hexStr + ", verifyString=" + verifyString + ")");
                }
            }

            return res;
        } else {
            try {
                tag = Integer.parseInt(tagStr); // e.g. 4194306
            } catch (Exception ex) {
                // Reached for any text that is not a plain int, for example a dcm4che2 tag name.
                tag = Tag.forName(tagStr); // tag name, e.g. Rows
            }
            return tag;
        }
    }

    /**
     * Appends padChar until the length reaches minLength: padEnd("AB", 4, ' ') gives "AB  ". A
     * longer string is returned as it is, and null throws.
     */
    public static String padEnd(String string, int minLength, char padChar) {
    checkNotNull(string);
    if (string.length() >= minLength) {
      return string;
    }
    StringBuilder sb = new StringBuilder(minLength);
    sb.append(string);
    for (int i = string.length(); i < minLength; i++) {
      sb.append(padChar);
    }
    return sb.toString();
  }
    
    /**
     * Returns the argument so the call can be used inline.
     */
    public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

}
