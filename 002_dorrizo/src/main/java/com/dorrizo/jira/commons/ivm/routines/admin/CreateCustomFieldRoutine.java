/*
 * Lets a script create a custom field from six arguments: field name, description, field type,
 * searcher, project keys and issue types. executeRoutine rejects a missing name or type and
 * resolves the type by key, falling back to name. It then resolves the searcher, the project
 * contexts and the issue types through private helpers, and passes them all to the custom field
 * manager. The new field's id is returned as a string. Lookups by name use exact, case-sensitive
 * matches. Unknown projects or issue types are skipped with at most a warning, not rejected.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

@SuppressWarnings("serial")
public class CreateCustomFieldRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(CreateCustomFieldRoutine.class);

    private static final SILType<MutableString> RET_TYPE = TypeInst.STRING;

    /**
     * Argument order: four strings (name, description, type, searcher), then two string arrays
     * (project keys, issue types); the indices used in executeRoutine depend on this order.
     */
    private static final SILType[] TYPES = new SILType[] { TypeInst.STRING, TypeInst.STRING, TypeInst.STRING,
            TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.STRING_ARR };

    public CreateCustomFieldRoutine(String name) {
        super(name, TYPES);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
        // The name is trimmed first; a null result stops the routine with an exception before any
        // manager is touched.
        String fieldName = StringUtils.trim(params.get(0).toStringValue()); // fieldName
        if (fieldName == null) {
            String msg = "No field name provided.";
            LOG.error(msg);
            throw new SILException(msg);
        }
        // The description is not validated, so a null after trimming is passed straight to
        // createCustomField.
        String description = StringUtils.trim(params.get(1).toStringValue()); // description
        String fieldType = StringUtils.trim(params.get(2).toStringValue()); // fieldType
        if (fieldType == null) {
            String msg = "No field type provided.";
            LOG.error(msg);
            throw new SILException(msg);
        }

        CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();

        // The type string may be either a type key or a type name; a null here means neither
        // matched, and the routine throws.
        CustomFieldType<?, ?> cfType = getCustomFieldType(fieldType, cfManager);
        if (cfType == null) {
            String msg = String.format("%s is not a valid custom field type key or name.", fieldType);
            LOG.error(msg);
            throw new SILException(msg);
        }

        // and now we can create a custom field
        LOG.debug(String.format("Creating custom field %s of type %s", fieldName, fieldType));
        // The searcher may come back null, either because no name or key matched or because the
        // type has no searchers; creation goes ahead with that null.
        CustomFieldSearcher cfSearcher = getSearcher(params.get(3), cfType, cfManager);

        // Yields the global context when no projects are given. It may also come back empty, if
        // every given key is unknown.
        List<JiraContextNode> prjContexts = getProjectContexts(params.get(4));

        // Yields a list holding a single null when no issue types are given. It may also come back
        // empty, if no given entry resolves.
        List<GenericValue> issueTypes = getIssueTypes(params.get(5));

        try {
            CustomField cf = cfManager.createCustomField(fieldName, description, cfType, cfSearcher, prjContexts,
                    issueTypes);
            // The id returned is the manager's string id for the new field, not its display name.
            return SILValueFactory.string(cf.getId());
        } catch (GenericEntityException e) {
            String msg = String.format("Exception while creating custom field %s of type %s: %s", fieldName,
                    cfType, e.getMessage());
            LOG.error(msg);
            throw new SILException(msg);
        }
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "(fieldName, description, fieldType, fieldSearcher, projects, issueTypes)";
    }

    /**
     * Resolves a type string in two passes: first as a key through the manager, then by scanning
     * all types for an equal name. The first match in list order wins; null means neither pass
     * matched.
     */
    private CustomFieldType<?, ?> getCustomFieldType(String fieldType, CustomFieldManager cfManager) {
        CustomFieldType<?, ?> cfType = null;
        try {
            // Any exception from the key lookup is logged at debug level and treated as "not
            // found", so a malformed key falls through to the name search instead of failing.
            cfType = cfManager.getCustomFieldType(fieldType);
        } catch (Exception ex) {
            LOG.debug(String.format("Cannot retrieve cf type by key %s: %s", fieldType, ex.getMessage()));
        }
        if (cfType == null) {
            List<CustomFieldType<?, ?>> types = cfManager.getCustomFieldTypes();
            LOG.debug(String.format("Searching for cf type by name %s.", fieldType));
            for (CustomFieldType<?, ?> type : types) {
                // Case-sensitive match: "Text Field" does not match "text field".
                if (type.getName().equals(fieldType)) {
                    cfType = type;
                    break;
                }
            }
        }
        return cfType;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private CustomFieldSearcher getSearcher(SILValue value, CustomFieldType<?, ?> cfType, CustomFieldManager cfManager) {
        CustomFieldSearcher cfSearcher = null;
        String fieldSearcher = StringUtils.trim(value.toStringValue());
        // Fetched before the branch because both the by-name search and the default-searcher path
        // read this same list.
        List<CustomFieldSearcher> searchers = cfManager.getCustomFieldSearchers(cfType);

        if (fieldSearcher != null) {
            try {
                // A key lookup is not restricted to the searchers listed for cfType, unlike the
                // name search below.
                cfSearcher = cfManager.getCustomFieldSearcher(fieldSearcher);
            } catch (Exception ex) {
                LOG.debug(String.format("%s is not a valid custom field searcher key.", fieldSearcher));
            }
            if (cfSearcher == null) { // lets try by name
                LOG.debug(String.format("Looking for searcher with name %s.", fieldSearcher));
                if (searchers != null) {
                    for (CustomFieldSearcher searcher : searchers) {
                        // Searchers without a descriptor are skipped, because the name is read
                        // from the descriptor.
                        if (searcher.getDescriptor() != null
                                && fieldSearcher.equals(searcher.getDescriptor().getName())) {
                            cfSearcher = searcher;
                            break;
                        }
                    }
                }
            }
        } else {
            LOG.debug(String.format("Retrieving default searcher for cf type %s", cfType.getName()));
            // retrieve first searcher
            if (searchers != null) {
                if (!searchers.isEmpty()) {
                    // The default is simply the first searcher the manager lists for this type; an
                    // empty or null list leaves cfSearcher null.
                    cfSearcher = searchers.get(0);
                }
            }
        }
        if (cfSearcher == null) {
            // Only a warning: the null searcher is still returned and used. When no searcher
            // string was given, the message prints "null" as the name.
            LOG.warn(String.format("%s is not a valid custom field searcher key or name.", fieldSearcher));
        }
        return cfSearcher;
    }

    /**
     * Turns an array of project keys into contexts. A null or empty array gives a single global
     * context. Otherwise there is one project context per key that resolves, in input order; e.g.
     * ["ABC", "NOPE"] with only ABC existing gives one context.
     */
    private List<JiraContextNode> getProjectContexts(SILValue<?> value) {
        ProjectManager projectManager = ComponentAccessor.getProjectManager();
        List<JiraContextNode> prjContexts = new ArrayList<JiraContextNode>();
        List<String> projects = value.toStringArray();
        if (projects == null || projects.isEmpty()) {
            LOG.debug("No project selected. Will assume global context.");
            prjContexts.add(GlobalIssueContext.getInstance());
        } else {
            for (String projectKey : projects) {
                // Unknown keys are dropped silently, without any log entry.
                Project p = projectManager.getProjectObjByKey(projectKey);
                if (p != null) {
                    prjContexts.add(new ProjectContext(p.getId()));
                }
            }
        }
        return prjContexts;
    }

    /**
     * Turns an array of issue-type ids or names into generic values. A null or empty array gives a
     * list holding one null. Otherwise each entry is tried as an id, then by exact name. Entries
     * that match nothing are logged and dropped.
     */
    private List<GenericValue> getIssueTypes(SILValue<?> value) {
        List<GenericValue> issueTypes = new ArrayList<GenericValue>();
        List<String> issTypes = value.toStringArray();
        if (issTypes == null || issTypes.isEmpty()) {
            LOG.debug("No issue type selected. Will assume all issue types.");
            // The null element stands for "all issue types", as the log line above states.
            issueTypes.add(null);
        } else { // resolve issue types by id or by name
            ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
            @SuppressWarnings("unchecked")
            Collection<IssueType> allIssueTypes = constantsManager.getAllIssueTypeObjects();
            for (String issueType : issTypes) {
                // Id lookup comes first, so an entry such as "1" resolves as an id even if some
                // type were also named "1".
                IssueType it = constantsManager.getIssueTypeObject(issueType);
                if (it == null) { // find by name
                    for (IssueType issType : allIssueTypes) {
                        if (issType.getName().equals(issueType)) {
                            it = issType;
                            break;
                        }
                    }
                }
                if (it != null) {
                    issueTypes.add(it.getGenericValue());
                } else {
                    LOG.warn(String.format("%s is not a valid issue type id or name", issueType));
                }
            }
        }
        return issueTypes;
    }

}
