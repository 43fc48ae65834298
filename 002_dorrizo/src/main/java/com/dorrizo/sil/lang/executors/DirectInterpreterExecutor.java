/*
 * Parses a script from its source reader and, if parsing left no recorded errors, interprets the
 * resulting tree in the given context. Parse problems reach the caller as one SilParseException,
 * whether the parser collected them or threw them. The values of a return statement come back
 * through SILReturnException.
 */
package com.dorrizo.sil.lang.executors;

import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILInterpreterExecutor;
import com.dorrizo.sil.lang.SILReturnException;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.grammar.SILParser;
import com.dorrizo.sil.lang.grammar.SilParseException;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Direct Interpreter Executor: parses and executes directly without taking cache into account.
 */
public class DirectInterpreterExecutor implements SILInterpreterExecutor
{
    private static final Log LOG = LogFactory.getLog(DirectInterpreterExecutor.class);

    /**
     * Package-visible so CachedInterpreterExecutor can take the parsed root node after a run.
     */
    SILParser parser;

    public DirectInterpreterExecutor(SILScriptSource source, SILContext context) throws IOException
    {
        parser = new SILParser(source.getReader());

        parser.setContext(context);

        if (LOG.isDebugEnabled()) LOG.debug(String.format("Source %s is using JDIE", source.getProgramName()));
    }

    @Override
    public SILValue[] interpret() throws SilParseException
    {
        SILValue[] returnValues = null;
        try
        {
            parser.Parse();

            // Debug dump of the tree, made only when the "sil.dump.nodes" trace flag is set.
            if (TraceFlags.isSet("sil.dump.nodes")) parser.getRootNode().dump(">>>");

            // Errors the parser recovered from stop the run here, before any node is interpreted.
            createParseError(parser.getErrors()); // take care of errors if any

            parser.getRootNode().interpret(); // execute the parsed script
        }
        catch (SILReturnException ex)
        {
            returnValues = ex.getReturnValues();
        }
        catch (SilParseException e)
        {
            // Passed on unchanged.
            throw e;
        }
        catch (ParseException e)
        {
            // The thrown error is appended to the parser's own list when it has one, so all errors
            // are reported together and this call always throws.
            List<ParseException> le = parser.getErrors() != null ? parser.getErrors() : new ArrayList<ParseException>();
            le.add(e);
            createParseError(le);
        }

        // Null when the script finishes without returning values.
        return returnValues;
    }

    private void createParseError(List<ParseException> errs) throws SilParseException
    {
        if (errs != null && errs.size() != 0) throw new SilParseException(errs);
    }
}
