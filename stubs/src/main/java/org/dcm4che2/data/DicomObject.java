// Stand-in for dcm4che 2.x org.dcm4che2.data.DicomObject (written from the project's callers).
package org.dcm4che2.data;

import java.util.Iterator;

/** A set of attributes in ascending tag order; see BasicDicomObject. */
public interface DicomObject extends Iterable<DicomElement> {

    /**
     * This stub declares only part of the library interface, which also has accessors such as
     * getDate, putInt, getNestedDicomObject and remove.
     */
    DicomElement get(int tag);

    int size();

    @Override
    Iterator<DicomElement> iterator();

    byte[] getBytes(int tag);

    String getString(int tag);

    String getString(int tag, String defVal);

    String getString(int tag, VR vr);

    String[] getStrings(int tag, String[] defVal);

    int getInt(int tag, int defVal);

    double getDouble(int tag, double defVal);

    SpecificCharacterSet getSpecificCharacterSet();

    DicomElement putString(int tag, VR vr, String val);

    DicomElement putNull(int tag, VR vr);

    DicomElement putBytes(int tag, VR vr, byte[] val);

    DicomElement putNestedDicomObject(int tag, DicomObject item);

    DicomElement add(DicomElement element);

    void copyTo(DicomObject destination);

    VR vrOf(int tag);

    String nameOf(int tag);

    int vm(int tag);
}
