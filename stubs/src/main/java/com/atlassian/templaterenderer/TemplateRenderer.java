// Stand-in for the host's com.atlassian.templaterenderer.TemplateRenderer (Jira and its libraries are not rebuilt).
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException;
}
