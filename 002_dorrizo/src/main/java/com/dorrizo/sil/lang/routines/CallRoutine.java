package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArrayInputParameters;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILInterpreter;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.sources.SILFileSource;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;
import com.dorrizo.sil.rest.RestCallException;
import com.dorrizo.sil.rest.RestClient;
import com.dorrizo.sil.rest.RestServiceConfig;
import com.dorrizo.sil.rest.ScriptExecutionResponse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Routine for making internal sil / external service calls. Analogous to
 * perform routine
 */
public class CallRoutine
    extends AbstractRoutine<KeyableArraySILObject<MutableString>>
{
    /** Logger */
    private static final Log LOG = LogFactory.getLog (CallRoutine.class);

    // Signatures: (system, program, vargs)
    private static SILType[] types = {
        TypeInst.STRING,
        TypeInst.STRING_ARR,
        TypeInst.STRING_ARR };

    /**
     * Constructor
     */
    public CallRoutine (
        final String name)
    {
        super (name, types, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine (
        final SILContext context,
        final List<SILValue> params)
    {
        final String system = params.get (0).toStringValue ();

        final String program = params.get (1).toStringValue ();

        final String vargs[] = transformToArray (params.get (2));

        if ("local".equals (system) || "".equals (system)) {
            // local call
            try {
                // Read the SIL file into a possibly new (from initial)
                // interpreter instance
                final SILInterpreter interpreter = context
                    .getInterpreter ().getInterpreterCopy (
                        // The SIL source file to use
                        new SILFileSource (SILUtils.resolveFile (context, program),
                            SilConfigurationProvider.getCharset ()),
                        // If we are a sub-interpreter, let current context
                        // carry-over to child
                        context,
                        // The parameter array
                        new ArrayInputParameters (vargs));

                final SILValue ret[] = interpreter.interpret ();

                SILValue<KeyableArraySILObject<MutableString>> silRet =
                    SILValueFactory.stringArray ();
                if (ret != null && ret.length > 0) {
                    for (final SILValue retVal : ret) {
                        silRet = silRet.plus (SILValueFactory.string (retVal
                            .toStringValue ()));
                    }
                }
                return silRet;
            }
            catch (final ParseException e) {
                final String msg = String.format (
                    "SIL Program >>%s<< cannot be parsed", program);
                LOG.error (msg, e);

                throw new SILException (msg, e);
            }
        }

        final RestServiceConfig config;
        if ((config = RestClient.loadRestService (system)) != null) {
            return performRESTCall (config, program, vargs);
        }

        // no rest service matching this system - try remote SIL (soap) call;
        // SILRemoteClient is not present in this package, so the class is
        // fetched and executed through reflection.
        return performSOAPCall (system, program, vargs);
    }

    /**
     * Performs the actual remote SIL call; uses reflection.
     * 
     * @param system system on which to make the call
     * @param program program to run on remote system
     * @param vargs directly arguments to be passed
     * @return an Array of strings returned by the invocation
     */
    private SILValue<KeyableArraySILObject<MutableString>> performSOAPCall (
        final String system,
        final String program,
        final String[] vargs)
    {
        try {
            final Class<?> clz = Class.forName (
                "com.dorrizo.jira.integration.sil.SILRemoteClient",
                true,
                SilConfigurationProvider.getClassLoader ());

            final Method m = clz.getMethod ("execute", String.class,
                String.class, String[].class);
            return SILValueFactory.stringArray (null, (String[]) m.invoke (null, system, program, vargs));
        }
        catch (final Throwable t) {
            // can occur if classes cannot be found etc.
            LOG.warn ("SIL: no Remote SIL integration found or call failed", t);

            // simply return empty
            return SILValueFactory.stringArray ();
        }
    }

    /**
     * Performs an api call on a system referred to within the given {@link RestServiceConfig}
     * object. 
     * 
     * @param sysCfg the object with the realm configuration that will 'mediate' the call
     * @param program The program/script to run on remote system
     * @param vargs the arguments to be passed directly to <code>program</code> script/program
     * @return an Array of strings, as returned from the system executed <code>program</code>
     */
    private SILValue<KeyableArraySILObject<MutableString>> performRESTCall (
        final RestServiceConfig sysCfg,
        final String program,
        final String[] vargs)
    {
        try {
            final int key = RestClient.postTask (sysCfg, program, Arrays
                .asList (vargs));

            ScriptExecutionResponse resp;
            for (;;) {
                resp = RestClient.getTaskResult (sysCfg, key);

                // TODO slow down?
                if (resp == null || !resp.isRunning || resp.error != null
                    || resp.results != null)
                {
                    break;
                }
            }

            if (resp != null && resp.results != null && resp.isOk) {
                return SILValueFactory.stringArray (resp.results
                    .toArray (new String[resp.results.size ()]));
            }

            // there is no result for this task, so inform in log
            LOG.error (String.format (
                "There was an error (%s) running program %s on system %s",
                resp != null && resp.error != null
                    ?
                    resp.error
                    :
                    "[unspecified]",
                program, sysCfg.getURL ()));
        }
        catch (final RestCallException e) {
            LOG.error ("REST call failed, reason follows", e);
        }

        // something went wrong, depending on the reason provided above, it may
        // be possibly recoverable
        return SILValueFactory.stringArray ();
    }

    /**
     * Transforms a SIL Array (list) to an array of Strings.
     * 
     * @param silValue the array Type SILValue
     * @return the string array with the elements from the SIL Array
     */
    private String[] transformToArray (
        final SILValue<?> silValue)
    {
        final List<String> ret = new ArrayList<> (silValue.size ());

        for (final SILValue string : silValue) {
            ret.add (string.toStringValue ());
        }

        return ret.toArray (new String[ret.size ()]);
    }

    @Override
    public String getParams ()
    {
        return "(local|remote_sys, full_program_path, params)";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType ()
    {
        return TypeInst.STRING_ARR;
    }
}
