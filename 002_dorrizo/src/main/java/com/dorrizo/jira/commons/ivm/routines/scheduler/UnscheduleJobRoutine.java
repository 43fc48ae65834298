/*
 * Removes a scheduled SIL job by key through SilScheduler.deleteSILJob. The key is the single
 * string argument and is trimmed before use; a null result is logged and skipped. Both the skip
 * path and the delete path return SILValueFactory.string(), so the result does not show whether a
 * job was removed.
 */
package com.dorrizo.jira.commons.ivm.routines.scheduler;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.silrunner.SilScheduler;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Scheduling funcs
 *
 */
public class UnscheduleJobRoutine extends AbstractRoutine<MutableString> {
    private static final Log   LOG = LogFactory.getLog(UnscheduleJobRoutine.class);
    /**
     * One string parameter, the job key, which matches the "(job_key)" signature returned by
     * getParams.
     */
    private static SILType[]   types = { TypeInst.STRING };

    public UnscheduleJobRoutine(String name) {
        super(name, types);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected SILValue<MutableString> executeRoutine(SILContext silContext, List<SILValue> params) {
        // Only a null value after trimming counts as a missing key; any other value goes to the
        // scheduler exactly as trim returns it.
        String key = StringUtils.trim(params.get(0).toStringValue());

        if (null == key) {
            String msg = "Empty job key. Skipping over, nothing to do.";
            LOG.error(msg);
            return SILValueFactory.string();
        }

        // The outcome of the delete, including what happens with an unknown key, is not passed
        // back to the SIL caller.
        SilScheduler.deleteSILJob(key);

        return SILValueFactory.string();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getParams() {
        return "(job_key)";
    }
}
