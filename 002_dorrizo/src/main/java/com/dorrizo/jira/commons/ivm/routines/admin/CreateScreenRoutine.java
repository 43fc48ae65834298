/*
 * Backs a scripting routine that takes a name and description and returns a number. It trims both
 * arguments and rejects an empty name. It scans all existing screens for an exact name match
 * before creating anything. The new screen is stored, given one tab whose name comes from the
 * localized default-tab text, and its id is returned.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.util.I18nHelper;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a new screen in JIRA with a default tab and returns its id. Fails if
 * a screen with the same name already exists; returns -1 if the creation
 * itself fails.
 */
@SuppressWarnings("serial")
public class CreateScreenRoutine extends AbstractRoutine<MutableDouble> {

    private static final Log LOG = LogFactory.getLog(CreateScreenRoutine.class);

    private static final SILType<MutableDouble> RET_TYPE = TypeInst.NUMBER;

    /**
     * Two string arguments, read in this order: name, then description.
     */
    private static final SILType[] TYPES = new SILType[] { TypeInst.STRING, TypeInst.STRING };

    public CreateScreenRoutine(String name) {
        super(name, TYPES);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected SILValue<MutableDouble> executeRoutine(SILContext context, List<SILValue> params) {
        String scrName = StringUtils.trim(params.get(0).toStringValue()); // name
        String scrDesc = StringUtils.trim(params.get(1).toStringValue());  // description
        // The check runs after trimming, so a name made only of spaces is also rejected; the
        // description may stay null.
        if (scrName == null) {
            String msg = "You cannot create a screen with empty name. The name is mandatory.";
            LOG.error(msg);
            throw new SILException(msg);
        }
        FieldScreenManager fieldScreenManager = JiraManagers.getFieldScreenManager();
        // A linear scan over every screen; the comparison is exact and case-sensitive, so "Bug
        // Screen" and "bug screen" may both exist.
        Collection<FieldScreen> existingFieldScreens = fieldScreenManager.getFieldScreens();
        for (FieldScreen fieldScreen : existingFieldScreens) {
            if (scrName.equals(fieldScreen.getName())) {
                String msg = String.format("A screen with name %s already exists.", scrName);
                LOG.error(msg);
                throw new SILException(msg);
            }
        }
        try {
            FieldScreen fieldScreen = new FieldScreenImpl(fieldScreenManager);
            fieldScreen.setName(scrName);
            fieldScreen.setDescription(scrDesc);
            // Stored before the tab is added. If addTab or the id lookup then throws, the screen
            // row already exists and stays, even though the routine returns -1.
            fieldScreen.store();
            I18nHelper i18nHelper = JiraManagers.getJiraAuthenticationContext().getI18nHelper();
            // The tab name is resolved through the current user's i18n helper, so it follows that
            // user's locale.
            fieldScreen.addTab(i18nHelper.getText("admin.field.screen.default"));
            return SILValueFactory.number(fieldScreen.getId());
        } catch(Exception e) {
            String msg = String.format("Could not create screen with name %s. Error occurred.", scrName);
            LOG.error(msg, e);
            return SILValueFactory.number(Integer.valueOf(-1));
        }
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "(name, description)";
    }

}
