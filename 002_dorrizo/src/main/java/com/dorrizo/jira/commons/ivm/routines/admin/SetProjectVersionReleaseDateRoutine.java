/*
 * Sets or clears the release date of a project version from a script. The arguments are read in
 * order as a trimmed project key, a trimmed version name, and a date. The version is resolved
 * through JiraUtils.getVersion, and its release date is edited through the version manager. Every
 * path returns the no-argument string value, so a missing version shows up only in the error log.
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

import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets the release date of a {@link Version} of a {@link Project}.
 * 
 * 
 */
public class SetProjectVersionReleaseDateRoutine extends AbstractRoutine<MutableString> {

    /**
     * Positions 0 to 2 are string, string and date; executeRoutine reads the params by these
     * indices.
     */
    private static final SILType[] TYPES = new SILType[] { TypeInst.STRING, TypeInst.STRING, TypeInst.DATE };
    private static final Log LOG = LogFactory.getLog(SetProjectVersionReleaseDateRoutine.class);

    public SetProjectVersionReleaseDateRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {

        String projectKey = StringUtils.trim(params.get(0).toStringValue());

        String versionName = StringUtils.trim(params.get(1).toStringValue());

        // A null date is not dereferenced; it reaches the version manager as a null Date.
        Calendar releaseDate = params.get(2).toDateValue();

        // A null result covers both an unknown project and an unknown version name, and both
        // values are logged.
        Version version = JiraUtils.getVersion(projectKey, versionName);

        if (version == null) {
            String msg = String.format("No version found for project %s and version name %s", projectKey, versionName);
            LOG.error(msg);
            return SILValueFactory.string();
        }
        // The Calendar is converted with getTime() to the Date instant it holds, or passed as null
        // when absent.
        JiraManagers.getVersionManager().editVersionReleaseDate(version, releaseDate == null ? null : releaseDate.getTime());

        return SILValueFactory.string();
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    public String getParams() {
        // Call signature shown to script users; its first argument is the value that
        // executeRoutine passes to JiraUtils.getVersion as the project key.
        return "(projectName, versionName, releaseDate)";
    }

}
