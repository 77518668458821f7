// Stand-in for dcm4che 2.x org.dcm4che2.data.BasicDicomObject (written from the project's callers).
package org.dcm4che2.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Attributes kept by tag (unsigned order). Values stay raw bytes and are decoded when read, with the
 * character set that (0008,0005) names at that moment (an item without it uses its sequence's).
 * Items of a sequence are kept by reference.
 */
public class BasicDicomObject implements DicomObject {

    private final TreeMap<Integer, DicomElement> elements = new TreeMap<Integer, DicomElement>(Integer::compareUnsigned);
    private BasicDicomObject parent;

    public BasicDicomObject() {
    }

    /** A copy of another object; items of sequences are copied too. */
    public BasicDicomObject(DicomObject other) {
        other.copyTo(this);
    }

    @Override
    public DicomElement get(int tag) {
        return elements.get(tag);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public Iterator<DicomElement> iterator() {
        return Collections.unmodifiableCollection(elements.values()).iterator();
    }

    @Override
    public byte[] getBytes(int tag) {
        DicomElement e = elements.get(tag);
        return e == null ? null : e.getBytes();
    }

    @Override
    public String getString(int tag) {
        DicomElement e = elements.get(tag);
        return e == null ? null : e.getString(getSpecificCharacterSet());
    }

    @Override
    public String getString(int tag, String defVal) {
        String s = getString(tag);
        return s == null ? defVal : s;
    }

    /** As getString(tag), reading an element of VR UN (unknown to the sender) as the given VR. */
    @Override
    public String getString(int tag, VR vr) {
        DicomElement e = elements.get(tag);
        if (e != null && e.vr() == VR.UN && vr != null && !e.hasItems())
            e = new DicomElement(tag, vr, e.getBytes());
        return e == null ? null : e.getString(getSpecificCharacterSet());
    }

    @Override
    public String[] getStrings(int tag, String[] defVal) {
        DicomElement e = elements.get(tag);
        return e == null ? defVal : e.getStrings(getSpecificCharacterSet());
    }

    @Override
    public int getInt(int tag, int defVal) {
        DicomElement e = elements.get(tag);
        return e == null ? defVal : e.getInt(defVal);
    }

    @Override
    public double getDouble(int tag, double defVal) {
        DicomElement e = elements.get(tag);
        return e == null ? defVal : e.getDouble(defVal);
    }

    /** The set (0008,0005) names, else the enclosing object's; null for the default repertoire. */
    @Override
    public SpecificCharacterSet getSpecificCharacterSet() {
        DicomElement e = elements.get(Tag.SpecificCharacterSet);
        if (e != null)
            return SpecificCharacterSet.valueOf(e.getStrings(null));
        return parent == null ? null : parent.getSpecificCharacterSet();
    }

    private VR vrOrDictionary(int tag, VR vr) {
        if (vr != null)
            return vr;
        Dictionary.Entry d = Dictionary.lookup(tag);
        return d == null || d.vr == null ? VR.UN : d.vr;
    }

    /** Puts a value encoded in the VR (text in this object's character set); null gives an empty element. */
    @Override
    public DicomElement putString(int tag, VR vr, String val) {
        VR v = vrOrDictionary(tag, vr);
        if (v == VR.SQ)
            return putNull(tag, v);
        return add(new DicomElement(tag, v, DicomElement.encode(v, val, getSpecificCharacterSet())));
    }

    /** Puts an empty element (an empty sequence for SQ); a null VR is taken from the dictionary. */
    @Override
    public DicomElement putNull(int tag, VR vr) {
        VR v = vrOrDictionary(tag, vr);
        return add(v == VR.SQ ? new DicomElement(tag, v, DicomElement.newItems()) : new DicomElement(tag, v, new byte[0]));
    }

    /** Puts raw value bytes (little endian for binary VRs). */
    @Override
    public DicomElement putBytes(int tag, VR vr, byte[] val) {
        return add(new DicomElement(tag, vrOrDictionary(tag, vr), val));
    }

    /** Adds an item (kept by reference) to the sequence at tag, creating the sequence if absent. */
    @Override
    public DicomElement putNestedDicomObject(int tag, DicomObject item) {
        DicomElement sq = elements.get(tag);
        if (sq == null || !sq.hasDicomObjects())
            sq = putNull(tag, VR.SQ);
        sq.addItem(item);
        if (item instanceof BasicDicomObject)
            ((BasicDicomObject) item).parent = this;
        return sq;
    }

    /** Adds a fragment of encapsulated pixel data to the element at tag, creating it if absent. */
    public DicomElement putFragment(int tag, VR vr, byte[] fragment) {
        DicomElement e = elements.get(tag);
        if (e == null || !e.hasItems() || e.hasDicomObjects())
            e = add(new DicomElement(tag, vrOrDictionary(tag, vr), DicomElement.newItems()));
        e.addItem(fragment);
        return e;
    }

    /** Puts an element as it is, replacing one with the same tag; its items become children of this object. */
    @Override
    public DicomElement add(DicomElement element) {
        elements.put(element.tag(), element);
        if (element.hasDicomObjects())
            for (int i = 0; i < element.countItems(); i++)
                if (element.getDicomObject(i) instanceof BasicDicomObject)
                    ((BasicDicomObject) element.getDicomObject(i)).parent = this;
        return element;
    }

    public DicomElement remove(int tag) {
        return elements.remove(tag);
    }

    /** Puts a copy of every element into the destination; sequence items are copied, value bytes shared. */
    @Override
    public void copyTo(DicomObject destination) {
        for (DicomElement e : elements.values()) {
            if (!e.hasItems()) {
                destination.add(e);
                continue;
            }
            List<Object> items = DicomElement.newItems();
            for (int i = 0; i < e.countItems(); i++)
                items.add(e.hasDicomObjects() ? new BasicDicomObject(e.getDicomObject(i)) : e.getFragment(i));
            destination.add(new DicomElement(e.tag(), e.vr(), items));
        }
    }

    /** The VR of the element here, else the dictionary's; null for private and unknown tags. */
    @Override
    public VR vrOf(int tag) {
        DicomElement e = elements.get(tag);
        if (e != null)
            return e.vr();
        Dictionary.Entry d = Dictionary.lookup(tag);
        return d == null ? null : d.vr;
    }

    /** The attribute name from the dictionary, "?" for private and unknown tags. */
    @Override
    public String nameOf(int tag) {
        Dictionary.Entry d = Dictionary.lookup(tag);
        return d == null ? "?" : Dictionary.nameOf(d);
    }

    /** The number of values of the element here, -1 when absent. */
    @Override
    public int vm(int tag) {
        DicomElement e = elements.get(tag);
        return e == null ? -1 : e.vm();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        dump(sb, "");
        return sb.toString();
    }

    private void dump(StringBuilder sb, String indent) {
        for (DicomElement e : elements.values()) {
            sb.append(indent);
            sb.append(e.toString(getSpecificCharacterSet())).append('\n');
            for (int i = 0; i < e.countItems(); i++) {
                sb.append(indent).append(">Item #").append(i + 1).append('\n');
                if (e.hasDicomObjects() && e.getDicomObject(i) instanceof BasicDicomObject)
                    ((BasicDicomObject) e.getDicomObject(i)).dump(sb, indent + ">");
            }
        }
    }
}
