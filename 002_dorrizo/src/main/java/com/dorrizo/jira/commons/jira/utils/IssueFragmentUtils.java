package com.dorrizo.jira.commons.jira.utils;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.dorrizo.jira.commons.jira.JiraManagers;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for various methods retrieving bits of information from an issue
 *
 */
public final class IssueFragmentUtils {

    private static final Log LOG = LogFactory.getLog(IssueFragmentUtils.class);

    private IssueFragmentUtils() {
    }

    /**
     * Resolves a key that may be either an issue type name or an issue type id within the
     * project's scheme. A non-null parentIssue limits the search to the project's sub-task types.
     * Any other outcome logs a warning and returns null.
     */
    public static String getIssueTypeIdFromKey(Project project, MutableIssue parentIssue, String issueTypeKey) {

        try {
            Collection<IssueType> list = null;
            if (parentIssue == null) {
                list = JiraManagers.getIssueTypeSchemeManager().getIssueTypesForProject(project);
            }
            else {
                list = JiraManagers.getIssueTypeSchemeManager().getSubTaskIssueTypesForProject(project);
            }
            if (list != null) {
                // Names are tried before ids. A type named "10000" is found by name even if
                // another type has id 10000.
                for (IssueType it : list) {
                    if (issueTypeKey.equals(it.getName())) {
                        return it.getId();
                    }
                }
                for (IssueType it : list) {
                    if (issueTypeKey.equals(it.getId())) {
                        return it.getId();
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception in the lookup is logged here. This includes a null key, which fails on
            // equals. The method then falls through to the warning and returns null.
            LOG.error(ex);
        }
        LOG.warn(String.format("Cannot determine issue type >>%s<<",issueTypeKey));
        return null;
    }
    /**
     * The method takes an issue type name and looks up an issue type from current issue's project.
     *
     * @param issue the current issue
     * @param issueTypeName the issue type we are looking for
     * @return the current issue type id belonging to the required issue type, null if it
     * cannot be retrieved.
     */
    public static String getIssueTypeId(MutableIssue issue, String issueTypeName) {

        // A null parent selects the list from getIssueTypesForProject instead of the sub-task
        // list.
        return getIssueTypeIdFromKey(issue.getProjectObject(), null, issueTypeName);
    }

    /**
     * It returns the name of the current issue's issue type.
     * @param issue the current issue
     * @return the name of the issue type, null if it cannot be retrieved.
     */
    public static String getIssueTypeName(MutableIssue issue) {

        if (issue != null && issue.getIssueTypeObject() != null ) {
        return issue.getIssueTypeObject().getName();
        }
        return null;
    }

    /**
     * Returns the ID of the current issue's issue type.
     * @param issue the current issue
     * @return the ID of the issue type of the current issue, null if it cannot be retrieved.
     */
    public static String getIssueTypeId(MutableIssue issue) {
        if (issue != null && issue.getIssueTypeObject() != null ) {
            return issue.getIssueTypeObject().getId();
        }
        return null;
    }


    /**
     * Returns the name of the priority of the current issue.
     * @param issue the current issue
     * @return the name of the current issue's priority, null if it cannot be retrieved
     */
    public static String getIssuePriorityName(MutableIssue issue) {

        if (issue != null && issue.getPriorityObject() != null ) {
            return issue.getPriorityObject().getName();
        }
        return null;
    }

    /**
     * Returns the ID of given issue priority.
     * @param priority the name or the id of the priority we look for
     * @return the ID of the given priority name
     */
    public static String getIssuePriorityId(String priority) {


        // A name match is tried before an id match, the same as for issue types. A null argument
        // matches nothing and yields null.
        Collection<Priority> list = JiraManagers.getConstantsManager().getPriorityObjects();
        if (list != null) {
           for (Priority prio:list) {
               if (prio.getName().equals(priority)) {
                   return prio.getId();
               }
           }
           for (Priority prio:list) {
               if (prio.getId().equals(priority)) {
                   return prio.getId();
               }
           }
        }
        return null;

    }

    /**
     * Returns the name of the current issue's resolution.
     * @param issue the current issue
     * @return the name of the resolution of the current issue, null if it cannot be retrieved
     */
    public static String getIssueResolutionName(MutableIssue issue) {

        if (issue != null && issue.getResolutionObject() != null ) {
            return issue.getResolutionObject().getName();
        }
        return null;
    }


    /**
     * Looks up a resolution based on the name (or id) provided and return its id.
     * @param name the name of the resolution we look for
     * @return the ID of the resolution with the given name
     */
    public static String getIssueResolutionId(String name) {

        // Without this guard, a null name would simply match nothing; returning early skips the
        // constants lookup.
        if (name == null)
            return null;
        
        ConstantsManager cm = JiraManagers.getConstantsManager();
        Collection<Resolution> list = cm.getResolutionObjects();
        if (list != null) {
           // Names win over ids. A resolution named like another resolution's id is returned by
           // name.
           for (Resolution resol:list) {
               if (resol.getName().equals(name)) {
                   return resol.getId();
               }
           }
           for (Resolution resol:list) {
               if (resol.getId().equals(name)) {
                   return resol.getId();
               }
           }
        }
        return null;
    }

    /**
     * This method returns the resolution with the given name. If not found,
     * returns null
     * @param name the name of the resolution
     * @return Resolution object if found, null otherwise
     */
    public static Resolution getIssueResolutionByName(String name) {

        // Matches on the untranslated name only. Use getIssueResolutionById for ids.
        if (name == null)
            return null;

        ConstantsManager cm = JiraManagers.getConstantsManager();
        Collection<Resolution> resolutions = cm.getResolutionObjects();
        if (resolutions != null) {
            for (Resolution resolution:resolutions) {
                if (resolution.getName().equals(name)) {
                    return resolution;
                }
            }
        }
        return null;
    }

    /**
     * This method returns the resolution with the given ID. If not found,
     * returns null
     * @param id the id of the resolution
     * @return Resolution object if found, null otherwise
     */
    public static Resolution getIssueResolutionById(String id) {

        if (id == null)
            return null;

        ConstantsManager cm = JiraManagers.getConstantsManager();
        Collection<Resolution> resolutions = cm.getResolutionObjects();
        if (resolutions != null) {
            for (Resolution resolution:resolutions) {
                if (resolution.getId().equals(id)) {
                    return resolution;
                }
            }
        }
        return null;
    }

    /**
     * This method returns the priority with the given name. If not found,
     * returns null
     * @param name the name of the priority
     * @return Priority object if found, null otherwise
     */
    public static Priority getIssuePriorityByName(String name) {

        if (name == null)
            return null;

        ConstantsManager cm = JiraManagers.getConstantsManager();
        Collection<Priority> priorities = cm.getPriorityObjects();
        if (priorities != null) {
            for (Priority priority:priorities) {
                if (priority.getName().equals(name)) {
                    return priority;
                }
            }
        }
        return null;
    }

    /**
     * Return the issue type object by name (translated or not). If not found, returns null
     * @param name the name of the issue type
     * @return IssueType object if found, null otherwise
     */
    public static IssueType getIssueTypeByName(String name) {

        if (name == null)
            return null;

        ConstantsManager cm = JiraManagers.getConstantsManager();
        Collection<IssueType> issueTypes = cm.getAllIssueTypeObjects();
        if (issueTypes != null) {
            for (IssueType issueType:issueTypes) {
                // Each type is checked against its translated name and then its plain name. The
                // first type in collection order that matches either one is returned.
                if (name.equals(issueType.getNameTranslation()) || name.equals(issueType.getName())) {
                    return issueType;
                }
            }
        }
        return null;
    }

    /**
     * Returns the name of the security level of the current issue.
     * @param issue the current issue
     * @return the name of the security level, null if it cannot be retrieved
     */
    public static String getIssueSecurityLevelName(Issue issue) {

        // The issue must not be null; only its security level id is checked. An issue without a
        // level gives null.
        if (issue.getSecurityLevelId() != null ) {
            return JiraManagers.getIssueSecurityLevelManager().getIssueSecurityName(issue.getSecurityLevelId());
        }
        return null;
    }

    /**
     * Returns the id of the security level based on a level name (or id), within the issue's project.
     * @param name the name or the id of the security level
     * @param issue the current issue
     * @return the id of the security level matching the input <code>name</code>, null if it cannot be retrieved
     */
    public static Long getIssueSecurityLevelId(String name, MutableIssue issue) {
        // The issue must not be null, because its project is read unguarded. A project with no
        // security scheme has no levels, so the result is null.
        if (name == null)
            return null;

        List<IssueSecurityLevel> list = null;

        IssueSecuritySchemeManager issueSecuritySchemeManager = JiraManagers.getIssueSecuritySchemeManager();
        Project project = issue.getProjectObject();
        Scheme scheme = issueSecuritySchemeManager.getSchemeFor(project);
        if (scheme != null) {
            Long schemeId = scheme.getId();
            list = JiraManagers.getIssueSecurityLevelManager().getIssueSecurityLevels(schemeId);
        }

        if (list != null) {
           // Level names are tried first. Only then is the argument parsed as a numeric id, so
           // "10001" matches a level named "10001" before the level with id 10001.
           for (IssueSecurityLevel level:list) {
               if (level.getName().equals(name)) {
                   return level.getId();
               }
           }
           try {
               long levelId = Long.parseLong(name);
               for (IssueSecurityLevel level:list) {
                   // The comparison is done on unboxed values so the Long ids are compared by
                   // value, not by reference.
                   if (level.getId().longValue() == levelId) {
                       return level.getId();
                   }
               }
           }
           catch(NumberFormatException ignored) {
               // A non-numeric argument that matched no level name ends here with null.
               return null;
           }
        }
        return null;
    }

    /**
     * Same lookup as the issue overload, but the scheme comes straight from the given project.
     */
    public static Long getIssueSecurityLevelId(String name, Project projectObj) {
        if (name == null)
            return null;

        List<IssueSecurityLevel> list = null;

        IssueSecuritySchemeManager issueSecuritySchemeManager = JiraManagers.getIssueSecuritySchemeManager();
        Scheme scheme = issueSecuritySchemeManager.getSchemeFor(projectObj);
        if (scheme != null) {
            Long schemeId = scheme.getId();
            list = JiraManagers.getIssueSecurityLevelManager().getIssueSecurityLevels(schemeId);
        }

        if (list != null) {
           for (IssueSecurityLevel level:list) {
               if (level.getName().equals(name)) {
                   return level.getId();
               }
           }
           try {
               long levelId = Long.parseLong(name);
               for (IssueSecurityLevel level:list) {
                   if (level.getId().longValue() == levelId) {
                       return level.getId();
                   }
               }
           }
           catch(NumberFormatException ignored) {
               return null;
           }
        }
        return null;
    }


}
