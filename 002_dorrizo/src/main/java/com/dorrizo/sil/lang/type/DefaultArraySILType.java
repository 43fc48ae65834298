/*
 * Implements the SIL array type: it wraps an element type, and its values are
 * KeyableArraySILObject instances that can be addressed both by integer index and by string key.
 * Writes through set and reads through the indexed accessor create missing storage on demand,
 * padding with the element type's null value so that any non-negative index becomes valid.
 * casterTo, getNativeBinaryOperation and getCastingBinaryOperations choose among per-instance
 * operation objects by comparing the right-hand or destination type with this array type or with
 * its element type. The binary operations build fresh array objects instead of changing their
 * operands, and isNull treats an empty array as the SIL null value.
 */
package com.dorrizo.sil.lang.type;

import com.google.common.collect.Sets;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractIndexedAccessor;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.BinaryOperation;
import com.dorrizo.sil.lang.BinaryOperator;
import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.Cloner;
import com.dorrizo.sil.lang.IncompatibleValueException;
import com.dorrizo.sil.lang.IndexedAccessor;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILProgramWarning;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class in not designed to be concurrent-safe.
 *
 */
public class DefaultArraySILType<T> extends AbstractNoOpsSILType<KeyableArraySILObject<T>> implements 
			ArraySILType<KeyableArraySILObject<T>, T> {
	
	private static final Log LOG = LogFactory.getLog(DefaultArraySILType.class);
	
	/**
	 * Shared by every instance and returned by getFieldAccessorFactoriesList; nothing in this
	 * class adds to it, so it stays empty unless other code fills it.
	 */
	private static final List<FieldAccessorFactory> fieldAccessorFactories = 
			new ArrayList<FieldAccessorFactory>();
	
	/**
	 * Element type; for nested arrays this is itself an array type, which getBaseType walks
	 * through.
	 */
	private SILType<T> innerType;
	
	// array of array of string will have cardinality 2
	private int cardinality;
	
	/**
	 * The base type id comes from the element type, and cardinality is one more than the
	 * element's, so an element with cardinality 1 (an array of string) gives 2.
	 */
	protected DefaultArraySILType(SILType<T> elementType) {
		super(elementType.getBaseTypeId());
		this.innerType = elementType;
		this.cardinality = elementType.getCardinality() + 1;
	}

	/**
	 * A null array reads as null; what happens for an index past the end is left to arrObj.get.
	 */
	public T get(int index, KeyableArraySILObject<T> arrObj) {
		return arrObj == null ? null : arrObj.get(index);
	}

	/**
	 * A null array is replaced by a new GenericArraySILObject, so callers must keep the returned
	 * object rather than the one they passed in.
	 */
	public KeyableArraySILObject<T> set(int index, T el,
			KeyableArraySILObject<T> arrObj) {
		if (arrObj == null) {
			arrObj = new GenericArraySILObject<T>();
		}
		
		// Pads with the element type's null value so that set(index) is in range: with size 2 and
		// index 4, three padding entries are added at 2, 3 and 4, giving size 5, and then slot 4
		// is overwritten.
		while(arrObj.size() <= index) {
			arrObj.add(getInnerType().nullValue());
		}
		
		arrObj.set(index, el);
		return arrObj;
	}

	public T get(String key, KeyableArraySILObject<T> arrObj) {
		return arrObj == null ? null : arrObj.get(key);
	}

	/**
	 * Like the indexed set, a null array yields a new object, but no padding is needed because
	 * keys do not occupy list positions.
	 */
	public KeyableArraySILObject<T> set(String key, T el,
			KeyableArraySILObject<T> arrObj) {
		if (arrObj == null) {
			arrObj = new GenericArraySILObject<T>();
		}
		arrObj.set(key, el);
		return arrObj;
	}

	public int size(KeyableArraySILObject<T> arrObj) {
		return arrObj == null ? 0 : arrObj.size();
	}

	public boolean contains(T el, KeyableArraySILObject<T> arrObj) {
		return arrObj == null ? false : arrObj.contains(el);
	}

	/**
	 * Searches the backing list directly, so the result follows List.indexOf and is -1 when the
	 * element is absent.
	 */
	public int indexOf(T el, KeyableArraySILObject<T> arrObj) {
		return arrObj.getList().indexOf(el);
	}

	/**
	 * Returns null, not an empty set, for a null array; callers iterating keys must check for
	 * that.
	 */
	public Set<String> keySet(KeyableArraySILObject<T> arrObj) {
		return arrObj == null ? null : arrObj.keySet();
	}

	public Iterator<T> iterator(KeyableArraySILObject<T> arrObj) {
		return arrObj == null ? null : arrObj.iterator();
	}
	
	/**
	 * Elements are deep-copied through the inner type's copyObject rather than shared between the
	 * copies.
	 */
	public Cloner<T> getElementCloner() {
		return CLONER;
	}
	
	public int getCardinality() {
		return cardinality;
	}

	public boolean isArray() {
		// True whenever cardinality is non-zero; since the constructor adds one to the element's
		// cardinality, this is zero only if that element's cardinality is -1.
		return getCardinality() != 0;
	}
	
	@Override
	protected List<FieldAccessorFactory> getFieldAccessorFactoriesList() {
		return fieldAccessorFactories;
	}

	@Override
	public String getName() {
		// Appends one "[]" per nesting level through the recursion into the element's name, so an
		// element named "string[]" gives "string[][]".
		return getInnerType().getName() + "[]";
	}

	@Override
	public KeyableArraySILObject<T> copyObject(KeyableArraySILObject<T> object) {
		// The clone uses CLONER, so each element is copied through the element type and changes to
		// the copy do not reach the original's elements.
		return object == null ? null : object.clone(getElementCloner());
	}

	@Override
	public void setValue(KeyableArraySILObject<T> object,
			KeyableArraySILObject<T> value) {
		// Replaces the contents in place rather than swapping the reference, so every holder of
		// the object sees the new elements.
		object.clear();
		object.addAll(value, null);
	}
	
	public SILType<T> getInnerType() {
		return innerType;
	}
	
	@Override
	public SILType getBaseType() {
		// Strips every array layer: for an array of arrays of some scalar type, the loop descends
		// twice and returns that scalar type.
		SILType type = getInnerType();
		while (type instanceof ArraySILType) {
			type = ((ArraySILType) type).getInnerType();
		}
		return type;
	}

	@Override
	public <DST> Caster<KeyableArraySILObject<T>, DST> casterTo(
			SILType<DST> destType) {
		// Checks run in a fixed order: a struct destination first, then string, then any other
		// non-array destination is refused, and only then is an array-to-array cast built.
		if (destType == null) {
			return null;
		}
		
		if (destType instanceof DefaultStructSILType) {
			// do check
			if (!castableTo((DefaultStructSILType) destType)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s not castable to %s", getName(), destType.getName()));
				}
				return null;
			}
			// The double cast through raw Caster is needed because the struct caster's type
			// arguments cannot be matched to DST at compile time.
			return (Caster<KeyableArraySILObject<T>, DST>) (Caster) new ArrayToStructureCaster<T>(this, (DefaultStructSILType) destType);
			
		} else if (destType.equals(TypeInst.STRING)) {
			return (Caster<KeyableArraySILObject<T>, DST>) TO_STRING;
			
		} else if (!destType.isArray()) {
			return null;
		}

		// Treats any array destination as this class, reading its element type through
		// getInnerType.
		final DefaultArraySILType arrDstType = (DefaultArraySILType) destType;
		// An array of structs is accepted only if this array's element type can be cast to every
		// field type of that struct.
		if (arrDstType.getInnerType() instanceof StructSILType) {
			// do check
			if (!castableTo((StructSILType) arrDstType.getInnerType())) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s not castable to %s", 
							getName(), destType.getName()));
				}
				return null;
			}
			return (Caster<KeyableArraySILObject<T>, DST>) (Caster) new ArrayToStructureArrayCaster<T>(this, arrDstType);
		}
		// The array cast reuses the element-to-element caster; when the element types cannot be
		// cast, the whole array cast is refused with null.
		final Caster caster = getInnerType().casterTo(arrDstType.getInnerType());
		if (caster == null) {
			return null;
		}
		
		return new Caster<KeyableArraySILObject<T>, DST>() {
			public SILType<DST> getDestinationSILType() {
				return (SILType<DST>) arrDstType;
			}

			// Builds a new array by casting each indexed element in order; entries stored under
			// string keys are not carried into the result.
			public DST cast(KeyableArraySILObject<T> arrObj) {
				GenericArraySILObject ret = new GenericArraySILObject();
				for (int i = 0; i < arrObj.size(); i ++) {
					ret.add(caster.cast(arrObj.get(i)));
				}
				return (DST) ret;
			}
		};
	}
	
	@Override
	public <RHS, RET> BinaryOperation<KeyableArraySILObject<T>, RHS, RET> 
			getNativeBinaryOperation(BinaryOperator op, SILType<RHS> rhsType)
			throws UnsupportedSILOperationException {
		// A null operator is a programming error and throws, whereas a null right-hand type only
		// means no operation exists and yields null.
		if (op == null) {
			String msg = "Null operator";
			LOG.error(msg);
			throw new SILException(msg);
		}
		if (rhsType == null){
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Cannot get op %s for null RHS type", 
						op.name()));
			}
			return null;
		}
		
		// For each operator, a right-hand type equal to the element type selects the element-wise
		// operation and one equal to this array type selects the array-wise one; any other
		// right-hand type gets null.
		switch (op) {
		case PLUS:
			if (rhsType.equals(innerType)) {
				return (BinaryOperation<KeyableArraySILObject<T>, RHS, RET>) PLUS_ELEM;
			} else if(rhsType.equals(this)) {
				return (BinaryOperation<KeyableArraySILObject<T>, RHS, RET>) PLUS_ARRAY;
			} 
			return null;
		case MINUS:
			if (rhsType.equals(innerType)) {
				return (BinaryOperation<KeyableArraySILObject<T>, RHS, RET>) MINUS_ELEM;
			} else if(rhsType.equals(this)) {
				return (BinaryOperation<KeyableArraySILObject<T>, RHS, RET>) MINUS_ARRAY;
			} 
			return null;
		case EQ:
			if (rhsType.equals(this)) {
				return (BinaryOperation<KeyableArraySILObject<T>, RHS, RET>) EQ;
			}
			return null;
		case NEQ:
			if (rhsType.equals(this)) {
				return (BinaryOperation<KeyableArraySILObject<T>, RHS, RET>) NEQ;
			}
			return null;
		case MULT:
			if (rhsType.equals(innerType)) {
				return (BinaryOperation<KeyableArraySILObject<T>, RHS, RET>) MULT_ELEM;
			}
			return null;
		case DIV:
			if (rhsType.equals(innerType)) {
				return (BinaryOperation<KeyableArraySILObject<T>, RHS, RET>) DIV_ELEM;
			}
			return null;
		case MOD:
			if (rhsType.equals(innerType)) {
				return (BinaryOperation<KeyableArraySILObject<T>, RHS, RET>) MOD_ELEM;
			}
			return null;
			// Operators not listed here are left to the superclass.
			default:
		}
		return super.getNativeBinaryOperation(op, rhsType);
	}
	
	@Override
	public <RHS> List<BinaryOperation<KeyableArraySILObject<T>, RHS, ?>> 
			getCastingBinaryOperations(BinaryOperator op, SILType<RHS> rhsType)
			throws UnsupportedSILOperationException {
		
		// Operations the superclass offers take priority; this class adds its own candidates only
		// when that list is null or empty.
		List<BinaryOperation<KeyableArraySILObject<T>, RHS, ?>> posOps = 
				super.getCastingBinaryOperations(op, rhsType);
		if (posOps != null && posOps.size() > 0) {
			return posOps;
		}
		posOps = new ArrayList<BinaryOperation<KeyableArraySILObject<T>, RHS, ?>>();
		
		// Each case tries the element type and/or this array type as a target the right-hand type
		// must be castable to, and returns null instead of an empty list when nothing matched.
		switch (op) {
		case PLUS:
				addIfRhsCastable(posOps, rhsType, getInnerType(), PLUS_ELEM);
				addIfRhsCastable(posOps, rhsType, this, PLUS_ARRAY);
				return posOps.size() > 0 ? posOps : null;
		case MINUS:
				addIfRhsCastable(posOps, rhsType, getInnerType(), MINUS_ELEM);
				addIfRhsCastable(posOps, rhsType, this, MINUS_ARRAY);
				return posOps.size() > 0 ? posOps : null;
		case EQ:
				addIfRhsCastable(posOps, rhsType, this, EQ);
				return posOps.size() > 0 ? posOps : null;
		case NEQ:
				addIfRhsCastable(posOps, rhsType, this, NEQ);
				return posOps.size() > 0 ? posOps : null;
		case MULT:
				addIfRhsCastable(posOps, rhsType, getInnerType(), MULT_ELEM);
				return posOps.size() > 0 ? posOps : null;
		case DIV:
				addIfRhsCastable(posOps, rhsType, getInnerType(), DIV_ELEM);
				return posOps.size() > 0 ? posOps : null;
		case MOD:
				addIfRhsCastable(posOps, rhsType, getInnerType(), MOD_ELEM);
				return posOps.size() > 0 ? posOps : null;
		default:
			// Unlike getNativeBinaryOperation, an unknown operator here throws instead of falling
			// back to the superclass.
			String msg = String.format("Operator %s not supported.", op.name());
			LOG.debug(msg);
			throw new UnsupportedSILOperationException(msg);
		}
	}
	
	@Override
	public IndexedAccessor<KeyableArraySILObject<T>> getIndexedAccessor() {
		return new AbstractIndexedAccessor<KeyableArraySILObject<T>>() {
			public SILValue get(KeyableArraySILObject<T> target, int index) {
				// A negative index produces a serious program warning and a fresh element value
				// that is not stored in the array.
				if (index < 0) {
					SILProgrammingWarnings.addWarning(SILProgramWarning.Gravity.SERIOUS, 
							"Accessing value with negative index.");
					return SILValueFactory.ofType(getInnerType());
				}
				T ret = target.get(index);
				// Reading an absent slot creates it: with size 1 and index 3, three null-value
				// entries are appended to reach size 4, and slot 3 is then set, so reads grow the
				// array.
				if (ret == null) {
					// fill up to index
					while (target.size() <= index) {
						target.add(getInnerType().nullValue());
					}
					ret = getInnerType().nullValue();
					target.set(index, ret);
				}
				return SILValueFactory.ofType((SILType) getInnerType(), ret);
			}

			public SILValue get(KeyableArraySILObject<T> target, String key) {
				T ret = target.get(key);
				// A missing key is created with the element's null value, so later reads of that
				// key return the same stored object.
				if (ret == null) {
					ret = getInnerType().nullValue();
					target.set(key, ret);
				}
				return SILValueFactory.ofType((SILType) getInnerType(), ret);
			}

			public Set<SILType> getPossibleReturnTypes() {
				// Every access returns the element type, so it is the only possible return type.
				return Sets.newHashSet((SILType) getInnerType());
			}
		};
	}

	@Override
	public KeyableArraySILObject<T> nullValue() {
		// A new empty array on each call, so two null values never share storage.
		return new GenericArraySILObject<T>();
	}

	@Override
	public boolean isNull(KeyableArraySILObject<T> object) {
		// A Java null is rejected with an exception; only an empty array counts as a SIL null
		// value.
		if (object == null) {
			String msg = "Unsupported null as value";
			LOG.error(msg);
			throw new IncompatibleValueException(msg);
		}
		
		return object.size() == 0;
	}

	/**
	 * Checks if current array can be cast data into fields of given desired type.
	 */
	private boolean castableTo(StructSILType<?> structType) {
		// Every field must be castable from the element type, and the first failure logs and
		// returns false; a struct with no fields passes.
		Set<String> fieldNames = structType.getFieldNames();
		for (String fieldName: fieldNames) {
			SILType fieldType = structType.getFieldType(fieldName);
			Caster<T, ?> caster = getInnerType().casterTo(fieldType);
			if (caster == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Cannot cast %s to %s for field %s", 
							getInnerType().getName(), fieldType.getName(), fieldName));
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Instance field rather than static because it depends on this instance's element type.
	 */
	private final Cloner<T> CLONER = new Cloner<T>() {
		public T clone(T object) {
			return getInnerType().copyObject(object);
		}
	};
	
	/**
	 * Add element
	 */
	private final BinaryOperation<KeyableArraySILObject<T>, T, KeyableArraySILObject<T>> PLUS_ELEM = 
			new BinaryOperation<KeyableArraySILObject<T>, T, KeyableArraySILObject<T>>() {
		public KeyableArraySILObject<T> execute(KeyableArraySILObject<T> arrSILObject,
				T t) {
			// Clones the left array and appends the right-hand element itself, so the added
			// element is shared with the caller.
			KeyableArraySILObject<T> clone = arrSILObject.clone(getElementCloner());
			clone.add(t);
			return clone;
		}

		public SILType<KeyableArraySILObject<T>> getResultType() {
			return DefaultArraySILType.this;
		}
	};

	/**
	 * Remove elem
	 */
	private final BinaryOperation<KeyableArraySILObject<T>, T, KeyableArraySILObject<T>> MINUS_ELEM = 
			new BinaryOperation<KeyableArraySILObject<T>, T, KeyableArraySILObject<T>>() {
		public KeyableArraySILObject<T> execute(KeyableArraySILObject<T> arrSILObject,
				T t) {
			KeyableArraySILObject<T> clone = arrSILObject.clone(getElementCloner());
			clone.removeElement(t);
			return clone;
		}

		public SILType<KeyableArraySILObject<T>> getResultType() {
			return DefaultArraySILType.this;
		}
	};

	/**
	 * Remove all elements of the second array
	 */
	private final BinaryOperation<KeyableArraySILObject<T>, KeyableArraySILObject<T>, KeyableArraySILObject<T>> MINUS_ARRAY = 
			new BinaryOperation<KeyableArraySILObject<T>, KeyableArraySILObject<T>, KeyableArraySILObject<T>>() {
		public KeyableArraySILObject<T> execute(KeyableArraySILObject<T> arrSILObject,
				KeyableArraySILObject<T> arr2SILObject) {
			
			// The LinkedHashSet drops duplicates and keeps first-seen order, so [1, 2, 2, 3] minus
			// [3] gives [1, 2]; the result shares the original elements and drops string-keyed
			// entries.
			Set<T> set1 = new LinkedHashSet<T>(arrSILObject.getList());
			set1.removeAll(arr2SILObject.getList());
			return new GenericArraySILObject(new ArrayList(set1));
		}

		public SILType<KeyableArraySILObject<T>> getResultType() {
			return DefaultArraySILType.this;
		}
	};

	/**
	 * concatenate arrays
	 */
	private final BinaryOperation<KeyableArraySILObject<T>, KeyableArraySILObject<T>, KeyableArraySILObject<T>> PLUS_ARRAY = 
			new BinaryOperation<KeyableArraySILObject<T>, KeyableArraySILObject<T>, KeyableArraySILObject<T>>() {
		public KeyableArraySILObject<T> execute(KeyableArraySILObject<T> arrSILObject,
				KeyableArraySILObject<T> arr2SILObject) {
			// Only the left array is cloned; elements from the second array are appended as the
			// same objects.
			KeyableArraySILObject<T> clone = arrSILObject.clone(getElementCloner());
			for (T elem: arr2SILObject) {
				clone.add(elem);
			}
			return clone;
		}

		public SILType<KeyableArraySILObject<T>> getResultType() {
			return DefaultArraySILType.this;
		}
	};
	
	/**
	 * Multiply by number
	 */
	private final BinaryOperation<KeyableArraySILObject<T>, T, KeyableArraySILObject<T>> MULT_ELEM =
			new BinaryOperation<KeyableArraySILObject<T>, T, KeyableArraySILObject<T>>() {
		public KeyableArraySILObject<T> execute(KeyableArraySILObject<T> arrSILObject,
				T multiplier) {
			List<T> multiplied = new ArrayList<T>();
			// Both the multiplier and every element are cast to MutableDouble, so a non-numeric
			// element type fails with a ClassCastException at run time.
			double second = ((MutableDouble)multiplier).getValue(); 
			for (T arrayElem:  arrSILObject.getList()) {
				MutableDouble first = (MutableDouble) arrayElem;
				multiplied.add((T) new MutableDouble(first.multiply(second)));
			}
			
			return new GenericArraySILObject(new ArrayList(multiplied));
		}

		public SILType<KeyableArraySILObject<T>> getResultType() {
			return DefaultArraySILType.this;
		}
	};
	
	/**
	 * Divide
	 */
	private final BinaryOperation<KeyableArraySILObject<T>, T, KeyableArraySILObject<T>> DIV_ELEM =
			new BinaryOperation<KeyableArraySILObject<T>, T, KeyableArraySILObject<T>>() {
		public KeyableArraySILObject<T> execute(KeyableArraySILObject<T> arrSILObject,
				T divisor) {
			List<T> quotients = new ArrayList<T>();
			// Same pattern as multiplication; the effect of a zero divisor is whatever
			// MutableDouble.divide produces.
			double second = ((MutableDouble)divisor).getValue(); 
			for (T arrayElem:  arrSILObject.getList()) {
				MutableDouble first = (MutableDouble) arrayElem;
				quotients.add((T) new MutableDouble(first.divide(second)));
			}
			
			return new GenericArraySILObject(new ArrayList(quotients));
		}

		public SILType<KeyableArraySILObject<T>> getResultType() {
			return DefaultArraySILType.this;
		}
	};
	
	/**
	 * Modulo by number
	 */
	private final BinaryOperation<KeyableArraySILObject<T>, T, KeyableArraySILObject<T>> MOD_ELEM =
			new BinaryOperation<KeyableArraySILObject<T>, T, KeyableArraySILObject<T>>() {
		public KeyableArraySILObject<T> execute(KeyableArraySILObject<T> arrSILObject,
				T divisor) {
			List<T> remainders = new ArrayList<T>();
			// Each remainder is computed element by element through MutableDouble.mod into a new
			// list, leaving the operand array unchanged.
			double second = ((MutableDouble)divisor).getValue(); 
			for (T arrayElem:  arrSILObject.getList()) {
				MutableDouble first = (MutableDouble) arrayElem;
				remainders.add((T) new MutableDouble(first.mod(second)));
			}
			
			return new GenericArraySILObject(new ArrayList(remainders));
		}

		public SILType<KeyableArraySILObject<T>> getResultType() {
			return DefaultArraySILType.this;
		}
	};
	
	/**
	 * equals implementation
	 */
	private final BinaryOperation<KeyableArraySILObject<T>, KeyableArraySILObject<T>, MutableBoolean> EQ = 
			new BinaryOperation<KeyableArraySILObject<T>, KeyableArraySILObject<T>, MutableBoolean>() {
		public MutableBoolean execute(KeyableArraySILObject<T> a1, KeyableArraySILObject<T> a2) {
			// Two empty arrays are equal regardless of the object's own equals; otherwise the
			// array objects' equals decides.
			if (isNull(a1) && isNull(a2)) {
				return new MutableBoolean(true);
			}

			return new MutableBoolean(a1.equals(a2));
		}

		public SILType<MutableBoolean> getResultType() {
			return TypeInst.BOOLEAN;
		}
	};

	/**
	 * not equals
	 */
	private final BinaryOperation<KeyableArraySILObject<T>, KeyableArraySILObject<T>, MutableBoolean> NEQ = 
			new BinaryOperation<KeyableArraySILObject<T>, KeyableArraySILObject<T>, MutableBoolean>() {
		public MutableBoolean execute(KeyableArraySILObject<T> a1, KeyableArraySILObject<T> a2) {
			boolean isFirstNull = isNull(a1); 
			boolean isSecondNull = isNull(a2);
			// Exactly one empty operand means not equal; both empty means equal, so false is
			// returned before equals is consulted.
			if (isFirstNull ^ isSecondNull) {
				return new MutableBoolean(true);
			} else if(isFirstNull && isSecondNull) {
				return new MutableBoolean(false);
			}
			return new MutableBoolean(!a1.equals(a2));
		}

		public SILType<MutableBoolean> getResultType() {
			return TypeInst.BOOLEAN;
		}
	};

	/**
	 * Casts to String
	 */
	private final Caster<KeyableArraySILObject<T>, MutableString> TO_STRING = 
			new Caster<KeyableArraySILObject<T>, MutableString>() {
		public SILType<MutableString> getDestinationSILType() {
			return TypeInst.STRING;
		}

		public MutableString cast(KeyableArraySILObject<T> arrObj) {
			// An empty array converts to the string type's null value instead of an empty joined
			// string.
			if (isNull(arrObj)) {
				return getDestinationSILType().nullValue();
			}
			
			StringBuilder sb = new StringBuilder();
			// Each element is converted with the element type's string caster and joined with "|";
			// a null conversion becomes the string null value, so elements "a", "b", "c" give
			// "a|b|c".
			Caster<T, MutableString> elToStringCaster = getInnerType().casterTo(TypeInst.STRING);
			for (int i = 0; i < arrObj.size(); i ++) {
				MutableString ms = elToStringCaster.cast(arrObj.get(i));
				if (ms == null) {
					ms = TypeInst.STRING.nullValue();
				}
				sb.append(ms.getValue()).append("|");
			}
			// remove last |
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			return new MutableString(sb.toString());
		}
	};
}
