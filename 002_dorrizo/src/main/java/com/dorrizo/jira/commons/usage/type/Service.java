/*
 * Read-only contract exposing a service user, a name and a Long time.
 */
package com.dorrizo.jira.commons.usage.type;

public interface Service
{
    String getServiceUser();
    
    Long getTime();
    
    String getName();
}
