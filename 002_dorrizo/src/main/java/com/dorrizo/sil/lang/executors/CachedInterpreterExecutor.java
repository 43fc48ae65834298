/*
 * Runs a script and reuses its parsed syntax tree across runs, keyed by program name and checked
 * against the source timestamp. A current cache entry yields a fresh copy of the stored tree made
 * with this executor's context, and that copy is interpreted. Otherwise the script is parsed and
 * run through DirectInterpreterExecutor, and its tree is stored afterwards. Sources without a name
 * or without a positive timestamp always take the uncached path.
 */
package com.dorrizo.sil.lang.executors;

import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILInterpreterExecutor;
import com.dorrizo.sil.lang.SILReturnException;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.grammar.SilParseException;
import com.dorrizo.sil.lang.grammar.SimpleNode;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CachedInterpreterExecutor is SIL specialized cacheable executor
 */
public class CachedInterpreterExecutor implements SILInterpreterExecutor
{
    private static final Log LOG = LogFactory.getLog(CachedInterpreterExecutor.class);

    SILScriptSource source;

    SILContext context;

    public CachedInterpreterExecutor(SILScriptSource source, SILContext context)
    {
        super();
        this.source = source;
        this.context = context;
        if (LOG.isDebugEnabled()) LOG.debug(String.format("Source %s is using JCIE", source.getProgramName()));
    }

    @Override
    public SILValue[] interpret() throws IOException, ParseException
    {
        // Stays null when the source is not cacheable, when the entry is missing or stale, or when
        // the entry vanished between the check and the read; each of these leads to a full parse.
        SimpleNode rootNode = null;
        // try using the cache only if necessary
        if (isCacheableSource() && !cacheNeedsUpdate())
        {
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Looking into the cache for program %s", source.getProgramName()));

            rootNode = getCachedRoot();
        }

        if (rootNode == null)
        {
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Program %s not found in cache. Falling back to JDIE", source.getProgramName()));

            DirectInterpreterExecutor exec = new DirectInterpreterExecutor(source, context);
            SILValue[] results = exec.interpret();
            // Checked again after the run, and storing happens only after a successful run,
            // because any exception from interpret leaves this method first. Example: an entry
            // with ts 100 and a source with ts 120 make the entry stale, so the script is reparsed
            // and the entry is replaced with ts 120.
            if (cacheNeedsUpdate())
            {
                if (LOG.isDebugEnabled()) LOG.debug(String.format("Caching %s ...", source.getProgramName()));

                // Stores a copy made with null arguments rather than the parser's own tree.
                storeInCache(exec.parser.getRootNode());
            }

            return results;
        }
        else
        {
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Node found in cache. Executing %s ...", source.getProgramName()));

            return directInterpret(rootNode);
        }
    }

    /**
     * A SILReturnException carries the script's return values; a script that ends without one
     * yields null, and other exceptions propagate.
     */
    private SILValue[] directInterpret(SimpleNode rootNode) throws SilParseException
    {
        SILValue[] returnValues = null;
        try
        {
            rootNode.interpret();
        }
        catch (SILReturnException ex)
        {
            returnValues = ex.getReturnValues();
        }

        return returnValues;
    }

    private void storeInCache(SimpleNode rootNode)
    {
        ScriptCache.updateCacheEntry(source, rootNode.copy(null, null));
    }

    private SimpleNode getCachedRoot()
    {
        ScriptCache.CacheEntry ce = ScriptCache.getCacheEntry(source.getProgramName());

        if (ce == null) return null;

        // The stored tree itself is never interpreted here; each hit gets its own copy made with
        // this executor's context.
        return ce.node.copy(context, null);
    }

    private boolean cacheNeedsUpdate()
    {
        if (!isCacheableSource()) return false;// we don't have a name or timestamp

        ScriptCache.CacheEntry ce = ScriptCache.getCacheEntry(source.getProgramName());

        // An entry is stale when it is older than the source; an equal timestamp counts as
        // current.
        return ce == null || ce.ts < source.getTimestamp();
    }

    private boolean isCacheableSource()
    {
        return (source.getProgramName() != null && source.getTimestamp() > 0);
    }
}
