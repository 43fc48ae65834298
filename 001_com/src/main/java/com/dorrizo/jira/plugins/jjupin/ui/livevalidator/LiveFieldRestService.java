/*
 * REST endpoints that run SIL scripts for live fields on a Jira page. initPage resolves the page's
 * issue or project, registers a PageHookStore for it under the request's Jira request id inside a
 * LiveSession kept in the HTTP session, runs the project's initial script, and returns the actions
 * and hooks that script produced. The browser then posts that page id to event or instantHook,
 * which run the stored hooks against the store's issue. Every script run sits between
 * notifyStartScript, which flushes LocalReturnStore, and notifyEndScript, which saves newly
 * registered hooks into the store. Each response is then built from what LocalReturnStore
 * collected for the session.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldAction;
import com.dorrizo.jira.plugins.jjupin.livevalidator.Hook;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsAccessor;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.SILValueInputParameters;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/lf")
@AnonymousAllowed
public class LiveFieldRestService {
	private static final Log LOG = LogFactory	.getLog(LiveFieldRestService.class);
	/**
	 * Request attribute whose value is used as the page id.
	 */
	private static final String JIRA_REQUEST_ID_ATTR = "jira.request.id";
	/**
	 * Session attribute holding the LiveSession, shared by every page open in the same HTTP
	 * session.
	 */
	private static final String LIVE_SESSION_ATTR = "jjupin.live.fields.session";
	
	/**
	 * Entry point for a page load. Failures at any step, including thrown exceptions, come back as
	 * a response with error set rather than as an HTTP error status.
	 */
	@Path("/initPage")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public LivePageConfigurationResponse initPage(@Context HttpServletRequest httpReq,LivePageConfigurationRequest req) {
		try {
			if (req != null && LOG.isDebugEnabled()) {
				LOG.debug(String.format("Init page: project is %s, issue is :%s", req.project,
						req.issueKey ));
			}
			
			LivePageConfigurationResponse resp = new LivePageConfigurationResponse();
			if (req == null) {
				String msg = "Internal error: Null request received ?!";
				resp.error = msg;
				LOG.error(msg);
				return resp;
			}
			
			/*
			 * Get the live session, creating it if missing.
			 */
			LiveSession lfSession;
			// The lock makes get-or-create atomic, so two pages initialising at once in one
			// session cannot each install a separate LiveSession and lose the other's hook stores.
			// Because the lock is class-wide, it serialises this step across all sessions.
			synchronized (LiveFieldRestService.class) {
				lfSession = getLiveSession(httpReq);
				if (lfSession == null) {
					lfSession = new LiveSession();
					setLiveSession(lfSession,httpReq);
				}
			}
			
			/*
			 * We initialize the page id & hook store relationship from the request.
			 */
			String pageId = initializePageIdAndSessionFromRequest(req,httpReq,resp,lfSession);
			// Null means the issue or project could not be resolved or browsed, and the helper has
			// already set resp.error.
			if (pageId == null) {
				return resp;
			}
			
			
			// This is the store the helper just registered under this page id.
			PageHookStore hookStore = lfSession.getHookStore(pageId);
			
			/*
			 * Evaluate the initial script, if existing.
			 */
			executeInitialScript(hookStore,req.screen, httpReq.getSession());
			/*
			 * We're done, create response
			 */
			buildResponseFromThreadLocal(resp,httpReq.getSession());
			// Called only here, after the response is built; onEvent and onInstantWatch do not
			// call it.
			LocalReturnStore.flushStashed(httpReq.getSession());
			return resp;
		} catch (Throwable t) {
			String msg = String.format("Error running initial script: %s",t.toString());
			LOG.error(msg, t);
			return new LivePageConfigurationResponse(msg);
		}
	}
	
	
	/**
	 * Runs the hooks registered for one field and event on a page initialised earlier, and returns
	 * the actions and any new hooks those scripts produced.
	 */
	@Path("/event")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public LiveFieldResponse onEvent(@Context HttpServletRequest httpReq,LiveFieldRequest req) {
		// Checked outside the try block because the catch handler reads req.field and req.event.
		if (req == null) {
			String msg = "Internal error: Null request received ?!";
			LOG.error(msg);
			return new LiveFieldResponse(msg);
		}
		try {
			LiveFieldResponse resp = new LiveFieldResponse();
			// Only read here, not created: a missing session means initPage never ran in this HTTP
			// session.
			LiveSession lfSession = getLiveSession(httpReq);
			if (lfSession == null) {
				String msg = "LiveField session not initialized";
				LOG.error(msg);
				resp.error = msg;
				return resp;
			}
			
			// An unknown or stale pageId yields null and therefore an error reply.
			PageHookStore hookStore = lfSession.getHookStore(req.pageId);
			if (hookStore == null) {
				String msg = "No hooks installed";
				resp.error = msg;
				LOG.error(msg);
				return resp;
			}
			
			List<Hook> installedHooks = hookStore.getHooksForFieldAndEvent(req.field,req.event);
			// No matching hook is only a warning, so the reply has actions, descriptors and error
			// all null.
			if (installedHooks == null || installedHooks.size() == 0) {
				LOG.warn(String.format("Nothing to do for field %s and event %s", req.field,req.event));
				return resp;
			}
			
			executeHooks(req, installedHooks, hookStore,httpReq.getSession());
			
	
			/*
			 * We're done, create response
			 */
			buildResponseFromThreadLocal(resp,httpReq.getSession());
			return resp;
		} catch (Throwable t) {
			String msg = String.format("Error running hook for field %s and event %s: %s",req.field,req.event,t.toString());
			LOG.error(msg, t);
			return new LiveFieldResponse(msg);
		}
	}
	
	/**
	 * Like onEvent, but runs every instant hook of the page regardless of req.field and req.event.
	 * A null request is not checked first; it fails inside the try and returns the generic error
	 * message.
	 */
	@Path("/instantHook")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public LiveFieldResponse onInstantWatch(@Context HttpServletRequest httpReq,LiveFieldRequest req) {
		try {
			LiveFieldResponse resp = new LiveFieldResponse();
			LiveSession lfSession = getLiveSession(httpReq);
			if (lfSession == null) {
				String msg = "LiveField session not initialized";
				LOG.error(msg);
				resp.error = msg;
				return resp;
			}
			
			PageHookStore hookStore = lfSession.getHookStore(req.pageId);
			if (hookStore == null) {
				String msg = "No hooks installed";
				resp.error = msg;
				LOG.error(msg);
				return resp;
			}
			
			List<Hook> installedHooks = hookStore.getInstantHooks();
			if (installedHooks == null || installedHooks.size() == 0) {
				LOG.warn("No instant hook registered.");
				return resp;
			}
			
			executeHooks(req, installedHooks, hookStore,httpReq.getSession());
			
	
			/*
			 * We're done, create response
			 */
			buildResponseFromThreadLocal(resp,httpReq.getSession());
			return resp;
		} catch (Throwable t) {
			String msg = "Error running instant hook"; 
			LOG.error(msg, t);
			return new LiveFieldResponse(msg);
		}
	}
	
	
	/**
	 * Runs the hooks in list order between one flush of LocalReturnStore and one save of the hooks
	 * the scripts registered, so the reply covers every hook of this call together.
	 */
	private void executeHooks(LiveFieldRequest req,
			List<Hook> installedHooks, PageHookStore hookStore, HttpSession session) {
		if (installedHooks == null || installedHooks.size() == 0 ) {
			return;
		}
		
		notifyStartScript();
		
		for (Hook h : installedHooks) {
			// Each hook receives the same request, so all see identical parameters; a SILException
			// in one is logged and the remaining hooks still run.
			executeHook(h, hookStore.getIssue(), req);
		}
		
		// Hooks registered by the scripts are added to the page's store, where later events can
		// find them.
		notifyEndScript(hookStore, session);
		
		
	}
	
	/**
	 * Interprets one hook's script with parameters taken from the request. A null hook or null
	 * script source is skipped, and a SILException is logged instead of thrown; any other
	 * exception propagates to the endpoint's catch.
	 */
	private void executeHook(Hook h, MutableIssue issue,LiveFieldRequest req) {
		if (h == null) {
			return;
		}
		
		// A new runner is built for every hook; the flag is false here, while the initial script
		// passes true.
		UnifiedSilRunner runner = new UnifiedSilRunner(SilConfigurationProvider.getSilHomeDirectory(), false);
		
		SILScriptSource src = h.getScriptSource();
		
		if (src == null) {
			LOG.warn(String.format("Null script source for hook. %s",h));
			return;
		}
		
		try {
			// No meta info is passed, unlike the initial script, which receives the HTTP session
			// under sil.http.session.
			runner.interpret(issue, src.getProgramName(), src,extractInputParameters(req),null);
		} catch (SILException e) {
			LOG.warn("Sil exception when executing script.", e);
		}
	}
	
	/**
	 * Flattens the request into the string map given to SIL. Example: screen "edit", watched
	 * values {summary: "x"} and eventData ["a", "b"] become {screen=edit, summary=x,
	 * eventData=a|b}.
	 */
	private SILValueInputParameters extractInputParameters(LiveFieldRequest req) {
		Map<String,String> params = new HashMap<String, String>();
		
		//Add screen info
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Passing current screen as parameter: %s", req.screen));
		}
		params.put("screen", req.screen);
		
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Parsing watched field values: %s", req.watchedFieldsValues));
		}
		// Added after screen, so a watched field named screen replaces it.
		if (req.watchedFieldsValues != null) {
			for (Entry<String,String> me : req.watchedFieldsValues.entrySet() ) {
				params.put(me.getKey(), me.getValue());
			}
		}
		
		// When eventData is null or empty, scripts receive no eventData key at all.
		if (req.eventData != null && req.eventData.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (String s : req.eventData) {
				sb.append(s).append("|");
			}
			// Removes the '|' appended after the last element.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length()-1);
			}
			params.put("eventData",sb.toString());
		}
		
		return new SILValueInputParameters(SILValueFactory.stringArray(params));
	}
	/**
	 * Construct response from the thread-local
	 * 
	 * @param resp
	 * @param session 
	 */
	private void buildResponseFromThreadLocal(
			GenericLiveFieldResponse resp, HttpSession session) {
		
			/*
			 * Now we create the response
			 */
			List<FieldAction> tlActions = LocalReturnStore.getActions(session);
			// actions stays null rather than an empty list when the scripts produced no action.
			if (tlActions != null && tlActions.size() > 0) {
				resp.actions = new ArrayList<LiveAction>();
				for (FieldAction fa : tlActions) {
					resp.actions.add(new LiveAction(fa));
				}
			}
			
			// Hooks registered during this run are reported as descriptors; LocalReturnStore is
			// only read here, not cleared.
			List<Hook> tlHooks = LocalReturnStore.getHooks(session);
			if (tlHooks != null && tlHooks.size() > 0) {
				resp.descriptors = new ArrayList<LiveFieldDescriptor>();
				for (Hook h : tlHooks) {
					resp.descriptors.add(new LiveFieldDescriptor(h));
				}
			}
	}


	/**
	 * Runs the SIL script configured for the store's project key, if there is one, then saves the
	 * hooks it registered into the store.
	 */
	private void executeInitialScript(PageHookStore hookStore, String screen,HttpSession httpSession) {
		if (hookStore == null) {
			LOG.error("Prevented execution with null hook store. How is this possible? HOW I ask you?");
			return;
		}
		SILScriptSource src = LiveFieldsAccessor.getInstance().getScriptSource(hookStore.getProjectKey());
		// Called before the source check, so LocalReturnStore is flushed even when no script runs.
		notifyStartScript();
		if (src == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Project %s not configured",hookStore.getProjectKey()));
			}
			// Returns before notifyEndScript, so no hooks are saved for an unconfigured project.
			return;
		} else {
			MutableIssue issue = hookStore.getIssue();
			UnifiedSilRunner runner = new UnifiedSilRunner(SilConfigurationProvider.getSilHomeDirectory(), true);
			
			try {
				Map<String,String> params = new HashMap<String, String>();
				params.put("screen",screen);
				Map<String,Object> metaInfo = new HashMap<String, Object>();
				// Only the initial script gets the HTTP session as meta info; hook scripts run
				// with none.
				metaInfo.put("sil.http.session",httpSession);
				runner.interpret(issue, src.getProgramName(), src,new SILValueInputParameters(SILValueFactory.stringArray(params)),metaInfo);
			} catch (SILException e) {
				LOG.warn("Sil exception when executing initial script.", e);
			}
		}
		
		
		notifyEndScript(hookStore, httpSession);
	}


	/**
	 * Copies each hook that LocalReturnStore holds for this session into the page's store, keeping
	 * instant hooks apart from field and event hooks; does nothing when there are none.
	 */
	private void notifyEndScript(PageHookStore hookStore, HttpSession session) {
		List<Hook> hooks = LocalReturnStore.getHooks(session);
		if (hooks == null || hooks.size() == 0) {
			return;
		}
		
		for (Hook h : hooks) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Saving hook in store: %s", h));
			}
			if (h.isInstantHook()) {
				hookStore.addInstantHook(h, session);
			} else {
				hookStore.addHook(h, session);
			}
		}
	}


	/**
	 * Init thread-local return & etc.
	 */
	private void notifyStartScript() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Flushing LocalReturnStore");
		}
		// Unlike getActions and getHooks, flush is called without the session.
		LocalReturnStore.flush();
	}


	/**
	 * Extract the pageId from http request, create a PageHookStore 
	 * @param req
	 * @param httpReq 
	 * @param resp
	 * @param lfSession 
	 */
	private String initializePageIdAndSessionFromRequest(
			LivePageConfigurationRequest req, HttpServletRequest httpReq, LivePageConfigurationResponse resp, LiveSession lfSession) {
		// Returns the new page id after registering a PageHookStore for it, or null with
		// resp.error set when no browsable issue or project can be resolved.
		String pageId = null;

		// An issue key takes priority; project is consulted only when issueKey trims to null.
		if (StringUtils.trim(req.issueKey) != null) {
			
			
			Issue issue = JiraManagers.getIssueManager().getIssueObject(req.issueKey);
			// A missing issue and an issue the user cannot browse get the same message, so the
			// reply does not show which case applied.
			if (issue == null || !ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, issue,
					ComponentAccessor.getJiraAuthenticationContext().getUser())) {
				String msg = String.format("Invalid issue key provided: %s or page not supported by Live Fields",req.issueKey);
				LOG.info(msg);
				resp.error = msg;
				return null;
			}
			
			// The store is registered under the id of this initPage request, and that id is
			// returned to the browser.
			pageId = generatePageId(httpReq);
			lfSession.addHookStore(pageId, new PageHookStore(issue));
			resp.pageId = pageId;
		} else {
			if (StringUtils.trim(req.project) == null) {
				String msg = "No valid issue key or project key provided. Live Fields will not be available for this page.";
				LOG.info(msg);
				resp.error = msg;
				return null;
			}
			
			Project p = getProjectFromRequest(req);
			if (p == null || !ComponentAccessor.getPermissionManager().hasPermission(Permissions.BROWSE, p,
					ComponentAccessor.getJiraAuthenticationContext().getUser())) {
				String msg = String.format("Invalid project key provided: %s or page not supported by Live Fields",req.project);
				LOG.info(msg);
				resp.error = msg;
				return null;
			}

			pageId = generatePageId(httpReq);
			lfSession.addHookStore(pageId, new PageHookStore(p));
			resp.pageId = pageId;
		}
		return pageId;
	}

	/**
	 * This is the modus operandi we use to map a page to it's corresponding
	 * hooks.  
	 */
	private String generatePageId(HttpServletRequest httpReq) {
		// Null if the attribute is not set; a value that is not a String makes the cast throw.
		return (String) httpReq.getAttribute(JIRA_REQUEST_ID_ATTR);
	}

	private void setLiveSession(LiveSession lfSession,HttpServletRequest httpReq) {
		httpReq.getSession().setAttribute(LIVE_SESSION_ATTR, lfSession);
	}
	
	private LiveSession getLiveSession(HttpServletRequest httpReq) {
		Object o = httpReq.getSession().getAttribute(LIVE_SESSION_ATTR);
		// The instanceof test also covers a missing attribute, which yields null.
		if (o instanceof LiveSession) {
			return (LiveSession) o;
		}
		return null;
	}
	
	private Project getProjectFromRequest(LivePageConfigurationRequest req) {
		// A non-zero result is treated as a project id and returned directly, even when no project
		// has that id; otherwise the value is tried as a key, then as a name.
		long projectId = StringUtils.longValue(req.project, 0);
		if (projectId != 0) {
			return JiraManagers.getProjectManager().getProjectObj(projectId);
		}
		
		Project p = JiraManagers.getProjectManager().getProjectObjByKey(req.project);
		// Falls back to the name only when no project has that key.
		return (p != null ? p : JiraManagers.getProjectManager().getProjectObjByName(req.project));
	}
}
