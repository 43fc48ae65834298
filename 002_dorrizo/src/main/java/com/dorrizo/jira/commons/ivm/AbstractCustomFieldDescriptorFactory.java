package com.dorrizo.jira.commons.ivm;

/**
 * Holds the key, name and description of a custom field descriptor factory; subclasses create
 * the descriptors.
 */
public abstract class AbstractCustomFieldDescriptorFactory<J, S> implements CustomFieldDescriptorFactory<J, S>
{
    private final String key;
    private final String name;
    private final String description;

    public AbstractCustomFieldDescriptorFactory(String key, String name, String description)
    {
        this.key = key;
        this.name = name;
        this.description = description;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
}
