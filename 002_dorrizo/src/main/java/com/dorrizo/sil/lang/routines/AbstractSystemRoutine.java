package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class for executing O/S utilities and reading their output
 * streams (standard output and standard error).
 */
public abstract class AbstractSystemRoutine<T>
    extends
    AbstractRoutine<T>
{
    /** Logger */
    private static final Log LOG =
        LogFactory.getLog (AbstractSystemRoutine.class);

    private static final int ONE_KB = 1024;

    /** Constructor */
    public AbstractSystemRoutine (
        final String name,
        final SILType[] types)
    {
        super (name, types);
    }

    /** Constructor */
    public AbstractSystemRoutine (
        final String name,
        final SILType[] types,
        final boolean isVariant)
    {
        super (name, types, isVariant);
    }

    /** Constructor */
    public AbstractSystemRoutine (
        final String name,
        final SILType[][] signatures)
    {
        super (name, signatures, true);
    }

    /** Constructor */
    public AbstractSystemRoutine (
        final String name,
        final SILType[][] signatures,
        final boolean isVariant)
    {
        super (name, signatures, isVariant);
    }

    /**
     * Will gather whatever text it finds on the stream, up to about 4KB
     * (we have limits).
     * 
     * @param inputStream The input stream
     * @return The stream's contents
     */
    protected String processOutput (
        final InputStream inputStream)
    {
        // no input stream, nothing to gather
        if (inputStream == null) {
            return "";
        }

        final StringBuilder ret = new StringBuilder ();

        try (
            final BufferedReader in = new BufferedReader (
                new InputStreamReader (inputStream)))
        {
            String s;

            while ((s = in.readLine ()) != null && ret.length () < ONE_KB * 4) {
                if (ret.length () > 0) {
                    ret.append ("\n");
                }
                ret.append (s);
            }
        }
        catch (final IOException ex) {
            LOG.warn ("I/O exception while reading stream", ex);
        }

        return ret.toString ();
    }

    /**
     * Executes an o/s command, whose name is in the specified value.
     * Will read the output and error streams and will place them
     * in the standard 3 arguments: exit code, standard output and error streams.
     * 
     * @param val The system executable's full path and arguments (command line)
     * @param retCode Will obtain the exit/return value of that file
     * @param output Will contain all the contents of standard output that we catch
     * @param error Will contain all the contents of standard errors that we catch
     */
    protected void executeSystemUtility (
        final SILValue val,
        final MutableDouble retCode,
        final StringBuilder output,
        final StringBuilder error)
    {
        // Assume errors until fine
        retCode.setValue (-1);

        // Remove any previous content
        output.delete (0, output.length ());
        error.delete (0, error.length ());

        // Obtain and trim command
        if (!val.isNull ()) {
            final String cmd = StringUtils.trim (val.toStringValue ());

            if (LOG.isDebugEnabled ()) {
                LOG.debug (String.format ("Executing command >>%s<<", cmd));
            }

            // Valid content ?
            if (cmd != null) {
                try {
                    // Execute...
                    final Process p = Runtime.getRuntime ().exec (cmd);

                    // ... and read output / error as produced, the error on a
                    // thread of its own, so that neither pipe fills while the
                    // other is read
                    final FutureTask<String> errors = new FutureTask<String> (
                        new Callable<String> () {
                            @Override
                            public String call ()
                            {
                                return processOutput (p.getErrorStream ());
                            }
                        });
                    new Thread (errors).start ();
                    output.append (processOutput (p.getInputStream ()));
                    error.append (errors.get ());

                    // Synchronously wait for completion.
                    p.waitFor ();

                    // Everything went fine - obtain proper exit value
                    retCode.setValue (p.exitValue ());
                }
                catch (final IOException ex) {
                    final String msg = String.format (
                        "Executing >>%s<< resulted in I/O error", cmd);
                    LOG.error (msg, ex);
                }
                catch (final InterruptedException ex) {
                    final String msg = String.format (
                        "Could not wait for command >>%s<< to terminate "
                            + "properly",
                        cmd);
                    LOG.error (msg, ex);
                    Thread.currentThread ().interrupt ();
                }
                // we do not want a SILRuntime ex to hinder this method's result
                catch (final Throwable t) {
                    final String msg = String
                        .format (
                            "Unexpected error while executing command >>%s<<",
                            cmd);
                    LOG.error (msg, t);
                }

            }
            else {
                LOG.error ("SIL: System command is null or empty. "
                    + "What do you want me to execute ? [1]");
            }
        }
        else {
            LOG.error ("SIL: System command is null or empty. What do "
                + "you want me to execute ? [2]");
        }
    }

}
