/*
 * Lets a script write a message to this routine's logger at a level the script names, returning
 * SILValueFactory.string() on every path. Bad or missing input never throws: it is logged at debug
 * or warn and the call still returns.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogPrintRoutine extends AbstractRoutine<MutableString>
{

  private static final Log LOG = LogFactory.getLog(LogPrintRoutine.class); // our own logger...

  /**
   * Level names must match these constants exactly, since valueOf is case-sensitive: "WARN"
   * selects warn, while "warn" falls to the catch.
   */
  private static enum AcceptedLogLevels {
    TRACE, DEBUG, INFO, WARN, ERROR, FATAL
	};


	/**
	 * The message slot's type is left null.
	 */
	private static final SILType[] types = new SILType[]
	{
		TypeInst.STRING,
    null
	};

	public LogPrintRoutine(String name)
	{
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params)
	{
	  String logLevel = params.get(0).toStringValue();
	  String msg = params.get(1).toStringValue();
    // A null or empty level, or a null message, logs an empty debug line and returns without
    // logging the message.
    if (logLevel == null || logLevel.equals("") || msg == null) {
      LOG.debug("");
      return SILValueFactory.string();
    }
    try {
      AcceptedLogLevels val = AcceptedLogLevels.valueOf(logLevel);
      switch (val) {
        case TRACE:
          LOG.trace(msg);
          break;
        case DEBUG:
          LOG.debug(msg);
          break;
        case INFO:
          LOG.info(msg);
          break;
        case WARN:
          LOG.warn(msg);
          break;
        case ERROR:
          LOG.error(msg);
          break;
        case FATAL:
          LOG.fatal(msg);
          break;
      }
    }
    catch (IllegalArgumentException e) {
      LOG.warn(String.format("Parameter %s is not a valid log level!", logLevel));
    }
    return SILValueFactory.string();
  }

  @Override
  public SILType<MutableString> getReturnType()
  {
    return TypeInst.STRING;
  }

  @Override
  public String getParams()
  {
    return "(logLevel, message)";
  }
}
