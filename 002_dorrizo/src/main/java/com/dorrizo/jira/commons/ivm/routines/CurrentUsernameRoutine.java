/*
 * Provides a script routine with no arguments that returns the username of the user in the JIRA
 * authentication context. When no user is logged in it throws a SILException, unless the
 * ignore.unauthenticated.user trace flag is set, in which case it returns an empty string value.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

/**
 * Retrieve the <code>name</code> of the currently logged-in user.
 *
 */
public class CurrentUsernameRoutine extends AbstractRoutine<MutableString> {

    /**
     * Empty parameter list: the routine takes no arguments.
     */
    private static SILType[] types = {};

    /**
     * Constructor.
     *
     * @param name the routine name
     */
    public CurrentUsernameRoutine(String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        JiraAuthenticationContext  authenticationContext  = JiraManagers.getJiraAuthenticationContext ();
        final ApplicationUser u = authenticationContext.getUser();
        if (u != null) {
            // Returns the username, as opposed to the user key returned by CurrentUserRoutine.
            return SILValueFactory.string(u.getUsername());
        }
        // The exception is skipped only when the ignore.unauthenticated.user trace flag is set.
        if (TraceFlags.isNotSet("ignore.unauthenticated.user"))
        {
            throw new SILException("No user logged in.");
        }
        // Reached only for an anonymous caller with the trace flag set.
        return SILValueFactory.string();
    }

    @Override
    public String getParams() {
        return "()";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

}
