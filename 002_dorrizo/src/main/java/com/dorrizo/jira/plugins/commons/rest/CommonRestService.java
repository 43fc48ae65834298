package com.dorrizo.jira.plugins.commons.rest;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.threading.AsyncResult;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.threading.CommonAsyncRunner;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.ArrayInputParameters;
import com.dorrizo.sil.lang.SILScriptParameters;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.sources.SILFileSource;
import com.dorrizo.sil.lang.sources.SILReaderSource;
import com.dorrizo.sil.rest.ScheduleResponse;
import com.dorrizo.sil.rest.ScriptExecutionResponse;

import java.io.File;
import java.io.FilenameFilter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common REST service class
 *
 */

@Path("/api")
@Consumes( { MediaType.APPLICATION_FORM_URLENCODED })
@Produces( { MediaType.APPLICATION_JSON })
public class CommonRestService {

    /**
     * Logger
     */
    static private final Log LOG = LogFactory.getLog(CommonRestService.class);

    /**
     * List of user names allowed to run SIL scripts through REST.
     * If not provided, any user can run SIL scripts.
     */
    static public final String USERS_SIL_PERMISSION ="rest.users.allowed";

    /**
     * Returns all files matching a file mask
     * @param dirPath directory to search into
     * @param regex file mask the files must match
     * @return {@link FileFilterResults} object containing the list of found files
     */
    @POST
    @Path("/findFiles")
    public FileFilterResults findFiles(@FormParam("dirPath") String dirPath, @FormParam("regex") String regex) {
        if (CurrentUserHelper.getLoggedInUser() == null) {
            return new FileFilterResults("You must be logged in to access the REST service.");
        }
        if (!isApprovedUser()) {
            return new FileFilterResults("You must have permissions to run the script.");
        }
        if (StringUtils.trim(regex) == null) {
            String msg = "You must provide a regular expression";
            LOG.error(msg);
            return new FileFilterResults(msg);
        }
        if (StringUtils.trim(dirPath) == null) {
            String msg = "You must provide a directory";
            LOG.error(msg);
            return new FileFilterResults(msg);
        }
        List<String> result = null;

        try {

            File location = new File(dirPath);
            if (!location.exists()) {
                String msg = String.format("Path %s is not valid", dirPath);
                LOG.error(msg);
                return new FileFilterResults(msg);
            }
            if (!location.isDirectory()) {
                String msg = String.format("Path %s is not a valid directory", dirPath);
                LOG.error(msg);
                return new FileFilterResults(msg);
            }
            File[] files = location.listFiles(new FilenameFilter() {
                /* (non-Javadoc)
                 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
                 */
                @Override
                public boolean accept(File dir, String name) {
                    return name.matches(regex);
                }
            });
            if (files != null && files.length != 0) {
                result = new ArrayList<String>(files.length);
                for (File file : files) {
                    result.add(file.getAbsolutePath());
                }
            } // end if files have been returned by the OS
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Returning files: %s", result));
            }
            return new FileFilterResults(result);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return new FileFilterResults("Internal error. Please check the logs for details.");
        }
    }

    /**
     * Checks a script and reports all script errors, if any
     * @param script script to be checked
     * @return checking response
     */
    @POST
    @Path("/checkScript")
    public ScheduleResponse checkScript(@FormParam("script") String script) {
        if (CurrentUserHelper.getLoggedInUser() == null) {
            return new ScheduleResponse("You must be logged in to access the REST service.");
        }
        if (!isApprovedUser()) {
            return new ScheduleResponse("You must have permissions to run the script.");
        }

        if (StringUtils.trim(script) == null) {
            String msg = "Empty script provided.";
            LOG.error(msg);
            return new ScheduleResponse(msg);
        }
        SILScriptSource source = new SILReaderSource(new StringReader(script));
        return new ScheduleResponse(CommonAsyncRunner.runCheckTask(source));
    }

    /**
     * Checks a script and reports all script errors, if any
     * @param scriptPath full path to the script to be checked
     * @return checking response
     */
    @POST
    @Path("/checkFileScript")
    public ScheduleResponse checkFileScript(@FormParam("scriptPath") String scriptPath) {
        if (CurrentUserHelper.getLoggedInUser() == null) {
            return new ScheduleResponse("You must be logged in to access the REST service.");
        }
        if (!isApprovedUser()) {
            return new ScheduleResponse("You must have permissions to run the script.");
        }

        ScheduleResponse aux = new ScheduleResponse();
        File script = checkFilePath(scriptPath, aux);
        return script == null ? aux : new ScheduleResponse(CommonAsyncRunner.runCheckTask(
                new SILFileSource(script, SilConfigurationProvider.getCharset())));
    }

    /**
     * Runs a script, optionally on a given {@link MutableIssue}
     * @param httpReq current servlet request
     * @param issueKey optional {@link MutableIssue} key
     * @param script SIL script
     * @param args optional script input parameters
     * @return script running response
     */
    @POST
    @Path("/runScript")
    public ScheduleResponse runScript(@Context HttpServletRequest httpReq, @FormParam("issueKey") String issueKey,
            @FormParam("script") String script, @FormParam("args") List<String> args) {
        if (CurrentUserHelper.getLoggedInUser() == null) {
            return new ScheduleResponse("You must be logged in to access the REST service.");
        }
        if (!isApprovedUser()) {
            return new ScheduleResponse("You must have permissions to run the script.");
        }

        if (StringUtils.trim(script) == null) {
            String msg = "Empty script provided.";
            LOG.error(msg);
            return new ScheduleResponse(msg);
        }
        SILScriptSource source = new SILReaderSource(new StringReader(script));
        return runTask(issueKey, source, args, httpReq != null ? httpReq.getSession(true) : null);
    }

    /**
     * Runs a script file from the server, optionally on a given {@link MutableIssue}
     * @param httpReq current servlet request
     * @param issueKey optional {@link MutableIssue} key
     * @param scriptPath full path of the script
     * @param args optional script input parameters
     * @return script running response
     */
    @POST
    @Path("/runFileScript")
    public ScheduleResponse runFileScript(@Context HttpServletRequest httpReq, @FormParam("issueKey") String issueKey,
            @FormParam("scriptPath") String scriptPath, @FormParam("args") List<String> args) {
        if (CurrentUserHelper.getLoggedInUser() == null) {
            return new ScheduleResponse("You must be logged in to access the REST service.");
        }
        if (!isApprovedUser()) {
            return new ScheduleResponse("You must have permissions to run the script.");
        }

        ScheduleResponse res = new ScheduleResponse();

        File script = checkFilePath(scriptPath, res);
        return script == null ? res : runTask(issueKey, new SILFileSource(script, SilConfigurationProvider
                .getCharset()), args, httpReq != null ? httpReq.getSession(true) : null);
    }

    /**
     * Returns the script running response
     * @param key key of the scheduled task
     * @return script execution response
     */
    @POST
    @Path("/getResult")
    public ScriptExecutionResponse getResult(@FormParam("key") int key) {
        if (CurrentUserHelper.getLoggedInUser() == null) {
            return new ScriptExecutionResponse("You must be logged in to access the REST service.");
        }
        if (!isApprovedUser()) {
            return new ScriptExecutionResponse("You must have permissions to run the script.");
        }

        if (!CommonAsyncRunner.hasTaskResult(key)) {
            return new ScriptExecutionResponse(true);
        }
        AsyncResult result = CommonAsyncRunner.getTaskResult(key);
        if (result == null) {
            return new ScriptExecutionResponse("There was an error and no results were generated");
        }
        if (result.hasError()) {
            return new ScriptExecutionResponse(result.getError());
        }

        return new ScriptExecutionResponse(Arrays.asList(result.getResults()));
    }

    /**
     * Checks a file path for the parameter call of the REST service
     * @param scriptPath full file path
     * @param err response
     * @return null if the validation failed or the {@link File} representing the valid path
     */
    private File checkFilePath(String scriptPath, ScheduleResponse err) {
        if (StringUtils.trim(scriptPath) == null) {
            String msg = "You must provide a file path";
            LOG.error(msg);
            err.error = msg;
            return null;
        }
        File script = new File(scriptPath);
        if (!script.exists()) {
            String msg = String.format("Path %s is not valid", scriptPath);
            LOG.error(msg);
            err.error = msg;
            return null;
        }
        if (!script.isFile()) {
            String msg = String.format("Path %s is not a valid file", scriptPath);
            LOG.error(msg);
            err.error = msg;
            return null;
        }
        return script;
    }

    /**
     * Runs a script, getting an optional issue key
     * @param issueKey optional issue key
     * @param source SIL script source
     * @param args optional script parameters
     * @param session the http session wherein SIL may store objects for using them on the client side
     * @return script running response
     */
    private ScheduleResponse runTask(String issueKey, SILScriptSource source, List<String> args, HttpSession session) {
        MutableIssue issue = null;
        try {
            if (StringUtils.trim(issueKey) != null) {
                issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
                if (issue == null && LOG.isDebugEnabled()) {
                    LOG.debug(String.format("There is no issue for key %s", issueKey));
                }
            }
            SILScriptParameters prms = new ArrayInputParameters(args);
            Map<String, Object> metaInfo = new HashMap<String, Object>();
            metaInfo.put("sil.http.session", session);
            int i = CommonAsyncRunner.runExecuteTask(issue, source, prms, metaInfo);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Returning a ScheduleResponse holding the key %d", Integer.valueOf(i)));
            }
            return new ScheduleResponse(i);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return new ScheduleResponse("Internal error. Please check the logs for details.");
        }
    }

    /**
     * Returns <code>true</code> if the caller is approved by the configuration to use SIL scripts through REST
     * @return <code>true</code> if the caller is approved by the configuration to use SIL scripts through REST
     */
    private boolean isApprovedUser() {
        String users = StringUtils.trim(PluginConfiguration.getConfigValue(CommonRestService.class, USERS_SIL_PERMISSION));
        if (users == null) {
            LOG.debug("REST service is configured to allow all users to run SIL scripts.");
            return true;
        }
        String[] tokens = users.split(",");
        if (tokens == null || tokens.length == 0) {
            LOG.debug("REST service is configured to allow all users to run SIL scripts.");
            return true;
        }

        for (String token : tokens) {
            token = StringUtils.trim(token);
            if (token != null && token.equals(CurrentUserHelper.getLoggedInUser().getName())) {
                return true;
            }
        }
        return false;
    }
}
