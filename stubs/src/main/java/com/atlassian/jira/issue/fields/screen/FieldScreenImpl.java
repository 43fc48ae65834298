// Stand-in for the host's com.atlassian.jira.issue.fields.screen.FieldScreenImpl (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;

public class FieldScreenImpl implements FieldScreen {
    private final FieldScreenManager fieldScreenManager;
    private final List<FieldScreenTab> tabs = new ArrayList<FieldScreenTab>();
    private Long id;
    private String name;
    private String description;

    public FieldScreenImpl(FieldScreenManager fieldScreenManager) {
        this.fieldScreenManager = fieldScreenManager;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<FieldScreenTab> getTabs() {
        return tabs;
    }

    /**
     * Adds the tab through the manager, which stores it with the screen.
     */
    public FieldScreenTab addTab(String tabName) {
        FieldScreenTab tab = fieldScreenManager.createFieldScreenTab(this, tabName);
        tabs.add(tab);
        return tab;
    }

    /**
     * A new screen gets its id from the manager when it is first stored.
     */
    public void store() {
        if (id == null) {
            id = fieldScreenManager.createFieldScreen(this);
        } else {
            fieldScreenManager.updateFieldScreen(this);
        }
    }
}
