/*
 * Script routine that answers whether its single argument holds a value, returning the negation of
 * the argument's isNull check as a boolean.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class IsNotNullRoutine extends AbstractRoutine<MutableBoolean>
{
  public IsNotNullRoutine (String name)
  {
    // Declares one parameter; the slot's type is left null.
    super(name, new SILType[1], false);
  }

  @Override public SILValue<MutableBoolean> executeRoutine (SILContext ctx, List<SILValue> params)
  {
    SILValue val = params.get(0);
    // Counterpart of IsNullRoutine; only the negation differs.
    return SILValueFactory.bool(!val.isNull());
  }

  @Override public String getParams ()
  {
    return "(field)";
  }

  @Override public SILType<MutableBoolean> getReturnType ()
  {
    return TypeInst.BOOLEAN;
  }

}
