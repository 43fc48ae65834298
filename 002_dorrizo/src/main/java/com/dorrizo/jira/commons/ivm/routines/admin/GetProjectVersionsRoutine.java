/*
 * Implements a script routine that lists the names of all versions of a project, given its key, as
 * a string array. The key is used as given, without trimming, and must match a project exactly. A
 * null key or an unknown project is logged and thrown as a SILException. Names are added in the
 * order the version manager returns them, and a null version list gives an empty array.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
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
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetProjectVersionsRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {
    private static final Log LOG = LogFactory.getLog(GetProjectVersionsRoutine.class);
    /**
     * One string parameter: the project key.
     */
    private static SILType[] types = { TypeInst.STRING };
    private static final SILType<KeyableArraySILObject<MutableString>> RET_TYPE = TypeInst.STRING_ARR;

    public GetProjectVersionsRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext context, List<SILValue> params) {
        // The key is not trimmed here, so any surrounding spaces stay part of the key passed to
        // the project manager.
        String projectKey = params.get(0).toStringValue();
        if (projectKey == null) {
            String msg = "Null key provided for the project. Doesn't work like that!";
            LOG.error(msg);
            throw new SILException(msg);
        }
        Project prj = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);
        if (prj == null) {
            String msg = String.format(
                    "Project key '%s' does not represent a project.!", projectKey
            );
            LOG.error(msg);
            throw new SILException(msg);
        }
        List<String> ret = new ArrayList<>();
        // Versions are fetched only after the project is known to exist.
        List<Version> versions = JiraManagers.getVersionManager().getVersions(prj);
        if (versions != null) {
            for (Version v : versions) {
                // Only the name is kept; ids and the other version fields are dropped.
                ret.add(v.getName());
            }
        }
        return SILValueFactory.stringArray(ret);
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "(projectKey)";
    }
}
