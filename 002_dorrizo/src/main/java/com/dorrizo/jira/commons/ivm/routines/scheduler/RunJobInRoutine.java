/*
 * Schedules a SIL program to run after a time interval, either once or repeatedly, depending on
 * the repeat flag given to the constructor. The base class resolves the program file and the
 * argument array; the interval is the third SIL argument. A null interval, or one shorter than one
 * second, returns false. Otherwise the interval is truncated to whole seconds and passed to
 * SilScheduler.scheduleSILJob together with the flag.
 */
package com.dorrizo.jira.commons.ivm.routines.scheduler;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.jira.commons.silrunner.SilScheduler;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TimeInterval;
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
public class RunJobInRoutine extends AbstractRunJobRoutine {
    private static final Log   LOG = LogFactory.getLog(RunJobInRoutine.class);
    private static SILType[]   types = { TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.INTERVAL };
    /**
     * Set only in the constructor and passed as the repeat argument on every scheduling call made
     * by this instance.
     */
    private        boolean     repeat;

    public RunJobInRoutine(String name, boolean repeat) {
        super(name, types);

        this.repeat = repeat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SILValue<MutableBoolean> executeRoutine(String program, String[] args, SILContext silContext, List<SILValue> params) {
        // Parameter order is program file, argument array, interval, matching the types array
        // above.
        TimeInterval ti = params.get(2).toIntervalValue();

        // disallow too small period, this is for time-delay
        if (null == ti || ti.toMillis() < 1000) {
            // Intervals under one second would truncate to zero seconds, for example 999 / 1000 =
            // 0; a 2,500 ms interval that passes this check is scheduled as 2 seconds.
            String msg = String.format("Job: %s will be skipped over, interval is too low or null", program);
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }

        // schedule time-delay execution
        SilScheduler.scheduleSILJob(program, args, (int)(ti.toMillis() / 1000L), repeat);

        return SILValueFactory.bool(true);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getParams() {
        return "(sil_file, args, interval)";
    }
}
