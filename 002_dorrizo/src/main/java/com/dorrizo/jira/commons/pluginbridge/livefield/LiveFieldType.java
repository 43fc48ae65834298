/*
 * Contract for a live field type, identified by the string from getKey.
 */
package com.dorrizo.jira.commons.pluginbridge.livefield;

public interface LiveFieldType {

    public String getKey();

}
