/*
 * A SIL routine with no arguments that returns the keys of the jobs reported by
 * SilScheduler.getSILJobs as a string array. It reads the job list once and copies each job's key
 * in list order. A null job list gives an empty array rather than an error.
 */
package com.dorrizo.jira.commons.ivm.routines.scheduler;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.silrunner.SILJobDef;
import com.dorrizo.jira.commons.silrunner.SilScheduler;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Scheduling funcs
 *
 */
public class GetJobKeysRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {
    /**
     * An empty type array means the routine takes no parameters, which matches the "()" signature
     * returned by getParams.
     */
    private static SILType[] types = new SILType[0];

    public GetJobKeysRoutine(String name) {
        super(name, types);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext silContext, List<SILValue> silValues) {
        List<SILJobDef> silJobs = SilScheduler.getSILJobs();
        List<String> ret = new ArrayList<String>();

        // A null job list from the scheduler is treated the same as having no jobs.
        if (null != silJobs) {
            for (SILJobDef sjd : silJobs) {
                ret.add(sjd.getKey());
            }
        }

        // The keys are copied into a new list, so the returned array does not change if the
        // scheduler's job list changes later.
        return SILValueFactory.stringArray(ret);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getParams() {
        return "()";
    }
}
