package com.dorrizo.common.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of values, equal to another pair when both elements are equal. Either element may be null.
 */
public class ObjectPair<A, B> implements Serializable {

  private static final long serialVersionUID = 2309847561203948571L;

  private final A object;
  private final B pair;

  public ObjectPair(A object, B pair) {
    this.object = object;
    this.pair = pair;
  }

  public A getObject() {
    return object;
  }

  public B getPair() {
    return pair;
  }

  @Override
  public int hashCode() {
    return Objects.hash(object, pair);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ObjectPair)) {
      return false;
    }
    ObjectPair<?, ?> other = (ObjectPair<?, ?>) obj;
    return Objects.equals(object, other.object) && Objects.equals(pair, other.pair);
  }

  @Override
  public String toString() {
    return "(" + object + ", " + pair + ")";
  }
}
