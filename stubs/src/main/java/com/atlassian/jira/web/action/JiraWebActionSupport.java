// Stand-in for the host's com.atlassian.jira.web.action.JiraWebActionSupport (Jira and its libraries are not rebuilt).
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import webwork.action.ActionContext;

public class JiraWebActionSupport implements Serializable {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String NONE = "none";

    private final List<String> errorMessages = new ArrayList<String>();
    private String returnUrl;

    /**
     * Runs the action's command.
     */
    public String execute() throws Exception {
        // Goes straight to doExecute. Jira's class extends webwork's ActionSupport, whose execute
        // first validates the input and returns "input" when there are errors; this stub never
        // does.
        return doExecute();
    }

    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    /**
     * The command "default": shows the action's form.
     */
    public String doDefault() throws Exception {
        return "input";
    }

    public I18nHelper getI18nHelper() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    public String getText(String key) {
        return getI18nHelper().getText(key);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public ApplicationUser getLoggedInApplicationUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getUser();
    }

    protected PermissionManager getPermissionManager() {
        return ComponentAccessor.getPermissionManager();
    }

    protected HttpServletRequest getHttpRequest() {
        return ActionContext.getRequest();
    }

    protected HttpSession getHttpSession() {
        return getHttpRequest().getSession();
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    /**
     * Redirects to the return URL when one is set, else to the given URL.
     */
    protected String getRedirect(String defaultUrl) {
        try {
            ActionContext.getResponse().sendRedirect(returnUrl != null ? returnUrl : defaultUrl);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return NONE;
    }

    protected ProjectManager getProjectManager() {
        return ComponentAccessor.getProjectManager();
    }
}
