// Stand-in for dcm4che 1.x org.dcm4che.data.DcmElement (written from the project's callers).
package org.dcm4che.data;

import java.nio.ByteBuffer;

import org.dcm4che2.data.SpecificCharacterSet;

/** One attribute of a Dataset. */
public interface DcmElement {

    int tag();

    /** The VR code ('A' << 8 | 'E' for AE). */
    int vr();

    /** The value length in bytes, -1 for a sequence. */
    int length();

    /** The number of values. */
    int vm(SpecificCharacterSet cs);

    /** The value bytes (little endian), null for a sequence. */
    ByteBuffer getByteBuffer();

    int countItems();

    Dataset getItem(int index);

    /** Adds an item (kept by reference) to this sequence and returns it. */
    Dataset addItem(Dataset item);
}
