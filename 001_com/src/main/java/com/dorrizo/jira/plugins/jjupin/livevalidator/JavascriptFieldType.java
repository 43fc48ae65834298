/*
 * Wraps a single string key as a LiveFieldType and offers shared constants for the field kinds the
 * JavaScript side handles. FieldActionType takes the key of the type that
 * JsFieldDescriptorRegistry returns for a field and writes it as the second argument of most
 * generated calls, so these strings reach the browser unchanged. Because the constructor is
 * public, callers can make types beyond the constants. The class does not override equals, so two
 * instances with the same key are different objects; compare getKey values, not instances, when a
 * type may come from outside these constants.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator;

import com.dorrizo.jira.commons.pluginbridge.livefield.LiveFieldType;

/**
 * This class holds all the possible JavaScript field types that can be modified.
 *
 */
public class JavascriptFieldType implements LiveFieldType {
    /**
     * Constant names and key strings do not always match in form, so search by the key string when
     * tracing which type a field was given.
     */
    public static final JavascriptFieldType DEFAULT                   = new JavascriptFieldType("default");
    public static final JavascriptFieldType GENERIC_CUSTOM_FIELD      = new JavascriptFieldType("generic-customfield");
    public static final JavascriptFieldType USER_PICKER_CF            = new JavascriptFieldType("user-picker-cf");
    public static final JavascriptFieldType MULTI_USER_PICKER_CF      = new JavascriptFieldType("multi-user-picker-cf");
    public static final JavascriptFieldType GROUP_PICKER_CF           = new JavascriptFieldType("group-picker-cf");
    public static final JavascriptFieldType MULTI_GROUP_PICKER_CF     = new JavascriptFieldType("multi-group-picker-cf");
    public static final JavascriptFieldType DATE_MODULE               = new JavascriptFieldType("date-module");
    public static final JavascriptFieldType DATE_MODULE_CF            = new JavascriptFieldType("date-module-cf");
    public static final JavascriptFieldType RADIO_BUTTON_CF           = new JavascriptFieldType("radio-button-cf");
    public static final JavascriptFieldType CASCADING_SELECT          = new JavascriptFieldType("cascading-select");
    /**
     * This key keeps its underscore where most others use hyphens; it is passed through as
     * written, so any match against it must use the exact spelling.
     */
    public static final JavascriptFieldType MULTI_CHECKBOX            = new JavascriptFieldType("multicheckbox_cf");
    public static final JavascriptFieldType MULTI_SELECT              = new JavascriptFieldType("multi-select-cf");
    public static final JavascriptFieldType SELECT_LIST               = new JavascriptFieldType("select-list-cf");
    public static final JavascriptFieldType SINGLE_VERSION_PICKER     = new JavascriptFieldType("single-version-picker");
    public static final JavascriptFieldType MULTI_VERSION_PICKER      = new JavascriptFieldType("multi-version-picker");
    public static final JavascriptFieldType PROJECT_PICKER            = new JavascriptFieldType("project-picker");
    public static final JavascriptFieldType URL_CUSTOMFIELD           = new JavascriptFieldType("url-customfield");
    public static final JavascriptFieldType LABELS_CF                 = new JavascriptFieldType("labels-cf");
    public static final JavascriptFieldType TEXTAREA_CF               = new JavascriptFieldType("textarea-cf");
    public static final JavascriptFieldType KCF_INTERVAL              = new JavascriptFieldType("kcf-intervalfield");
    public static final JavascriptFieldType DATA_INFO_CF              = new JavascriptFieldType("dbcf-datainfo-cf");
    public static final JavascriptFieldType DATA_TABLE_CF             = new JavascriptFieldType("dbcf-datatable-cf");
    public static final JavascriptFieldType KCF_LOG                   = new JavascriptFieldType("kcf-log");
    /**
     * The KCF_PRO constants all carry keys built around "sil-options" rather than their own names.
     */
    public static final JavascriptFieldType KCF_PRO_MULTI_AC          = new JavascriptFieldType("sil-options-cf");
    public static final JavascriptFieldType KCF_PRO_MULTI_SELECT      = new JavascriptFieldType("sil-options-multi-select-cf");
    public static final JavascriptFieldType KCF_PRO_SINGLE_SELECT     = new JavascriptFieldType("sil-options-single-select-cf");
    public static final JavascriptFieldType KCF_PRO_CHECKBOX          = new JavascriptFieldType("sil-options-checkbox-cf");
    public static final JavascriptFieldType KCF_PRO_RADIO             = new JavascriptFieldType("sil-options-radio-cf");
    public static final JavascriptFieldType KCF_PRO_SINGLE_AC         = new JavascriptFieldType("single-ac-sil-options-cf");
    public static final JavascriptFieldType SIL_USER_PICKER           = new JavascriptFieldType("siluserpicker");

    /**
     * FieldActionType puts this value inside single quotes without escaping it, unlike field names
     * and messages, so a key must not contain a quote or a backslash.
     */
    private String key;

    /**
     * Stores the key as given; nothing checks it for null or blank.
     */
    public JavascriptFieldType(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
