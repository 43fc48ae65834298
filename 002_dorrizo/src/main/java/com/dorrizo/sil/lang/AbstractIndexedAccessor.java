/*
 * Routes a SIL-valued index to one of two abstract lookups, so subclasses only implement
 * integer-position and string-key access.
 */
package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

/**
 * Provides a default implementation based on String and int accessors.
 *
 */
public abstract class AbstractIndexedAccessor<TGT> implements IndexedAccessor<TGT> {

  public abstract SILValue get(TGT target, int index);
  public abstract SILValue get(TGT target, String key);

  @Override
  public SILValue get(TGT target, SILValue index) {
    SILType indexType = index.getType();
    // Only NUMBER indexes go to the integer lookup, truncated by the cast, so 2.7 reads position
    // 2; every other type uses its string form.
    if (indexType.equals(TypeInst.NUMBER))
      return get(target, (int)index.toDoubleValue());
    else
      return get(target, index.toStringValue());
  }

}
