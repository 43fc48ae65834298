// Stand-in for the host's org.ofbiz.core.entity.model.ModelField (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity.model;

public class ModelField {
    private String name;
    private boolean isPk;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsPk() {
        return isPk;
    }

    public void setIsPk(boolean isPk) {
        this.isPk = isPk;
    }
}
