/*
 * Wraps another DatasetReader and passes every read, the recursive-search switch and the
 * character-set lookup straight through to it, returning its results unchanged. It also owns an
 * Integer-keyed map that this class itself never writes to. Callers reach that live map through
 * getCache and empty it with clearCache, so any entries in it come from outside code.
 */
package pl.com.norsalix.med.dicomReader.decorator;

import java.util.HashMap;

import org.dcm4che2.data.SpecificCharacterSet;

import pl.com.norsalix.med.dicomReader.DatasetReader;
import pl.com.norsalix.med.dicomReader.dicomData.DicomDataElement;

public class CachingDatasetReader implements DatasetReader {

    /**
     * The wrapped reader that every interface method delegates to. It is package-visible, so
     * classes in this package can replace it after construction.
     */
    DatasetReader dsr;

    /**
     * Created empty in the constructor and never replaced, so getCache returns the same map object
     * for the whole life of this reader.
     */
    private HashMap<Integer, Object> cache = null;

    /**
     * The wrapped reader is not checked, so passing null makes the first delegated call throw
     * NullPointerException.
     */
    public CachingDatasetReader(DatasetReader dsr) {
        cache = new HashMap<Integer, Object>();
        this.dsr = dsr;
    }

    @Override
    public Double getDoubleValueForElement(int tag, Double defaultValue) {
        return dsr.getDoubleValueForElement(tag, defaultValue);
    }

    @Override
    public double getDoubleValueForElement(int tag) {
        return dsr.getDoubleValueForElement(tag);
    }

    @Override
    public int getIntValueForElement(int tag) {
        return dsr.getIntValueForElement(tag);
    }

    @Override
    public int getIntValueForElement(int tag, int defaultValue) {
        return dsr.getIntValueForElement(tag, defaultValue);
    }

    @Override
    public String getStringValueForElement(int tag) {
        return dsr.getStringValueForElement(tag);
    }

    @Override
    public String getStringValueForElement(int tag, String defaultValue) {

        return dsr.getStringValueForElement(tag, defaultValue);
    }

    @Override
    public String[] getStringsValueForElement(int tag) {
        return dsr.getStringsValueForElement(tag);
    }

    @Override
    public String[] getStringsValueForElement(int tag, String[] defaultValues) {
        return dsr.getStringsValueForElement(tag, defaultValues);
    }

    @Override
    public void setFindRecursive(boolean findRecursive) {
        dsr.setFindRecursive(findRecursive);
    }

    @Override
    public SpecificCharacterSet getSpecificCharacterSet() {
        return dsr.getSpecificCharacterSet();
    }

    /**
     * Hands out the map itself, not a copy, so the caller's puts and removes show up in later
     * calls and are wiped by clearCache.
     */
    public HashMap<Integer, Object> getCache() {
        return cache;
    }

    public void clearCache() {
        cache.clear();
    }

    @Override
    public byte[] getBytesForElement(int tag, byte[] defaultValue) {
        return dsr.getBytesForElement(tag, defaultValue);
    }

    @Override
    public int getPointerValueForElement(int tag) {
        return dsr.getPointerValueForElement(tag);
    }

    @Override
    public int getPointerValueForElement(int tag, int defaultValue) {

        return dsr.getPointerValueForElement(tag, defaultValue);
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
