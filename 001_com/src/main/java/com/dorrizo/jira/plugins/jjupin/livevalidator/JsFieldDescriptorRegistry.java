/*
 * Maps Jira field identifiers to the LiveFieldType whose JavaScript handles that field on the
 * client, and falls back to JavascriptFieldType.DEFAULT when nothing matches. Every lookup,
 * registration and removal first passes the key through normalizeKey. That method keeps standard
 * field variables and custom field type keys as given, turns a known custom field into its type's
 * complete key, and otherwise keeps the raw key. The map is static and shared by all callers. A
 * static block seeds it with built-in and plugin custom field types, and entries can be added at
 * runtime through registerJsFieldType or the nested LiveFieldTypeRegistry adapter.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.commons.ivm.IssueFields;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.pluginbridge.livefield.LiveFieldType;
import com.dorrizo.jira.commons.pluginbridge.livefield.LiveFieldTypeRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsFieldDescriptorRegistry {

    private static final Log LOG = LogFactory.getLog(JsFieldDescriptorRegistry.class);

	/**
	 * Keys:
	 * 	- standard field variable (status, priority, etc)
	 *  - complete key for cftypes (plugin.key:cfkey)
	 *  - the field key itself when it is not a known custom field
	 */
	private static Map<String, LiveFieldType> registry = Collections.synchronizedMap(new HashMap<String, LiveFieldType>());
	
	static { 
		// Built-in entries are keyed by complete cftype keys (plugin key, colon, type key), the
		// same form normalizeKey produces for a custom field, so any custom field of a listed type
		// resolves to its entry without a per-field registration.
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons", JavascriptFieldType.RADIO_BUTTON_CF);
		// datetime and datepicker share DATE_MODULE_CF, so both date types get the same client
		// handling.
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:datetime", JavascriptFieldType.DATE_MODULE_CF);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:datepicker", JavascriptFieldType.DATE_MODULE_CF);
		// Several unrelated types map to GENERIC_CUSTOM_FIELD, so they share one handler instead
		// of each getting its own.
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:float", JavascriptFieldType.GENERIC_CUSTOM_FIELD);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:url", JavascriptFieldType.URL_CUSTOMFIELD);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:textfield", JavascriptFieldType.GENERIC_CUSTOM_FIELD);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:textarea", JavascriptFieldType.TEXTAREA_CF);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:labels", JavascriptFieldType.LABELS_CF);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:version", JavascriptFieldType.SINGLE_VERSION_PICKER);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:multiversion", JavascriptFieldType.MULTI_VERSION_PICKER);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect", JavascriptFieldType.CASCADING_SELECT);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:userpicker", JavascriptFieldType.USER_PICKER_CF);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker", JavascriptFieldType.MULTI_USER_PICKER_CF);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker", JavascriptFieldType.GROUP_PICKER_CF);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker", JavascriptFieldType.MULTI_GROUP_PICKER_CF);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes", JavascriptFieldType.MULTI_CHECKBOX);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:multiselect", JavascriptFieldType.MULTI_SELECT);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:select", JavascriptFieldType.SELECT_LIST);
		registry.put("com.atlassian.jira.plugin.system.customfieldtypes:project", JavascriptFieldType.PROJECT_PICKER);
		registry.put("com.dorrizo.jira.plugins.databasecf:databaseinput", JavascriptFieldType.DATA_INFO_CF);
		registry.put("com.dorrizo.jira.plugins.databasecf:databasechildinput", JavascriptFieldType.GENERIC_CUSTOM_FIELD);
		registry.put("com.dorrizo.jira.plugins.databasecf:datatable-field", JavascriptFieldType.DATA_TABLE_CF);
		registry.put("com.dorrizo.jira.plugins.keplercf:intervalcf", JavascriptFieldType.KCF_INTERVAL);
		registry.put("com.dorrizo.jira.plugins.keplercf:silscriptcf", JavascriptFieldType.GENERIC_CUSTOM_FIELD);
		registry.put("com.dorrizo.jira.plugins.keplercf:regexcf", JavascriptFieldType.GENERIC_CUSTOM_FIELD);
		registry.put("com.dorrizo.jira.plugins.keplercf:kloggercf", JavascriptFieldType.KCF_LOG);
		registry.put("com.dorrizo.jira.plugins.keplercf-pro:sil-options-cf", JavascriptFieldType.KCF_PRO_MULTI_AC);
		registry.put("com.dorrizo.jira.plugins.keplercf-pro:sil-options-multi-select-cf", JavascriptFieldType.KCF_PRO_MULTI_SELECT);
		registry.put("com.dorrizo.jira.plugins.keplercf-pro:sil-options-single-select-cf", JavascriptFieldType.KCF_PRO_SINGLE_SELECT);
		registry.put("com.dorrizo.jira.plugins.keplercf-pro:sil-options-checkbox-cf", JavascriptFieldType.KCF_PRO_CHECKBOX);
		registry.put("com.dorrizo.jira.plugins.keplercf-pro:sil-options-radio-cf", JavascriptFieldType.KCF_PRO_RADIO);
		registry.put("com.dorrizo.jira.plugins.keplercf-pro:single-ac-sil-options-cf", JavascriptFieldType.KCF_PRO_SINGLE_AC);
		registry.put("com.dorrizo.jira.plugins.usergrouppicker-pro:siluserpicker", JavascriptFieldType.SIL_USER_PICKER);
	}
	
	/**
	 * Only static members are used; the private constructor keeps callers from creating instances.
	 */
	private JsFieldDescriptorRegistry() { }
	
	/**
	 * 
	 * @param key Complete cftype key, cf key or standard field variable.
	 * @param lft Custom field type to register. When retrieved, this field type must carry javascript code.
	 */
	public static void registerJsFieldType(String key, LiveFieldType lft) {
		// Normalizing first means that registering under a custom field's own key stores the entry
		// under that field's type key, so it affects every field of that type.
		key = normalizeKey(key);
		// Registration is silently skipped when StringUtils.trim gives null for the normalized
		// key, for example when normalizeKey returned null for a custom field without a type.
		if (StringUtils.trim(key) == null)
			return;
		// A later registration under the same key replaces the earlier one, including the built-in
		// entries from the static block.
		registry.put(key, lft);
	}
	
	public static void unregisterJsFieldType(String key) {
		key = normalizeKey(key);
		if (StringUtils.trim(key) == null)
			return;
		// Removal uses the same normalization, so unregistering a custom field's key removes the
		// entry for its whole type, built-in entries included.
		registry.remove(key);
	}
	
	/**
	 * 
	 * @param field Complete cftype key, cf key or standard field variable whose javascript code must be retrieved.
	 */
	public static LiveFieldType getJsType(String field) {
		// The field is normalized exactly as at registration, so a custom field id and its type
		// key find the same entry.
		String normalizedKey = normalizeKey(field);
		if (StringUtils.trim(normalizedKey) == null) {
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Normalized value of %s is null. Assuming default js format.", field));
			// A custom field without a type cannot be matched, so it gets the default JavaScript
			// handling and the lookup does not fail.
			return JavascriptFieldType.DEFAULT; 
		}
		
		LiveFieldType ret = registry.get(normalizedKey);
		if (LOG.isDebugEnabled() && ret == null)
			LOG.debug(String.format("There's nothing special about %s. Assuming default js format.", field));
		
		// Callers never get null here. Example: a field of type
		// com.atlassian.jira.plugin.system.customfieldtypes:select resolves to SELECT_LIST, while
		// a name nobody registered yields DEFAULT.
		return ret != null ? ret : JavascriptFieldType.DEFAULT;
	}
	
	/**
	 * Tries three readings in a fixed order: standard field variable, custom field type key, then
	 * custom field. The first match decides the key, and a string that matches none is returned
	 * unchanged.
	 */
	private static String normalizeKey(String key) {		
		
		if (IssueFields.getStandardVariables().contains(key)) {
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("%s is a standard field. Normalized key is %s", key, key));
			return key;
		}
		// could be a cftype
		try {
			// Asks Jira's custom field manager whether the string is itself a type key. An
			// IllegalArgumentException from this lookup is treated like no match, and the search
			// goes on.
			CustomFieldType cft = JiraManagers.getCustomFieldManager().getCustomFieldType(key);
			if (cft != null) {
				if (LOG.isDebugEnabled())
					LOG.debug(String.format("Field %s is a cftype. Normalized key is %s", key, key));
				return key;
			}
		}
		catch (IllegalArgumentException e) {
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Field %s is not a cftype.", key));
		}
		// could be a cf
		CustomField cf = CustomFieldDescriptorRegistry.getCustomField(key);
		if (cf == null) {
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Field %s is not a custom field. Will add js type keyed by its name.", key));
			// Unknown names are kept as they are, so arbitrary keys can still be registered and
			// looked up.
			return key;
		}
		// WARNING - cftype might end up being null !!
		String cfType = cf.getCustomFieldType() != null  ? cf.getCustomFieldType().getKey() : null;
		if (StringUtils.trim(cfType) == null) {
			LOG.warn(String.format("Field %s is a cf without cftype?! Cannot save js format.", key)); 
			// Returning null makes register and unregister do nothing and makes getJsType fall
			// back to DEFAULT.
			return null;
		}
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Field %s is a cf of type %s. Normalized key is %s.", key, cfType, cfType));
		// Example: a select-list custom field normalizes to
		// com.atlassian.jira.plugin.system.customfieldtypes:select, which the static block maps to
		// SELECT_LIST.
		return cfType;
	}
	
	/**
	 * Exposes the static registry through the LiveFieldTypeRegistry interface. Instances hold no
	 * state of their own and all share the one static map, so a registration made through any
	 * instance is visible everywhere.
	 */
	public static class JJupinDelegatingLiveFieldTypeRegistry implements LiveFieldTypeRegistry {
		@Override
		public void registerLiveFieldType(String key, LiveFieldType lft) {
			JsFieldDescriptorRegistry.registerJsFieldType(key, lft);
		}
		@Override
		public LiveFieldType getLiveFieldType(String key) {
			// Lookups through the adapter never return null, since getJsType falls back to
			// DEFAULT.
			return JsFieldDescriptorRegistry.getJsType(key);
		}
	}
}
