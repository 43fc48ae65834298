/*
 * Archives or unarchives a version found by project key and version name, with the flag deciding
 * which. An unknown version is only logged and does not raise an error. Both paths return the
 * factory's default string value, so callers cannot tell from the result whether anything changed.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.version.Version;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.util.JiraUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveProjectVersionRoutine extends AbstractRoutine<MutableString> {
    private static final SILType[] TYPES = { TypeInst.STRING, TypeInst.STRING, TypeInst.BOOLEAN };

    private static final Log LOG = LogFactory.getLog(ArchiveProjectVersionRoutine.class);

    public ArchiveProjectVersionRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
        String projectKey = StringUtils.trim(params.get(0).toStringValue());
        String versionName = StringUtils.trim(params.get(1).toStringValue());
        boolean archive = params.get(2).toBoolValue();

        // The key and name are trimmed before the lookup. Any failure to find a match yields null,
        // which is handled below without throwing.
        Version version = JiraUtils.getVersion(projectKey, versionName);

        if (version == null) {
            String msg = String.format("No version found for project %s and version name %s", projectKey, versionName);
            LOG.error(msg);

            return SILValueFactory.string();
        }

        // The boolean is passed straight through, so the same call archives with true and
        // unarchives with false.
        JiraManagers.getVersionManager().archiveVersion(version, archive);

        return SILValueFactory.string();
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    public String getParams() {
        return "(projectKey, versionName, archive)";
    }
}
