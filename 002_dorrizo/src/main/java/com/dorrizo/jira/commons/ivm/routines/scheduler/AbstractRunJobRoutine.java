package com.dorrizo.jira.commons.ivm.routines.scheduler;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Scheduling funcs
 *
 */
abstract public class AbstractRunJobRoutine extends AbstractRoutine<MutableBoolean> {
    private static final Log LOG = LogFactory.getLog(AbstractRunJobRoutine.class);


    protected AbstractRunJobRoutine(String name, SILType[] types) {
        super(name, types);
    }


    /**
     * Business logic operating on the resolved SIL program and its job args.
     *
     * @param program        Absolute path to the SIL source program for schedule
     * @param args           arguments passed to the job
     * @param silContext     SIL context
     * @param params         SIL varargs
     * @return Returns TRUE on success, FALSE otherwise
     */
    abstract protected SILValue<MutableBoolean> executeRoutine(
            String        program,
            String[]      args,
            SILContext    silContext,
            List<SILValue> params
    );


    /**
     * {@inheritDoc}
     */
    @Override
    protected final SILValue<MutableBoolean> executeRoutine(SILContext silContext, List<SILValue> params) {
        // Parameter 0 names the job program. A null trimmed value ends the call with FALSE rather
        // than an exception, as does a file that cannot be resolved below.
        String program = StringUtils.trim(params.get(0).toStringValue());

        if (null == program) {
            String msg = "Empty job. Skipping over, nothing to do";
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }

        // The name is resolved against the SIL context, so subclasses always receive an absolute
        // path.
        File programFile = SILUtils.resolveFile(silContext, program);

        if (null == programFile) {
            String msg = String.format("Unknown job: %s. Skipping over, nothing to do", program);
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }

        List<String>   arr = params.get(1).toStringArray();

        // A null argument list becomes an empty array, so subclasses never receive null args.
        if (null == arr) {
            arr = new ArrayList<String>();
        }

        // The full params list is still passed on, because each subclass reads its own third
        // parameter from index 2.
        return executeRoutine(
                programFile.getAbsolutePath(),
                arr.toArray(new String[arr.size()]),
                silContext,
                params
        );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }
}
