/*
 * Queues a message to be shown next to a screen element. The three string arguments become a
 * SHOW_FIELD_MESSAGE FieldAction whose extra data holds the message text and a MessageClass. The
 * action is stored in the HTTP session through LocalReturnStore. An unknown message class falls
 * back to GENERIC with a warning instead of failing.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This routine is responsible for showing a message next to a field, panel or tab via javascript.
 * It should be called from within a LiveField JavaScript event.
 * 
 */
public class ShowFieldMessageRoutine extends AbstractRoutine<MutableString> {
    // The class logger
    private static final Log LOG = LogFactory.getLog(ShowFieldMessageRoutine.class);

    /**
     * Exactly three strings: field, message text and message class name.
     */
    private static SILType[] types = {
            TypeInst.STRING,
            TypeInst.STRING,
            TypeInst.STRING
    };

    // The return type of the routine
    private final static SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    public ShowFieldMessageRoutine(final String name) {
        super(name, types, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SILValue<MutableString> executeRoutine(final SILContext ctx, final List<SILValue> params) {
        final String field = StringUtils.trim(params.get(0).toStringValue());
        final String message = StringUtils.trim(params.get(1).toStringValue());
        final String messageClass = StringUtils.trim(params.get(2).toStringValue());

        FieldActionType.MessageClass msgClass;
        try {
            // valueOf needs an exact, case-sensitive constant name; a null or unmatched name
            // throws, which the catch below handles.
            msgClass = FieldActionType.MessageClass.valueOf(messageClass);
        } catch (final Exception e) {
            // The warning lists every valid constant so the caller can correct the name.
            LOG.warn(String.format("Invalid message class %s. Defaulting to GENERIC. Available values are: %s", messageClass, Arrays
                    .toString(FieldActionType.MessageClass.values())));
            msgClass = FieldActionType.MessageClass.GENERIC;
        }
        // The keys "message" and "messageClass" are how the action's extra data is looked up; the
        // class is stored as the enum, not the raw string.
        final Map<String, Object> additionalData = new HashMap<String, Object>();
        additionalData.put("message", message);
        additionalData.put("messageClass", msgClass);

        final FieldAction action = new FieldAction(field, FieldActionType.SHOW_FIELD_MESSAGE, additionalData);
        // Added to the session taken from the context metadata under "sil.http.session".
        LocalReturnStore.addAction(action, (HttpSession) ctx.getMetaInformation("sil.http.session"));
        // The routine always returns an empty string; its effect is the queued action.
        return SILValueFactory.string();
    }

    @Override
    public String getParams() {
        return "(field, message, messageClass)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SILType<MutableString> getReturnType() {
        return RETURN_TYPE;
    }
}
