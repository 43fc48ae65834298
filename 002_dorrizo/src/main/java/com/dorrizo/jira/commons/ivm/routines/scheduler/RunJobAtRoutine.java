/*
 * Schedules a SIL program to run once at a given date. The base class resolves the program path
 * and the argument array. This class reads the date, rejects a null date, a past date or a delay
 * under one second, and turns the remaining gap into whole seconds for SilScheduler.scheduleSILJob
 * with repeat off. It returns true once the job has been handed to the scheduler and false when it
 * was skipped.
 */
package com.dorrizo.jira.commons.ivm.routines.scheduler;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.jira.commons.silrunner.SilScheduler;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Scheduling funcs
 *
 */
public class RunJobAtRoutine extends AbstractRunJobRoutine {
    private static final Log   LOG = LogFactory.getLog(RunJobAtRoutine.class);
    /**
     * Parameter order is program file, argument array, run date; the params.get(2) call below
     * depends on this order.
     */
    private static SILType[]   types = { TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.DATE };

    public RunJobAtRoutine(String name) {
        super(name, types);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected SILValue<MutableBoolean> executeRoutine(String program, String[] args, SILContext silContext, List<SILValue> params) {
        Calendar cal = params.get(2).toDateValue();
        Calendar now = Calendar.getInstance();

        // disallow null and anything in the past
        if (null == cal || cal.before(now)) {
            String msg = String.format("Job: %s will be skipped over, date is too close from now or null", program);
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }

        // The gap is in milliseconds and is later divided by 1000 with truncation, so a date
        // 90,500 ms ahead is scheduled with a 90-second delay.
        long millisToWait = (cal.getTimeInMillis() - now.getTimeInMillis());

        // disallow too small period, this is for time-delay
        if (millisToWait < 1000) {
            // Reached when the date is less than one second ahead, for example 800 ms, which would
            // truncate to a zero-second delay.
            String msg = String.format("Job: %s will be skipped over, interval to run is too damn low (%d ms)", program, millisToWait);
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }

        // schedule time-delay execution
        SilScheduler.scheduleSILJob(program, args, (int)(millisToWait / 1000L), false);

        // True only means the job was passed to the scheduler; whether it later runs is not
        // checked here.
        return SILValueFactory.bool(true);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getParams() {
        return "(sil_file, args, date)";
    }
}
