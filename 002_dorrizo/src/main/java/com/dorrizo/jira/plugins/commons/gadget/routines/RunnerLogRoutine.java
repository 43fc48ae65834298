/*
 * Implements a script routine that appends a message to SILGadgetMessagesHolder, optionally with a
 * progress percent and an action string. It accepts one, two or three arguments and fills in 0.0
 * and an empty action for those left out. It returns a string value created by SILValueFactory.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.plugins.commons.gadget.threading.SILGadgetMessagesHolder;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds a message, with an optional progress percent and action, to the gadget messages.
 */
public class RunnerLogRoutine extends AbstractRoutine<MutableString> {
    private static final Log LOG = LogFactory.getLog(RunnerLogRoutine.class);

    /**
     * These are the three accepted signatures, one per arity: (msg), (msg, percent) and (msg,
     * percent, action). executeRoutine branches on params.size() to match them.
     */
    private static SILType[][] types = new SILType[][]{
            new SILType[]{TypeInst.STRING},
            new SILType[]{TypeInst.STRING, TypeInst.NUMBER},
            new SILType[]{TypeInst.STRING, TypeInst.NUMBER, TypeInst.STRING}};

    public RunnerLogRoutine(final String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(final SILContext context, final List<SILValue> params) {
        String msg = params.get(0).toStringValue();

        if (params.size() == 1) {
            // With only a message, the percent defaults to 0.0 and the action to an empty string.
            SILGadgetMessagesHolder.addMessage(msg, 0.0, "");
            return SILValueFactory.string();
        }
        double percent = params.get(1).toDoubleValue();
        // The bounds are inclusive: 0 and 100 pass, while -1 or 100.5 throw before any message is
        // added.
        if (percent < 0 || percent > 100) {
            String message = "Percent must be between 0 and 100!";
            LOG.error(message);
            throw new SILException(message);
        }

        if (params.size() == 2) {
            SILGadgetMessagesHolder.addMessage(msg, percent, "");
            return SILValueFactory.string();
        }
        String action = params.get(2).toStringValue();
        // An unrecognized action is only logged at debug level and is still stored with the
        // message below.
        if(!action.equals("init_progressBar")) {
            LOG.debug("The only action which can interpreted at this moment is 'init_progressBar'. " +
                    "The action you have added is not valid so it will be ignored.");
        }

        SILGadgetMessagesHolder.addMessage(msg, percent, action);
        return SILValueFactory.string();
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    public String getParams() {
        return "(msg [,percent[,action]])";
    }
}
