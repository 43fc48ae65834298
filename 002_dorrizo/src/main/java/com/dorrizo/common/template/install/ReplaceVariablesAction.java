package com.dorrizo.common.template.install;

import com.dorrizo.common.template.TemplateResource;
import com.dorrizo.common.template.TextTemplateResource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This actions searches for any $variable$ and replaces them with the $variable$'s value.
 */
public class ReplaceVariablesAction implements TemplateAction {
    private static final Log LOG = LogFactory.getLog(ReplaceVariablesAction.class);

    /**
     * @param tresource the processed template resources
     * @param context   the context in which the action is executed
     * @return true if the action failed (so the chain execution stops), false otherwise
     */
    @Override
    public boolean execute(TemplateResource tresource, ActionContext context) {
        if (!(tresource instanceof TextTemplateResource)) {
            //only works for text resources
            LOG.error("Template is not a text template. Sorry.");
            // A non-text resource is reported as a failure, so the chain stops before any later
            // write action runs.
            return true;
        }
        TextTemplateResource res = (TextTemplateResource) tresource;
        String content = res.getContentAsString();
        // Keys are replaced one at a time. A value that itself contains $other$ can be replaced
        // again by a later key, depending on key-set order. Placeholders with no matching input
        // stay unchanged.
        for (String key : context.getInputKeys()) {
            String val = context.getInput(key);
            String repl = "$" + key + "$";
            // Example: name=Ann turns "Hi $name$" into "Hi Ann". A null value removes the
            // placeholder.
            content = content.replace(repl, val != null ? val : "");
        }
        res.setContent(content);
        return false;
    }
}
