package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This helper abstract class implements most of the HTTP methods'
 * necessary code.
 */
public abstract class AbstractHttpMethodRoutine<METHOD extends HttpMethod>
    extends AbstractRoutine<MutableDouble>
{
    /**
     * Logger
     */
    private static final Log LOG =
        LogFactory.getLog (AbstractHttpMethodRoutine.class);

    /**
     * Constructor
     *
     * @param name The name of the function
     * @param types The parameter types
     */
    public AbstractHttpMethodRoutine (
        final String name,
        final SILType[] types)
    {
        super (name, types, false);
    }

    @Override
    protected SILValue<MutableDouble> executeRoutine (
        final SILContext context,
        final List<SILValue> params)
    {
        // param: url
        final String url = params.get (0).toStringValue ();

        // param: headers (String array)
        final SILValue headers = params.get (1);

        // param: Http parameters (String array)
        SILValue httpParams = SILValueFactory.stringArray ();
        if (params.size () > 2) {
            httpParams = params.get (2);
        }

        checkHeaders (headers);
        checkHttpParams (httpParams);

        // Verify parameters
        if (StringUtils.trim (url) == null) {
            final String msg = "The host is null. Please provide a valid url.";
            LOG.error (msg);
            return SILValueFactory.number (-1);
        }

        // Initialize the needed HTTP Call instance
        final HttpClient client = new HttpClient ();
        final METHOD method = getMethod (url);

        // Add the headers, if necessary
        addHeaders (method, headers);

        // Add the Http parameters, if necessary
        addParameters (method, httpParams);

        // Execute
        try {
            client.executeMethod (method);

            return SILValueFactory.number (method.getStatusCode ());
        }
        catch (final IOException e) {
            final String msg = String.format (
                "IO exception performing HTTP %s: %s", method.getName (),
                e.getMessage ());
            LOG.error (msg);
            return SILValueFactory.number (-1);
        }
        catch (final IllegalArgumentException iae) {
            final String msg = String.format (
                "The call could not be executed, because: %s",
                iae.getMessage ());
            LOG.error (msg);
            return SILValueFactory.number (-1);
        }
        finally {
            // release any connection resources used by the method
            if (LOG.isDebugEnabled ()) {
                LOG.debug (String.format ("Response status was: %s",
                    method.getStatusLine ()));
            }
            method.releaseConnection ();
        }
    }

    @Override
    public SILType<MutableDouble> getReturnType ()
    {
        return TypeInst.NUMBER;
    }

    /**
     * Checks the headers array for integrity;
     * if anything wrong is found it throws
     * SILException.
     *
     * @param headers The array of headers
     */
    protected void checkHeaders (
        final SILValue headers)
    {
        if (headers.size () % 2 != 0) {
            final String msg = "Headers param invalid. "
                + "Must have an even number of elements.";
            LOG.error (msg);
            throw new SILException (msg);
        }
    }

    /**
     * Helper method to add the specified headers to the
     * http call method
     *
     * @param method The HTTP call method; must not be null
     * @param headers The headers to add
     */
    protected void addHeaders (
        final METHOD method,
        final SILValue<?> headers)
    {
        if (headers == null || headers.size () == 0) {
            return;
        }

        final Iterator<SILValue> it = headers.iterator ();
        while (it.hasNext ()) {
            method.addRequestHeader (
                it.next ().toStringValue (),
                it.next ().toStringValue ());
        }
    }

    /**
     * Checks the parameters for integrity;
     * if anything wrong is found it throws
     * SILException.
     *
     * @param params The array of parameters
     */
    protected void checkHttpParams (
        final SILValue params)
    {
        if (params.size () % 2 != 0) {
            final String msg = "Params invalid. Must have an even number "
                + "of elements.";
            LOG.error (msg);
            throw new SILException (msg);
        }
    }

    /**
     * Adds the specified parameters to the specified
     * HTTP call method instance.
     * Parameters may be on URL or on method's specific
     * location - implementation specific details will be
     * known by the subclass performing the actual add.
     *
     * @param method The HTTP Call method; must not be null
     * @param params The parameter array
     */
    protected abstract void addParameters (
        final METHOD method,
        final SILValue<?> params);

    /**
     * Returns the appropriate method instance
     * depending on the defined METHOD
     * implementor's type.
     *
     * @param url The url to use
     * @return The appropriate method instance
     */
    protected abstract METHOD getMethod (
        final String url);
}
