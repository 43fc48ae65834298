/*
 * Implements a script routine that registers a hook: a list of watched field names paired with a
 * script file. The path is trimmed and resolved against the script context, and missing or
 * non-file targets are logged and ignored. A valid file is wrapped as a source using the
 * configured charset and stored in LocalReturnStore for the current HTTP session. The routine
 * always returns an empty string.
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

public class LiveFieldInstantHookRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(LiveFieldInstantHookRoutine.class);

    /**
     * The first argument is the array of watched fields, the second the script path.
     */
    @SuppressWarnings("rawtypes")
    private static SILType[] types = {TypeInst.STRING_ARR, TypeInst.STRING};

    @SuppressWarnings("rawtypes")
    public LiveFieldInstantHookRoutine(String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue<?> relatedFieldsSil = params.get(0);
        List<String> relatedFields = relatedFieldsSil.toStringArray();

        String scriptPath = StringUtils.trim(params.get(1).toStringValue());
        // A null trimmed path is logged and no hook is registered.
        if (scriptPath == null) {
            LOG.error("No script provided for lfInstantHook");
            return SILValueFactory.string("");
        }

        // The path is resolved through the context, so relative paths depend on the script's own
        // setup.
        File f = SILUtils.resolveFile(ctx, scriptPath);
        // Both checks are needed: a directory exists but is not a file, and it is rejected here.
        if (!f.exists() || !f.isFile()) {
            LOG.error("Specified script does not exist or is not a file.");
            return SILValueFactory.string("");
        }


        // The hook keeps the raw watched field list and a source built from the file with the
        // configured charset.
        Hook h = new Hook(relatedFields, new SILFileSource(f, SilConfigurationProvider.getCharset()));
        // Hooks are stored per HTTP session taken from the context, beside the actions other
        // routines queue.
        LocalReturnStore.addHook(h, (HttpSession)ctx.getMetaInformation("sil.http.session"));

        return SILValueFactory.string("");
    }

    @Override
    public String getParams() {
        return "(watchedFields, scriptPath)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

}
