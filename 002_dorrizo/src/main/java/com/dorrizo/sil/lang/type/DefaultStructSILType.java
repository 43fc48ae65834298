/*
 * Models a named record type whose values are plain lists with one slot per field, each slot fixed
 * by its position in the field map given to the constructor or to setFields. Each field name maps
 * to an (index, type) pair. Reads, writes, copies, comparisons and casts resolve a name to that
 * index and hand the element work to the field's own type. A value counts as null when it is empty
 * or every slot is null for its field type; reads and writes on such a value first fill an empty
 * list with each field type's null value. Equality, inequality and casts to a string or to an
 * array are built from the field types' own operations.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.ObjectPair;
import com.dorrizo.sil.lang.AbstractIndexedAccessor;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.BinaryOperation;
import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.FieldAccessor;
import com.dorrizo.sil.lang.IncompatibleTypesException;
import com.dorrizo.sil.lang.IndexedAccessor;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILStructureException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultStructSILType extends AbstractNoOpsSILType<List<Object>> implements StructSILType<List<Object>> {
	
	private static final Log LOG = LogFactory.getLog(DefaultStructSILType.class);
	/**
	 * Shared by every struct type instance and handed to the superclass through
	 * getFieldAccessorFactoriesList; nothing in this class adds to it.
	 */
	private static final List<FieldAccessorFactory> fieldAccessorFactories = new ArrayList<FieldAccessorFactory>();
	private String name;
	/**
	 * Maps each field name to its (slot index, field type), in the source map's iteration order.
	 * It stays null until a constructor or setFields fills it, so methods that read it need that
	 * to have happened.
	 */
	private Map<String, ObjectPair<Integer, SILType>> fields;
	
	/**
	 * Builds the field table at once; a null or empty map throws SILStructureException.
	 */
	protected DefaultStructSILType(String name, Map<String, SILType> fields) {
		super(name);
		this.name = name;
		if(fields!=null && fields.size()!=0) {
			this.fields = new LinkedHashMap<String, ObjectPair<Integer, SILType>>();
			int index=0;
			for(Entry<String, SILType> fldDef : fields.entrySet()) {
				// Indexes follow iteration order, so fields {a, b, c} get 0, 1 and 2. A null field
				// type is replaced by this struct type, so a field can hold a value of the same
				// struct.
				this.fields.put(fldDef.getKey(),
						new ObjectPair<Integer, SILType>(index++, fldDef.getValue()!=null?fldDef.getValue():this));
			}
			// Wrapped read-only so the views returned by getFieldNames and getFieldDescriptors
			// cannot change the layout.
			this.fields = Collections.unmodifiableMap(this.fields);
		} else {
			String msg = "Cannot create structure type with no fields";
			LOG.error(msg);
			throw new SILStructureException(msg);
		}
	}
	
	/**
	 * Leaves the field table unset; setFields must be called before any method that reads fields
	 * is used.
	 */
	public DefaultStructSILType(String name) {
		super(name);
		this.name = name;
	}
	
	/**
	 * Replaces the whole layout using the same indexing rules as the protected constructor; values
	 * built under an earlier layout are not touched.
	 */
	public void setFields(Map<String, SILType> fields) {
		if(fields!=null && !fields.isEmpty()) {
			int index=0;
			this.fields = new LinkedHashMap<String, ObjectPair<Integer, SILType>>();
			for(Entry<String, SILType> fldDef : fields.entrySet()) {
				this.fields.put(fldDef.getKey(),
						new ObjectPair<Integer, SILType>(index++, fldDef.getValue()!=null?fldDef.getValue():this));
			}
			this.fields = Collections.unmodifiableMap(this.fields);
		} else {
			String msg = "Cannot create structure type with no fields";
			LOG.error(msg);
			throw new SILStructureException(msg);
		}
	}
	
	@Override
	public int getCardinality() {
		// Zero marks this as a non-array type, which is the same test casterTo applies to
		// destination types.
		return 0;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public List<Object> copyObject(List<Object> list) {
		// A null value yields a fresh empty list rather than a copy.
		if(isNull(list))
			return nullValue();
		List<Object> clone = new ArrayList<Object>();
		int index=0;
		// Copies slot by slot in field order, each through its field type's copyObject; the input
		// needs at least as many elements as there are fields.
		for(ObjectPair<Integer, SILType> fieldDescr : fields.values())
			clone.add(fieldDescr.getPair().copyObject(list.get(index++)));
		return clone;
	}
	
	@Override
	public SILType getFieldType(String field) {
		return getFieldDescriptor(field).getPair();
	}
	
	@Override
	public List<SILType> getAllFieldTypes() {
		ArrayList<SILType> fieldTypes = new ArrayList<SILType>();
		Set<String> fieldNames = getFieldNames();
		if(fieldNames==null || fieldNames.isEmpty())
			return fieldTypes;
		for(String fieldName : fieldNames)
			fieldTypes.add(getFieldType(fieldName));
		return fieldTypes;
	}
	
	@Override
	public Set<String> getFieldNames() {
		return fields.keySet();
	}
	
	@Override
	public Object getFieldValue(String field, List<Object> list) throws SILStructureException {
		// Reading any field of an empty list fills it in place with per-field null values, so the
		// caller's list grows to the field count.
		if(isNull(list))
			initValue(list);
		return list.get(getFieldIndex(field));
	}
	
	@Override
	public String getFieldAtIndex(int index) {
		// Valid indexes run from 0 to the field count minus one; with three fields, index 3
		// throws.
		if(index<0 || index > fields.size()-1){
			String msg = String.format(
					"Attempt to access field at index %s but structure %s only has %s fields",
					index, getName(), fields.size());
			LOG.error(msg);
			throw new SILStructureException(msg);
		} else {
			// Linear search for the entry whose stored index matches.
			for(Entry<String, ObjectPair<Integer, SILType>> field : fields.entrySet())
				if(field.getValue().getObject().equals(index))
					return field.getKey();
		}
		return null;
	}
	
	@Override
	public void setFieldValue(String field, Object value, List<Object> target) throws SILStructureException {
		// Resolving the index first means an unknown field throws before the target is checked.
		int index = getFieldIndex(field);
		if(target==null) {
			String msg = "Unsupported null object for structure.";
			LOG.error(msg);
			throw new SILStructureException(msg);
		} else if(isNull(target))
			initValue(target);
		target.set(index, value);
	}
	
	@Override
	public List<Object> nullValue() {
		// The number is only a capacity: the list is empty, which isNull treats as a null struct.
		return new ArrayList<Object>(fields.size());
	}
	
	@Override
	public boolean isNull(List<Object> object) {
		if(object==null) {
			String msg = "Unsupported null object for structure.";
			LOG.error(msg);
			throw new SILStructureException(msg);
		}
		// Null means either no slots at all or every slot null by its own field type's rule.
		return object.size()==0 || containsOnlyNulls(object);
	}
	
	@Override
	protected List<FieldAccessorFactory> getFieldAccessorFactoriesList() {
		return fieldAccessorFactories;
	}
	
	@Override
	public String stringify(List<Object> object) {
		int index=0;
		// For a struct P with x=1 and y=2 this builds "[P] ", then a newline, a tab and "x=1,",
		// then a newline, a tab and "y=2,"; deleteCharAt then drops the last comma.
		StringBuilder sb = new StringBuilder()
			.append("[").append(getName()).append("] ");
		if(isNull(object))
			return sb.append("null").toString();
		for(String field : fields.keySet())
			sb.append("\n\t").append(field).append("=").append(object.get(index++)).append(",");
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	@Override
	public StructValueBuilder<List<Object>> builder() {
		return new StructValueBuilder<List<Object>>() {
			// Created on the first field call as a fully sized list of field null values, so
			// setFieldValue can set by index.
			private List<Object> value = null;
			@Override
			public StructValueBuilder<List<Object>> field(String field,
					Object fieldVal) {
				if(value==null)
					value = emptyValue();
				setFieldValue(field, fieldVal, value);
				return this;
			}
			@Override
			public List<Object> value() {
				// If no field was set, the builder returns an empty null struct.
				return value!=null? value : nullValue();
			}
		};
	}
	
	public Map<String, ObjectPair<Integer, SILType>> getFieldDescriptors() {
		return fields;
	}
	
	@Override
	public <RHS, RET> BinaryOperation<List<Object>, RHS, RET> getNativeBinaryOperation(
			BinaryOperator op, 
			SILType<RHS> rhsType)
					throws UnsupportedSILOperationException {
		// A missing operator is an error, while a missing right-hand type only means there is no
		// operation.
		if(op==null) {
			String msg = "Null operator";
			LOG.error(msg);
			throw new SILException(msg);
		}
		if(rhsType==null) {
			if(LOG.isDebugEnabled())
				LOG.debug(String.format(
						"Cannot get op %s for null RHS type", op.name()));
			return null;
		}
		switch(op) {
		// Equality and inequality are offered only against this same struct type; other operators
		// fall back to the superclass.
		case EQ:
			if(rhsType.equals(this))
				return (BinaryOperation<List<Object>, RHS, RET>) EQ;
			return null;
		case NEQ:
			if(rhsType.equals(this))
				return (BinaryOperation<List<Object>, RHS, RET>) NEQ;
			return null;
		default:
			return super.getNativeBinaryOperation(op, rhsType);
		}
	}
	
	@Override
	public <RET> FieldAccessor<List<Object>, RET> getFieldAccessor(
			final String fieldName) {

		// Names that are not fields of this struct go to the superclass, and its
		// unsupported-operation failure is rethrown as an invalid-field SILStructureException.
		if( !fields.containsKey(fieldName) ){
			try{
			return super.getFieldAccessor(fieldName);
			}
			catch(UnsupportedSILOperationException ignored) {
				// super may have thrown unsupported, but what we really mean is invalid.
				throwInvalidField(fieldName);
			}
		}
		// The accessor holds only the name, so each get looks the field up again and, like
		// getFieldValue, may fill an empty target.
		return new FieldAccessor<List<Object>, RET>() {
			@Override
			public RET get(List<Object> target) {
				return (RET) DefaultStructSILType.this.getFieldValue(fieldName, target);
			}
			@Override
			public SILType<RET> getResultType() {
				return DefaultStructSILType.this.getFieldType(fieldName);
			}
		};
	}
	
	@Override
	public void setValue(List<Object> object, List<Object> value) {
		// Replaces the contents in place, so anyone holding object sees the new slots.
		object.clear();
		object.addAll(value);
	}
	
	@Override
	public <DST> Caster<List<Object>, DST> casterTo(
			SILType<DST> destType) {
		if(destType==null)
			return null;
		// Strings go through an intermediate step: the struct is cast to a STRING_ARR value, then
		// that array is cast to a single string.
		if(destType.equals(TypeInst.STRING)) {
			return (Caster<List<Object>, DST>) new Caster<List<Object>, MutableString>() {
				@Override public StringSILType getDestinationSILType() {
					return TypeInst.STRING;
				}
				@Override
				public MutableString cast(List<Object> object) {
					if(isNull(object))
						return TypeInst.STRING.nullValue();
					Caster<List<Object>, KeyableArraySILObject<MutableString>> toStringArr = 
						casterTo(TypeInst.STRING_ARR);
					KeyableArraySILObject<MutableString> strArr = toStringArr.cast(object);
					return 
						TypeInst.STRING_ARR.casterTo(TypeInst.STRING).cast(strArr);
				}
			};
		} else if(destType.getCardinality()==0) {
			// No other non-array type has a conversion.
			if(LOG.isDebugEnabled())
				LOG.debug("Structure cannot be converted to simple type other than string");
			return null;
		}
		// Any destination with non-zero cardinality is treated here as an array type.
		final ArraySILType arrType = (ArraySILType)destType;
		// Every field must be castable to the array's element type; otherwise no caster is
		// returned.
		if(!allFieldsCastableTo(arrType.getInnerType()))
				return null;
		return new  Caster<List<Object>, DST>() {
			@Override public SILType<DST> getDestinationSILType() {
				return arrType;
			}
			@Override
			public DST cast(List<Object> structList) {
				GenericArraySILObject<Object> ret = new GenericArraySILObject<Object>();
				// Each field becomes an entry keyed by its name. Its caster is looked up again on
				// every call, and a missing one raises IncompatibleTypesException.
				for(String fieldName : getFieldNames()) {
					SILType fieldType = getFieldType(fieldName);
					Caster caster = fieldType.casterTo(arrType.getInnerType());
					if(caster==null) {
						String msg = String.format("Cannot cast %s to %s",
								fieldType.getName(), arrType.getInnerType().getName());
						LOG.error(msg);
						throw new IncompatibleTypesException(msg);
					}
					ret.set(fieldName, caster.cast(getFieldValue(fieldName, structList)));
				}
				return (DST) ret;
			}
		};
	}
	
	@Override
	public IndexedAccessor<List<Object>> getIndexedAccessor() {
		return new AbstractIndexedAccessor<List<Object>>() {
			public SILValue get(List<Object> target, int index) {
				// Maps the position to its field name first, so an out-of-range index throws
				// SILStructureException.
				String fieldName = getFieldAtIndex(index);
				return SILValueFactory.ofType(
						getFieldType(fieldName),
						getFieldValue(fieldName, target));
			}
			public SILValue get(List<Object> target, String key) {
				return SILValueFactory.ofType(
						getFieldType(key), 
						getFieldValue(key, target));
			}
			// Keeps distinct field types only, so two fields of the same type add one entry.
			public Set<SILType> getPossibleReturnTypes() {
				Set<SILType> fieldTypes = new HashSet<SILType>();
				for(ObjectPair<Integer, SILType> fieldDescr : fields.values())
					fieldTypes.add(fieldDescr.getPair());
				return fieldTypes;
			}
		};
	}
	
	private boolean containsOnlyNulls(List<Object> object) {
		if(object==null) {
			String msg = "Unsupported null object for structure.";
			LOG.error(msg);
			throw new SILStructureException(msg);
		}
		// Walks the list's own length, so a list longer than the field count fails inside
		// getFieldAtIndex.
		for(int i=0;i<object.size();i++) {
			String fieldName = getFieldAtIndex(i);
			SILType fieldType = getFieldType(fieldName);
			if(!fieldType.isNull(object.get(i)))
				return false;
		}
		return true;
	}
	
	private boolean allFieldsCastableTo(SILType targetType) {
		for(String fieldName : getFieldNames()) {
			SILType fieldType = getFieldType(fieldName);
			Caster caster = fieldType.casterTo(targetType);
			if(caster==null) {
				if(LOG.isDebugEnabled())
					LOG.debug(String.format("Cannot cast %s to %s",
							fieldType.getName(), targetType.getName()));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only an empty list is filled, with one field-type null value per field in index order; a
	 * list that already has elements is left untouched.
	 */
	private void initValue(List<Object> list) {
		if(list==null) {
			String msg = "Cannot init null value";
			LOG.error(msg);
			throw new SILStructureException(msg);
		} else if(list.size()!=0)
			return;
		for(Entry<String, ObjectPair<Integer, SILType>> fieldDescr
				: fields.entrySet()) {
			list.add(fieldDescr.getValue().getPair().nullValue());
		}
	}
	
	/**
	 * Gives a sized, all-null value that setFieldValue can write into.
	 */
	private List<Object> emptyValue() {
		List<Object> ev = new ArrayList<Object>();
		initValue(ev);
		return ev;
	}
	
	private int getFieldIndex(String field) {
		return getFieldDescriptor(field).getObject();
	}
	
	private void throwInvalidField(String field) {
		String msg = String.format("Structure %s does not contain field %s",
				getName(), field);
		LOG.debug(msg);
		throw new SILStructureException(msg);
	}
	
	/**
	 * Never returns null: an unknown name throws SILStructureException through throwInvalidField.
	 */
	private ObjectPair<Integer, SILType> getFieldDescriptor(String field) {
		ObjectPair<Integer, SILType> descriptor = fields.get(field);
		if(descriptor==null)
			throwInvalidField(field);
		return descriptor;
	}
	
	/**
	 * The same list instance is equal at once. Otherwise fields are compared one by one with each
	 * field type's own EQ, stopping at the first mismatch.
	 */
	private final BinaryOperation<List<Object>, List<Object>, MutableBoolean> EQ = 
		new BinaryOperation<List<Object>, List<Object>, MutableBoolean>() {
			@Override public MutableBoolean execute(List<Object> left, List<Object> right) {
				if(left==right) return new MutableBoolean(true); // same object
				for(String fieldName : getFieldNames()) {
					SILType type = getFieldType(fieldName);
					MutableBoolean eq = (MutableBoolean)
					type.getNativeBinaryOperation(BinaryOperator.EQ, type).execute(
							getFieldValue(fieldName, left),
							getFieldValue(fieldName, right));
					if(!eq.getValue()) return new MutableBoolean(false);
				}
				return new MutableBoolean(true);
			}
			@Override public SILType<MutableBoolean> getResultType() {
				return TypeInst.BOOLEAN;
			}
		};
	/**
	 * Mirrors EQ: returns true at the first field whose type's NEQ reports a difference, and false
	 * if none does or both sides are the same list.
	 */
	private final BinaryOperation<List<Object>, List<Object>, MutableBoolean> NEQ = 
		new BinaryOperation<List<Object>, List<Object>, MutableBoolean>() {
			@Override public MutableBoolean execute(List<Object> left, List<Object> right) {
				if(left==right) return new MutableBoolean(false); // same object
				for(String fieldName : getFieldNames()) {
					SILType type = getFieldType(fieldName);
					MutableBoolean neq = (MutableBoolean)
					type.getNativeBinaryOperation(BinaryOperator.NEQ, type).execute(
							getFieldValue(fieldName, left),
							getFieldValue(fieldName, right));
					if(neq.getValue()) return new MutableBoolean(true);
				}
				return new MutableBoolean(false);
			}
			@Override public SILType<MutableBoolean> getResultType() {
				return TypeInst.BOOLEAN;
			}
		};
}
