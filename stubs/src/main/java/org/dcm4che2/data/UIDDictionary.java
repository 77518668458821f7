// Stand-in for dcm4che 2.x org.dcm4che2.data.UIDDictionary (written from the project's callers).
package org.dcm4che2.data;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** UID to name, from the fields of UID. */
public final class UIDDictionary {

    private static final UIDDictionary INSTANCE = new UIDDictionary();

    private final Map<String, String> names = new HashMap<String, String>();

    private UIDDictionary() {
        for (Field f : UID.class.getFields())
            names.put(UID.forName(f.getName()), f.getName());
    }

    public static UIDDictionary getDictionary() {
        return INSTANCE;
    }

    /** "uid - name", or the UID alone when it is not a standard one. */
    public String prompt(String uid) {
        String name = names.get(uid);
        return name == null ? uid : uid + " - " + name;
    }
}
