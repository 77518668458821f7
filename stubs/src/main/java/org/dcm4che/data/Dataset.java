// Stand-in for dcm4che 1.x org.dcm4che.data.Dataset (written from the project's callers).
package org.dcm4che.data;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/** A set of attributes; made by DcmObjectFactoryImpl, kept in an org.dcm4che2 BasicDicomObject. */
public interface Dataset {

    Iterator<DcmElement> iterator();

    int size();

    /** Puts an empty sequence, to be filled with DcmElement.addItem. */
    DcmElement putSQ(int tag);

    DcmElement putUN(int tag, byte[] value);

    /** Puts a value in the VR the data dictionary gives the tag; IllegalArgumentException when it gives none. */
    DcmElement putXX(int tag, String value);

    /** Puts a value in the VR of the given code ('A' << 8 | 'E' for AE). */
    DcmElement putXX(int tag, int vr, String value);

    /** Writes a Part 10 file (explicit VR little endian unless the meta group says otherwise); param may be null. */
    void writeFile(File file, DcmEncodeParam param) throws IOException;
}
