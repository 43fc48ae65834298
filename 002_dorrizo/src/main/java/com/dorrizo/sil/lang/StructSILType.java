/*
 * Extends a SIL type with named fields: callers look fields up by name or index, read and write
 * them on a target of type T, and build new values by chaining field calls on a builder.
 */
package com.dorrizo.sil.lang;

import java.util.List;
import java.util.Set;

public interface StructSILType<T> extends SILType<T> {

    public SILType getFieldType(String field) throws SILStructureException;

    public List<SILType> getAllFieldTypes();

    public Set<String> getFieldNames();

    public Object getFieldValue(String field, T target) throws SILStructureException;

    public String getFieldAtIndex(int index);

    public void setFieldValue(String field, Object value, T target) throws SILStructureException;

    public StructValueBuilder<T> builder();

    interface StructValueBuilder<T> {

        public StructValueBuilder<T> field(String name, Object value);

        public T value();
    }
}
