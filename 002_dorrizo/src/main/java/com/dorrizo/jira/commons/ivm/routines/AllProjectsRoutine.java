/*
 * Returns the key of every project known to the project manager as a SIL string array; the routine
 * takes no arguments.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All project keys as array
 */
public class AllProjectsRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

    private final static Log LOG = LogFactory.getLog(AllProjectsRoutine.class);

    /**
     * Empty signature: the routine is called with no arguments.
     */
    private static SILType[] types = {};

    public AllProjectsRoutine(final String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(final SILContext ctx, final List<SILValue> params) {

        final ProjectManager pm = JiraManagers.getProjectManager();
        // A missing project manager raises SILException, which stops the script instead of
        // returning an empty array.
        if (pm == null) {
            final String msg = "Cannot get ProjectManager.";
            LOG.error(msg);
            throw new SILException(msg);
        }

        final Collection<String> val = new ArrayList<String>();
        for (final Project p : pm.getProjectObjects()) {
            // Null entries from the project list are skipped so they never appear as elements;
            // with no projects the result is an empty array.
            if (p == null) {
                continue;
            }
            val.add(p.getKey());
        }

        // Keys keep the order in which getProjectObjects returned them.
        return SILValueFactory.stringArray(val);
    }

    @Override
    public String getParams() {
        return "()";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }

}
