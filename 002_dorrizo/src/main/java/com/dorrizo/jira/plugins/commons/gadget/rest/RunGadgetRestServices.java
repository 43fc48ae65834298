/*
 * Exposes JSON REST endpoints under /rungadget that store, check and run SIL gadget programs, and
 * that manage who may use each program. Creating, updating and deleting programs requires an
 * administrator, and goes through RunGadgetSilScriptServiceImpl after each script file has been
 * parsed by the SIL interpreter. A run only schedules work on AsyncSILGadgetRunner and returns an
 * integer key, which the client then sends to /verifyResponse to collect results, an error or an
 * expiry notice. Security rules are rows tied to a user, a group or a project with a role, and an
 * all-empty row stands in for public access when no other rule remains. Every handled failure is
 * sent as an error body inside a 200 OK response, not as an HTTP error status.
 */
package com.dorrizo.jira.plugins.commons.gadget.rest;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.CommonsConfiguration;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.jira.plugins.commons.gadget.services.DBSecurityDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.services.DBSilDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptServiceImpl;
import com.dorrizo.jira.plugins.commons.gadget.threading.AsyncSILGadgetRunner;
import com.dorrizo.jira.plugins.commons.gadget.threading.AsyncSILRunnerOutcome;
import com.dorrizo.jira.plugins.commons.rest.filters.SelectOptionValue;
import com.dorrizo.sil.lang.ArrayInputParameters;
import com.dorrizo.sil.lang.SILScriptParameters;
import com.dorrizo.sil.lang.SILValueInputParameters;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rest resource implementation for SIL gadget services. <br>
 */
