package com.dorrizo.common.util;

import java.io.Serializable;

public class MutableString implements Serializable, Comparable<MutableString> {
  /**
   * The underlying String value
   */
  private String value;
  
  private static final long serialVersionUID = -53654769234247L;
  
  /**
   * Constructor for initial value <code>value</code>
   * @param value The {@link String} object containing the initial value
   */
  public MutableString(final String value) {
    this.value = value;  
  }
  
  public MutableString(final MutableString ms) {
    this(ms.getValue());
  }
  
  
  /**
   * Constructor which delegates to {@link #MutableString(String)} MutableString with <code>""</code> (empty string) value
   */
  public MutableString() {
    // Defaults to "", not null. A null value set through a constructor or setValue makes
    // getValue(int), setValue(int, char), minus, compareTo, equals and hashCode throw
    // NullPointerException.
    this("");
  }
  
  /**
   * @return the value
   */
  public String getValue() {
    return value;
  }
  /**
   * @param value the value to set
   */
  public void setValue(String value) {
    this.value = value;
  }  
  
  /**
   * Returns the string with character located on <code>index</code> position
   * @param index The location to get character from
   * @return A {@link String} containing the character located
   * by the specified <code>index</code> in <code>value</code>
   */
  public String getValue(int index) {
    // An index outside 0 to length - 1 throws StringIndexOutOfBoundsException.
    return String.valueOf(getValue().charAt(index));
  }
  
  /**
   * Pads <code>value</code> with spaces up to the <code>index</code> position if it is
   * shorter and sets the <code>index</code>-th character in value to <code>c</code>
   * @param index The location to set the character into
   * @param c The character to set at <code>index</code> location in <code>string</code>
   */
  public void setValue(int index, char c) {
    String temp = getValue();
    
    // Pads so that index exists: "ab" with setValue(4, 'x') becomes "ab  x".
    while (temp.length() <= index) {
      temp+=" ";
    }
    
    String prefix = "";
    String suffix = "";
    
    if (index > 0) {
      prefix = temp.substring(0, index);
    }
    // No suffix when index is the last position.
    if (index < temp.length() -1) {
      suffix = temp.substring(index+1);
    }
    
    setValue(prefix + c + suffix);

  }
  
  /**
   * Appends String, which is represented by <code>ms</code> parameter to the end of the
   * underlying <code>value</code> field
   * @param ms The {@link MutableString} reference to append to
   * @return The current mutable string instance
   */
  public MutableString plus(MutableString ms) {
    return plus(ms.getValue());
  }

  /**
   * Appends String, which is represented by <code>s</code> parameter to the end of the
   * underlying <code>value</code> field
   * @param s The string to append to the current <code>value</code>
   * @return The current mutable string instance
   */
  public MutableString plus(String s) {
    // Concatenation turns a null on either side into the text "null".
    setValue(getValue() + s);
    return this;
  }
  
  /**
   * Substracts the string represented by the <code>ms</code> from the
   * underlying <code>value</code> field
   * @param ms The {@link MutableString} reference to substract
   * @return The current mutable string instance
   */
  public MutableString minus(MutableString ms) {
    return minus(ms.getValue());
  }

  /**
   * Substracts all occurences of the string represented by the <code>s</code> 
   * parameter from the<br> 
   * underlying <code>value</code> field
   * @param s The string to substract.
   * @return The current mutable string instance
   */
  public MutableString minus(String s) {
    // Removes every non-overlapping occurrence from left to right: "aaa" minus "aa" leaves "a".
    // Removing "" leaves the value unchanged.
    setValue(getValue().replace(s, ""));
    return this;
  }
  
  
  @Override
  public int compareTo(MutableString o) {
    return getValue().compareTo(o.getValue());
  }

  /**
   * Overrides the equal method
   * @param o The object to compare the string value to
   * @return true if the <code>o</code> is of {@link MutableString} type
   * and contains the same String value, the current instance, in other case
   * it returns false
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MutableString that = (MutableString) o;

    if (!getValue().equals(that.getValue())) return false;

    return true;
  }

  /**
   * Implementing the {@link Object#hashCode()} 
   * @return The hash code of the underlying value
   */
  @Override
  public int hashCode() {
    return getValue().hashCode();
  }
  
  /**
   * Overrides the toString method
   * @return The string representation of the underlying value
   * @see  java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // String.valueOf prints "null" for a null value, so this method works even without a value.
    return String.valueOf(getValue());
  }
   
}
