package com.dorrizo.common.util;

import java.io.Serializable;

/**
 * A long holder whose value can be changed in place. Ordering, equality and hash all follow the
 * current value.
 */
public class MutableLong implements Serializable, Comparable<MutableLong> {

  private long value;

  private static final long serialVersionUID = -412378348971123490L;

  public MutableLong(long value) {
    this.value = value;
  }

  public long getValue() {
    return value;
  }

  public void setValue(long value) {
    this.value = value;
  }

  @Override
  public int compareTo(MutableLong o) {
    return Long.compare(value, o.value);
  }

  /**
   * The hash follows the value, so changing an instance that is a key in a hash map or set makes
   * it unfindable there.
   */
  @Override
  public int hashCode() {
    return Long.hashCode(value);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof MutableLong && ((MutableLong) obj).value == value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
