/*
 * Schedules a SIL program on a cron expression given as the third SIL argument, after the base
 * class has resolved the program file and the argument array. This class rejects only a null
 * expression, returning false. Any other string is passed unchanged to
 * SilScheduler.scheduleSILJob, and the routine then returns true.
 */
package com.dorrizo.jira.commons.ivm.routines.scheduler;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.jira.commons.silrunner.SilScheduler;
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
public class RunJobCronRoutine extends AbstractRunJobRoutine {
    private static final Log LOG   = LogFactory.getLog(RunJobCronRoutine.class);
    /**
     * Parameter order is program file, argument array, cron expression; the params.get(2) call
     * below depends on it.
     */
    private static SILType[] types = { TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.STRING };

    public RunJobCronRoutine(String name) {
        super(name, types);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected SILValue<MutableBoolean> executeRoutine(String program, String[] args, SILContext silContext, List<SILValue> params) {
        String cron = params.get(2).toStringValue();

        // Only null is rejected; the syntax of the expression is not checked in this routine.
        if (null == cron) {
            String msg = String.format("Job: %s will be skipped over, invalid cron spec", program);
            LOG.error(msg);

            return SILValueFactory.bool(false);
        }

        SilScheduler.scheduleSILJob(program, args, cron);

        // True is returned as soon as scheduleSILJob returns without throwing.
        return SILValueFactory.bool(true);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getParams() {
        return "(sil_file, args, cronexpr)";
    }
}
