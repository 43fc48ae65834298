package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.type.FieldAccessorFactory;

import java.util.List;

/**
 * Interface representing base SIL type structures.
 * 
 */
public interface SILType<T> {
  /**
   * Gets the "null" value of this type.
   * 
   * @return Instance of this type having the null value.
   */
  public T nullValue();

  /**
   * Checks whether the supplied instance has a null value, e.g. has a no value.
   * 
   * @param value
   */
  public boolean isNull(T value);

  /**
   * Returns a String representation of the actual instance value
   * 
   * @param value
   * @return
   */
  public String stringify(T value);

  /**
   * Retrieve base type id of this type, if the type is an array.
   * 
   * @return base type id if a is of (or derived from) the TypeId.ARRAY meta
   *         type, null otherwise
   */
  public String getBaseTypeId();

  /**
   * Gets the type cardinality, if the type is an array. In the case that the
   * described object is not an array, it returns -1 (undefined)
   * 
   * @return return -1 or the type cardinality. 0 represents an unbound array.
   */
  public int getCardinality();

  /**
   * Check whether this type is considered an array or not.
   * 
   * @return true if the current type signature represents an array, false in
   *         any other case.
   */
  public boolean isArray();

  /**
   * Get type name.
   * 
   * @return
   */
  public String getName();

  /**
   * <p>
   * Creates a caster, casting to the target type. Returns a function object
   * 
   * <pre>
   * MyCastedType mcd = myCaster(mySrcInstance,myDstType);
   * </pre>
   * 
   * The target type must have the same source type.
   * </p>
   * 
   * @param <DST>
   *          the new type name
   * @param targetType
   *          the type to cast to
   * @return
   */
  public <DST> Caster<T, DST> casterTo(SILType<DST> targetType);

  /**
   * Gets a function object, e.g. performing a unary operation on a type
   * instance.
   * 
   * <pre>
   * MyUnaryResultType result = myFunc(myLhs);
   * </pre>
   * 
   * @param operator
   * @return
   */
  public <RET> UnaryOperation<T, RET> getNativeUnaryOperation(
      UnaryOperator operator)
      throws UnsupportedSILOperationException;

  /**
   * Gets a function object, e.g. performing a binary operation on two instances
   * of two types, having the same result type.
   * 
   * <pre>
   * MyBinaryResultType result = myFunc(myLhs, myRhs);
   * </pre>
   * 
   * 
   * @param <RHS>
   * @param <RET>
   * @param operator
   *          The binary operator to use
   * @param rhsType
   *          The type of the right-hand side (RHS)
   * @return
   */
  public <RHS, RET> BinaryOperation<T, RHS, RET> getNativeBinaryOperation(
      BinaryOperator operator, SILType<RHS> rhsType)
      throws UnsupportedSILOperationException;

  /**
   * Returns a list of casting binary operations, having the following
   * signature, e.g.
   * 
   * <pre>
   *    // Matrix = [2,3] = Array[2][3]
   *    Array[5] = 5 * echo [ 6 ];
   *    Array[] a = ... ;
   *    Matrix m = 5 * echo a;
   *  
   * </pre>
   * 
   * This holds:
   * 
   * Matrix.operate(*, Array[5]) --> Matrix : NativeBinaryOp Matrix.operator(*,
   * Array[]) --> Matrix : List of functions:
   * <ol>
   * <li>
   * (Array[] : Caster(Array[5] -> Array[]) [Identity] ) >> Operation
   * Matrix.operate(*, Array[])</li>
   * <li>
   * (Array[M,N] >> Caster(Array[M,N] -> Array[M,1]) >> Caster(Array[M,1] ->
   * Array[M]) >> Operation Matrix.operate(*, Array[M] ))</li>
   * </ol>
   * 
   * @param operator
   * @param rhsType
   * @return
   */
  public <RHS> List<BinaryOperation<T, RHS, ?>> getCastingBinaryOperations(
      BinaryOperator operator, SILType<RHS> rhsType)
      throws UnsupportedSILOperationException;

  /**
   * Copies a given object instance of <code>T</code>, e.g. the object
   * <code>instance</code> is copied deeply (if only composite types are
   * contained) or by content. This can be used instead of Java's
   * <em>clone</em>, which doesn't provide any tool to do deep copies. Note: If
   * your type uses higher resolution techniques, e.g. Collection/Map classes
   * that can be copied using <code>clone</code>, simply call it and cast the
   * result to <code>T</code>.
   * 
   * @param instance
   *          an instance to copy.
   * @return an new instance of <code>T</code>, having the same values encoded
   *         as the target <code>instance</code>.
   */
  public T copyObject(T instance);

  /**
   * Gets an accessor for the specified field.
   * 
   * Note: When a given type does not provide any field-based accessors, just
   * throw.
   * 
   * @param field
   *          The field to be accessed
   * @return A field accessor for the field <code>field</code> and type
   *         <code>T</code>.
   * 
   * @throws UnsupportedSILOperationException
   *           when the type does not provide field-based accessors
   */
  public <RET> FieldAccessor<T, RET> getFieldAccessor(String field);

  /**
   * Gets an accessor for the specified function.
   * 
   * @param fname
   *          The function to be accessed
   * @return A function accessor for the function <code>fname</code> and type
   *         <code>T</code>.
   * 
   * @throws UnsupportedSILOperationException
   *           when the type does not provide field-based accessors
   */
  public <RET> FunctionAccessor<T, RET> getFunctionAccessor(String fname);

  /**
   * Gets an indexed accessor to a given value type.
   * 
   * @return IndexedAccessor for a given value type or null, if the value type
   *         not provide indexing.
   */
  public IndexedAccessor<T> getIndexedAccessor();

  /**
   * Sets the value of <code>typeInstance</code> from the second argument.
   * 
   */
  public void setValue(T typeInstance, T value);

  // --- set of registerable field accessor factories.
  public void registerFieldAccessorFactory(FieldAccessorFactory fa);

  /**
   * This is the counterpart of registerFieldAccessorFactory and takes a factory instance that was
   * registered there.
   */
  public void unregisterFieldAccessorFactory(FieldAccessorFactory fa);
}
