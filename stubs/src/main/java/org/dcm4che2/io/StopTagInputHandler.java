// Stand-in for dcm4che 2.x org.dcm4che2.io.StopTagInputHandler (written from the project's callers).
package org.dcm4che2.io;

/** Makes DicomInputStream stop before the first top-level element whose tag is at or after the given one. */
public class StopTagInputHandler {

    final int stopTag;

    public StopTagInputHandler(int stopTag) {
        this.stopTag = stopTag;
    }
}
