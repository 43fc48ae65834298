/*
 * Registers a script hook for SIL callers. It reads a field name, a list of related fields, a
 * script path and, optionally, a list of JavaScript event names. It then checks that the field and
 * path are present and that the path resolves to an existing regular file, and stores a Hook in
 * the HTTP session through LocalReturnStore. Every exit returns an empty string, so failures show
 * up only in the log.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.jjupin.livevalidator.Hook;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.sources.SILFileSource;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hooks a javascript to another field or a list of fields
 * 
 */
public class LiveFieldWatchRoutine extends AbstractRoutine<MutableString> {
    // The class logger
    private static final Log LOG = LogFactory.getLog(LiveFieldWatchRoutine.class);

    // The parameter types
    public final static SILType[][] TYPES;

    static {
        // Two accepted signatures: three arguments (field, related fields, script path), or four
        // with an extra string array of events; executeRoutine tells them apart by argument count.
        TYPES = new SILType[][] {
                {
                        TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.STRING
                }, // The
                   // current
                   // field,
                   // the
                   // related
                   // fields
                   // and the
                   // sil fragment
                {
                        TypeInst.STRING,
                        TypeInst.STRING_ARR,
                        TypeInst.STRING,
                        TypeInst.STRING_ARR // The
                                            // current
                                            // field,
                                            // the
                                            // related
                                            // fields,
                                            // the
                                            // sil
                                            // fragment
                                            // and the
                                            // events
                                            // to
                                            // hook
                                            // to
                }
        };
    }

    /**
     * Constructs this routine. This constructor
     * is required by the SIL Engine.
     * 
     * @param name the routine name
     */
    public LiveFieldWatchRoutine(final String name) {
        // Passes both signatures to the base class, unlike routines that declare a single type
        // array.
        super(name, TYPES, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SILValue<MutableString> executeRoutine(final SILContext ctx, final List<SILValue> params) {
        // All arguments are read before any validation, so the null checks below apply to the
        // trimmed values.
        final String field = StringUtils.trim(params.get(0).toStringValue());
        final SILValue<?> relatedFieldsSil = params.get(1);
        final List<String> relatedFields = relatedFieldsSil.toStringArray();
        final String scriptPath = StringUtils.trim(params.get(2).toStringValue());
        List<String> events = null;
        // Only a four-argument call matches TYPES[1].length; with three arguments events stays
        // null and the Hook is built without events.
        if (params.size() == TYPES[1].length) {
            final SILValue<?> eventsSil = params.get(3);
            events = eventsSil.toStringArray();
        }

        // Both this check and the script check return an empty string instead of throwing, so a
        // bad call leaves the session untouched.
        if (field == null) {
            LOG.error("No field provided for lfWatch routine.");
            return SILValueFactory.string("");
        }
        if (scriptPath == null) {
            LOG.error("No script provided for lfWatch");
            return SILValueFactory.string("");
        }
        // The path is resolved through the context rather than used as a raw file name.
        final File f = SILUtils.resolveFile(ctx, scriptPath);
        // Rejects directories as well as missing paths.
        if (!f.exists() || !f.isFile()) {
            LOG.error("Specified script does not exist or is not a file.");
            return SILValueFactory.string("");
        } else {
            // The constructor order differs from the argument order: field, events, related
            // fields, then the script source read with the configured charset.
            final Hook h = new Hook(field, events, relatedFields, new SILFileSource(f, SilConfigurationProvider.getCharset()));
            // The session comes from the context metadata under "sil.http.session".
            LocalReturnStore.addHook(h, (HttpSession) ctx.getMetaInformation("sil.http.session"));
        }
        return SILValueFactory.string("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParams() {
        // The square brackets mark the optional fourth argument that sets the events.
        return "(field, relatedFields, scriptPath [, javaScriptEvents])";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }
}
