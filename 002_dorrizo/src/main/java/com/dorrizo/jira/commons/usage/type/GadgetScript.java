/*
 * Read-only view of a gadget script's user, group, name and description.
 */
package com.dorrizo.jira.commons.usage.type;

public interface GadgetScript
{
    String getUser();
    
    String getGroup();
    
    String getName();
    
    String getDescription();
}
