// Stand-in for com.neppert.MultiTreeMap (written from the project's callers).
package com.neppert;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A sorted map that keeps every value put under a key: put adds a value (returning the last one the
 * key had, null for a new key); values(), entrySet() and size() count every value, in key order
 * and, within a key, in the order put; keySet() holds each key once and get(key) gives its first
 * value. remove(key) removes the key with all its values, unless the key object is itself one of the
 * values stored under it: then only that value goes.
 */
public class MultiTreeMap<K, V> extends AbstractMap<K, V> implements SortedMap<K, V> {

    private final TreeMap<K, List<V>> map;
    private int size;

    public MultiTreeMap() {
        map = new TreeMap<K, List<V>>();
    }

    public MultiTreeMap(Comparator<? super K> comparator) {
        map = new TreeMap<K, List<V>>(comparator);
    }

    @Override
    public V put(K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<V>(1);
            map.put(key, list);
        }
        V last = list.isEmpty() ? null : list.get(list.size() - 1);
        list.add(value);
        size++;
        return last;
    }

    @Override
    public V get(Object key) {
        List<V> list = map.get(key);
        return list == null ? null : list.get(0);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public V remove(Object key) {
        List<V> list = map.get(key);
        if (list == null)
            return null;
        int i = list.indexOf(key);
        if (i >= 0 && list.size() > 1) {
            size--;
            return list.remove(i);
        }
        map.remove(key);
        size -= list.size();
        return list.get(0);
    }

    @Override
    public void clear() {
        map.clear();
        size = 0;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Set<K> keySet() {
        return java.util.Collections.unmodifiableSet(map.keySet());
    }

    @Override
    public Collection<V> values() {
        return new AbstractCollection<V>() {
            @Override
            public Iterator<V> iterator() {
                final Iterator<Map.Entry<K, V>> it = entrySet().iterator();
                return new Iterator<V>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public V next() {
                        return it.next().getValue();
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<K, List<V>>> keys = map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, List<V>> current;
                    private int index;
                    private boolean removable;

                    public boolean hasNext() {
                        return current != null && index < current.getValue().size() || keys.hasNext();
                    }

                    public Map.Entry<K, V> next() {
                        if (current == null || index >= current.getValue().size()) {
                            if (!keys.hasNext())
                                throw new NoSuchElementException();
                            current = keys.next();
                            index = 0;
                        }
                        removable = true;
                        return new SimpleImmutableEntry<K, V>(current.getKey(), current.getValue().get(index++));
                    }

                    public void remove() {
                        if (!removable)
                            throw new IllegalStateException();
                        removable = false;
                        current.getValue().remove(--index);
                        size--;
                        if (current.getValue().isEmpty())
                            keys.remove();
                    }
                };
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    @Override
    public Comparator<? super K> comparator() {
        return map.comparator();
    }

    @Override
    public K firstKey() {
        return map.firstKey();
    }

    @Override
    public K lastKey() {
        return map.lastKey();
    }

    @Override
    public SortedMap<K, V> subMap(K fromKey, K toKey) {
        return copyOf(map.subMap(fromKey, toKey));
    }

    @Override
    public SortedMap<K, V> headMap(K toKey) {
        return copyOf(map.headMap(toKey));
    }

    @Override
    public SortedMap<K, V> tailMap(K fromKey) {
        return copyOf(map.tailMap(fromKey));
    }

    /** A copy (not a view) of part of this map. */
    private MultiTreeMap<K, V> copyOf(SortedMap<K, List<V>> part) {
        MultiTreeMap<K, V> m = new MultiTreeMap<K, V>(map.comparator());
        for (Map.Entry<K, List<V>> e : part.entrySet())
            for (V v : e.getValue())
                m.put(e.getKey(), v);
        return m;
    }
}
