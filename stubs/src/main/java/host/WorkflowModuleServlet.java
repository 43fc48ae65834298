// The host's rendering of the plugins' workflow modules (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

/**
 * A plugin's workflow-condition, workflow-validator and workflow-function modules as Jira's workflow editor uses
 * them (the editor itself is not rebuilt): the module's factory, and its Velocity resource (view, input-parameters,
 * edit-parameters) rendered with the factory's parameters. Serves, to administrators,
 * /secure/admin/workflows/WorkflowModule.jspa?module=&lt;plugin key&gt;:&lt;module key&gt;&amp;resource=&lt;name&gt;
 * &amp;workflow=&lt;name&gt;&amp;action=&lt;id&gt;: the resource for the first descriptor of the module's class on that
 * transition (none for input-parameters).
 */
public class WorkflowModuleServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	static final String PATH = "/secure/admin/workflows/WorkflowModule.jspa";
	private static final String[] KINDS = { "workflow-condition", "workflow-validator", "workflow-function" };

	private final List<HostPlugin> plugins;

	public WorkflowModuleServlet(List<HostPlugin> plugins) {
		this.plugins = plugins;
	}

	private static Element module(HostPlugin plugin, String moduleKey) {
		for (String kind : KINDS) {
			for (Element m : plugin.getDescriptor().getModules(kind)) {
				if (moduleKey.equals(m.getAttribute("key"))) {
					return m;
				}
			}
		}
		throw new IllegalArgumentException("No workflow module " + moduleKey + " in " + plugin.getKey());
	}

	/** The module's factory, created with the components it asks for, as Jira creates it. */
	public static WorkflowPluginFactory factory(HostPlugin plugin, String moduleKey) throws ClassNotFoundException {
		return (WorkflowPluginFactory) plugin.autowire(module(plugin, moduleKey).getAttribute("class"));
	}

	/** The module's resource rendered with the parameters its factory gives for the descriptor. */
	public static String render(HostPlugin plugin, String moduleKey, String resource, AbstractDescriptor descriptor) throws IOException,
			ClassNotFoundException {
		for (Element r : PluginDescriptor.children(module(plugin, moduleKey), "resource")) {
			if ("velocity".equals(r.getAttribute("type")) && resource.equals(r.getAttribute("name"))) {
				Map<String, Object> context = new HashMap<String, Object>(factory(plugin, moduleKey).getVelocityParams(resource, descriptor));
				context.put("textutils", new WebworkServlet.TextUtils());
				return plugin.getRenderer().render(r.getAttribute("location"), context);
			}
		}
		throw new IllegalArgumentException("No resource " + resource + " in " + moduleKey);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (SignInFilter.currentUser() == null) {
			SignInFilter.unauthorized(response);
			return;
		}
		if (!WebworkServlet.isAdmin()) {
			WebworkServlet.permissionViolation(response);
			return;
		}
		String[] key = String.valueOf(request.getParameter("module")).split(":");
		String resource = request.getParameter("resource");
		for (HostPlugin plugin : plugins) {
			if (plugin.getKey().equals(key[0]) && key.length == 2) {
				try {
					Element module = module(plugin, key[1]);
					AbstractDescriptor descriptor = null;
					if (!"input-parameters".equals(resource)) {
						JiraWorkflow wf = ComponentAccessor.getWorkflowManager().getWorkflow(request.getParameter("workflow"));
						ActionDescriptor action = wf == null ? null : wf.getDescriptor().getAction(Integer.parseInt(request.getParameter("action")));
						descriptor = action == null ? null : find(action, module);
						if (descriptor == null) {
							response.sendError(HttpServletResponse.SC_NOT_FOUND, "No " + key[1] + " on that transition");
							return;
						}
					}
					String html = render(plugin, key[1], resource, descriptor);
					response.setContentType("text/html;charset=UTF-8");
					response.getWriter().write(html);
				} catch (IllegalArgumentException e) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
				} catch (ClassNotFoundException e) {
					throw new IOException(e);
				}
				return;
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/** The first condition (in any nesting), validator or post-function of the action naming the module's class. */
	private static AbstractDescriptor find(ActionDescriptor action, Element module) {
		String kind = module.getNodeName();
		String className = PluginDescriptor.texts(module, kind.substring("workflow-".length()) + "-class").get(0);
		if (kind.equals(KINDS[0])) {
			return action.getRestriction() == null ? null : find(action.getRestriction().getConditions(), className);
		}
		return find(kind.equals(KINDS[1]) ? action.getValidators() : action.getUnconditionalResult().getPostFunctions(), className);
	}

	private static AbstractDescriptor find(List<?> descriptors, String className) {
		for (Object d : descriptors) {
			Map<?, ?> args = d instanceof ConditionDescriptor ? ((ConditionDescriptor) d).getArgs()
					: d instanceof ValidatorDescriptor ? ((ValidatorDescriptor) d).getArgs()
							: d instanceof FunctionDescriptor ? ((FunctionDescriptor) d).getArgs() : null;
			AbstractDescriptor found = d instanceof ConditionsDescriptor ? find(((ConditionsDescriptor) d).getConditions(), className)
					: args != null && className.equals(args.get("class.name")) ? (AbstractDescriptor) d : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
