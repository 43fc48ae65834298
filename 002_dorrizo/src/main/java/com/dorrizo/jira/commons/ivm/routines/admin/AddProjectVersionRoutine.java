/*
 * Creates a version in the project given by key, with an optional description and release date.
 * The project must exist, or SILException is thrown. A CreateException from the version manager is
 * logged and turned into false; success returns true.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom function that adds a version to a project
 */
public class AddProjectVersionRoutine extends AbstractRoutine<MutableBoolean> {
    private static final Log LOG = LogFactory.getLog(AddProjectVersionRoutine.class);

    /**
     * Three signatures: key and name, then an added description, then an added release date. Later
     * arguments are only read when present.
     */
    private static final SILType[][] TYPES = new SILType[][] {
            new SILType[] {
                    TypeInst.STRING, // jira project key
                    TypeInst.STRING  // version name
            },
            new SILType[] {
                    TypeInst.STRING, // jira project key
                    TypeInst.STRING, // version name
                    TypeInst.STRING, // version description
            },
            new SILType[] {
                    TypeInst.STRING, // jira project key
                    TypeInst.STRING, // version name
                    TypeInst.STRING, // version description
                    TypeInst.DATE,   // version release date
            }
    };

    private static final SILType<MutableBoolean> RET_TYPE = TypeInst.BOOLEAN;

    public AddProjectVersionRoutine(String name) {
        super(name, TYPES, true);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
        // Unlike the other routines here, the key and name are not trimmed. The name is not
        // checked for null before it is passed to createVersion.
        String projectKey = params.get(0).toStringValue();
        String vName = params.get(1).toStringValue();
        String vDesc = null;
        Calendar releaseDate = null;

        if (projectKey == null) {
            String msg = "Null key provided for the project. Doesn't work like that!";
            LOG.error(msg);
            throw new SILException(msg);
        }

        Project prj = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);

        if (prj == null) {
            String msg = String.format("Project key '%s' does not represent a project.!", projectKey);
            LOG.error(msg);
            throw new SILException(msg);
        }

        // The description is read for three or four arguments, but the date only when exactly four
        // are given.
        if (params.size() > 2) {
            vDesc = params.get(2).toStringValue();
            if (params.size() == 4) {
                releaseDate = params.get(3).toDateValue();
            }
        }

        try {
            // The Calendar is converted to a Date, and null is passed when no date was given. Only
            // CreateException is caught, so any other runtime exception propagates to the caller.
            JiraManagers.getVersionManager().createVersion(vName, releaseDate != null ? releaseDate.getTime() : null, vDesc, prj.getId(), null);
        } catch (CreateException e) {
            LOG.error("Could not create version.", e);
            return SILValueFactory.bool(false);
        }

        return SILValueFactory.bool(true);
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "(projectKey, versionName, [versionDescription, [releaseDate]])";
    }
}
