/*
 * Records a SIL program's use by a gadget. The entry copies the user, group, name and description
 * from the stored gadget descriptor when it is built, and returns them through the GadgetScript
 * interface.
 */
package com.dorrizo.jira.plugins.jjupin.utils.entry;

import com.dorrizo.jira.commons.usage.type.GadgetScript;
import com.dorrizo.jira.plugins.commons.gadget.services.DBSilDescriptor;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntry;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;

import java.util.Objects;

public class GadgetSilEntry extends SilEntry implements GadgetScript {

    private String user;
    private String group;
    private String name;
    private String description;

    /**
     * The program type is always SIL_GADGET. The values are read only once here, so later changes
     * to the descriptor do not reach the entry.
     */
    public GadgetSilEntry(DBSilDescriptor script) {
        super(SilProgramType.SIL_GADGET);
        this.user = script.getUser();
        this.group = script.getGroup();
        this.name = script.getName();
        this.description = script.getDescription();
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass check comes first, then each copied value. Objects.equals lets any of
        // these values be null.
        if (!super.equals(o)) return false;

        GadgetSilEntry that = (GadgetSilEntry) o;

        return Objects.equals(user, that.user) &&
                Objects.equals(group, that.group) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        // The superclass hash is folded in, so entries that are equal under equals also get equal
        // hashes.
        return 31 * super.hashCode() + Objects.hash(user, group, name, description);
    }
}
