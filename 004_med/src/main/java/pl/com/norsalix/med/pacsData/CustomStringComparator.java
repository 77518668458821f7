package pl.com.norsalix.med.pacsData;

import java.io.Serializable;
import java.util.Comparator;

public class CustomStringComparator implements Comparator<String>, Serializable {

    String keySeparator;
    private static final long serialVersionUID = 1L;

    public CustomStringComparator(String keyseparator) {
        keySeparator = keyseparator;
    }

    /**
     * Compares only the text before the first keySeparator. If both prefixes are numbers, they are
     * compared numerically, so "10|a" sorts after "9|b" with separator "|". A numeric prefix sorts
     * before a non-numeric one. Otherwise the prefixes are compared as strings. A string without the separator throws
     * StringIndexOutOfBoundsException.
     */
    @Override
    public int compare(String s1, String s2) {
        String regex = "-?\\d+(\\.\\d+)?";
        String a1 = s1.substring(0, s1.indexOf(keySeparator));
        String a2 = s2.substring(0, s2.indexOf(keySeparator));
        if (a1.matches(regex) && a2.matches(regex)) {
            return (new Double(Double.parseDouble(a1))).compareTo(new Double(
                    Double.parseDouble(a2)));
        } else if (a1.matches(regex) != a2.matches(regex)) {
            return a1.matches(regex) ? -1 : 1;
        } else {
            return a1.compareTo(a2);
        }
    }
}
