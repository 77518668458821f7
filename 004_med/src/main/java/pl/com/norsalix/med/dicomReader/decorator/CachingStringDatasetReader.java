/*
 * Wraps another DatasetReader and returns its results unchanged, while recording each tag's value
 * as text in a per-instance map for most scalar and string reads. Reads of byte, int, short and
 * double arrays and of whole data elements pass through without recording. A static table, filled
 * through configureRelatedTags, links a key tag to further tags. The first getCache call after
 * construction or clearCache also reads those further tags for each key tag already recorded.
 * Recording the typed reads costs a second string read of the same tag on the wrapped reader.
 */
package pl.com.norsalix.med.dicomReader.decorator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.SpecificCharacterSet;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;

public class CachingStringDatasetReader implements DatasetReader {

    DatasetReader dsr;

    private HashMap<Integer, String> cache = null;

    /**
     * Expansion runs at most once between clearCache calls and reaches only one level, because
     * tags are gathered from keys present before any reads. For example, with key A linked to {B,
     * C} and only A recorded, this reads B and C with a null default, so an absent tag may be
     * stored as null. If C is itself a key, its related tags are not added. Collecting the tags
     * into a set first means a tag shared by several keys is read only once.
     */
    public HashMap<Integer, String> getCache() {

        if (relatedTagsAdded == false) {
            relatedTagsAdded = true;
            Set<Integer> tagsToCache = new HashSet<>();
            for (Map.Entry<Integer, Set<Integer>> eo : relatedTagsConfiguration
                    .entrySet()) {
                // key tag is already cached, so its related tags are cached too
                if (cache.containsKey(eo.getKey())) {
                    for (Integer io : eo.getValue()) {
                        tagsToCache.add(io);
                    }
                }
            }
            for (Integer k : tagsToCache) {
                getStringValueForElement(k, null);
            }
        }

        return cache;
    }

    /**
     * Also resets the flag, so the next getCache expands related tags again from whatever has been
     * recorded by then.
     */
    public void clearCache() {
        cache.clear();
        relatedTagsAdded = false;
    }

    private boolean relatedTagsAdded = false;

    /**
     * Tags whose values are also cached once the key tag is present in the cache.
     */
    private static Map<Integer, Set<Integer>> relatedTagsConfiguration = new HashMap<>();

    /**
     * Calls add to the existing set, so configureRelatedTags(A, B, C) followed by
     * configureRelatedTags(A, D) leaves A linked to {B, C, D}. Calling with no related tags or a
     * null array removes A's entry. The table is static, so a change reaches every instance on its
     * next expansion.
     */
    public static synchronized void configureRelatedTags(int key,
            int... relatedTags) {

        Set<Integer> values = relatedTagsConfiguration.get(key);
        if (values == null) {
            values = new HashSet<>();
            relatedTagsConfiguration.put(key, values);
        }

        if (relatedTags == null || relatedTags.length == 0) {
            relatedTagsConfiguration.remove(key);
            return;
        }

        for (int t : relatedTags) {
            values.add(t);
        }

    }

    public CachingStringDatasetReader(DatasetReader dsr) {
        cache = new HashMap<Integer, String>();
        this.dsr = dsr;
    }

    @Override
    public double getDoubleValueForElement(int tag) {
        double result;
        result = dsr.getDoubleValueForElement(tag);
        cacheStringValue(tag);
        return result;
    }

    /**
     * Stores the wrapped reader's string form of the tag, not the typed value the caller received.
     */
    private void cacheStringValue(int tag) {
        cache.put(tag, dsr.getStringValueForElement(tag));
    }

    /**
     * Joins the values with commas and no spaces, so {"1", "0", "0"} becomes "1,0,0". A single
     * value gets no comma, and an empty array stores an empty string.
     */
    private void cacheStringTableValue(int tag) {
        String[] values = dsr.getStringsValueForElement(tag);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
            if (i != values.length - 1) {
                sb.append(",");
            }
        }

