package com.dorrizo.common.template.install;

import java.util.Map;
import java.util.Set;

/**
 * The context in which most of actions are invoked.
 */
public class ActionContext {
    /**
     * Action inputs.
     */
    private Map<String, String> inputs;


    /**
     * Any kind of Java Object that should be make available to the Template Actions
     */
    private Map<String, Object> context;

    /**
     * Both maps are stored by reference, not copied, so setInput and setContextObject write into
     * the caller's maps. Neither map may be null, or every accessor throws NullPointerException.
     */
    public ActionContext(Map<String, String> inputs, Map<String, Object> context) {
        this.inputs = inputs;
        this.context = context;
    }

    /**
     * Get an input (if present), null otherwise.
     *
     * @param key the input key
     * @return the input value or null
     */
    public String getInput(String key) {
        return inputs.get(key);
    }

    /**
     * Sets an input.
     *
     * @param key   the input key
     * @param value the input value
     */
    public void setInput(String key, String value) {
        inputs.put(key, value);
    }

    /**
     * Gets an object of the context.
     *
     * @param key the object key
     * @return the context object or null
     */
    public Object getContextObject(String key) {
        return context.get(key);
    }

    /**
     * Sets an object in the context
     *
     * @param key the object key
     * @param obj the context object
     */
    public void setContextObject(String key, Object obj) {
        context.put(key, obj);
    }

    /**
     * @return The set of keys for the inputs.
     */
    public Set<String> getInputKeys() {
        // Map.keySet is a view of the map, so adding a new input while iterating these keys can
        // throw ConcurrentModificationException.
        return inputs.keySet();
    }

    /**
     * @return The set of keys for the context objects
     */
    public Set<String> getContextObjectKeys() {
        return context.keySet();
    }
}
