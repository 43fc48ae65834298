/*
 * Runs SIL source given as a string from inside a running script and hands back its results as a
 * string array. The source is wrapped in a reader and passed to a copy of the current interpreter
 * built with the calling context and the optional args array as input parameters, then
 * interpreted. Each returned value is converted to its string form, so results 3 and "x" become
 * ["3", "x"].
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILInterpreter;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILValueInputParameters;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.sources.SILReaderSource;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.StringReader;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunSILInlineRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>>
{
  private static final Log LOG = LogFactory.getLog(RunSILInlineRoutine.class); // our own logger...

  private static final SILType[] types = new SILType[]
  {
    TypeInst.STRING,
    TypeInst.STRING_ARR
  };

  public RunSILInlineRoutine(String name)
  {
    super(name, types, false);
  }

  @Override
  protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext context, List<SILValue> params)
  {
    String program = null;
    SILValue args = null;
    SILInterpreter interpreter;
    // Absent parameters leave program or args null instead of raising an index error.
    int paramLength = params.size();
    if (paramLength >= 1) program = params.get(0).toStringValue();
    if (paramLength >= 2) args = params.get(1);
    try
    {
      interpreter = context.getInterpreter().getInterpreterCopy(new SILReaderSource(new StringReader(program)), context,
                                                                new SILValueInputParameters(args));
      SILValue[] ret = interpreter.interpret();

      SILValue<KeyableArraySILObject<MutableString>> silRet = SILValueFactory.stringArray();
      // A null or empty result yields an empty string array.
      if (ret != null && ret.length > 0)
      {
        for (SILValue retVal : ret)
        {
          // The result of plus is assigned back, keeping appended elements in order.
          silRet = silRet.plus(SILValueFactory.string(retVal.toStringValue()));
        }
      }
      return silRet;
    }
    catch (ParseException e)
    {
      // Parse failures are logged with the program text and rethrown as SILException with the
      // cause kept.
      String msg = String.format("SIL Program >>%s<< cannot be parsed", program);
      LOG.error(msg, e);
      throw new SILException(msg, e);
    }
  }

  @Override
  public SILType<KeyableArraySILObject<MutableString>> getReturnType()
  {
    return TypeInst.STRING_ARR;
  }

  @Override
  public String getParams()
  {
    return "(string, args)";
  }
}
