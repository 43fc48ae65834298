// Stand-in for the host's org.ofbiz.core.entity.GenericDelegator (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.ofbiz.core.entity.model.ModelEntity;
import org.ofbiz.core.entity.model.ModelField;
import org.ofbiz.core.entity.model.ModelGroupReader;
import org.ofbiz.core.entity.model.ModelReader;

public class GenericDelegator {
    private static final Map<String, GenericDelegator> DELEGATORS = new HashMap<String, GenericDelegator>();

    private final String delegatorName;
    private final ModelReader modelReader = new ModelReader();
    private final ModelGroupReader modelGroupReader = new ModelGroupReader();
    /** The rows of each entity, by primary key. */
    private final Map<String, Map<GenericPK, GenericValue>> rows = new HashMap<String, Map<GenericPK, GenericValue>>();
    private final Map<String, Long> sequences = new HashMap<String, Long>();

    protected GenericDelegator(String delegatorName) {
        this.delegatorName = delegatorName;
    }

    /**
     * The delegator of this name, made on first use.
     */
    public static synchronized GenericDelegator getGenericDelegator(String delegatorName) {
        GenericDelegator delegator = DELEGATORS.get(delegatorName);
        if (delegator == null) {
            delegator = new GenericDelegator(delegatorName);
            DELEGATORS.put(delegatorName, delegator);
        }
        return delegator;
    }

    public ModelReader getModelReader() {
        return modelReader;
    }

    public ModelGroupReader getModelGroupReader() {
        return modelGroupReader;
    }

    public GenericValue makeValue(String entityName, Map<String, ?> fields) {
        return new GenericValue(this, entityName, fields);
    }

    /**
     * The primary key of the entity made from the given fields; fields that are not part of the key are left out.
     */
    public GenericPK makePK(String entityName, Map<String, ?> fields) {
        Map<String, Object> pk = new HashMap<String, Object>();
        Iterator<ModelField> it = getModelEntity(entityName).getPksIterator();
        while (it.hasNext()) {
            String name = it.next().getName();
            pk.put(name, fields != null ? fields.get(name) : null);
        }
        return new GenericPK(entityName, pk);
    }

    /**
     * Unlike the entity engine's delegator, which reads and writes rows through a data source,
     * this stub keeps each entity's rows only in this object's memory. Nothing it creates, stores
     * or removes reaches a database, and all of it is lost when the object goes.
     */
    public synchronized GenericValue create(GenericValue value) throws GenericEntityException {
        GenericPK pk = pkOf(value);
        Map<GenericPK, GenericValue> table = table(value.getEntityName());
        if (table.containsKey(pk)) {
            throw new GenericEntityException("Duplicate primary key " + pk);
        }
        GenericValue stored = copy(value);
        table.put(pk, stored);
        return copy(stored);
    }

    public GenericValue create(String entityName, Map<String, ?> fields) throws GenericEntityException {
        return create(makeValue(entityName, fields));
    }

    public synchronized GenericValue findByPrimaryKey(GenericPK pk) throws GenericEntityException {
        GenericValue value = table(pk.getEntityName()).get(pk);
        return value != null ? copy(value) : null;
    }

    public List<GenericValue> findAll(String entityName) throws GenericEntityException {
        return findByAnd(entityName, Collections.<EntityCondition>emptyList());
    }

    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields) throws GenericEntityException {
        return findByAnd(entityName, fields, null);
    }

    /**
     * @param orderBy field names, each optionally followed by " DESC"
     */
    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields, List<String> orderBy) throws GenericEntityException {
        List<EntityCondition> conditions = new ArrayList<EntityCondition>();
        for (Map.Entry<String, ?> e : fields.entrySet()) {
            conditions.add(new EntityExpr(e.getKey(), EntityOperator.EQUALS, e.getValue()));
        }
        List<GenericValue> found = findByAnd(entityName, conditions);
        if (orderBy != null) {
            for (int i = orderBy.size() - 1; i >= 0; i--) {
                String[] order = orderBy.get(i).trim().split("\\s+");
                final String field = order[0];
                final boolean desc = order.length > 1 && order[1].equalsIgnoreCase("DESC");
                Collections.sort(found, new Comparator<GenericValue>() {
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    public int compare(GenericValue a, GenericValue b) {
                        Comparable x = (Comparable) a.get(field);
                        Comparable y = (Comparable) b.get(field);
                        int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                        return desc ? -c : c;
                    }
                });
            }
        }
        return found;
    }

    public synchronized List<GenericValue> findByAnd(String entityName, List<? extends EntityCondition> conditions) throws GenericEntityException {
        List<GenericValue> found = new ArrayList<GenericValue>();
        for (GenericValue value : table(entityName).values()) {
            boolean matches = true;
            for (EntityCondition condition : conditions) {
                matches = matches && condition.entityMatches(value);
            }
            if (matches) {
                found.add(copy(value));
            }
        }
        return found;
    }

    public synchronized int store(GenericValue value) throws GenericEntityException {
        GenericPK pk = pkOf(value);
        Map<GenericPK, GenericValue> table = table(value.getEntityName());
        if (!table.containsKey(pk)) {
            return 0;
        }
        table.put(pk, copy(value));
        return 1;
    }

    public int removeValue(GenericValue value) throws GenericEntityException {
        return removeByPrimaryKey(pkOf(value));
    }

    public synchronized int removeByPrimaryKey(GenericPK pk) throws GenericEntityException {
        return table(pk.getEntityName()).remove(pk) != null ? 1 : 0;
    }

    public synchronized int removeByAnd(String entityName, Map<String, ?> fields) throws GenericEntityException {
        int removed = 0;
        for (GenericValue value : findByAnd(entityName, fields)) {
            removed += removeValue(value);
        }
        return removed;
    }

    /**
     * Ids of a sequence start at 10000.
     */
    public synchronized Long getNextSeqId(String seqName) {
        // Unlike the entity engine, which keeps sequence values in a database table, this stub
        // keeps its counters only in memory. So each new delegator starts every sequence afresh.
        Long next = sequences.containsKey(seqName) ? sequences.get(seqName) + 1 : 10000L;
        sequences.put(seqName, next);
        return next;
    }

    private ModelEntity getModelEntity(String entityName) {
        ModelEntity entity = modelReader.getModelEntity(entityName);
        if (entity == null) {
            throw new IllegalArgumentException("No entity " + entityName + " in the model of delegator " + delegatorName);
        }
        return entity;
    }

    private Map<GenericPK, GenericValue> table(String entityName) {
        getModelEntity(entityName);
        Map<GenericPK, GenericValue> table = rows.get(entityName);
        if (table == null) {
            table = new LinkedHashMap<GenericPK, GenericValue>();
            rows.put(entityName, table);
        }
        return table;
    }

    private GenericPK pkOf(GenericValue value) {
        return makePK(value.getEntityName(), value.fields);
    }

    private GenericValue copy(GenericValue value) {
        return new GenericValue(this, value.getEntityName(), value.fields);
    }
}
