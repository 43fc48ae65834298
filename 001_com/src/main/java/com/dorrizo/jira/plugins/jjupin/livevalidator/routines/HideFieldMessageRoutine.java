/*
 * Script routine that takes one string argument, the field name, and records a HIDE_FIELD_MESSAGE
 * action for that field in LocalReturnStore. The session comes from the context metadata key
 * sil.http.session. It always returns the value made by SILValueFactory.string(), so scripts get
 * nothing useful back.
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

import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HideFieldMessageRoutine extends AbstractRoutine<MutableString> {
    private static final Log LOG = LogFactory.getLog(HideFieldMessageRoutine.class);

    /**
     * A single-element signature, meaning the routine accepts exactly one string argument.
     */
    private static SILType[] types = new SILType[]{ TypeInst.STRING };
    private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    public HideFieldMessageRoutine(String name) {
        super(name, types, false);
    }
    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx,
            List<SILValue> params) {
        // Trimming means spaces around the name in the script do not change which field the action
        // targets.
        String field = StringUtils.trim(params.get(0).toStringValue());
        if(LOG.isDebugEnabled()){
            LOG.debug(String.format("Hiding message on field %s", field));
        }
        FieldAction action = new FieldAction(field, FieldActionType.HIDE_FIELD_MESSAGE);
        // The session may be absent from the metadata; LocalReturnStore then falls back to the
        // current request's session, or drops the action outside a request while flushing is
        // prohibited.
        LocalReturnStore.addAction(action, (HttpSession)ctx.getMetaInformation("sil.http.session"));
        return SILValueFactory.string();
    }
    @Override
    public String getParams() {
        return "(field)";
    }
    @Override
    public SILType<MutableString> getReturnType() {
        return RETURN_TYPE;
    }

}
