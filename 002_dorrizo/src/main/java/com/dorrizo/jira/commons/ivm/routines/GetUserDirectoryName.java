/*
 * Returns the name of the user directory that a Jira user belongs to, for use from SIL scripts.
 * The single argument is trimmed and resolved to an ApplicationUser through UserHelper. The user's
 * directory id is then passed to the Jira user manager, and the directory's name is returned. An
 * unknown user or a missing directory logs an error and yields the no-argument
 * SILValueFactory.string() value.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetUserDirectoryName extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(GetUserDirectoryName.class);

    private static SILType[] types = {TypeInst.STRING};

    public GetUserDirectoryName(String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        String username = StringUtils.trim(params.get(0).toStringValue());

        ApplicationUser user = UserHelper.toUserObject(username);
        // Built before the checks as the shared fallback result, which both failure branches below
        // return.
        SILValue<MutableString> ret = SILValueFactory.string();

        if (user == null) {
            String msg = String.format("User >>%s<< does not exist.", username);
            LOG.error(msg);

            return ret;
        }

        // The directory is found by the id stored on the user record, so the result names the
        // directory that record belongs to.
        Directory directory = ComponentAccessor.getUserManager().getDirectory(user.getDirectoryId());
        if (directory == null) {
            String msg = String.format("User >>%s<< does not have a directory ?!?!.", username);
            LOG.error(msg);

            return ret;
        }

        return SILValueFactory.string(directory.getName());
    }

    @Override
    public String getParams() {
        return "(user)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }
}
