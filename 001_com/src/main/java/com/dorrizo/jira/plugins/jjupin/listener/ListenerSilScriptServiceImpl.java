/*
 * Stores listener scripts through an Ofbiz-backed helper and runs them with the SIL interpreter.
 * Storage calls pass straight through to that helper, except that getByPath turns a null result
 * into an empty set. run switches the JIRA logged-in user to the script's configured user for the
 * duration of the run. It builds the script's input parameters from the triggering user and event,
 * then interprets the script file. The previous logged-in user is restored in a finally block.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Lists;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.jira.plugins.jjupin.ofbiz.ListenerSilScriptOfbizImpl;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.ArrayInputParameters;
import com.dorrizo.sil.lang.sources.SILFileSource;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListenerSilScriptServiceImpl implements ListenerSilScriptService {

    private static final Log LOG = LogFactory.getLog(ListenerSilScriptServiceImpl.class);

    private ListenerSilScriptOfbizImpl impl = new ListenerSilScriptOfbizImpl(null);

    @Override
    public ListenerSilScript add(ListenerSilScript lscr) {
        return impl.insert(lscr);
    }

    @Override
    public void update(ListenerSilScript lscr) {
        impl.update(lscr);
    }

    @Override
    public void delete(long id) {
        impl.delete(id);
    }

    @Override
    public ListenerSilScript get(long id) {
        return impl.getById(id);
    }

    @Override
    public String[] run(long id) {

        // A missing id gives a null script, which the run below turns into a null result; the
        // script runs with no event and no user.
        ListenerSilScript script = get(id);
        return run(script, null, null);
    }

    @Override
    public String[] run(ListenerSilScript script, SILEvent event, User user) {

        // Returns null without running anything when the script is missing.
        if (script == null) {
            return null;
        }

        String usernameRunAs = script.getUser();
        JiraAuthenticationContext jac = JiraManagers.getJiraAuthenticationContext();
        ApplicationUser oldUser = jac.getUser();
        // When the script names a run-as user that cannot be resolved, the exception is thrown
        // before the try block, so the logged-in user has not been changed yet.
        if (StringUtils.trim(usernameRunAs) != null) {
          ApplicationUser runAs = UserHelper.toUserObject(usernameRunAs);
            if (runAs != null) {
                JiraManagers.getJiraAuthenticationContext().setLoggedInUser(runAs);
            }
            else {
                String msg = String.format("Cannot run as user >>%s<<", usernameRunAs);
                LOG.error(msg);
                throw new ListenerSilScriptException(msg);
            }
        }

        try {
            UnifiedSilRunner runner = new UnifiedSilRunner(SilConfigurationProvider.getSilHomeDirectory(), false);
            List<String> additionalParams = event != null ? event.getAdditionalParams() : null;
            // Parameter order is fixed: triggering user name, the script's event id, the event
            // type name, then the event's additional parameters. For example, a script with event
            // -200, run for a Project Created event by user admin on project 10000, gets admin,
            // -200, Project Created, 10000, then the project's SIL string.
            List<String> params = Lists.newArrayList(
                    user != null ? user.getName() : "",
                    String.valueOf(script.getEvent()),
                    event != null ? event.getType().getName() : ""
            );

            if (additionalParams != null) {
                params.addAll(additionalParams);
            }

            runner.interpret(event != null ? event.getIssue() : null,
                    String.format("-listener-%d on event %s (as: %s)", script.getId(), event, script.getUser()),
                    new SILFileSource(new File(script.getPath()), SilConfigurationProvider.getCharset()),
                    new ArrayInputParameters(params), null);

            return runner.getResultsAsStrings();

        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), ex);
            throw new ListenerSilScriptException(ex);
        } finally {
            jac.setLoggedInUser(oldUser);
        }
    }

    @Override
    public Set<ListenerSilScript> getAllScripts() {
        return impl.getAllScripts();
    }

    @Override
    public Set<ListenerSilScript> getByPath(String path) {
        Set<ListenerSilScript> result = impl.getByPath(path);
        if (result == null)
            return new TreeSet<ListenerSilScript>();
        return result;
    }

    @Override
    public List<ListenerSilScript> getByEvent(long event) {
        return impl.getByEvent(event);
    }
}
