// Stand-in for dcm4che 1.x org.dcm4cheri.data.DcmObjectFactoryImpl (written from the project's callers).
package org.dcm4cheri.data;

import org.dcm4che.data.Dataset;

public class DcmObjectFactoryImpl {

    public Dataset newDataset() {
        return new DatasetImpl(new org.dcm4che2.data.BasicDicomObject());
    }
}
