// Stand-in for dcm4che 2.x org.dcm4che2.io.DicomCodingException (written from the project's callers).
package org.dcm4che2.io;

import java.io.IOException;

/** A stream that does not follow the DICOM encoding rules. */
public class DicomCodingException extends IOException {

    private static final long serialVersionUID = 1L;

    public DicomCodingException(String message) {
        super(message);
    }
}
