/*
 * Script routine that records an ALLOW action restricting a field to a list of options. It accepts
 * either (field, options) or (field, options, triggerChange). The options list and the flag are
 * packed into a data map under the keys options and trigger.change and are stored through
 * LocalReturnStore with the session from the context metadata.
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
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A routine for setting of allowed values on a field.
 */
public class LiveFieldAllowRoutine extends AbstractRoutine<MutableString> {
    private static final Log LOG = LogFactory.getLog(LiveFieldAllowRoutine.class);

    /**
     * Each inner array is one accepted signature; the second adds an optional boolean third
     * argument.
     */
    @SuppressWarnings("rawtypes")
    private static final SILType[][] TYPES = new SILType[][]{
        new SILType[]{ TypeInst.STRING, TypeInst.STRING_ARR },
        new SILType[]{ TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.BOOLEAN },
    };
    private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    public LiveFieldAllowRoutine(String name) {
        super(name, TYPES, false);
    }
    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx,
            List<SILValue> params) {
        String field = StringUtils.trim(params.get(0).toStringValue());
        SILValue<?> optionsSil = params.get(1);
        List<String> options = optionsSil.toStringArray();
        // Defaults to false when only two arguments are given; a size of 3 means the longer
        // signature matched.
        boolean triggerChange = false;
        if(params.size()==3){
            triggerChange = params.get(2).toBoolValue();
        }
        // A null field logs an error and stores nothing, yet the call still returns normally, so
        // the script continues.
        if(field==null){
            LOG.error(String.format("No field provided for %s routine.", this.getName()));
        } else {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("trigger.change", triggerChange);
            // The list object returned by toStringArray is put into the map as it is.
            data.put("options", options);
            FieldAction action = new FieldAction(field, FieldActionType.ALLOW, data);
            LocalReturnStore.addAction(action, (HttpSession)ctx.getMetaInformation("sil.http.session"));
        }
        return SILValueFactory.string();
    }
    @Override
    public String getParams() {
        return "(field, options[, triggerChange])";
    }
    @Override
    public SILType<MutableString> getReturnType() {
        return RETURN_TYPE;
    }

}
