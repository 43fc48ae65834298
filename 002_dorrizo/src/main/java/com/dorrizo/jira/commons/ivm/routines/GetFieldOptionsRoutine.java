/*
 * Lists the option values of a select-style custom field as a SIL string array, for a given
 * project key, issue type name and field name. All three lookups happen first and are passed
 * together to validate. It throws a SILException for arguments that trim to null, for unresolved
 * objects, or for a field type other than single or multi select. The project and issue type ids
 * then form an issue context, which picks the field's relevant configuration. The options manager
 * returns that configuration's options, and their values are copied in list order.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.utils.IssueFragmentUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetFieldOptionsRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {
    private static final Log LOG = LogFactory.getLog(
        GetFieldOptionsRoutine.class);
    /**
     * Three required string parameters, in the order project key, issue type name, field name.
     */
    private static final SILType[] types = new SILType[] {
            TypeInst.STRING, TypeInst.STRING, TypeInst.STRING
        };

    public GetFieldOptionsRoutine(String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext context,
        List<SILValue> params) {
        final String projectKey = params.get(0).toStringValue();
        final String issueTypeName = params.get(1).toStringValue();
        final String fieldName = params.get(2).toStringValue();

        // The lookups run before validation, so they also run on blank arguments. Validation
        // decides which error is reported.
        CustomField cf = CustomFieldDescriptorRegistry.getCustomField(fieldName);
        Project project = JiraManagers.getProjectManager()
                                      .getProjectObjByKey(projectKey);
        IssueType issueType = IssueFragmentUtils.getIssueTypeByName(issueTypeName);

        // Throws on any invalid input. After it returns, project, issueType and cf are non-null
        // and cf is a select or multi-select type.
        validate(projectKey, issueTypeName, fieldName, project, issueType, cf);

        Long prId = project.getId();
        // The context pairs project and issue type, so the chosen configuration is the one that
        // applies to that combination. If no configuration applies, the result is null.
        IssueContext issueContext = new IssueContextImpl(prId, issueType.getId());
        FieldConfig fieldConfig = cf.getRelevantConfig(issueContext);
        OptionsManager om = ComponentAccessor.getOptionsManager();

        // This is checked before the configuration null check, so a missing options manager is
        // reported first.
        if (om == null) {
            final String msg = String.format("Could not get Options Manager. No value saved for cf >>%s<<",
                    cf.getName());
            LOG.warn(msg);
            throw new SILException(msg);
        }

        // A field with no configuration for this project and issue type is an error here, not an
        // empty result.
        if (fieldConfig == null) {
            final String msg = String.format("Invalid cf %s(%s) for issueTypeName %s", cf.getId(), cf.getName(),
                    issueTypeName);
            LOG.warn(msg);
            throw new SILException(msg);
        }

        List<Option> options = om.getOptions(fieldConfig);

        // A null options list yields an empty array, unlike a null configuration, which throws.
        if (options == null) {
            return SILValueFactory.stringArray();
        }

        List<String> optionValues = new ArrayList<>();

        // Only each option's value is kept. Option ids and other option properties are dropped.
        for (Option o : options) {
            optionValues.add(o.getValue());
        }

        return SILValueFactory.stringArray(optionValues);
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }

    @Override
    public String getParams() {
        return "(projectKey, issueType, fieldName)";
    }

    /**
     * The checks run in a fixed order and stop at the first failure, each logged at error level
     * before the throw. The string checks come first, so a blank project key is reported as null
     * rather than as an unknown project.
     */
    private void validate(final String projectKey, final String issueTypeName, final String fieldName,
        Project project, IssueType issueType, CustomField cf) {
        if (StringUtils.trim(projectKey) == null) {
            final String msg = "Null project key provided";
            LOG.error(msg);
            throw new SILException(msg);
        }

        if (StringUtils.trim(issueTypeName) == null) {
            final String msg = "Null issue type name provided";
            LOG.error(msg);
            throw new SILException(msg);
        }

        if (StringUtils.trim(fieldName) == null) {
            final String msg = "Null field name provided";
            LOG.error(msg);
            throw new SILException(msg);
        }

        if (project == null) {
            final String msg = String.format("Unknown project for key %s", projectKey);
            LOG.error(msg);
            throw new SILException(msg);
        }

        if (issueType == null) {
            final String msg = String.format("Unknown issueType for issue type name %s", issueTypeName);
            LOG.error(msg);
            throw new SILException(msg);
        }

        if (cf == null) {
            final String msg = String.format("Unknown custom field %s", fieldName);
            LOG.error(msg);
            throw new SILException(msg);
        }

        // Because instanceof is used, subclasses of MultiSelectCFType and SelectCFType are
        // accepted too. Every other field type is rejected.
        if (!(cf.getCustomFieldType() instanceof MultiSelectCFType) &&
                !(cf.getCustomFieldType() instanceof SelectCFType)) {
            final String msg = "The routine only handles CFs of the following types: single select, multi select, radio buttons or checkboxes";
            LOG.error(msg);
            throw new SILException(msg);
        }
    }
}
