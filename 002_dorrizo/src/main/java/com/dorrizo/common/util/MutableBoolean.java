package com.dorrizo.common.util;

import java.io.Serializable;

/**
 * This class is a helper class, which imitates the SReference behavior of boolean.<br>
 * So it serves as a <b>hard reference</b> for the <code>boolean</code> value, meaning its
 * content is being passed BY REFERENCE, not by value
 */
public class MutableBoolean implements Serializable, Comparable<MutableBoolean> {  
  /**
   * the boolean value
   */
  private boolean value;
  /**
   * Keep this value fixed, or instances serialized earlier no longer deserialize.
   */
  private static final long serialVersionUID = -12145461535848132L;
  
  /**
   * Simple constructor for the <code>value</code> parameter
   * @param value The initial value
   */
  public MutableBoolean(final boolean value) {
    this.value = value;
  }

  /**
   * Copy constructor for the underlying <code>mb</code> instance
   * @param mb The MutableBoolean instance to copy from
   */
  public MutableBoolean(final MutableBoolean mb) {
    // Only the current value is copied. Later changes to mb are not seen, and a null mb throws.
    this.value = mb.getValue();
  }
  
  /**
   * Constructor, which delegates to {@link #MutableBoolean(boolean)} with <code>false</code>
   * value
   */
  public MutableBoolean() {
    this(false);
  }  
  
  /**
   * @return the value
   */
  public boolean getValue() {
    return value;
  }
  /**
   * Sets the value of the <code>value</code>
   * @param value the value to set
   */
  public void setValue(boolean value) {
    this.value = value;
  }
  
  /**
   * Inverts the value of the <code>value</code> field
   * @return The current MutableBoolean instance
   */
  public MutableBoolean not() {
    this.setValue(!this.getValue());
    return this;
  }
  
  /**
   * Executes the <b>or</b> logical operation on the current value
   * with the <code>mb</code> <code>value</code>
   * @param mb The {@link MutableBoolean} instance to use as the right operand in the or operation
   * @return The current {@link MutableBoolean} instance
   */
  public MutableBoolean or(MutableBoolean mb) {
    // Stores this OR mb in this instance, leaves mb unchanged and returns this for chaining, as in
    // a.or(b).and(c).
    if (this.getValue()) {
      return this;
    }
    else {
      this.setValue(mb.getValue());    
      return this;
    }
  }
  
  /**
   * Executes the <b>and</b> logical operation on the current value
   * with the <code>mb</code> <code>value</code>
   * @param mb The {@link MutableBoolean} instance to use as the right operand in the and operation
   * @return The {@link MutableBoolean} current instance
   */
  public MutableBoolean and(MutableBoolean mb) {
    // Stores this AND mb in this instance. mb is never modified.
    if (!this.getValue()) {
      return this;
    }
    else {
      this.setValue(mb.getValue());
      return this;
    }
  }

  
  /**
   * Overrides the equals method of Object
   * @param o {@link Object} instance to perform equals method to
   * @return <code>true</code> if <code>o</code> is in fact {@link MutableBoolean} instance and two instances
   * have same <code>value</code> <b>value == o.getValue()</b>. In any other case returns <code>false</code>
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MutableBoolean that = (MutableBoolean) o;

    if (value != that.value) return false;

    return true;
  }

  /**
   * A shortcut hash code method
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Depends on the mutable value, so changing an instance while it is a hash key or set member
    // breaks lookup.
    return value ? 1 : 0;
  }

  /**
   * Compares two instances values, <code>false</code> is less than <code>true</code>
   * @param m The {@link MutableBoolean} to compare the value to
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(MutableBoolean m) {
    // false sorts before true.
    return (value == m.value) ? 0 : value == false ? -1 : 1;
  }

  /**
   * Returns the String interpretation of the underlying value
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return String.valueOf(value);
  }  
  
  
}
