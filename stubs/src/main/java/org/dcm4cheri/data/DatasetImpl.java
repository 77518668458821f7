// Stand-in for dcm4che 1.x's Dataset implementation (written from the project's callers):
// a view of an org.dcm4che2 BasicDicomObject.
package org.dcm4cheri.data;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.SpecificCharacterSet;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;

class DatasetImpl implements Dataset {

    private static final BasicDicomObject DICTIONARY = new BasicDicomObject();

    final BasicDicomObject obj;

    DatasetImpl(BasicDicomObject obj) {
        this.obj = obj;
    }

    @Override
    public Iterator<DcmElement> iterator() {
        List<DcmElement> list = new ArrayList<DcmElement>();
        for (DicomElement e : obj)
            list.add(new Element(e.tag()));
        return list.iterator();
    }

    @Override
    public int size() {
        return obj.size();
    }

    @Override
    public DcmElement putSQ(int tag) {
        obj.putNull(tag, VR.SQ);
        return new Element(tag);
    }

    @Override
    public DcmElement putUN(int tag, byte[] value) {
        obj.putBytes(tag, VR.UN, value);
        return new Element(tag);
    }

    @Override
    public DcmElement putXX(int tag, String value) {
        VR vr = DICTIONARY.vrOf(tag);
        if (vr == null)
            throw new IllegalArgumentException("No VR in the dictionary for " + DICTIONARY.nameOf(tag) + " "
                    + org.dcm4che2.util.TagUtils.toString(tag));
        obj.putString(tag, vr, value);
        return new Element(tag);
    }

    @Override
    public DcmElement putXX(int tag, int vr, String value) {
        obj.putString(tag, VR.valueOf(vr), value);
        return new Element(tag);
    }

    @Override
    public void writeFile(File file, DcmEncodeParam param) throws IOException {
        try (DicomOutputStream out = new DicomOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // This stub ignores the encode parameters, so the encoding is whatever writeDicomFile
            // picks. dcm4che 1.x's writeFile encodes with the parameters it is given.
            out.writeDicomFile(obj);
        }
    }

    @Override
    public String toString() {
        return obj.toString();
    }

    /** The element of this dataset at a tag, read anew on each call. */
    private final class Element implements DcmElement {
        private final int tag;

        Element(int tag) {
            this.tag = tag;
        }

        private DicomElement e() {
            return obj.get(tag);
        }

        @Override
        public int tag() {
            return tag;
        }

        @Override
        public int vr() {
            return e().vr().code();
        }

        @Override
        public int length() {
            return e().length();
        }

        @Override
        public int vm(SpecificCharacterSet cs) {
            // This stub ignores the character set argument and takes the count from the wrapped
            // object alone.
            return obj.vm(tag);
        }

        @Override
        public ByteBuffer getByteBuffer() {
            byte[] b = e().getBytes();
            return b == null ? null : ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        }

        @Override
        public int countItems() {
            return e().countItems();
        }

        @Override
        public Dataset getItem(int index) {
            return new DatasetImpl((BasicDicomObject) e().getDicomObject(index));
        }

        @Override
        public Dataset addItem(Dataset item) {
            obj.putNestedDicomObject(tag, ((DatasetImpl) item).obj);
            return item;
        }
    }
}
