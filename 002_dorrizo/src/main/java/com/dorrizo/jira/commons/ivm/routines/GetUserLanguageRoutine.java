/*
 * Gives a SIL script the language code of a user's locale. The argument is resolved by UserHelper
 * as a username or key. If no user matches, the routine logs only at debug level and returns the
 * no-argument SILValueFactory.string() value. Otherwise it returns getLanguage() of the Locale
 * that UserHelper.getUserLanguageCountryLocale supplies.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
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

public class GetUserLanguageRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(GetUserLanguageRoutine.class);
    private static SILType[] types = {TypeInst.STRING /* usernameOrKey */};

    public GetUserLanguageRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
        // Not trimmed, unlike the directory and property routines, so surrounding spaces reach the
        // user lookup unchanged.
        final String username = params.get(0).toStringValue();
        final ApplicationUser applicationUser = UserHelper.toUserObject(username);
        if (applicationUser == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("No user with username or key %s", username));
            }
            return SILValueFactory.string();
        }
        // Only the language part of the locale is returned; for example a locale with language de
        // and country AT gives de.
        return SILValueFactory.string(UserHelper.getUserLanguageCountryLocale(applicationUser).getLanguage());
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    public String getParams() {
        return "(usernameOrKey)";
    }
}
