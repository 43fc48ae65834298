package com.dorrizo.jira.commons.redirect;

import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.AbstractSilEditorAction;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.sil.lang.SILInfoException;
import com.dorrizo.sil.lang.SILValueInputParameters;
import com.dorrizo.sil.lang.grammar.ErrorInfo;
import com.dorrizo.sil.lang.grammar.SilParseException;
import com.dorrizo.sil.lang.sources.SILReaderSource;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This page supports several actions.
 * <pre>
 *  Action doExecute is more or less the main redirect action. It executes the script, looks for the results and
 *     redirects to the "first" one. It expects that the first result is the address where to forward.
 *     Otherwise, it sets an error message and returns the error view.
 *     Does not request the user be logged in, so non authenticated users (or unknown users for Jira) can
 *     request the execution of the script.
 *     The script receives the request parameters and the http session, even if the user is not known
 *     to Jira.
 *  Action doError is used to display an error message.
 *  Action doConfig shows the configuration of the parameters (currently only the script). Requests admin or
 *     system admin privileges.
 *  Action doSaveConfig saves the parameters to persistent storage. Requests admin or system admin privileges.
 * </pre>
 *
 */
public class RedirectPage extends AbstractSilEditorAction {

    private static final Log LOG = LogFactory.getLog(RedirectPage.class);

    private static final String CONFIG = "config";

    private boolean saved;
    private String customErrorTitle;
    private String customErrorMessage;

    /**
     * Creates an instance.
     *
     * @param urlProvider {@link WebResourceUrlProvider} which is used to resolve static (for Jira) resources urls.
     */
    public RedirectPage(WebResourceUrlProvider urlProvider) {
        super(urlProvider);
        silscript = KRediConfig.getRedirectScript();
        saved = false;
        customErrorTitle = getText("commons.redirect.error.title");
        customErrorMessage = getText("commons.redirect.script.error");
    }

    /**
     * Main execution. Runs the configured script to get the action's target.
     */
    @Override
    protected String doExecute() throws Exception {
        if (StringUtils.trim(silscript) == null) {
            LOG.warn("No script to execute. Will not redirect.");
            addErrorMessage(getText("commons.redirect.script.error"));
            return "error";
        }

        try {
            Map<String, String> params = gatherParams();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Passing parameters to script: %s", params));
            }
            UnifiedSilRunner runner = new UnifiedSilRunner(JiraEnvUtils.getActualSilHome(), false);
            Map<String, Object> metaInfo = new HashMap<>();
            metaInfo.put("sil.http.session", getHttpSession());
            runner.interpret(null,
                    "redirect-script",
                    new SILReaderSource(new StringReader(silscript)),
                    new SILValueInputParameters(SILValueFactory.stringArray(params)),
                    metaInfo);
            String[] results = runner.getResultsAsStrings();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Runner returned %s", Arrays.deepToString(results)));
            }
            if ((results == null) || results.length == 0) {
                LOG.error("No results returned by the script. Where to redirect?");
                addErrorMessage(getText("commons.redirect.script.error"));
                return "error";
            }
            String target = results[0];
            if (results.length > 1) {
                LOG.warn(String.format("Script returned %s results. Will use the first one(%s).", results.length, target));
            }

            setReturnUrl(target);

            return getRedirect("");
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            addErrorMessage(getText("commons.redirect.script.error"));
            return "error";
        }
    }

    /**
     * Do show error.
     *
     * @return Error action name.
     */
    public String doError() {
        addErrorMessage(customErrorMessage);
        return "error";
    }

    /**
     * Show configuration form.
     *
     * @return Configuration form action name or permission violation page.
     */
    public String doConfig() {
        if (!isAdmin()) {
            return "permissionviolation";
        }
        return CONFIG;
    }

    /**
     * Save configuration.
     *
     * @return Configuration page.
     */
    public String doSaveConfig() {
        if (!isAdmin()) {
            return "permissionviolation";
        }
        if (StringUtils.trim(silscript) == null) {
            LOG.debug("Script is empty. Won't bother checking it.");

            KRediConfig.setRedirectScript(silscript);
            saved = true;

            return CONFIG;
        }
        try {
            UnifiedSilRunner runner = new UnifiedSilRunner(JiraEnvUtils.getActualSilHome(), false);
            //No need to actually execute the script
            runner.verify(new SILReaderSource(new StringReader(silscript)));

            KRediConfig.setRedirectScript(silscript);
            saved = true;

        } catch (SilParseException e) {
            LOG.error(String.format("Exception: %s", e.getMessage()), e);
            ErrorInfo[] errs = e.getErrorInfo();
            for (ErrorInfo ei : errs) {
                addErrorMessage(escapeError(ei.getMessage()));
            }
        } catch (SILInfoException e) {
            LOG.error(String.format("Exception: %s", e.getMessage()), e);
            addErrorMessage(escapeError(e.getMessage()));
        } catch (Throwable ex) {
            LOG.error(String.format("Exception: %s", ex.getMessage()), ex);
            addErrorMessage(escapeError(ex.getMessage()));
        }

        return CONFIG;
    }

    @Override
    public Set<String> getVariables() {
        return new HashSet<>();
    }

    public boolean getSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public String getCustomErrorTitle() {
        return customErrorTitle;
    }

    public void setCustomErrorTitle(String customErrorTitle) {
        this.customErrorTitle = customErrorTitle;
    }

    public String getCustomErrorMessage() {
        return customErrorMessage;
    }

    public void setCustomErrorMessage(String customErrorMessage) {
        this.customErrorMessage = customErrorMessage;
    }

    protected String normalizeValue(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof String[]) {
            return ((String[]) value).length > 0 ? ((String[]) value)[0] : "";
        } else {
            return value.toString();
        }
    }

    private boolean isAdmin() {
        ApplicationUser user = getLoggedInApplicationUser();
        if (user == null) {
            return false;
        }
        PermissionManager pm = getPermissionManager();
        if (pm == null) {
            pm = JiraManagers.getPermissionManager();
        }
        if (pm == null) {
            LOG.error("Cannot find permission manager?!");
            return false;
        }

        return pm.hasPermission(Permissions.ADMINISTER, user) || pm.hasPermission(Permissions.SYSTEM_ADMIN, user);
    }

    private Map<String, String> gatherParams() {
        Map<?, ?> prms = getHttpRequest().getParameterMap();
        Map<String, String> ret = new HashMap<>();
        if ((prms == null) || (prms.size() == 0)) {
            return ret; //Nothing
        }
        for (Map.Entry<?, ?> e : prms.entrySet()) {
            Object k = e.getKey();
            if (k != null) {
                ret.put(k.toString(), normalizeValue(e.getValue()));
            }
        }
        return ret;
    }
}
