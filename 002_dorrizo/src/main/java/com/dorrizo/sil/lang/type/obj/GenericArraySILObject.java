/*
 * Keyable array backed by a java.util.List. The list is created on the first add, set, getList or
 * iterator call, and the read methods treat a null list as empty. Removal methods update the list
 * first, then hand key maintenance to the base class shift, so index-based keys keep pointing at
 * the same elements.
 */
package com.dorrizo.sil.lang.type.obj;

import com.dorrizo.sil.lang.Cloner;
import com.dorrizo.sil.lang.KeyableArraySILObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericArraySILObject<T> extends AbstractKeyableArraySILObject<T> {

    private static final Log LOG = LogFactory.getLog(GenericArraySILObject.class);

    /**
     * Null until the first write; size, get and contains treat null as empty.
     */
    private List<T> list;

    /**
     * Both the list and the key map are stored without copying.
     */
    public GenericArraySILObject(List<T> list, Map<String, int[]> keys) {
        super(keys);
        this.list = list;
    }

    public GenericArraySILObject(List<T> list) {
        this(list, null);
    }

    public GenericArraySILObject() {
        this(null, null);
    }

    @Override
    public T get(int index) { return list != null && index >= 0 && index < list.size() ? list.get(index) : null;}

    @Override
    public void add(T el) {
        ensureList();
        list.add(el);
    }

    @Override
    public void set(int index, T el) {
        ensureList();
        while(list.size() <= index) list.add(null);
        list.set(index, el);
    }

    @Override
    public int size() {
        return list != null ? list.size() : 0;
    }

    @Override
    public boolean contains(T el) {
        return list != null && list.contains(el);
    }

    @Override
    public T removeElementAt(int index) {
        if (list == null) return null;
        // ArrayList.remove throws on a bad index before any key is touched.
        T removed = list.remove(index);
        removeAndShiftKeysLeft(index);
        return removed;
    }

    @Override
    public void removeElement(T el) {
        if (list == null) return;
        // Only the first equal element is removed.
        int index = list.indexOf(el);
        if (index > -1) {
            removeElementAt(index);
        }
    }

    @Override
    public KeyableArraySILObject<T> clone(Cloner<T> cloner) {
        // A null list clones to another null list with copied keys; otherwise each element passes
        // through the cloner.
        if(list == null) return new GenericArraySILObject(list, cloneKeys());
        List<T> listClone = new ArrayList<>();
        for(T el: list) {
            listClone.add(cloner.clone(el));
        }
        return new GenericArraySILObject(listClone, cloneKeys());
    }

    @Override
    public boolean equals(Object o) {
        // Compares elements in order and ignores keys; hashCode also uses only the list.
        if(!(o instanceof GenericArraySILObject)) return false;
        List<T> thisList = list;
        List otherList = ((GenericArraySILObject)o).list;
        if(thisList == null) return otherList == null;
        if(otherList == null) return false;
        if(thisList.size() != otherList.size()) return false;

        Iterator otherIterator = otherList.iterator();
        for(T v1: thisList) {
            Object v2 = otherIterator.next();
            if(v1 == null ? v2 != null : !v1.equals(v2)) return false;
        }
        return true;
    }

    @Override
    public void addAll(KeyableArraySILObject<T> source, Cloner<T> cloner) {
        // Appends each element of source after this array's elements. A key of source pointing at
        // the copied element is rebound to the new position. Example: with 3 elements here, source
        // key k->0 becomes k->3.
        if(source == null) return;
        // Unlike the base version, this one copies every element, keyed or not, and preserves
        // source order.
        for(int i = 0; i < source.size(); i++) {
            T elem = source.get(i);
            add(cloner != null ? cloner.clone(elem) : elem);
            if(source.keySet() == null) continue;
            // carry over the first key that points to the copied element
            for(String key: source.keySet()) {
                Integer ind = source.getIndex(key);
                if(ind != null && ind.intValue() == i) {
                    // list.size() - 1 is the position of the element just appended.
                    setIndex(key, list.size() - 1);
                    break;
                }
            }
        }
    }

    @Override
    public int hashCode() {
        return list != null ? list.hashCode() : 0;
    }

    @Override
    public void clear() {
        // Drops the keys in the base class, then the list, so the object reads as empty.
        super.clear();
        list = null;
    }

    @Override
    public List<T> getList() {
        // Returns the live list, so edits made through it do not shift key indices.
        ensureList();
        return list;
    }

    private void ensureList() {
        if(list == null) list = new ArrayList<>();
    }

    @Override
    public Iterator<T> iterator() {
        ensureList();
        return list.iterator();
    }
}
