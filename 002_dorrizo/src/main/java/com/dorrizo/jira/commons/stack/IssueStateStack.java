/*
 * Keeps a per-issue stack of field snapshots: push reads the current field values of the wrapped
 * SILIssue as strings and stores them as a new state, peek and pop read the newest state for the
 * issue key, and popAndSet writes popped values back onto the issue. Every storage call goes
 * through the shared service from IssueStateServiceAccessor, so all stacks built for the same
 * issue key see one stack. Values are stored as strings keyed by field name or custom field id, so
 * applying them converts each back to the type of the field's current value.
 */
package com.dorrizo.jira.commons.stack;

import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.commons.ivm.IssueFields;
import com.dorrizo.jira.commons.ivm.SILIssue;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.stack.ofbiz.IssueState;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssueStateStack {

    private static final Log LOG = LogFactory.getLog(IssueStateStack.class);

    /**
     * Names read by the no-argument push; each is passed to getFieldValue as written and used as
     * the stored key, which applyValues later normalizes.
     */
    public static final String[] STANDARD_FIELDS = { "assignee", "created",
            "description", "dueDate", "environment", "estimate",
            "originalEstimate", "priorityId", "priority", "resolutionDate",
            "securityLevel", "securityLevelId", "summary", "timeSpent",
            "votes", "issueTypeId", "issueType", "reporter", "resolution",
            "resolutionId", "components", "affectedVersions", "fixVersions",
            "watchers", "labels" };

    protected SILIssue issue;

    /**
     * A null issue is rejected at once because every operation uses the issue's key for storage.
     */
    public IssueStateStack(SILIssue issue) {
        super();
        if (issue == null) {
            String msg = "Cannot create issue state stack for null issue";
            LOG.error(msg);
            throw new IssueStateException(msg);
        }
        this.issue = issue;
    }

    /**
     * Returns the newest state's values without removing it, or null when the issue has no stored
     * state; the debug block only lists the entries.
     */
    public Map<String, String> peek() {
        IssueState state = IssueStateServiceAccessor.getService()
                .getLatestState(issue.getKey());
        Map<String, String> values = (state != null ? state.getValues() : null);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Peeked values:");
            if (values != null) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    LOG.debug(String.format("%s = %s", e.getKey(), e.getValue()));
                }
            } else {
                LOG.debug("NULL");
            }
        }

        return values;
    }

    /**
     * Keeps only the listed keys present in the newest state, e.g. state {summary=a, priority=b}
     * with fields [summary, labels] gives {summary=a}; null when there is no state or fields is
     * null.
     */
    public Map<String, String> peek(List<String> fields) {
        Map<String, String> values = filterMap(peek(), fields);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Filtered peeked values:");
            if (values != null) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    LOG.debug(String.format("%s = %s", e.getKey(), e.getValue()));
                }
            } else {
                LOG.debug("NULL");
            }
        }
        return values;
    }

    /**
     * Reads the newest state, then deletes it and its values by id, so repeated calls walk back
     * through older snapshots and return null once none remain.
     */
    public Map<String, String> pop() {
        IssueState state = IssueStateServiceAccessor.getService()
                .getLatestState(issue.getKey());

        if (state == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No more states to pop");
            }
            return null;
        }

        Map<String, String> values = state.getValues();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Popped values:");
            if (values != null) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    LOG.debug(String.format("%s = %s", e.getKey(), e.getValue()));
                }
            } else {
                LOG.debug("NULL");
            }
        }

        IssueStateServiceAccessor.getService().deleteState(state.getId());

        return values;
    }

    /**
     * The whole newest state is removed even though only the listed fields are returned; its other
     * values are gone after this call.
     */
    public Map<String, String> pop(List<String> fields) {
        Map<String, String> values = filterMap(pop(), fields);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Filtered popped values:");
            if (values != null) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    LOG.debug(String.format("%s = %s", e.getKey(), e.getValue()));
                }
            } else {
                LOG.debug("NULL");
            }
        }

        return values;
    }

    /**
     * Each listed name is stored as given, while its value is read through the normalized field
     * name.
     */
    public void push(List<String> fields) {
        Map<String, String> values = new HashMap<String, String>();
        addValuesForFields(fields, values);
        push(values);
    }

    /**
     * A null or empty map still inserts a state with no values, which a later peek returns as an
     * empty map rather than null.
     */
    public void push(Map<String, String> values) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Pushing values:");
            if (values != null) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    LOG.debug(String.format("%s = %s", e.getKey(), e.getValue()));
                }
            } else {
                LOG.debug("NULL");
            }
        }
        IssueStateServiceAccessor.getService().insertState(issue.getKey(),
                values);
    }

    /**
     * Snapshots every standard field plus the supported custom fields as one state.
     */
    public void push() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Pushing all values");
        }
        Map<String, String> values = new HashMap<String, String>();
        addStandardFields(values);
        addCustomFields(values);
        push(values);
    }

    /**
     * Removes every stored state for this issue key, emptying the stack.
     */
    public void flush() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Flushing stack for issue %s", issue.getKey()));
        }
        IssueStateServiceAccessor.getService().deleteStatesForIssue(
                issue.getKey());
    }

    /**
     * Pops the newest state and writes its values back onto the issue; when nothing is stored it
     * returns null and changes nothing.
     */
    public Map<String, String> popAndSet() {
        Map<String, String> map = pop();
        applyValues(map);
        return map;
    }

    /**
     * The parameter holds field names; the whole newest state is still removed, but only those
     * fields are set.
     */
    public Map<String, String> popAndSet(List<String> values) {
        Map<String, String> map = pop(values);
        applyValues(map);
        return map;
    }

    /**
     * Null input is ignored; each entry is applied on its own, in the map's iteration order.
     */
    private void applyValues(Map<String, String> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            // names here are field names, we need to normalize them
            String normalizedFieldName = IssueFields.normalizeName(e.getKey());

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Setting %s to %s", normalizedFieldName,
                        e.getValue()));
            }

            // The stored string is wrapped first and converted below, e.g. a value saved from a
            // non-string field is turned back into that field's current type through to().
            SILValue<?> newValue = SILValueFactory.string(e.getValue());

            // stored values are strings, so coerce them to the current
            // field value's type
            SILValue<?> oldValue = issue.getFieldValue(normalizedFieldName);

            // Expects getFieldValue to return a non-null value for every stored name, since that
            // value's type drives the conversion.
            issue.setFieldValue(normalizedFieldName,
                    newValue.to(oldValue.getType()));

        }
    }

    /**
     * Stores custom fields under their id, not their display name, skipping calculated fields and
     * types not registered in CustomFieldDescriptorRegistry.
     */
    private void addCustomFields(Map<String, String> values) {
        List<CustomField> list = JiraManagers.getCustomFieldManager()
                .getCustomFieldObjects(issue);
        for (CustomField cf : list) {
            if (cf.getCustomFieldType() instanceof CalculatedCFType) {
                // calculated fields are skipped
                continue;
            }
            if (CustomFieldDescriptorRegistry.isRegisteredCustomField(cf
                    .getCustomFieldType().getKey()) == false) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String
                            .format("Skipping unsupported custom field %s of type %s",
                                    cf.getName(), cf.getCustomFieldType()
                                            .getKey()));
                }
                continue;
            }

            // The id serves both as the lookup name and as the stored key.
            values.put(cf.getId(), issue.getFieldValue(cf.getId())
                    .toStringValue());
        }
    }

    /**
     * A null in either argument makes this a no-op, so push(fields) with null fields stores an
     * empty state.
     */
    private void addValuesForFields(List<String> fields,
            Map<String, String> values) {
        if (fields == null || values == null) {
            return;
        }
        for (String fieldName : fields) {
            values.put(fieldName, issue.getFieldValue(
                    IssueFields.normalizeName(fieldName)).toStringValue());
        }
    }

    private void addStandardFields(Map<String, String> values) {
        for (String fieldName : STANDARD_FIELDS) {
            values.put(fieldName, issue.getFieldValue(fieldName).toStringValue());
        }
    }

    /**
     * Builds a new map, so the source state's map is left unchanged; keys absent from target are
     * skipped rather than mapped to null.
     */
    protected final Map<String, String> filterMap(Map<String, String> target,
            List<String> filterKeys) {
        if (target == null || filterKeys == null) {
            return null;
        }
        Map<String, String> ret = new HashMap<String, String>();
        for (String field : filterKeys) {
            if (target.containsKey(field)) {
                ret.put(field, target.get(field));
            }
        }
        return ret;
    }

}
