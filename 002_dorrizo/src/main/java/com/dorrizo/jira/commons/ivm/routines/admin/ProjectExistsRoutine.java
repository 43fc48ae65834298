/*
 * Implements a script routine that answers whether a project exists for a key, returning a boolean
 * rather than raising errors. The key is trimmed, and the lookup ignores case, so 'abc' finds
 * project ABC.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Does a project with a given name (key) exists in the JIRA DB?
 */
public class ProjectExistsRoutine extends AbstractRoutine<MutableBoolean> {
    private static final Log LOG =
        LogFactory.getLog( ProjectExistsRoutine.class );
    private static final SILType[] TYPES = { TypeInst.STRING };

    public ProjectExistsRoutine( String name ) {
        super( name, TYPES );
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine( SILContext context,
        List<SILValue> params ) {
        String prjKey = StringUtils.trim(params.get(0).toStringValue());
        // A null key counts as a warning, not an error: the routine answers false so scripts can
        // test keys without failing.
        if( prjKey == null ) {
            LOG.warn( "Cannot search for a project without a key!" );
            return SILValueFactory.bool( false );
        }
        // The guard means the message is formatted only when debug logging is enabled.
        if( LOG.isDebugEnabled() ) {
            String msg =
                String.format( "Searching for project with key >> %s <<",
                    prjKey );
            LOG.debug( msg );
        }
        // This lookup ignores case, unlike the exact-key lookups in the other project routines.
        Project prj = JiraManagers.getProjectManager().
            getProjectObjByKeyIgnoreCase( prjKey );
        // Returns true exactly when the manager finds a project.
        return SILValueFactory.bool( prj != null );
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }

    @Override
    public String getParams() {
        return "(project key)";
    }
}
