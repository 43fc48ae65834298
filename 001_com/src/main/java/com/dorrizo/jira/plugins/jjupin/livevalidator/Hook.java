/*
 * Describes a script hook: the field it listens on, the event names that fire it, related fields
 * and a SIL script source. Each constructor that takes a field funnels into the four-argument one,
 * which rewrites a custom field name to its id and defaults the events to a single "change". The
 * related-fields-only constructor leaves the field null, which makes the hook an instant hook.
 * getScriptSource does not return the stored source but builds a fresh file source from its
 * program name.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator;

import com.atlassian.jira.issue.fields.CustomField;
import com.google.common.collect.Lists;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.sources.SILFileSource;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class wraps the information of an event hook.
 *
 */
public class Hook {

    private static final Log LOG = LogFactory.getLog(Hook.class);

    private String         field;
    private List<String>   events;
    private List<String>   relatedFields;
    private SILScriptSource scriptSource;

    /**
     * Bypasses the main constructor, so field and events both stay null: isInstantHook is true and
     * getEvents returns null rather than the "change" default.
     */
    public Hook(List<String> relatedFields, SILScriptSource src) {
        this.relatedFields = relatedFields;
        this.scriptSource = src;
    }

    public Hook(String field, SILScriptSource src) {
        this(field, null, src);
    }

    /**
     * Passes a new one-element list holding "change"; the main constructor would default to the
     * same if given null.
     */
    public Hook(String field, List<String> relatedFields, SILScriptSource src) {
        this(field, Lists.newArrayList(new String[] {
            "change"
        }), relatedFields, src);
    }

    public Hook(String field, List<String> events, List<String> relatedFields, SILScriptSource src) {
        if (StringUtils.trim(field) != null) {
            CustomField cf = CustomFieldDescriptorRegistry.getCustomField(field);
            if (cf != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Detected field %s to be custom field. Rewriting to %s", field, cf.getId()));
                }
                field = cf.getId();
            }
        }

        this.field = field;
        // Null and empty lists both become a fresh list holding only "change"; a non-empty list is
        // kept by reference, not copied.
        if (events == null || events.size() == 0) {
            this.events = Lists.newArrayList(new String[] {
                "change"
            });
        } else {
            this.events = events;
        }
        this.relatedFields = relatedFields;
        this.scriptSource = src;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<String> getEvents() {
        return events;
    }

    /**
     * Stores the list as given, so null or empty here is not replaced by the "change" default.
     */
    public void setEvents(List<String> events) {
        this.events = events;
    }

    public List<String> getRelatedFields() {
        return relatedFields;
    }

    public void setRelatedFields(List<String> relatedFields) {
        this.relatedFields = relatedFields;
    }

    /**
     * Each call makes a new SILFileSource, reading the stored source's program name as a file path
     * with the configured charset, so the result is never the object passed to the constructor or
     * setter.
     */
    public SILScriptSource getScriptSource() {
        return scriptSource == null ? null
            : new SILFileSource(new File(scriptSource.getProgramName()), SilConfigurationProvider.getCharset());
    }

    public void setScriptSource(SILScriptSource scriptSource) {
        this.scriptSource = scriptSource;
    }

    /**
     * Depends only on field being null, so setField(null) also turns a field hook into an instant
     * hook.
     */
    public boolean isInstantHook() {
        return field == null;
    }

    @Override
    public String toString() {
        return "Hook [field=" + field + ", events=" + events + ", relatedFields=" + relatedFields + ", scriptSource=" + scriptSource
            + "]";
    }
}
