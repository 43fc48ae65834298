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

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This routine is responsible for showing fields, panels or tabs via javascript.
 * It should be called from within a LiveField JavaScript event.
 * 
 */
public class LiveFieldShowAllRoutine extends AbstractRoutine<MutableString> {
    // The class logger
    private static final Log LOG = LogFactory.getLog(LiveFieldShowAllRoutine.class);

    // The return type of the routine
    private final static SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    public LiveFieldShowAllRoutine(final String name) {
        // No fixed parameter types are passed; executeRoutine itself deals with any number of
        // arguments, including none.
        super(name, (SILType[]) null, false);
    }

    /**
     * Will execute the routine. All routines must implement this method.
     * 
     * @param ctx the SIL Context
     * @param params the list of parameters
     * 
     * @return the routine did execute. The routine can optionally return
     *         another object
     */
    @SuppressWarnings("unchecked")
    @Override
    protected SILValue<MutableString> executeRoutine(final SILContext ctx, final List<SILValue> params) {
        // A view over every argument, each naming one field, tab or panel to show.
        final List<SILValue> SILParams = params.subList(0, params.size());
        // With no arguments nothing is queued: an error is logged and an empty string comes back
        // instead of an exception.
        if (SILParams.isEmpty()) {
            LOG.error(String.format("No field, tab or panel provided for %s routine", getName()));
            return SILValueFactory.string();
        }
        // Every name is trimmed before any action is queued, and the actions keep the order the
        // arguments were given in.
        List<String> screenElements = new ArrayList<String>();
        for (SILValue SILParam : SILParams) {
            String trim = StringUtils.trim(SILParam.toStringValue());
            screenElements.add(trim);
        }

        for (String screenElement : screenElements) {
            final FieldAction action = new FieldAction(screenElement, FieldActionType.SHOW);
            // Each SHOW action is stored against the HTTP session kept in the context metadata
            // under "sil.http.session".
            LocalReturnStore.addAction(action, (HttpSession) ctx.getMetaInformation("sil.http.session"));
        }
        // The result is an empty string whatever was queued.
        return SILValueFactory.string();
    }

    @Override
    public String getParams() {
        return "(fields_tabs_and_panels)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return RETURN_TYPE;
    }
}
