package com.dorrizo.jira.plugins.commons.rest;

/**
 * Represents an AutoComplete keyword that can be serialized into a JSON object
 */
public class AutocompleteKeyword {
    /**
     * Public fields so the JSON serializer writes them as name and meta.
     */
    public String name;
    public String meta;

    public AutocompleteKeyword(String name, String meta) {
        this.name = name;
        this.meta = meta;
    }
}
