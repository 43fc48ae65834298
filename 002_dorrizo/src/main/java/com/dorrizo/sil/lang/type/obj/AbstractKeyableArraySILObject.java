/*
 * Base class for arrays whose elements can also be reached by a string key. Each key maps to a
 * one-element int array holding an element index. Subclasses supply the positional storage through
 * get(int), set(int, T), add and size, and call removeAndShiftKeysLeft after removing an element
 * so the keys stay aligned. The key map is created on the first keyed write and dropped by clear.
 */
package com.dorrizo.sil.lang.type.obj;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.Cloner;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractKeyableArraySILObject<T> implements KeyableArraySILObject<T> {

    private static final Log LOG = LogFactory.getLog(AbstractKeyableArraySILObject.class);

    /**
     * The int[] wrapper lets removeAndShiftKeysLeft change an index in place while it iterates
     * over the entries; the map stays null until the first set or setIndex call.
     */
    private Map<String, int[]> keys;

    public AbstractKeyableArraySILObject(Map<String, int[]> keys) {
        // The given map is stored as is, so the caller and this object share it.
        this.keys = keys;
    }

    public AbstractKeyableArraySILObject() {
        this(null);
    }

    @Override
    public T get(String key) {
        // Both a missing map and an unknown key give null, the same result as a stored null
        // element.
        if(keys == null) return null;
        int[] idx = keys.get(key);
        if (idx == null) return null;
        return get(idx[0]);
    }

    @Override
    public void set(String key, T el) {
        // Rejects any key for which StringUtils.trim returns null.
        if(StringUtils.trim(key) == null) {
            String msg = "Cannot set object with null key";
            LOG.error(msg);
            throw new SILException(msg);
        }
        ensureKeys();

        // An existing key overwrites its element in place. A new key appends the element and binds
        // to the last index, for example with size 2 the new element lands at 2 and the key maps
        // to 2.
        int[] idx = keys.get(key);
        if(idx != null) {
            set(idx[0], el);
            return;
        }
        add(el);
        keys.put(key, new int[]{size() - 1});
    }

    @Override
    public void setIndex(String key, int index) {
        if(StringUtils.trim(key) == null) {
            String msg = "Cannot set object with null key";
            LOG.debug(msg);
        }
        ensureKeys();
        // The binding is made without checking the index against size; get(key) then relies on
        // get(int) for out-of-range handling.
        keys.put(key, new int[]{index});
    }

    @Override
    public Integer getIndex(String key) {
        if(keys == null) return null;
        int[] index = keys.get(key);
        return index == null ? null : index[0];
    }

    @Override
    public Set<String> keySet() {
        // Returns the live key set of the map, or null when no key was ever set.
        return keys != null ? keys.keySet() : null;
    }

    @Override
    public Map<String, int[]> getKeysMapping() {
        // The int arrays are copied, so callers cannot shift this object's indices through the
        // result.
        return cloneKeys();
    }

    @Override
    public void addAll(KeyableArraySILObject<T> source, Cloner<T> cloner) {
        // Copies by key only: elements of source with no key are skipped, and a key that already
        // exists here overwrites its element. A null cloner copies references.
        if (source.keySet() != null) {
            for(String key: source.keySet()) {
                T elem = source.get(key);
                set(key, cloner != null ? cloner.clone(elem) : elem);
            }
        }
    }

    @Override
    public String toString() {
        int size = size();
        // Prints "{}" even when keys are bound.
        if(size == 0) return "{}";
        StringBuilder sb = new StringBuilder("{");
        for(int i = 0; i < size; i++) {
            T el = get(i);
            sb.append(elemToString(el)).append(", ");
        }
        // Strips the trailing ", " left by the loop; the same is done after the key list.
        if(sb.length() > 1) {
            sb.deleteCharAt(sb.length()-1);
            sb.deleteCharAt(sb.length()-1);
        }
        if(keys == null) return sb.append("}").toString();

        sb.append(" #keys: ");

        // Output looks like "{x, y #keys: a->0, b->1}".
        for(Map.Entry<String, int[]> e: keys.entrySet()) {
            sb.append(e.getKey()).append("->").append(e.getValue()[0]).append(", ");
        }
        if(sb.length() > 1) {
            sb.deleteCharAt(sb.length()-1);
            sb.deleteCharAt(sb.length()-1);
        }
        return sb.append("}").toString();
    }

    /**
     * Drops the key bound to the removed index and moves every higher index down by one. For
     * example, with a->0, b->2, c->3 and startIndex 2, b is removed and c becomes 2. Only one key
     * bound to startIndex is removed.
     */
    protected void removeAndShiftKeysLeft(int startIndex) {
        if (keys == null) return;
        String keyToDelete = null;
        for (Map.Entry<String, int[]> entry : keys.entrySet()) {
            int idx = entry.getValue()[0];
            if (idx == startIndex) {
                keyToDelete = entry.getKey();
                continue;
            }
            if (idx > startIndex) {
                entry.getValue()[0] = idx - 1;
            }
        }
        keys.remove(keyToDelete);
    }

    protected Map<String, int[]> cloneKeys() {
        if(keys == null) return null;
        Map<String, int[]> clone = new HashMap<>();
        for(Map.Entry<String, int[]> e: keys.entrySet()) {
            clone.put(e.getKey(), new int[]{e.getValue()[0]});
        }
        return clone;
    }

    /**
     * A null element is returned as null, which StringBuilder appends as "null".
     */
    protected String elemToString(T el) {return el != null ? el.toString() : null;}

    private void ensureKeys() {
        if(keys == null) keys = new HashMap<>();
    }

    @Override
    public void clear() {
        // Only the keys are dropped here; subclasses release their own storage.
        keys = null;
    }
}
