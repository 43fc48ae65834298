/*
 * Tells a SIL script whether a Jira group with the given name exists. The name is trimmed and
 * looked up through JiraManagers' user group manager. The result is true only when a group object
 * comes back. A null name, or any exception from the lookup, yields false; the exception is noted
 * only at debug level.
 */
package com.dorrizo.jira.commons.ivm.routines;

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

public class GroupExistsRoutine extends AbstractRoutine<MutableBoolean> {
    private static final Log LOG = LogFactory.getLog(GroupExistsRoutine.class);
    private static SILType[] types = { TypeInst.STRING /* groupName */ };

    public GroupExistsRoutine(String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {
        final String gName  = StringUtils.trim(params.get(0).toStringValue());
        // A null name skips the lookup entirely and falls through to false.
        if (gName != null) {
            try {
                // Existence means getGroupObject returned non-null. If the call throws instead,
                // the catch logs the "does not exist" message and control reaches the false result
                // below.
                return SILValueFactory.bool(JiraManagers.getUserGroupManager().getGroupObject(gName) != null);
            } catch (Exception ex) { // безоговорочно
                if (LOG.isDebugEnabled())
                    LOG.debug(String.format("Group >>%s<< does not exist", gName));
            }
        }
        return SILValueFactory.bool(false);
    }

    @Override
    public String getParams() {
        return "(group)";
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }
}
