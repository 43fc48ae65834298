package com.dorrizo.common.template.install;

import com.dorrizo.common.template.TemplateResource;

/**
 * Action that does nothing.
 */
public class NullAction implements TemplateAction {
    /**
     * @param tresource the processed template resources
     * @param context   the context in which the action is executed
     * @return always true
     */
    @Override
    public boolean execute(TemplateResource tresource, ActionContext context) {
        // Under the TemplateAction contract, true means failure, so a chain stops here and no
        // later action runs.
        return true;
    }
}
