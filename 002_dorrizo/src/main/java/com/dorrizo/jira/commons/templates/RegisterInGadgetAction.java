/*
 * Registers an installed template as a runnable gadget script. Only the template's first resource
 * does the work. The script path comes from the context inputs "destination.directory" and
 * "destination.filename", and a text second resource supplies a parameters script in that same
 * directory. Both paths, the key with "#|#" turned into spaces, and the description go into a
 * DBSilDescriptor. That descriptor is rewrapped through RunnableSilDescriptor and
 * createDescriptorForPlugin, then added through a new RunGadgetSilScriptServiceImpl.
 */
package com.dorrizo.jira.commons.templates;

import com.dorrizo.common.template.Template;
import com.dorrizo.common.template.TemplateResource;
import com.dorrizo.common.template.TextTemplateResource;
import com.dorrizo.common.template.install.ActionContext;
import com.dorrizo.common.template.install.TemplateAction;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.commons.gadget.rest.RunnableSilDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.services.DBSilDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptServiceImpl;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegisterInGadgetAction implements TemplateAction {

    private final static Log LOG = LogFactory.getLog(RegisterInGadgetAction.class);

    @Override
    public boolean execute(TemplateResource tresource, ActionContext context) {
        Template template = tresource.getParent();

        // Returns true without registering for every resource but the first, so a template with
        // several resources is registered once; a null context also returns true.
        if (template.getResources().get(0) != tresource ||
                context == null) {
            return true;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Got %s as execution script. Will register template %s to gadget",
                    tresource.getName(), template.getKey().replaceAll("\\#\\|\\#", " ")));
        }

        File execFile = new File(context.getInput("destination.directory"), "/" + context.getInput("destination.filename"));

        // Index 1 is read unconditionally, so the template must hold at least two resources; a
        // second resource that is not text leaves the parameters path as "".
        TemplateResource paramResource = (template.getResources().get(1) instanceof TextTemplateResource) ?
                template.getResources().get(1) : null;

        DBSilDescriptor dbSilDescriptor = null;

        if (paramResource == null) {
            dbSilDescriptor = new DBSilDescriptor(0L,
                    (String) context.getContextObject("plugin.key"),
                    template.getKey().replaceAll("\\#\\|\\#", " "),
                    template.getDescription(),
                    execFile.toString(), "");

        } else {
            String paramResourcePath = paramResource.getName();

            // Keeps only the last path segment: "scripts/params.sil" gives "params.sil", and a
            // name with no "/" is kept whole because lastIndexOf returns -1.
            String paramResourceName = paramResourcePath.substring(paramResourcePath.lastIndexOf("/") + 1, paramResourcePath.length());
            File paramFile = new File(context.getInput("destination.directory"), "/" + paramResourceName);

            dbSilDescriptor = new DBSilDescriptor(0L,
                    (String) context.getContextObject("plugin.key"),
                    template.getKey().replaceAll("\\#\\|\\#", " "),
                    template.getDescription(),
                    execFile.toString(), paramFile.toString());
        }

        RunnableSilDescriptor sil = new RunnableSilDescriptor(dbSilDescriptor);
        // The descriptor id is converted to a long, with 0 passed as the fallback.
        long id = StringUtils.longValue(sil.id, 0L);
        DBSilDescriptor rss = createDescriptorForPlugin(sil, id, (String)context.getContextObject("plugin.key"));
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Creating new runnable script: %s", sil));
        }
        getService().add(rss);
        return false;
    }

    public RunGadgetSilScriptServiceImpl getService() {
        return new RunGadgetSilScriptServiceImpl();
    }

    /**
     * Keeps the plugin key only when it is exactly "SER"; any other value, null included, becomes
     * "". Name, description and both script paths are taken from sil.
     */
    protected DBSilDescriptor createDescriptorForPlugin(RunnableSilDescriptor sil, long id, String plugin) {
        String pluginKey = "SER".equals(plugin) ? "SER" : "";
        return new DBSilDescriptor(id, pluginKey, null, null, sil.name, sil.description, sil.execScriptPath, sil.paramsScriptPath);
    }

}
