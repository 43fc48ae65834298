package com.dorrizo.jira.plugins.jjupin.livevalidator;

/**
 * A live fields configuration: a name, a description and the SIL script run for the screens of the
 * projects and categories bound to it. Configurations are equal by id; one not stored yet has id -1.
 */
public class LiveFieldsConfiguration {

    private long id;
    private String name;
    private String description;
    private String silScriptPath;

    public LiveFieldsConfiguration(String name, String description, String silScriptPath) {
        this(-1, name, description, silScriptPath);
    }

    public LiveFieldsConfiguration(long id, String name, String description, String silScriptPath) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.silScriptPath = silScriptPath;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSilScriptPath() {
        return silScriptPath;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LiveFieldsConfiguration && ((LiveFieldsConfiguration) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return String.format("LiveFieldsConfiguration [id=%s, name=%s, description=%s, silScriptPath=%s]",
                id, name, description, silScriptPath);
    }
}
