/*
 * Tells a SIL script whether a custom field applies to a given project and issue type.
 * executeRoutine checks that all three string arguments are present. It then finds the field
 * through CustomFieldDescriptorRegistry, the project by key and the issue type by name, and asks
 * the field whether that project and type fall in its scope. A missing argument or a failed lookup
 * ends the call early with the no-argument bool() result. Missing arguments are logged as errors,
 * unknown values only at debug level.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.utils.IssueFragmentUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom field in context
 *
 */
public class IsCustomFieldInContextRoutine extends AbstractRoutine<MutableBoolean> {

    private static final Log LOG = LogFactory.getLog(IsCustomFieldInContextRoutine.class);

    /**
     * Three string parameters, in the order field, project key, issue type name, as listed by
     * getParams.
     */
    private static final SILType[] types = new SILType[]{TypeInst.STRING, TypeInst.STRING, TypeInst.STRING};

    public IsCustomFieldInContextRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> silValues) {
        // Get and validate input parameters
        final String cfid = silValues.get(0).toStringValue();
        final String projectKey = silValues.get(1).toStringValue();
        final String sIssueType = silValues.get(2).toStringValue();

        // Arguments are checked in the order field, issue type, project, not in the order they are
        // declared, so the first missing one decides which error is logged.
        if (StringUtils.trim(cfid) == null) {
            LOG.error("Null custom field id provided");

            return SILValueFactory.bool();
        }

        if (StringUtils.trim(sIssueType) == null) {
            LOG.error("Null issue type provided");

            return SILValueFactory.bool();
        }

        if (StringUtils.trim(projectKey) == null) {
            LOG.error("Null project key provided");

            return SILValueFactory.bool();
        }
        // Retrieve the custom field
        final CustomField cf = CustomFieldDescriptorRegistry.getCustomField(cfid);

        if (cf == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Unknown custom field %s", cfid));
            }
            return SILValueFactory.bool();
        }

        // Retrieve the project
        final Project p = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);

        if (p == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Unknown project %s", projectKey));
            }
            return SILValueFactory.bool();
        }

        // Retrieve the issue type
        final IssueType issueType = IssueFragmentUtils.getIssueTypeByName(sIssueType);

        if (issueType == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Unknown issue type %s", sIssueType));
            }
            return SILValueFactory.bool();
        }

        // isInScope takes a list of issue type ids, so the type becomes a one-element list of its
        // id; a type with id "1" gives ["1"].
        final ArrayList<String> issueTypes = new ArrayList<String>();
        issueTypes.add(issueType.getId());

        // The answer covers only this one project and issue type pair.
        return SILValueFactory.bool(cf.isInScope(p, issueTypes));
    }


    @Override
    public String getParams() {
        return "(customFieldAsString, projectKey, issueTypeName)";
    }


}