        cache.put(tag, sb.toString());
    }

    /**
     * The given text is only the fallback passed to the wrapped reader, so the stored value is the
     * element's own string when it has one.
     */
    private void cacheStringValue(int tag, String defaultValue) {
        cache.put(tag, dsr.getStringValueForElement(tag, defaultValue));
    }

    @Override
    public Double getDoubleValueForElement(int tag, Double defaultValue) {
        Double result;
        result = dsr.getDoubleValueForElement(tag, defaultValue);
        // A null default records nothing. Otherwise the default is formatted with two decimals in
        // the default locale, so 2.5 becomes "2.50" (or "2,50" where the comma is the decimal
        // separator), and that text is the fallback.
        if (defaultValue != null) {
            cacheStringValue(tag, String.format("%.2f", defaultValue));
        }
        return result;
    }

    @Override
    public int getIntValueForElement(int tag) {
        int result;
        result = dsr.getIntValueForElement(tag);
        cacheStringValue(tag);
        return result;
    }

    @Override
    public int getIntValueForElement(int tag, int defaultValue) {
        int result;
        result = dsr.getIntValueForElement(tag, defaultValue);
        cacheStringValue(tag, String.format("%d", defaultValue));
        return result;
    }

    @Override
    public SpecificCharacterSet getSpecificCharacterSet() {
        SpecificCharacterSet result;
        result = dsr.getSpecificCharacterSet();
        // (0008,0005) Specific Character Set
        cacheStringValue(0x00080005);
        return result;
    }

    @Override
    public String getStringValueForElement(int tag) {
        String result;
        result = dsr.getStringValueForElement(tag);
        cacheStringValue(tag);
        return result;
    }

    @Override
    public String getStringValueForElement(int tag, String defaultValue) {

        String result;
        result = dsr.getStringValueForElement(tag, defaultValue);
        // Stores exactly what was returned, with no second read. A null result still creates an
        // entry, so containsKey reports the tag.
        cache.put(tag, result);
        return result;
    }

    @Override
    public String[] getStringsValueForElement(int tag) {
        String[] result;
        result = dsr.getStringsValueForElement(tag);
        cacheStringTableValue(tag);
        return result;
    }

    @Override
    public String[] getStringsValueForElement(int tag, String[] defaultValues) {
        String[] result;
        result = dsr.getStringsValueForElement(tag, defaultValues);
        // defaultValues must not be null, because the loop dereferences it. The defaults are
        // concatenated with no separator, so {"A", "B"} gives "AB". That text is only the fallback
        // for a single-string read, unlike the comma-joined form stored by the one-argument
        // overload.
        StringBuilder sb = new StringBuilder("");
        for (String v : defaultValues) {
            sb.append(v);
        }

        cacheStringValue(tag, sb.toString());
        return result;
    }

    @Override
    public void setFindRecursive(boolean findRecursive) {
        dsr.setFindRecursive(findRecursive);
    }

    @Override
    public byte[] getBytesForElement(int tag, byte[] defaultValue) {
        byte[] result;
        result = dsr.getBytesForElement(tag, defaultValue);
        return result;
    }

    @Override
    public int getPointerValueForElement(int tag) {
        int result;
        result = dsr.getPointerValueForElement(tag);
        // Stores the decimal text of the returned int, so 42 becomes "42", without a second read.
        cache.put(tag, result + "");
        return result;
    }

    @Override
    public int getPointerValueForElement(int tag, int defaultValue) {

        int result;
        result = dsr.getPointerValueForElement(tag, defaultValue);
        cache.put(tag, result + "");
        return result;
    }

    @Override
    public DicomDataElement getDicomDataElement(int tag) {
        return dsr.getDicomDataElement(tag);
    }

    @Override
    public int[] getIntsValueForElement(int tag, int[] defaultValues) {
        return dsr.getIntsValueForElement(tag, defaultValues);
    }

    @Override
    public short[] getShortsValueForElement(int tag, short[] defaultValues) {
        return dsr.getShortsValueForElement(tag, defaultValues);
    }

    @Override
    public double[] getDoublesValueForElement(int tag, double[] defaultValues) {
        return dsr.getDoublesValueForElement(tag, defaultValues);
    }

}
