package com.dorrizo.common.template.install;

import com.dorrizo.common.template.TemplateResource;

/**
 * An action is something that applied to a template - either by changing it, or by writing it somewhere.
 */
public interface TemplateAction {
    /**
     * Applies the action to the TemplateResource.
     *
     * @param tresource the processed template resources
     * @param context   the context in which the action is executed
     * @return true if the action failed (so the chain execution stops), false otherwise
     */
    boolean execute(TemplateResource tresource, ActionContext context);
}
