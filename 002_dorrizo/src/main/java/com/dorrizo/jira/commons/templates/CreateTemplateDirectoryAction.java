/*
 * Gives each template its own scripts directory under the SIL home, named by the template key with
 * every "#|#" replaced by a space. It creates the directory if absent and stores its path in the
 * action context under "scripts.directory".
 */
package com.dorrizo.jira.commons.templates;

import com.dorrizo.common.template.TemplateResource;
import com.dorrizo.common.template.install.ActionContext;
import com.dorrizo.common.template.install.TemplateAction;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;

import java.io.File;

public class CreateTemplateDirectoryAction implements TemplateAction {

    /**
     * Resolved once, when the class loads.
     */
    public static File TEMPLATES_HOME = JiraEnvUtils.getActualSilHome();

    @Override
    public boolean execute(TemplateResource tresource, ActionContext context) {
        // Example: key "Sales#|#Report" gives directory "Sales Report" under TEMPLATES_HOME.
        File CURRENT_TEMPLATE = new File(TEMPLATES_HOME,  "/" + tresource.getParent().getKey().replaceAll("\\#\\|\\#", " "));

        if (!CURRENT_TEMPLATE.exists()) {
            CURRENT_TEMPLATE.mkdirs();
        }
        context.setContextObject("scripts.directory", CURRENT_TEMPLATE.toString());
        return false;
    }
}
