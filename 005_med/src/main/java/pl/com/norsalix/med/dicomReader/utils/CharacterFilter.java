/*
 * Replaces characters that XML 1.0 does not allow with "_". A static flag, set through configure
 * or setCorrectionOn and false until then, decides whether the config-dependent methods change
 * their input. correctCharactersIllegalInXml filters whenever its byte argument is non-null. Legal
 * characters are scanned one code point at a time, so surrogate pairs are kept whole.
 */
package pl.com.norsalix.med.dicomReader.utils;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dcm4che2.data.VR;

import pl.com.norsalix.exhibeon.configuration.jaxb.CharactersForbiddenInXMLConfigType;

public class CharacterFilter {

    private static final byte replacement = "_".getBytes()[0];
    public static final String replacementStr = "_";

    /**
     * Shared by all callers; while it is false, both config-dependent methods return their input
     * untouched.
     */
    private static boolean correctionOn = false;

    private static final Logger logger = Logger.getLogger(CharacterFilter.class);

    // 10FFFF is last character in Unicode and it is legal in XML
    private static boolean illegalCharacterInt(int b) {
        boolean res = true;
        if ((b == 0x9) || (b == 0xA) || (b == 0xD) ||
                ((b >= 0x20) && (b <= 0xD7FF)) ||
                ((b >= 0xE000) && (b <= 0xFFFD)) ||
                ((b >= 0x10000) && (b <= 0x10FFFF))) {
            res = false;
        }
        return res;

        /* Legend:
         *    #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
         */
    }

    public static boolean isTextVr(VR vr) {
        // Only LT, ST, LO and UT count as text here; PN, SH and UI return false.
        if (vr == VR.LT || vr == VR.ST || vr == VR.LO || vr == VR.UT) {
            return true;
        }
        return false;
    }

    /**
     * The byte argument is only checked for null; the result is always encoded from the filtered
     * tagValStr using the platform default charset.
     */
    public static byte[] correctCharactersIllegalInXml(String tagValStr, byte[] tagBytes) {
        if (tagBytes == null) {
            return null;
        }
        ArrayList<Integer> illegalCharsIndexes = new ArrayList<Integer>();

        for (int i = 0; i < tagValStr.length(); i++) {
            int codePoint = Character.codePointAt(tagValStr, i);
            if (illegalCharacterInt(codePoint)) {
                illegalCharsIndexes.add(new Integer(i));
            }
            // Adding charCount - 1 skips the low half of a surrogate pair, so a legal
            // supplementary character is checked once. A lone surrogate is itself illegal and is
            // replaced.
            i += Character.charCount(codePoint) - 1;
        }
        StringBuilder sb = new StringBuilder(tagValStr);

        for (int i = 0; i < illegalCharsIndexes.size(); i++) {
            Integer ind = illegalCharsIndexes.get(i);
            sb.replace(ind.intValue(), ind.intValue() + 1, replacementStr);
        }

        tagBytes = sb.toString().getBytes();

        return sb.toString().getBytes();
    }

    /**
     * Returns the input unchanged when filtering is off or the input is null; otherwise it filters
     * the same way as correctCharactersIllegalInXml but returns a String.
     */
    public static String correctCharactersIllegalInXmlDependoOnConfig(String tagValStr) {
        if (!correctionOn) { // no need to check replacement if filter is off
            return tagValStr;
        }

        if (tagValStr == null) {
            return tagValStr;
        }
        ArrayList<Integer> illegalCharsIndexes = new ArrayList<Integer>();

        for (int i = 0; i < tagValStr.length(); i++) {
            int codePoint = Character.codePointAt(tagValStr, i);
            if (illegalCharacterInt(codePoint)) {
                illegalCharsIndexes.add(new Integer(i));
            }
            i += Character.charCount(codePoint) - 1;
        }
        StringBuilder sb = new StringBuilder(tagValStr);

        for (int i = 0; i < illegalCharsIndexes.size(); i++) {
            Integer ind = illegalCharsIndexes.get(i);
            sb.replace(ind.intValue(), ind.intValue() + 1, replacementStr);
        }

        return sb.toString();
    }

    public static String[] correctCharactersIllegalInXmlDependoOnConfig(String[] tagValStrArray) {
        if (!correctionOn) { // no need to check replacement if filter is off
            return tagValStrArray;
        }
        ArrayList<Integer> illegalCharsIndexes = new ArrayList<Integer>();

        for (int i = 0; i < tagValStrArray.length; i++) {
            // Each element is trimmed before filtering and stored back in place, so the caller's
            // array is modified and returned. Trimming happens only while correction is on.
            tagValStrArray[i] = correctCharactersIllegalInXmlDependoOnConfig(tagValStrArray[i].trim());
        }

        return tagValStrArray;
    }

    /**
     * @return the correctionOn
     */
    public static boolean isCorrectionOn() {
        return correctionOn;
    }

    /**
     * @param correctionOn the correctionOn to set
     */
    public static void setCorrectionOn(boolean correctionOn) {
        CharacterFilter.correctionOn = correctionOn;
    }

    /**
     * A null configuration leaves the flag as it was; both branches log at warn level so the
     * setting shows in logs.
     */
    public static void configure(CharactersForbiddenInXMLConfigType cfg) {
        if (cfg != null) {
            correctionOn = cfg.isReplaceForrbiddenCharacters();
            String onOff = "off";
            if (correctionOn) {
                onOff = "on";
            }
            logger.warn("Replacement of characters illegal in XML is " + onOff);
        } else {
            logger.warn("Empty CharactersForbiddenInXMLConfigType, replacement of characters illegal in XML will be off");
        }
    }

}
