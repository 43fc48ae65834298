/*
 * Supplies the GET variant of the HTTP routine, taking a URL and a headers array and implementing
 * the getMethod and addParameters hooks of AbstractHttpMethodRoutine.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import org.apache.commons.httpclient.methods.GetMethod;

public class HttpGetRoutine extends AbstractHttpMethodRoutine<GetMethod>
{
  /**
   * Two slots, URL then headers array, matching getParams.
   */
  private static SILType[] types = new SILType[]
  {
    TypeInst.STRING,
    TypeInst.STRING_ARR
  };

  public HttpGetRoutine (String name)
  {
    super(name, types);
  }

  @Override public String getParams ()
  {
    return "(url, headers_array)";
  }

  @Override protected void addParameters (GetMethod method, SILValue<?> params)
  {
    // GET requests take no body parameters
  }

  @Override protected GetMethod getMethod (String url)
  {
    return new GetMethod(url);
  }
}
