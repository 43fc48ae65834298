/*
 * Wraps a double that is changed in place; each arithmetic method updates the held value and
 * returns the new result, and the no-argument constructor starts at NaN. Equality allows a
 * tolerance of EPSILON and counts two NaNs as equal, while ordering follows the sign of the exact
 * difference.
 */
package com.dorrizo.common.util;

import java.io.Serializable;

public class MutableDouble implements Serializable, Comparable<MutableDouble> {
  
  public static final double EPSILON = 0.000000001;
  private double value;
  
  private static final long serialVersionUID = -412378348971123489L;

  public MutableDouble(double value) {
    this.value = value;
  }
  
  public MutableDouble() {
    this(Double.NaN);
  }
  
  public double getValue() {
    return value;
  }
  
  public void setValue(double value) {
    this.value = value;
  }
  
  public double increment() {
    value += 1.0d;
    return value;
  }

  public double decrement() {
    value -= 1.0d;
    return value;
  }
  
  public double add(double x) {
    value += x;
    return value;
  }

  public double substract(double x) {
    value -= x;
    return value;
  }

  public double multiply(double x) {
    value *= x;
    return value;
  }
  
  public double divide(double x) {
    value /= x;
    return value;
  }

  public double mod(double x) {
    value %= x;
    return value;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MutableDouble that = (MutableDouble) o;

    // A NaN never equals a number, but two NaNs are equal here, unlike with the double ==
    // operator.
    if (Double.isNaN(this.getValue()) != Double.isNaN(that.getValue())) {
      return false;
    }
    
    if (Double.isNaN(this.getValue()) && Double.isNaN(that.getValue())) {
      return true;
    }
    
    // For example 1.0 and 1.0000000005 differ by 5e-10, which is below EPSILON, so they count as
    // equal.
    if (Math.abs(this.getValue() - that.getValue()) < EPSILON) {
      return true;
    }

    return false;
  }

  @Override
  public int hashCode() {
    // equals uses a tolerance, so any two numbers may be linked by a chain of equal values.
    return 0;
  }

  @Override
  public int compareTo(MutableDouble m) {
    // For example 3.5 against 2.0 gives signum(1.5) = 1.0, cast to 1; a NaN difference has a NaN
    // signum, which casts to 0.
    return (int) Math.signum(value - m.value);
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
  
  
}
