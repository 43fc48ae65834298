/*
 * One progress message from a running script: its text, an optional percentage and an action
 * string.
 */
package com.dorrizo.jira.plugins.commons.gadget.threading;

public class ComplexMessageStruct {
    public String message;
    public Double percent;
    public String action; //TODO enum?

    ComplexMessageStruct(String message, Double percent, String action) {
        this.message = message;
        this.percent = percent;
        this.action = action;
    }
}