@Path("/rungadget")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class RunGadgetRestServices 
{
	private static final Log LOG = LogFactory.getLog(RunGadgetRestServices.class);

	/** Parameter ids prefix from the resulted admin page: e.g. parameter_label_1 */
	private static final String PARAM_LABEL_PREFIX = "parameter_label_";
	/** Parameter ids prefix from the resulted admin page: e.g. parameter_value_1 */
	private static final String PARAM_SINGLE_VALUE_PREFIX = "parameter_value_";
	/** Parameter ids prefix from the resulted admin page: e.g. parameter_multi_value_1 */
	private static final String PARAM_MULTI_VALUE_PREFIX = "parameter_multi_value_";

	@Path("/delete")
	@POST
	public Response deleteScript(RunnableSilDescriptor desc)
	{
		// The permission check runs before the id is parsed, so a non-administrator gets the
		// permission message even when the id is invalid.
		if (!CurrentUserHelper.isUserAdministrator())
			return Response.ok(new SILGadgetRunErrorResponse(
					"You do not have permission to delete scripts.")).build();

		LOG.info(String.format("Deleting script, parameter is: id=>>%s<<", desc.id));

		// A missing or unreadable id falls back to 0, which the check below rejects along with
		// negative ids.
		long i = StringUtils.longValue(desc.id, 0);
		if (i <= 0)
			return Response.ok(new SILGadgetRunErrorResponse("Nothing to delete ...")).build();

		try
		{
			// The script is loaded first so that the success message can name it, and so that an
			// unknown id gets its own message instead of a silent delete.
			DBSilDescriptor rss = getService().get(i);
			if (rss != null)
			{
				getService().delete(i);
				return Response.ok(new SILGadgetRunResponse(String.format("Successfully deleted script %s.", rss.getName()))).build();
			}
			else {
				return Response.ok(
						new SILGadgetRunErrorResponse("Selected script does not exist.")).build();
			}
		}
		catch (Exception t)
		{
			// Only the exception message reaches the client; the stack trace is not logged on this
			// path.
			return Response.ok(new SILGadgetRunErrorResponse(t.getMessage())).build();
		}
	}

	@Path("/run")
	@POST
	public Response runScript(SILGadgetRunRequest req)
	{
		LOG.info(String.format("Running script, parameters are: id=>>%s<< params=>>%s<<", req.silid, Arrays.toString(req.silparams)));

		// Ids of 0 or below are refused before any parameters are parsed.
		if (req.silid <= 0)
			return Response.ok(new SILGadgetRunErrorResponse("Nothing to run ...", "internal or bad invocation: id <= 0 ?!?")).build();

		try
		{
			// Throws ParametersException when two parameters share a name, and the catch below
			// turns that into an error body.
			SILScriptParameters params = extractInputParameters(req.silparams);

			// This only schedules the script; the key returned here is the value the client later
			// sends to /verifyResponse.
			int key = AsyncSILGadgetRunner.runTask(req.silid, params);

			return Response.ok(new SILGadgetRunResponse(key, "Started running script with id " + key)).build();
		}
		catch (ParametersException ex)
		{
			LOG.error(ex.getMessage(), ex);
			return Response.ok(new SILGadgetRunErrorResponse("Exception on server side ...", ex.getMessage())).build();
		}
	}

	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/runSpecial")
	public Response execute(@FormParam("silid") long silId,
							@Context HttpServletRequest req)
	{
		LOG.info(String.format("Running script with id=>>%s<<", silId));

		if (silId <= 0)
			return Response.ok(new SILGadgetRunErrorResponse("Nothing to run ...", "internal or bad invocation: id <= 0 ?!?")).build();

		// A form-posted variant of /run: the parameters come from numbered form fields and are
		// passed on as a flat argument list, not as a name-to-value map.
		SILScriptParameters params = new ArrayInputParameters(gatherParameters(req));
		int key = AsyncSILGadgetRunner.runTask(silId, params);
		return Response.ok(new SILGadgetRunResponse(key, "Started running script with id " + key)).build();
	}

	@Path("/verifyResponse")
	@POST
	public Response verifyScript(SILGadgetHeartbeatRequest req)
	{
		if (req.key <= 0)
			return Response.ok(new SILGadgetRunErrorResponse("Nothing to run ...", "internal or bad invocation: id <= 0 ?!?")).build();

		// Expiry is read once, so every branch below works from the same clock reading. The cases
		// are checked in this order: a fresh result, then a task that is no longer running, then
		// an expired task, and otherwise a heartbeat whose results are null. For example, with a
		// 60000 ms time to live, a running task polled at 90000 ms gets the 'too late' error,
		// while the same task polled at 30000 ms gets the empty heartbeat.
		boolean expired = isExpired(req.key);
		// A result is handed out only while the task is within its time to live; an expired task
		// that does have a result falls through to the checks below.
		if (!expired && AsyncSILGadgetRunner.hasTaskResult(req.key))
		{
			AsyncSILRunnerOutcome result = AsyncSILGadgetRunner.getTaskResult(req.key);

			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Got results for key %d, values: %s, exception: %s", req.key, 
						result.getResults() != null ? Arrays.toString(result.getResults()) : "NULL",
								result.getException()));

			return Response.ok(new SILGadgetHeartbeatResponse(req.key, result.getResults(), result.getException(), result.getError())).build();
		}
		else if (!AsyncSILGadgetRunner.isRunning(req.key))
			// The task is no longer running no result => timed out in some way or has no result ?!?
			return Response.ok(new SILGadgetRunErrorResponse("This task has finished.")).build();
		else if (expired)
			return Response.ok(new SILGadgetRunErrorResponse(
					"Nothing to run ... ?!?", "Coming to late for the result ?!?")).build();
		else 
			return Response.ok(new SILGadgetHeartbeatResponse(req.key, null, (Throwable) null, null)).build();
	}

	@Path("/getall")
	@GET
	public Response getAllScripts()
	{
		// Uses the overridable hook rather than the service directly, so a subclass decides which
		// programs this endpoint lists.
		Set<DBSilDescriptor> list = getAllScriptsForPlugin();
		
		LOG.info(String.format("Retrieving all the scripts %d", list != null ? list.size() : 0));
		List<SelectOptionValue> ret = new ArrayList<SelectOptionValue>();
		if (list != null)
		{
			for (DBSilDescriptor r: list)
			{
				ret.add(new SelectOptionValue(String.valueOf(r.getId()), r.getName()));
			}
		}

		// The anonymous GenericEntity subclass keeps the List<SelectOptionValue> type at runtime,
		// which JAX-RS needs in order to choose a writer for a generic list.
		return Response.ok(new GenericEntity<List<SelectOptionValue>>(ret) {}).build();
	}

	/**
	 * @return all scripts for current plugin. Each plugin will have it's own implementation.
	 */
	protected Set<DBSilDescriptor> getAllScriptsForPlugin() {
		return getService().getAllScripts("");
	}

	@Path("/getallfull")
	@POST
	public Response getAllScriptsFullDetails()
	{
		// Reads the same source as /getall but returns every stored field of each program;
		// security stays unset on each result because the copying constructor does not fill it.
		Set<DBSilDescriptor> list = getAllScriptsForPlugin();
		
		LOG.info(String.format("Retrieving all the scripts %d", list != null ? list.size() : 0));
		List<RunnableSilDescriptor> ret = new ArrayList<RunnableSilDescriptor>();
		if (list != null)
		{
			for (DBSilDescriptor r: list)
			{
				ret.add(new RunnableSilDescriptor(r));
			}
		}

		return Response.ok(ret).build();
	}

	@Path("/getscript")
	@GET
	public Response getScript(@QueryParam("silid") String silid)
	{
		LOG.info(String.format("Getting script, parameter is: id=>>%s<<", silid));

		DBSilDescriptor script;
		// An id of 0 or below skips the lookup, so an unreadable id and a vanished script both get
		// the same 'may have been deleted' message.
		long idl = StringUtils.longValue(silid, 0l);
		if (idl > 0 && (script = getService().get(idl)) != null)
		{
			return Response.ok(new RunnableSilDescriptor(script)).build();
		}
		else 
			return Response.ok(new SILGadgetRunErrorResponse("The script may have been deleted in the meantime.")).build();
	}

	/**
	 * @param scriptid ID of the script for which the rules are being requested
	 * 
	 * @return the rules for script ID
	 */
	@Path("/getRules")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response getRules(@FormParam("scriptid") long scriptid)
	{
		// Each rule row becomes a flat string map without its row id. Because maps compare by
		// content, two rows with the same user, group, project and role collapse into one entry of
		// the set.
		Set<DBSecurityDescriptor> rules = getService().getRules(scriptid);
		Set<Map<String, String>> mappedRules = new HashSet<Map<String, String>>();

		for (DBSecurityDescriptor rule : rules)
		{
			Map<String, String> mappedRule = toMap(rule);
			mappedRules.add(mappedRule);
		}
		return Response.ok(mappedRules).build();
	}

	/**
	 * Simplifies schemas hierarchies in a map of specific strings mapped as keys for JSON collections conversion
	 * 
	 * @param rule the DBSecurityDescriptor to map
	 * 
	 * @return a map
	 */
	private Map<String, String> toMap(DBSecurityDescriptor rule)
	{
		Map<String, String> rules = new HashMap<String, String>();

		// A public rule, which has all fields empty, maps all four keys to empty strings.
		rules.put("secuser", rule.getUser());
		rules.put("secgroup", rule.getGroup());
		rules.put("secproject", rule.getProject());
		rules.put("secrole", rule.getRole());

		return rules;
	}

	/** 
	 * @return "true" if CurrentUserHelper.isUserAdministrator(), "false" otherwise.
	 */
	@Path("/accessToConfig")
	@GET
	public Response getUserAccess() 
	{
		// The answer is a plain string body, "true" or "false", not a JSON object.
		if (CurrentUserHelper.isUserAdministrator())
		{
			return Response.ok("true").build();
		}
		return Response.ok("false").build();
	}

	@Path("/createEdit")
	@POST
	public Response createUpdateScript(RunnableSilDescriptor sil)
	{
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Handling %s", sil));

		// Permission is checked before any file or name validation takes place.
		if (!CurrentUserHelper.isUserAdministrator())
			return Response.ok(new SILGadgetRunErrorResponse(
					"You do not have permission to create/update scripts.")).build();

		Response res;
		// checkSil returns null when the file exists and parses; any other Response is an error
		// and is returned unchanged.
		if ((res = checkSil(sil.execScriptPath)) != null)
			return res;

		// The parameter script is optional and is verified only when StringUtils.trim gives a
		// non-null value, whereas the exec script is always verified.
		if (StringUtils.trim(sil.paramsScriptPath) != null && (res = checkSil(sil.paramsScriptPath)) != null)
			return res;

		if (StringUtils.trim(sil.name) == null)
		{
			String msg = "Choose a valid name for the program.";

			LOG.error(String.format("%s does not have a valid name", sil));
			return Response.ok(new SILGadgetRunErrorResponse(msg)).build();
		}

		// A missing or unreadable id gives 0, which selects the create branch below.
		long id = StringUtils.longValue(sil.id, 0l);

		// Check for duplicates

		Set<DBSilDescriptor> list = getService().getAllScripts("");
		// Names must be unique across all programs and are compared exactly, so case counts. The
		// program being edited is excluded by id, so it can be saved again under its own name.
		for (DBSilDescriptor rss : list)
			if (rss.getName().equals(sil.name) && rss.getId() != id)
			{
				String msg = String.format("A program with the name >>%s<< already exists. Choose a different name.", sil.name);
				LOG.error(msg);
				return Response.ok(new SILGadgetRunErrorResponse(msg)).build();
			}

		// The descriptor is built before the branch, so a subclass override applies to both create
		// and update; on create the id passed in is 0 or below.
		DBSilDescriptor rss = createDescriptorForPlugin(sil, id);
		if (id > 0)
		{
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Updating existing runnable script with new values: %s", sil));

			getService().update(rss);
			return Response.ok(new SILGadgetRunResponse(String.format("Successfully updated program %s", sil.name))).build();
		}
		else
		{
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Creating new runnable script: %s", sil));

			getService().add(rss);
			return Response.ok(new SILGadgetRunResponse(String.format("Successfully added program %s", sil.name))).build();
		}
	}

	/**
	 * Create a DBSilDescriptor from a RunnableSilDescriptor instance. Each plugin should populate own plugin
	 * details.
	 * 
	 * @param sil base to create database instance from.
	 * @param id the ID in case of an update operation
	 * @return database descriptor
	 */
	protected DBSilDescriptor createDescriptorForPlugin(RunnableSilDescriptor sil, long id) {
		// The second to fourth constructor arguments are fixed here as an empty string and two
		// nulls, and the rest are copied from the request.
		return new DBSilDescriptor(id, "", null, null, 
				sil.name, sil.description, sil.execScriptPath, sil.paramsScriptPath);
	}

	/**
	 * @return the list of projects  
	 */
	@Path("/getProjects")
	@POST
	public Response getProjects()
	{
		// Lists every project the project manager returns; this method applies no permission
		// filtering.
		List<Project> list = JiraManagers.getProjectManager().getProjectObjects();
		LOG.info(String.format("Retrieving all the projects %d", list != null ? list.size() : 0));
		List<SelectOptionValue> ret = new ArrayList<SelectOptionValue>();
		if (list != null)
		{
			for (Project r: list)
			{
				ret.add(new SelectOptionValue(String.valueOf(r.getId()), r.getName()));
			}
		}
		return Response.ok(new GenericEntity<List<SelectOptionValue>>(ret) {}).build();
	}

	/**
	 * @param projectName Name of the selected project to get the project roles from
	 *  
	 * @return the project roles for a given project name
	 */
	@Path("/getProjectRoles")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response getProjectRoles(@FormParam("projectName") String projectName)
	{
		// The project is looked up by its name rather than its id, and the roles are fetched for
		// the logged-in user.
		Project project = JiraManagers.getProjectManager().getProjectObjByName(projectName);
		Collection<ProjectRole> list = JiraManagers.getProjectRoleManager().getProjectRoles(
				CurrentUserHelper.getLoggedInUser(), project);
		LOG.info(String.format("Retrieving all the project roles %d", list != null ? list.size() : 0));
		List<SelectOptionValue> ret = new ArrayList<SelectOptionValue>();
		if (list != null)
		{
			for (ProjectRole r: list)
			{
				ret.add(new SelectOptionValue(String.valueOf(r.getId()), r.getName()));
			}
		}
		return Response.ok(new GenericEntity<List<SelectOptionValue>>(ret) {}).build();
	}

	@Path("/updateRules")
	@POST
	public Response updateRules(SecurityRequest req)
	{
		// Only the rules read here form the baseline. Rows that addRules inserts are not in these
		// sets, so deleteRules never removes them during the same request.
		Set<DBSecurityDescriptor> existingRules = getService().getRules(req.scriptid);
		Set<DBSecurityDescriptor> existingUserRules = new HashSet<DBSecurityDescriptor>();
		Set<DBSecurityDescriptor> existingGroupRules = new HashSet<DBSecurityDescriptor>();
		Set<DBSecurityDescriptor> existingProjectRules = new HashSet<DBSecurityDescriptor>();

		// Each row goes into at most one set, chosen by its first non-empty field in the order
		// user, group, project; an all-empty public row goes into none of them.
		for (DBSecurityDescriptor existingRule : existingRules)
		{
			if (!existingRule.getUser().equals(""))
				existingUserRules.add(existingRule);
			else if (!existingRule.getGroup().equals(""))
				existingGroupRules.add(existingRule);
			else if (!existingRule.getProject().equals(""))
				existingProjectRules.add(existingRule);
		}

		// Additions run before deletions, so when deleteRules checks whether any rule is left it
		// already sees the new rows, and it inserts a public rule only when the request left
		// nothing.
		addRules(req, "user", existingUserRules, existingRules);
		addRules(req, "group", existingGroupRules, existingRules);
		addRules(req, "project", existingProjectRules, existingRules);

		deleteRules(req, "user", existingUserRules);
		deleteRules(req, "group", existingGroupRules);
		deleteRules(req, "project", existingProjectRules);

		return Response.ok(new SILGadgetRunResponse("Successfully added security rule")).build();
	}

	/**
	 * If there is a PUBLIC rule it will be removed in case any of the rules are non public 
	 * 
	 * @param existingRules existing security rules
	 */
	public void deletePublicRule(Set<DBSecurityDescriptor> existingRules)
	{
		// Removes every row whose user, group and project are all empty, judged only on the set
		// passed in, so rows inserted after that set was read are never considered.
		for (DBSecurityDescriptor existingRule : existingRules)
		{
			if (existingRule.getUser().equals("") && existingRule.getGroup().equals("") && existingRule.getProject().equals(""))
				getService().deleteRule(existingRule.getId());
		}
	}

	/**
	 * Add a new security rule with a not null identifier that is not yet in the database
	 * 
	 * @param req
	 * @param type the type of rule to add (user, group, project)
	 * @param existingRules the current existing rules
	 * @param allExistingRules all the rules of this program
	 */
	private void addRules(SecurityRequest req, String type, Set<DBSecurityDescriptor> existingRules, Set<DBSecurityDescriptor> allExistingRules)
	{
		// Picks the request array for the given type; any type other than user or group selects
		// the project array.
		String[] rules = type.equals("user") ? req.users : (type.equals("group") ? req.groups : req.projects);

		for (int i = 0; i < rules.length; i++)
		{
			boolean found = false;

			for (DBSecurityDescriptor existingRule : existingRules)
			{
				// Project rules are matched on the project and role joined with no separator; for
				// example, project ABC with role 10 compares as ABC10.
				String currentRule = type.equals("user") ? existingRule.getUser() : (type.equals("group") ? 
						existingRule.getGroup() : (existingRule.getProject().concat(existingRule.getRole())));

						if (type.equals("project"))
						{
							// req.roles is read at the same index, so it must hold an entry for
							// each position in req.projects.
							String projectAndRole = rules[i].concat(req.roles[i]);
							if (currentRule.equals(projectAndRole))
								found = true;
						}
						else
						{
							if (currentRule.equals(rules[i]))
								found = true;
						}
			}

			// Each entry that is not yet stored is inserted with id 0, and the public rule is then
			// removed, so access stops being public as soon as any specific rule is added.
			if (found == false)
			{
				String user = type.equals("user") ? rules[i] : "";
				String group = type.equals("group") ? rules[i] : "";
				String project = type.equals("project") ? rules[i] : "";
				String role = type.equals("project") ? req.roles[i] : "";

				DBSecurityDescriptor dbsec = new DBSecurityDescriptor(0l, req.scriptid, user, group, project, role);
				getService().addRules(dbsec);
				deletePublicRule(allExistingRules);
			}
		}
	}

	/**
	 * Delete the existing rules that are no longer in the request
	 * 
	 * @param req
	 * @param type the type of rule to delete (user, group, project)
	 * @param existingRules the current existing rules
	 */
	private void deleteRules(SecurityRequest req, String type, Set<DBSecurityDescriptor> existingRules)
	{
		String[] rules = type.equals("user") ? req.users : (type.equals("group") ? req.groups : req.projects);

		for (DBSecurityDescriptor existingRule : existingRules)
		{
			boolean found = false;

			// An existing row is kept only if some requested entry of the same type matches it in
			// the same way addRules compares them.
			for (int i = 0; i < rules.length; i++)
			{
				String currentRule = type.equals("user") ? existingRule.getUser() : (type.equals("group") ? 
						existingRule.getGroup() : (existingRule.getProject().concat(existingRule.getRole())));

						if (type.equals("project"))
						{
							String projectAndRole = rules[i].concat(req.roles[i]);
							if (currentRule.equals(projectAndRole))
								found = true;
						}
						else if (currentRule.equals(rules[i]))
							found = true;
			}

			if (found == false)
				getService().deleteRule(existingRule.getId());
		}

		// The rules are read again after the deletions; if the program has none left, an all-empty
		// row is inserted, which deletePublicRule treats as the public rule.
		Set<DBSecurityDescriptor> finalRules = getService().getRules(req.scriptid);

		if (finalRules.isEmpty())
		{
			DBSecurityDescriptor dbsec = new DBSecurityDescriptor(0l, req.scriptid, "", "", "", "");
			getService().addRules(dbsec);
		}
	}

	/**
	 * Check an associated script of a program if it can be parsed by the interpreter
	 * 
	 * @param path the associated script
	 * @return the error or null when everything is ok
	 */
	public Response checkSil(String path)
	{
		// The path is checked for existence and for being a file first, so a bad path gets a clear
		// message before the interpreter is started.
		File f = new File(path);
		if (!f.exists() || !f.isFile())
		{
			String msg = String.format("Path `%s` does not exist or is not a file.", path);
			return Response.ok(new SILGadgetRunErrorResponse(msg)).build();
		}

		try
		{
			// Parses the file under the configured SIL home. Catching Throwable turns any
			// interpreter failure, errors included, into an error response.
			new UnifiedSilRunner(JiraEnvUtils.getActualSilHome(), true).verify("Gadget Program", new File(path));
		}
		catch (Throwable t)
		{
			String msg = String.format("File `%s` could not be interpreted. Exception: %s", path, t.getMessage());
			LOG.error(msg, t);
			return Response.ok(new SILGadgetRunErrorResponse(msg)).build();
		}

		return null;
	}

	public RunGadgetSilScriptServiceImpl getService() {
		// A new service instance is created on every call; the class keeps no service field.
		return new RunGadgetSilScriptServiceImpl();
	}

	public boolean isExpired(int key)
	{
		// Elapsed time is compared in milliseconds against the configured time to live. For
		// example, with a time to live of 60000 and a start 75000 ms ago, 75000 > 60000 and the
		// task is expired, while at exactly 60000 it is not.
		long hourStart = AsyncSILGadgetRunner.getTaskStartTime(key);
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("System.currentTimeMillis() - hourStart  = %d, CommonsConfiguration.getTimeToLive() = %d", 
					System.currentTimeMillis() - hourStart, CommonsConfiguration.getTimeToLive()));
		// Unknown start or computing longer than the configured time to live => expired
		return hourStart <= 0 || 
				System.currentTimeMillis() - hourStart > CommonsConfiguration.getTimeToLive();
	}

	private SILScriptParameters extractInputParameters(SILGadgetParamDescriptor[] silparams) 
	{
		// A null array still yields an empty parameter set, so the runner always receives a
		// parameter object.
		if (silparams == null)
			return new SILValueInputParameters(SILValueFactory.stringArray(new HashMap<String, String>()));
		else
		{
			// LinkedHashMap keeps the parameters in request order.
			Map<String, String> prms = new LinkedHashMap<String, String>();
			for (SILGadgetParamDescriptor pd : silparams)
			{
				// One repeated name aborts the whole run, and runScript returns this exception
				// text as the error detail.
				if (prms.containsKey(pd.name))
					throw new ParametersException("sil.runner.unique.names");

				prms.put(pd.name, pd.value);
			}

			return new SILValueInputParameters(SILValueFactory.stringArray(prms));
		}
	}

	/**
	 * Gather the list of parameters and values from the admin POST request.
	 * A multi valued parameter is added as the number of values followed by the values.
	 * 
	 * @param req the POST request
	 * 
	 * @return list of parameters in the order in which they have been read from the request
	 */
	protected List<String> gatherParameters(HttpServletRequest req)
	{
		// Fields are numbered from 1 and read until the first label for which StringUtils.trim
		// gives null, so a gap in the numbering hides every later parameter. For example,
		// parameter_label_1=a, parameter_value_1=x, and parameter_label_2=b with multi values p
		// and q give [a, x, b, 2, p, q].
		List<String> ret = new LinkedList<String>();
		
		int i = 1;
		String paramNameId = String.format("%s%s", PARAM_LABEL_PREFIX, i);
		String paramSingleValueId = String.format("%s%s", PARAM_SINGLE_VALUE_PREFIX, i);
		String paramMultiValueId = String.format("%s%s", PARAM_MULTI_VALUE_PREFIX, i);

		while (true)
		{
			String paramName = req.getParameter(paramNameId);
			
			if (StringUtils.trim(paramName) != null)
			{
				ret.add(paramName);
				
				// A multi-value field takes precedence over the single-value field with the same
				// number.
				String[] multiValue = req.getParameterValues(paramMultiValueId);

				if (multiValue != null)
					addMultiValues(multiValue, ret);
				else
					ret.add(req.getParameter(paramSingleValueId));
			}
			else
				break;

			// Continue looking for more parameters
			i++;
			paramNameId = String.format("%s%s", PARAM_LABEL_PREFIX, i);
			paramSingleValueId = String.format("%s%s", PARAM_SINGLE_VALUE_PREFIX, i);
			paramMultiValueId = String.format("%s%s", PARAM_MULTI_VALUE_PREFIX, i);
		}
		
		return ret;
	}

	
	private void addMultiValues(String[] multiValue, List<String> argv)
	{
		// The count goes before the values, and an empty array adds neither a count nor any
		// values.
		if (multiValue.length > 0)
		{
			argv.add(String.valueOf(multiValue.length));
			argv.addAll(Arrays.asList(multiValue));
		}
	}
}
