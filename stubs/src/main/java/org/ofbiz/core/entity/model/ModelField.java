// Stand-in for the host's org.ofbiz.core.entity.model.ModelField (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity.model;

public class ModelField {
    private String name;
    private String type;
    private boolean isPk;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIsPk() {
        return isPk;
    }

    public void setIsPk(boolean isPk) {
        this.isPk = isPk;
    }
}
