/*
 * Base for the usage records of SIL programs: only the type and the intent hold real values, and
 * every other Usage getter returns null until a subclass overrides it. Each constructor sets one
 * of the two type fields and leaves the other null. Both set the intent to "execute". Equality and
 * hashing look only at the runtime class and the two type fields, so any other state a subclass
 * adds does not affect them.
 */
package com.dorrizo.jira.plugins.commons.rest.utils;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.dorrizo.jira.commons.usage.Usage;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Objects;

public abstract class SilEntry implements  Usage
{
    /**
     * Leaves type null, so getUsageType returns null for entries built this way.
     */
    @Deprecated
    public SilEntry( SilProgramType type )
    {
        this.typeEnum = type ;
        this.intent = "execute";
    }
    /**
     * Leaves typeEnum null, so the deprecated getType returns null.
     */
    public SilEntry( UsageType type )
    {
        this.type = type;
        this.intent = "execute";
    }

    @Override
    @Deprecated
    public SilProgramType getType()
    {
        return this.typeEnum;
    }

    @Override
    public UsageType getUsageType()
    {
        return type;
    }


    /**
     * Returns null by default, and a subclass overrides it when it is tied to a workflow.
     */
    @Override
    public JiraWorkflow getWf()
    {
        return null;
    }

    @Override
    public ActionDescriptor getAd()
    {
        return null;
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public String getGroup()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public String getUser()
    {
        return null;
    }
    
    @Override
    public String getServiceUser()
    {
        return null;
    }
    @Override
    public Long getTime()
    {
        return null;
    }
    @Override
    public String getEventName()
    {
        return null;
    }
    @Override
    public String getListenerUser() {
        return null;
    }
    @Override
    public String getConfigName() {
        return null;
    }
    @Override
    public String getIntent() {
        return this.intent;
    }
    /**
     * Compares the class, the deprecated enum type and the usage type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SilEntry silEntry = (SilEntry) o;
        return Objects.equals(typeEnum, silEntry.typeEnum) && Objects.equals(type, silEntry.type);
    }
    /**
     * Hashes the same fields equals uses, keeping the two consistent.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(typeEnum, type);
    }

    private SilProgramType typeEnum;
    protected UsageType type;
    /**
     * Protected so that subclasses can replace the "execute" default.
     */
    protected String intent;
}
