/*
 * Implements a script routine that finds one version of a project by its trimmed project key and
 * version name through JiraUtils.getVersion, and converts it to the version struct with
 * Converters.VERSION_TO_SIL. When no version is found, an error is logged but no exception is
 * raised, and the null version still goes to the converter.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.version.Version;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.VersionSILType;
import com.dorrizo.jira.commons.util.Converters;
import com.dorrizo.jira.commons.util.JiraUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetProjectVersionRoutine extends AbstractRoutine<List<Object>> {

    private static final SILType[] TYPES = { TypeInst.STRING, TypeInst.STRING };
    private static final VersionSILType RETURN_TYPE = VersionSILType.getInstance();
    private static final Log LOG = LogFactory.getLog(GetProjectVersionRoutine.class);

    public GetProjectVersionRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<List<Object>> executeRoutine(SILContext context, List<SILValue> params) {
        String projectKey = StringUtils.trim(params.get(0).toStringValue());
        String versionName = StringUtils.trim(params.get(1).toStringValue());

        // Resolving both the project and the version is delegated, and this routine never looks up
        // the project itself.
        Version version = JiraUtils.getVersion(projectKey, versionName);

        if (version == null) {
            String msg = String.format(
                    "No version found for project %s and version name %s", projectKey, versionName
            );
            // Logging is the only reaction to a missing version, and execution continues to the
            // conversion.
            LOG.error(msg);
        }
        // With no match, the result depends on what the converter returns for null.
        return Converters.VERSION_TO_SIL.convert(version);
    }

    @Override
    public SILType<List<Object>> getReturnType() {
        return RETURN_TYPE;
    }

    @Override
    public String getParams() {
        return "(projectKey, versionName)";
    }
}
