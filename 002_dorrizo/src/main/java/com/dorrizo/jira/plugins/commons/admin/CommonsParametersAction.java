/*
 * Admin web action that edits the async runner settings and the raw parameter page switch. Its
 * fields start from the stored CommonsConfiguration values, the form setters parse strings with
 * AsyncRunner defaults as fallbacks, and doSave writes all four values back, setting a success
 * text or adding an error message.
 */
package com.dorrizo.jira.plugins.commons.admin;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.dorrizo.common.threading.AsyncRunner;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.CommonsConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonsParametersAction extends JiraWebActionSupport {
    private static final Log LOG = LogFactory.getLog(CommonsParametersAction.class);

    /**
     * Loaded when the action is created, so the form shows the stored values before any setter
     * runs.
     */
    private int noThreads = CommonsConfiguration.getRunThreads();
    private long timeToLive = CommonsConfiguration.getTimeToLive();
    private long checkpointIntvl = CommonsConfiguration.getCkptInterval();
    private boolean rawParams = CommonsConfiguration.showRawParameters();

    private String successMessage;

    /**
     * Returns "success" even after a failure; the outcome is signalled by the success message or
     * by the added error message.
     */
    public String doSave() {
        try {
            CommonsConfiguration.setCkptInterval(checkpointIntvl);
            CommonsConfiguration.setRunThreads(noThreads);
            CommonsConfiguration.setTimeToLive(timeToLive);
            CommonsConfiguration.setShowRawParameters(rawParams);
            successMessage = getI18nHelper().getText("sil.configuration.saved.success");
        } catch (Throwable t) {
            LOG.error(t.getMessage(), t);
            addErrorMessage(getI18nHelper().getText("sil.configuration.generic.error", t.getMessage()));
        }
        return "success";
    }

    public String getMessage() {
        return successMessage;
    }

    public void setMessage(String message) {
        successMessage = message;
    }

    public boolean hasMessage() {
        // A message that trims to null counts as absent.
        return StringUtils.trim(successMessage) != null;
    }

    public String getNoThreads() {
        return String.valueOf(noThreads);
    }

    public void setNoThreads(String noThreads) {
        // The form value is parsed with AsyncRunner.DEFAULT_NO_THRS passed as the fallback;
        // timeToLive and checkpointIntvl follow the same pattern with their own defaults.
        this.noThreads = StringUtils.intValue(noThreads, AsyncRunner.DEFAULT_NO_THRS);
    }

    public String getTimeToLive() {
        return String.valueOf(timeToLive);
    }

    public void setTimeToLive(String timeToLive) {
        this.timeToLive = StringUtils.longValue(timeToLive, AsyncRunner.DEFAULT_TASK_TIMEOUT);
    }

    public String getCheckpointIntvl() {
        return String.valueOf(checkpointIntvl);
    }

    public void setCheckpointIntvl(String checkpointIntvl) {
        this.checkpointIntvl = StringUtils.longValue(checkpointIntvl, AsyncRunner.DEFAULT_CKPT_INTERVAL);
    }

    public String getRawParams() {
        return String.valueOf(rawParams);
    }

    public void setRawParams(String rawParams) {
        // Only "true" in any case yields true; "on", "1" or null give false.
        this.rawParams = Boolean.valueOf(rawParams);
    }

    public String getBaseurl() {
        // The context path is the base that page links build on.
        return getHttpRequest().getContextPath();
    }
}
