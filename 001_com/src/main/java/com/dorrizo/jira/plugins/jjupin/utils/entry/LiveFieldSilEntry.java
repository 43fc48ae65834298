/*
 * Records a SIL program's use by a live fields configuration under the type
 * SIL_LIVE_FIELDS_CONFIG. Only the configuration's name is kept, read once when the entry is
 * built.
 */
package com.dorrizo.jira.plugins.jjupin.utils.entry;

import com.dorrizo.jira.commons.usage.type.LiveField;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntry;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsConfiguration;

import java.util.Objects;

public class LiveFieldSilEntry extends SilEntry implements LiveField {

    private String configName;

    public LiveFieldSilEntry(LiveFieldsConfiguration config) {
        super(SilProgramType.SIL_LIVE_FIELDS_CONFIG);
        this.configName = config.getName();
    }

    @Override
    public String getConfigName() {
        return configName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        // Two entries with the same configuration name are equal once the superclass agrees. A
        // null name equals only another null name.
        return Objects.equals(configName, ((LiveFieldSilEntry) o).configName);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(configName);
    }
}
