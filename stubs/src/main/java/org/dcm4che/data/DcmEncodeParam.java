// Stand-in for dcm4che 1.x org.dcm4che.data.DcmEncodeParam (written from the project's callers,
// which only pass null: the defaults of Dataset.writeFile).
package org.dcm4che.data;

public interface DcmEncodeParam {
}
