package com.dorrizo.jira.commons.util;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.SILException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JiraUtils
{
    private static final Log LOG = LogFactory.getLog (JiraUtils.class);
    
    private JiraUtils ()
    {
    }
    
    /**
     * Returns a version object identified by its project key and its name.
     * 
     * @param prjKey the project key.
     * @param verName the version name.
     * 
     * @return the version
     * 
     * @throws SILException if the project key is null, no project can be
     * found for prjKey or the version name is null.
     */
    public static Version getVersion (String prjKey, String verName)
    {
        // The checks run in this order: missing key, unknown project, then missing version name. A
        // null name is reported only after the project lookup succeeds.
        if (prjKey == null)
        {
            String msg = "No project key provided !";
            LOG.error (msg);
            throw new SILException (msg);
        }
        
        Project prj =
            JiraManagers.getProjectManager ().getProjectObjByKey (prjKey);
        if (prj == null)
        {
            String msg = String.format ("No project found for key %s !", prjKey);
            LOG.error (msg);
            throw new SILException (msg);
        }
        
        if (verName == null)
        {
            String msg = "No version name provided !";
            LOG.error (msg);
            throw new SILException (msg);
        }
        
        // The version lookup result is returned as is, with no null check.
        return
            JiraManagers.getVersionManager ().getVersion (prj.getId (), verName);
    }
    
    /**
     * Returns the JIRA version as reported by <tt>BuildUtilsInfoImpl</tt>.
     */
    public static String getJiraVersion ()
    {
        // A new BuildUtilsInfoImpl is created on every call and nothing is cached.
        return new BuildUtilsInfoImpl ().getVersion ();
    }
}
