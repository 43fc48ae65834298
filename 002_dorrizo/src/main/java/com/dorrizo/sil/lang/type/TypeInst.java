/*
 * Resolves a type id plus an array dimension to a shared SILType instance. Lookups use keys made
 * of the cardinality followed by the base id, for example "2number". A static registry is shared
 * by all instances and seeded with the built-in scalars and their one-dimension arrays; each
 * instance also has its own map of dynamic types. getType rewrites aliases, tries the static
 * registry, then falls back to the dynamic one. In both registries a missing array dimension is
 * built from the next lower one and then cached.
 */
package com.dorrizo.sil.lang.type;

import com.google.common.collect.Sets;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.MutableDate;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.MutableLong;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TypeInst {

    private static final Log LOG = LogFactory.getLog(TypeInst.class);

    /**
     * Upper bound on the cardinality that getType accepts; a larger value returns null before any
     * lookup or registration happens.
     */
    private static final int MAX_DIMENSION = 32;

    public static final NumberSILType NUMBER = new NumberSILType("number");
    public static final DateSILType DATE = new DateSILType("date");
    public static final IntervalSILType INTERVAL = new IntervalSILType("interval");
    public static final BooleanSILType BOOLEAN = new BooleanSILType("boolean");
    public static final StringSILType STRING = new StringSILType("string");
    public static final DefaultArraySILType<MutableDouble> NUMBER_ARR = new DefaultArraySILType(NUMBER);
    public static final DefaultArraySILType<MutableDate> DATE_ARR = new DefaultArraySILType(DATE);
    public static final DefaultArraySILType<MutableLong> INTERVAL_ARR = new DefaultArraySILType(INTERVAL);
    public static final DefaultArraySILType<MutableBoolean> BOOLEAN_ARR = new DefaultArraySILType(BOOLEAN);
    public static final SystemResultSILType SYSTEM_RESULT_STRUCT = SystemResultSILType.getInstance();
    public static final DefaultArraySILType<MutableString> STRING_ARR = new DefaultArraySILType(STRING);

    /**
     * getType rewrites any of these ids to "number" or "boolean" before lookup, so "int" with
     * cardinality 1 resolves to NUMBER_ARR.
     */
    private static final Set<String> NUMBER_ALIASES = Sets.newHashSet("number", "integer", "int", "real", "double", "float");
    private static final Set<String> BOOLEAN_ALIASES = Sets.newHashSet("bool", "boolean");

    // keys are the cardinality followed by the base type id
    private static ConcurrentMap<String, SILType> staticTypes = new ConcurrentHashMap<>();
    /**
     * Types for this instance only, keyed the same way as staticTypes; getType consults them only
     * after a static lookup fails.
     */
    private Map<String, SILType> dynamicTypes = new HashMap<>();

    static {
        // Only the scalar form (0) and the one-dimension form (1) are seeded, and SystemResult is
        // seeded only as a scalar; higher dimensions are built on demand by
        // getStaticTypeOrRegister.
        staticTypes.putIfAbsent("0number", NUMBER);
        staticTypes.putIfAbsent("1number", NUMBER_ARR);
        staticTypes.putIfAbsent("0string", STRING);
        staticTypes.putIfAbsent("1string", STRING_ARR);
        staticTypes.putIfAbsent("0boolean", BOOLEAN);
        staticTypes.putIfAbsent("1boolean", BOOLEAN_ARR);
        staticTypes.putIfAbsent("0date", DATE);
        staticTypes.putIfAbsent("1date", DATE_ARR);
        staticTypes.putIfAbsent("0interval", INTERVAL);
        staticTypes.putIfAbsent("1interval", INTERVAL_ARR);
        staticTypes.putIfAbsent("0SystemResult", SYSTEM_RESULT_STRUCT);
    }

    /**
     * Returns a new set, so changing it never alters the registry.
     */
    public static Set<SILType> getAllStaticTypes() {
        Set<SILType> allTypes = new HashSet<>();
        allTypes.addAll(staticTypes.values());
        return allTypes;
    }

    /**
     * Union of the shared static types and this instance's dynamic ones; the same object found in
     * both maps appears once.
     */
    public Set<SILType> getAllTypes() {
        Set<SILType> allTypes = new HashSet<>();
        allTypes.addAll(staticTypes.values());
        allTypes.addAll(dynamicTypes.values());
        return allTypes;
    }

    public SILType<?> getType(String tId) {
        return getType(tId, 0);
    }

    public static <T> ArraySILType<KeyableArraySILObject<T>, T> staticArrayOf(SILType<T> elementType) throws SILException {
        if(elementType == null) {
            String msg = "Cannot get array type with null element type.";
            LOG.error(msg);
            throw new SILException(msg);
        }
        // The result is the element's cardinality plus one, for example NUMBER_ARR (1) gives the
        // entry for "2number", built from "1number" if it is absent. It is null if the base id has
        // no static scalar entry. The cast is unchecked.
        return (ArraySILType<KeyableArraySILObject<T>, T>) getStaticTypeOrRegister(elementType.getBaseTypeId(), elementType.getCardinality()+1);
    }

    public SILType<?> arrayOf(SILType elementType) throws SILException {
        if(elementType == null) {
            String msg = "Cannot get array type with null element type.";
            LOG.error(msg);
            throw new SILException(msg);
        }
        // Goes through getType, so aliases, the MAX_DIMENSION limit and the dynamic fallback all
        // apply, and the result can be null.
        return getType(elementType.getBaseTypeId(), elementType.getCardinality()+1);
    }

    public SILType getType(String tId, int cardinality) {
        // A cardinality of 33 returns null here; a negative one misses every key and reaches the
        // cardinality <= 0 stop, which also returns null.
        if(cardinality > MAX_DIMENSION) return null;
        if(NUMBER_ALIASES.contains(tId)) tId = "number";
        if(BOOLEAN_ALIASES.contains(tId)) tId = "boolean";
        // Static lookup comes first, so a dynamic type registered under a built-in id is never
        // returned at that dimension.
        SILType t = getStaticTypeOrRegister(tId, cardinality);
        if(t != null) return t;
        return getDynamicTypeOrRegister(tId, cardinality);
    }

    /**
     * Walks down one dimension at a time until a stored type is found, then wraps and registers
     * each level on the way back. For example, if "3date" and "2date" are absent, it finds
     * "1date", builds and stores 2date, then builds and stores 3date from it. It returns null when
     * even cardinality 0 is missing.
     */
    private static SILType getStaticTypeOrRegister(String tId, int cardinality) {
        SILType t = getStaticType(tId, cardinality);
        if(t != null) return t;
        if(cardinality <= 0) return null;
        t = getStaticTypeOrRegister(tId, cardinality-1);
        if(t != null) {
            ArraySILType arraySILType = new DefaultArraySILType(t);
            // putIfAbsent keeps an entry another thread stored first, although this call still
            // returns its own new instance.
            registerStatic(tId, arraySILType);
            return arraySILType;
        }
        return null;
    }

    /**
     * Same recursion as the static version, but only over this instance's map, so a dimension is
     * derived here only when a lower dimension of that id is already registered dynamically.
     */
    private SILType getDynamicTypeOrRegister(String tId, int cardinality) {
        SILType t = getDynamicType(tId, cardinality);
        if(t != null) return t;
        if(cardinality <= 0) return null;
        t = getDynamicTypeOrRegister(tId, cardinality-1);
        if(t != null) {
            ArraySILType arraySILType = new DefaultArraySILType(t);
            registerDynamic(tId, arraySILType);
            return arraySILType;
        }
        return null;
    }

    public static void registerStatic(String tId, SILType type) {
        // The key comes from the type's own cardinality, not from the caller, and any existing
        // entry is kept.
        staticTypes.putIfAbsent(type.getCardinality() + tId, type);
    }

    public static void unregisterStatic(String tId) {
        // Removes "0" + tId, "1" + tId and so on, stopping at the first missing cardinality;
        // dimensions above a gap stay registered.
        for(int counter = 0; staticTypes.containsKey(counter + tId); counter++) {
            staticTypes.remove(counter + tId);
        }
    }

    public static SILType getStaticType(String tId) {
        return getStaticType(tId, 0);
    }

    public static SILType getStaticType(String tId, int cardinality) {
        return staticTypes.get(cardinality + tId);
    }

    public void registerDynamic(String tId, SILType type) {
        if(LOG.isDebugEnabled()) {
            LOG.debug(String.format("Registering dynamic type %s of dim %s", tId, type.getCardinality()));
        }
        // Unlike registerStatic, put replaces an existing entry with the same key.
        dynamicTypes.put(type.getCardinality() + tId, type);
    }

    public SILType getDynamicType(String tId) {
        return getDynamicType(tId, 0);
    }

    public SILType getDynamicType(String tId, int cardinality) {
        return dynamicTypes.get(cardinality + tId);
    }
}
