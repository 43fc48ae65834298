/*
 * Adds a field to a named screen from a script call and returns true or false. The screen is
 * matched by exact name among all screens. The field is resolved through the field manager first
 * and then the custom field registry. If any tab already holds the field, the routine throws.
 * Without a tab name, the field is appended to the first tab. With a tab name, a tab is matched
 * case-insensitively or a new one is created, and the field goes at the requested index or the
 * end. Bad input throws SILException; failures while editing tabs yield false.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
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
 * Custom function that adds a field to screen
 */
public class AddFieldToScreenRoutine extends AbstractRoutine<MutableBoolean> {
    private static final Log LOG = LogFactory.getLog(AddFieldToScreenRoutine.class);

    /**
     * Three accepted signatures: screen and field, then an added tab name, then an added numeric
     * position. The routine reads params.size() to tell which one was used.
     */
    public static final SILType[][] TYPES
            = new SILType[][]{
                new SILType[]{TypeInst.STRING, TypeInst.STRING},
                new SILType[]{TypeInst.STRING, TypeInst.STRING, TypeInst.STRING},
                new SILType[]{TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.NUMBER},
            };

    public AddFieldToScreenRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
        // A null result after trimming is treated as a missing screen name, so the routine stops
        // before any lookup.
        String scrName = StringUtils.trim(params.get(0).toStringValue());
        if (scrName == null) {
            String msg = "Screen name can not be empty.";
            LOG.error(msg);
            throw new SILException(msg);
        }
        FieldScreen fs = getFieldScreenByName(scrName);
        if (fs == null) {
            String msg = String.format("The screen with name %s doesn't exist", scrName);
            LOG.error(msg);
            throw new SILException(msg);
        }
        String fieldParam = StringUtils.trim(params.get(1).toStringValue());
        if (fieldParam == null) {
            String msg = "Field can not be empty.";
            LOG.error(msg);
            throw new SILException(msg);
        }
        String fieldId = null;
        // System fields are tried first, and the custom field registry only as a fallback. The id
        // from whichever matches is used both for the duplicate check and for the insertion.
        Field field = JiraManagers.getFieldManager().getField(fieldParam);
        if (field != null)
            fieldId = field.getId();
        else {
            CustomField cf = CustomFieldDescriptorRegistry.getCustomField(fieldParam);
            if (cf != null)
                fieldId = cf.getId();
        }
        if (fieldId == null) {
            String msg = String.format("Unknown field %s", fieldParam);
            LOG.error(msg);
            throw new SILException(msg);
        }
        String scrTabName = null;
        if (params.size() > 2)
            scrTabName = StringUtils.trim(params.get(2).toStringValue());
        // -1 means "no position given"; addFieldToTab turns it into an append. A fractional
        // position is truncated by intValue, so 2.7 becomes 2.
        int posInTab = -1;
        if (params.size() > 3) {
            Double posInTabParam = params.get(3).toDoubleValue();
            if (posInTabParam != null)
                posInTab = posInTabParam.intValue();
        }
        // Every tab is scanned, not only the target one, so the same field is never placed twice
        // on one screen even across tabs.
        List<FieldScreenTab> fsTabs = fs.getTabs();
        for (FieldScreenTab tab : fsTabs)
            for (FieldScreenLayoutItem item : tab.getFieldScreenLayoutItems())
                if (item.getFieldId().equals(fieldId)) {
                    String msg =
                            String.format("The screen %s already contains the field %s in tab %s",
                                            scrName, fieldId, tab.getName());
                    LOG.error(msg);
                    throw new SILException(msg);
                }
        try {
            // Without a tab name, any position argument is ignored and the single-argument add
            // appends to the first tab.
            if (scrTabName == null) {
                if (fsTabs == null || fsTabs.size() <= 0) {
                    String msg =
                            String.format("Could not add field %s to screen %s, tab %s."
                                            + "The screen has no tabs.", fieldId, scrName, scrTabName);
                    LOG.error(msg);
                    return SILValueFactory.bool(false);
                }
                FieldScreenTab fsTab = fsTabs.get(0);
                fsTab.addFieldScreenLayoutItem(fieldId);
            } else {
                FieldScreenTab fsTab = findTabByName(fs, scrTabName);
                if (fsTab != null)
                     addFieldToTab(fsTab, fieldId, posInTab);
                else {
                    // A tab name that matches no existing tab creates a new tab with that name.
                    // Because the new tab is empty, any position clamps to 0.
                    FieldScreenTab newTab = fs.addTab(scrTabName);
                    addFieldToTab(newTab, fieldId, posInTab);
                }
            }
        } catch (Exception e) {
            // Any exception from the tab changes is logged and reported as false instead of being
            // raised as a script error.
            String msg = String.format("Could not add field %s to screen %s, tab %s. Error occurred.",
                    fieldId, scrName, scrTabName);
            LOG.error(msg, e);
            return SILValueFactory.bool(false);
        }
        return SILValueFactory.bool(true);
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }

    @Override
    public String getParams() {
        return "(scrName, fieldAsStr, scrTabName, indexInTab)";
    }

    /**
     * Matching is exact and case-sensitive, and the first screen with that name wins. Null is
     * returned when none matches or the manager gives a null collection.
     */
    private FieldScreen getFieldScreenByName(String scrName) {
        FieldScreenManager fsManager = JiraManagers.getFieldScreenManager();
        Collection<FieldScreen> fieldScreens = fsManager.getFieldScreens();
        if (fieldScreens != null) {
            for (FieldScreen fs : fieldScreens)
                if (scrName.equals(fs.getName()))
                    return fs;
        }
        return null;
    }
    
    /**
     * Unlike the screen lookup, tab names match case-insensitively, so "details" finds a tab
     * called "Details".
     */
    private FieldScreenTab findTabByName(FieldScreen fieldScreen, String name) {
        for (FieldScreenTab tab : fieldScreen.getTabs())
            if (tab.getName().equalsIgnoreCase(name))
                return tab;
        return null;
    }
    
    /**
     * Out-of-range positions clamp to the end. For a tab with 3 items, pos -1 or 5 becomes 3,
     * which appends, while pos 1 inserts before the current second item. The method is protected,
     * so subclasses can reuse it.
     */
    protected void addFieldToTab(FieldScreenTab tab, String cfId, int pos) {
        if (pos < 0 || pos >= tab.getFieldScreenLayoutItems().size())
            pos = tab.getFieldScreenLayoutItems().size();
        tab.addFieldScreenLayoutItem(cfId, pos);
    }
}
