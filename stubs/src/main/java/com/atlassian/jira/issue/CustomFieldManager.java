// Stand-in for the host's com.atlassian.jira.issue.CustomFieldManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import java.util.List;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Declares only a subset of Jira's CustomFieldManager methods; code calling any other method of it
 * won't compile against this stub.
 */
public interface CustomFieldManager {
    CustomField getCustomFieldObject(Long id);

    CustomField getCustomFieldObject(String id);

    CustomField getCustomFieldObjectByName(String customFieldName);

    List<CustomField> getCustomFieldObjects(Issue issue);

    List<CustomFieldType<?, ?>> getCustomFieldTypes();

    CustomFieldType<?, ?> getCustomFieldType(String key);

    CustomFieldSearcher getCustomFieldSearcher(String key);

    List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType customFieldType);

    CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType, CustomFieldSearcher customFieldSearcher,
            List<JiraContextNode> contexts, List<GenericValue> issueTypes) throws GenericEntityException;

    List<CustomField> getCustomFieldObjects();
}
