/*
 * Supplies the POST variant of the HTTP routine, taking a URL, a headers array and a parameters
 * array whose entries are added to a PostMethod.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Iterator;

import org.apache.commons.httpclient.methods.PostMethod;

public class HttpPostRoutine extends AbstractHttpMethodRoutine<PostMethod>
{
  private static SILType[] types = new SILType[]
  {
    TypeInst.STRING,
    TypeInst.STRING_ARR,
    TypeInst.STRING_ARR
  };

  public HttpPostRoutine (String name)
  {
    super(name, types);
  }

  @Override public String getParams ()
  {
    return "(url, headers_array, params_array)";
  }

  @Override protected void addParameters (PostMethod method, SILValue<?> httpParams)
  {
    // the array holds name/value pairs
    Iterator<SILValue> it = httpParams.iterator();
    while (it.hasNext())
    {
      // Two next() calls per pass pair entries up, so ["a","1","b","2"] adds a=1 and b=2; the
      // array needs an even length.
      method.addParameter(it.next().toStringValue(), it.next().toStringValue());
    }
  }

  @Override protected PostMethod getMethod (String url)
  {
    return new PostMethod(url);
  }
}
