/*
 * Resolves a named setting for a SIL script: the trimmed name is looked up first in the context
 * environment, then in a sil.properties file inside the directory named by the sil.home
 * environment entry. The environment wins whenever it holds the key, and the file is only located
 * and read after an environment miss. A name found in neither place yields an empty string rather
 * than null.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnvRoutine extends AbstractRoutine<MutableString>
{
  private static final Log LOG = LogFactory.getLog(EnvRoutine.class);

  /**
   * One string parameter, the setting name.
   */
  private static final SILType[] types = new SILType[]
  {
    TypeInst.STRING
  };

  public EnvRoutine (String name)
  {
    super(name, types, false);
  }

  @Override protected SILValue<MutableString> executeRoutine (SILContext context, List<SILValue> params)
  {
    SILValue<MutableString> ret = SILValueFactory.string("");
    String prm = StringUtils.trim(params.get(0).toStringValue());
    // A name that trims to null returns the empty string without any lookup.
    if (prm == null) return ret;

    // first check the context environment
    String v = context.getEnvironment().get(prm);
    if (v != null)
    {
      return SILValueFactory.string(v);
    }

    // then check the <sil.home>/sil.properties file
    String silPropsPath = this.getSILPropertiesPath(context);
    // Null means sil.home is unset, is not a directory, or lacks sil.properties; v then keeps the
    // null from the environment miss.
    if (silPropsPath != null)
    {
      Map<String, String> m = SILUtils.getSystemFileProperties(silPropsPath);
      v = m.get(prm);
    }

    if (v != null)
    {
      return SILValueFactory.string(v);
    }
    return ret;
  }

  /**
   * Fetch the full property file path from the sil.home environment entry.
   *
   * @param context to fetch the "sil.home" environment entry from...
   * @return the full path to the sil.properties property file in the sil home directory, or null.
   */
  private String getSILPropertiesPath(SILContext context)
  {
    // Returns a path only when sil.home names an existing directory holding a regular file
    // sil.properties; every other case logs at debug and returns null.
    String silHome = StringUtils.trim(context.getEnvironment().get("sil.home"));
    if (silHome == null)
    {
      LOG.debug("<sil.home>/ directory not specified. Skipped.");
      return null;
    }

    File dir = new File(silHome);
    if (dir.exists() && dir.isDirectory())
    {
      File pFile = new File(dir, "sil.properties");
      if (pFile.exists() && pFile.isFile())
      {
        return pFile.getAbsolutePath();
      }
      else
      {
        LOG.debug("<sil.home>/sil.properties file does not exist. Skipped.");
        return null;
      }
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(String.format("<sil.home>/ (%s) directory does not exist. Skipped.", silHome));
      }
      return null;
    }
  }

  @Override public String getParams ()
  {
    return "(env-name)";
  }

  @Override public SILType<MutableString> getReturnType ()
  {
    return TypeInst.STRING;
  }
}
