/*
 * Single-accessor contract exposing a configuration name as a string.
 */
package com.dorrizo.jira.commons.usage.type;

public interface LiveField
{
    String getConfigName();
}
