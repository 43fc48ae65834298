/*
 * Script routine that queues a JavaScript file for execution. It resolves the path argument
 * through SILUtils.resolveFile using the script context and checks that the result exists and is a
 * regular file. It then records an EXECUTE_JS action holding the File under the key js.file. The
 * action has no field name, and every exit returns the same value from SILValueFactory.string().
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldAction;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldActionType;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LiveFieldExecuteJSRoutine extends AbstractRoutine<MutableString> {
    private static final Log LOG = LogFactory.getLog(LiveFieldExecuteJSRoutine.class);

    private static SILType[] types = new SILType[]{ TypeInst.STRING };

    public LiveFieldExecuteJSRoutine(String name) {
        super(name, types, false);
    }
    @Override
    protected SILValue<MutableString> executeRoutine( SILContext ctx,
                                List<SILValue> params) {
        String scriptPath =  StringUtils.trim(params.get(0).toStringValue());
        // A null path logs an error and returns before any file lookup is made.
        if(scriptPath==null){
            LOG.error("No script provided for lfExecuteJS");
            return SILValueFactory.string();
        }
        File f = SILUtils.resolveFile(ctx, scriptPath);
        // Directories and missing paths are both rejected; the log line does not include the path,
        // so the script text must be checked to find it.
        if(!f.exists() || !f.isFile()){
            LOG.error("Specified script does not exist or is not a file.");
            return SILValueFactory.string();
        }
        // Only the File reference is stored and its content is not read here, so a file changed or
        // removed after this check is not detected by this routine.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("js.file", f);
        // Uses the FieldAction constructor without a field name, since the action applies to no
        // single field.
        FieldAction action = new FieldAction(FieldActionType.EXECUTE_JS, data);
        LocalReturnStore.addAction(action, (HttpSession)ctx.getMetaInformation("sil.http.session"));
        return SILValueFactory.string();
    }
    @Override
    public String getParams() {
        return "(jsFilePath)";
    }
    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

}
