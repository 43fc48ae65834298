package com.dorrizo.common.template.loader;

import com.dorrizo.common.template.Template;
import com.dorrizo.common.template.install.TemplateAction;

import java.util.List;
import java.util.Map;

/**
 * The component that loads templates and action chains.
 */
public interface TemplateLoader {

    /**
     *
     * @return the template definitions
     */
    List<Template> getTemplates();

    /**
     * @return the action chains
     */
    Map<String, List<TemplateAction>> getActionsChains();
}
