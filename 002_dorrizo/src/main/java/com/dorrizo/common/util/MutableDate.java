/*
 * Holds a Calendar, or null, that callers can replace in place and share by reference. The
 * Calendar constructor and setValue both store a clone, so later changes to the caller's Calendar
 * do not reach the held value; ordering and equality treat null as a value of its own.
 */
package com.dorrizo.common.util;

import java.io.Serializable;
import java.util.Calendar;

public class MutableDate implements Serializable, Comparable<MutableDate> {
  private static final long serialVersionUID = -783465234823L;
  
  private Calendar value;
  
  public MutableDate() {
    this(null);
  }
  
  public MutableDate(Calendar value) {
    this.value = (value != null) ? (Calendar) value.clone() : null;
  }
  
  public MutableDate(long value) {
    // Calendar.getInstance supplies the default time zone and locale; only the instant in
    // milliseconds comes from the argument.
    this.value = Calendar.getInstance();
    this.value.setTimeInMillis(value);
  }
    
  public Calendar getValue() {
    return value;
  }

  public void setValue(Calendar value) {
    this.value = (value != null) ? (Calendar) value.clone() : null;
  }

  @Override
  public int compareTo(MutableDate o) {
    if (o.value == this.value) {
        return 0;
    }
    // Two nulls already returned 0 above, so here exactly one side is null and a null held value
    // sorts first: null against a set date gives -1.
    if ((o.value == null) || (this.value == null)) {
        return this.value != null ? 1 : -1;
    }
    return this.value.compareTo(o.value);
    
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if ((o == null) || (getClass() != o.getClass()))
      return false;

    MutableDate that = (MutableDate) o;
    if (this.value != null) {
        return this.value.equals(that.value);
    }
    else {
        return that.value == null;
    }
  }

  @Override
  public int hashCode() {
    return value != null ? value.hashCode() : 0;
  }
  
  
  
}
