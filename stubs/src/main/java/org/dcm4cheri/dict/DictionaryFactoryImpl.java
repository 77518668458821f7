// Stand-in for dcm4che 1.x org.dcm4cheri.dict.DictionaryFactoryImpl (written from the project's callers).
package org.dcm4cheri.dict;

import org.dcm4che.dict.TagDictionary;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.TagUtils;

/** Hands out the data dictionary of the org.dcm4che2 stand-in; nothing here throws. */
public class DictionaryFactoryImpl {

    private static final DictionaryFactoryImpl INSTANCE = new DictionaryFactoryImpl();

    private final TagDictionary tagDictionary = new TagDictionary() {
        private final BasicDicomObject dictionary = new BasicDicomObject();

        @Override
        public Entry lookup(int tag) {
            VR vr = dictionary.vrOf(tag);
            return vr == null ? null : new Entry(tag, vr.toString(), dictionary.nameOf(tag));
        }

        @Override
        public String toString(int tag) {
            return TagUtils.toString(tag) + " " + dictionary.nameOf(tag);
        }
    };

    public static DictionaryFactoryImpl getInstance() {
        return INSTANCE;
    }

    public TagDictionary getDefaultTagDictionary() {
        return tagDictionary;
    }
}
