package com.dorrizo.sil.lang;

/**
 * A formal parameter of a user defined routine: its name, its type and whether the routine may
 * change it.
 */
public class SILFormalParam {
    private final String name;
    private final SILType type;
    private final boolean constant;

    public SILFormalParam(String name, SILType type, boolean constant) {
        this.name = name;
        this.type = type;
        this.constant = constant;
    }

    public String getName() {
        return name;
    }

    public SILType getType() {
        return type;
    }

    public boolean isConstant() {
        return constant;
    }
}
