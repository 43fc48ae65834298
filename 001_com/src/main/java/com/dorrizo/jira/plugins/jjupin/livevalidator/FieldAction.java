/*
 * Holds a field identifier, an action type and an optional map of extra data, and turns them into
 * one JavaScript call by handing itself to the type's toJavaScript. The three shorter constructors
 * pass null for whatever they omit and delegate to the full one. The full constructor swaps a
 * field name for its custom field id when the registry resolves it. The setters store values as
 * given, without that rewrite.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator;

import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class wraps a field and an action type for it.
 *
 */
public class FieldAction {

    private static final Log LOG = LogFactory.getLog(FieldAction.class);

    private String field;
    private FieldActionType type;
    /**
     * Read with the key constants of FieldActionType; it is null when a constructor without it is
     * used, so only types that never call getAdditionalData can render then.
     */
    private Map<String, Object> additionalData;

    public FieldAction(FieldActionType type) {
        this(type, null);
    }

    public FieldAction(String field, FieldActionType type) {
        this(field, type, null);
    }

    public FieldAction(FieldActionType type, Map<String, Object> additionalData) {
        this(null, type, additionalData);
    }

    /**
     * When StringUtils.trim gives null for the field, no lookup is made and the field is stored as
     * passed, which may be null.
     */
    public FieldAction(String field, FieldActionType type, Map<String, Object> additionalData) {
        if (StringUtils.trim(field) != null) {
            CustomField cf = CustomFieldDescriptorRegistry.getCustomField(field);
            if (cf != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Detected field %s to be custom field. Rewriting to %s", field, cf.getId()));
                }
                // Reassigns the parameter so the id, not the name, is what gets stored below.
                field = cf.getId();
            }
        }

        this.field = field;
        this.type = type;
        this.additionalData = additionalData;
    }

    public String getField() {
        return field;
    }

    /**
     * Stores the value exactly as given; unlike the constructor, it does not rewrite a custom
     * field name to its id.
     */
    public void setField(String field) {
        this.field = field;
    }

    public FieldActionType getType() {
        return type;
    }

    public void setType(FieldActionType type) {
        this.type = type;
    }

    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * Converts this field action into a String ready to be executed as a Javascript function.
     *
     * @return the javascript String function to execute.
     */
    public String toJavaScript() {
        // The type must be set, or this throws NullPointerException; the type reads this object's
        // field and data to build the string.
        return type.toJavaScript(this);
    }

    @Override
    public String toString() {
        return "FieldAction [field=" + field + ", type=" + type + ", additionalData=" + additionalData + "]";
    }
}
