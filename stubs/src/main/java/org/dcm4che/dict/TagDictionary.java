// Stand-in for dcm4che 1.x org.dcm4che.dict.TagDictionary (written from the project's callers).
package org.dcm4che.dict;

/** The data dictionary, from DictionaryFactoryImpl.getDefaultTagDictionary(). */
public interface TagDictionary {

    /** The entry of a standard tag, null for private and unknown tags and for item tags. */
    Entry lookup(int tag);

    /** "(gggg,eeee) Name". */
    String toString(int tag);

    final class Entry {
        public final int tag;
        /** The VR as two letters. */
        public final String vr;
        public final String name;

        public Entry(int tag, String vr, String name) {
            this.tag = tag;
            this.vr = vr;
            this.name = name;
        }
    }
}
