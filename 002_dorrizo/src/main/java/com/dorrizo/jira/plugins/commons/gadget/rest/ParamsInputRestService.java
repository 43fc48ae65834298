/*
 * Serves a form-encoded POST that takes a SIL script path, checks that it names an existing file
 * inside the SIL home, and runs it through the gadget script service. The script registers fields
 * and options on ScreenBuilder, which it reaches only through static calls. Those fields are
 * rendered with the input Velocity template into a map returned as JSON under "content", together
 * with the screen options. Every failure is instead rendered through the error template under
 * "error", and both outcomes are sent with HTTP 200.
 */
package com.dorrizo.jira.plugins.commons.gadget.rest;

import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetFieldDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.fields.ScreenBuilder;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptService;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptServiceImpl;
import com.dorrizo.jira.plugins.commons.rest.UIUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a REST endpoint that handles the display of input parameters
 */
@Path("/input")
@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
public class ParamsInputRestService {

    private static final Log LOG = LogFactory.getLog(ParamsInputRestService.class);

    private static final String INPUT_TEMPLATE = "/templates/params-input.vm";
    private static final String ERROR_TEMPLATE = "/templates/params-input-error.vm";

    /**
     * Only the renderer comes in through the constructor; the script service is always created
     * here as the concrete implementation.
     */
    private RunGadgetSilScriptService service;
    private TemplateRenderer renderer;

    public ParamsInputRestService(TemplateRenderer renderer) {
        this.renderer = renderer;
        service = new RunGadgetSilScriptServiceImpl();
    }

    /**
     * Callers tell success from failure by the map key, "content" or "error", not by HTTP status,
     * because every branch answers with Response.ok.
     */
    @POST
    @Path("/screen")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getParamsScreen(@FormParam("scriptPath") final String scriptPath) throws IOException {
        
        // Verify the script path parameter
        if (StringUtils.trim(scriptPath) == null) {
            String msg = "Parameters SIL script path cannot be null";
            LOG.error(msg);
            return Response.ok(getError(msg)).build();
        }

        // Verify the script file: an existing file inside the SIL home
        File script = new File(scriptPath);
        // A missing file, a directory, or an existing file outside the SIL home are all refused
        // with the same message, which echoes the raw path. A relative path is resolved against
        // the process working directory.
        if (!script.exists() || script.isDirectory() || !UIUtils.isInsideSilHome(script)) {
            String msg = String.format("Invalid parameters SIL script file path: >>%s<<", scriptPath);
            LOG.error(msg);
            return Response.ok(getError(msg)).build();
        }

        // Generate the gadget screen
        try {
            return Response.ok(getScreen(script)).build();
        } catch (Exception ex) {
            // Any exception from running the script, rendering or reading ScreenBuilder ends up
            // here, and its message is shown in the error template.
            LOG.error(ex.getMessage(), ex);
            return Response.ok(getError(ex.getMessage())).build();
        }
    }

    /**
     * Run the parameters script and get the Map for the final screen
     *
     * @param paramsScript the params script.
     */
    private Map<String, String> getScreen(File paramsScript) {
        // ScreenBuilder's fields live on the class itself, so this reset must come before the
        // script runs; otherwise fields left by an earlier request would appear on this screen.
        ScreenBuilder.reset();

        // The returned values are only logged; the screen is built from what the script registered
        // on ScreenBuilder.
        SILValue[] returned = service.executeParamsScript(paramsScript);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Script returned: %s", returned != null ? Arrays.deepToString(returned) : "null"));
        }

        LOG.debug("Building screen using the ReportingScreenBuilder");
        List<GadgetFieldDescriptor> list = ScreenBuilder.getFields();

        // With no fields the method returns null, so the response is sent without an entity rather
        // than an error.
        if( list==null || list.size()==0 )
			return null;
        
        Map<String, Object> velocityParams = new HashMap<String, Object>();
        velocityParams.put("inputList", list);
        // JIRA's Velocity parameters are added after inputList, so a key of that name among them
        // would replace the field list.
        velocityParams.putAll(JiraVelocityUtils.createVelocityParams(JiraManagers.getJiraAuthenticationContext()));

        Map<String, String> ret = new HashMap<String, String>();
        ret.put("content", render(INPUT_TEMPLATE, velocityParams));
        // Options are added after "content", so a screen option named "content" would overwrite
        // the rendered HTML.
        ret.putAll(ScreenBuilder.getScreenOptions());

        return ret;
    }

    /**
     * Get the error message, and create a response.
     *
     * @param msg the error message
     */
    private Map<String, String> getError(String msg) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("error", msg);

        Map<String, String> ret = new HashMap<String, String>();
        ret.put("error", render(ERROR_TEMPLATE, params));
        return ret;
    }

    /**
     * Render the template.
     *
     * @param templatePath the template path
     * @param params       the parameters
     * @return the output of the template
     */
    private String render(String templatePath, Map<String, Object> params) {
        StringWriter sw = null;

        // This never throws: a rendering failure yields a fixed HTML fragment, so a broken error
        // template still returns something.
        try {
            sw = new StringWriter();
            renderer.render(templatePath, params, sw);
            return sw.toString();
        } catch (Exception e) {
            LOG.error("Error rendering template", e);
            return "<p> Error rendering template </p>";
        } finally {
            FileUtils.close(sw);
        }
    }
}
