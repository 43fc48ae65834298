/*
 * Implements the gadget script service on top of two persistence objects, one for script
 * descriptors and one for security rules. Every add, update and delete calls checkIfAdmin first.
 * get applies checkUserPrivileges to any descriptor it finds, and run goes through get, so the
 * same check guards execution. getAllScripts migrates old scripts into rules, gathers the rules
 * visible to the caller and maps them back to descriptors filtered by plugin. Denials and failures
 * surface as RunGadgetSilScriptException with a Motivation code.
 */
package com.dorrizo.jira.plugins.commons.gadget.services;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.user.GroupHelper;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.jira.plugins.commons.gadget.services.ofbiz.RunGadgetSecurityOfbizImpl;
import com.dorrizo.jira.plugins.commons.gadget.services.ofbiz.RunGadgetSilScriptOfbizImpl;
import com.dorrizo.sil.lang.ArrayInputParameters;
import com.dorrizo.sil.lang.SILScriptParameters;
import com.dorrizo.sil.lang.sources.SILFileSource;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunGadgetSilScriptServiceImpl implements RunGadgetSilScriptService {
    private static final Log LOG = LogFactory.getLog(RunGadgetSilScriptServiceImpl.class);

    private RunGadgetSilScriptOfbizImpl impl = new RunGadgetSilScriptOfbizImpl(null);
    private RunGadgetSecurityOfbizImpl implSec = new RunGadgetSecurityOfbizImpl(null);

    @Override
    public DBSilDescriptor add(DBSilDescriptor rscr) {
        checkIfAdmin();
        return impl.insert(rscr);
    }

    @Override
    public DBSecurityDescriptor addRules(DBSecurityDescriptor rule) {
        checkIfAdmin();
        return implSec.insert(rule);
    }

    @Override
    public void update(DBSilDescriptor rscr) {
        checkIfAdmin();
        impl.update(rscr);
    }

    @Override
    public void updateOldRules(DBSilDescriptor rscr) {
        checkIfAdmin();
        impl.updateOldRules(rscr);
    }

    @Override
    public void delete(long id) {
        checkIfAdmin();
        impl.delete(id);
    }

    @Override
    public void deleteRules(long id) {
        checkIfAdmin();
        implSec.deleteByScriptId(id);
    }

    @Override
    public void deleteRule(long id) {
        checkIfAdmin();
        implSec.delete(id);
    }

    @Override
    public DBSilDescriptor get(long id) {
        // An unknown id returns null without any privilege check. A found descriptor is returned
        // only if checkUserPrivileges does not throw.
        DBSilDescriptor ret = impl.getById(id);

        //check if user have privileges
        if(ret!=null)
            checkUserPrivileges(ret);

        return ret;
    }

    @Override
    public Set<DBSilDescriptor> getByExecPath(String path) {
        Set<DBSilDescriptor> res = impl.getByExecPath(path);
        // A null lookup result becomes an empty set, so callers can iterate the result without a
        // null check.
        if (res == null) {
            return new TreeSet<DBSilDescriptor>();
        }
        return res;
    }

    @Override
    public Set<DBSilDescriptor> getByConfigPath(String path) {
        Set<DBSilDescriptor> res = impl.getByConfigPath(path);
        if (res == null) {
            return new TreeSet<DBSilDescriptor>();
        }
        return res;
    }

    @Override
    public String[] run(long id, String[] args) {
        // Wraps the raw strings as ArrayInputParameters and delegates, so both overloads share the
        // same lookup and access check.
        return run(id, new ArrayInputParameters(args));
    }

    @Override
    public String[] run(long id, SILScriptParameters args) {
        // Because this goes through get, a caller without access gets NOT_ALLOWED here, and an
        // unknown id falls into the NOTHING_TO_RUN branch.
        DBSilDescriptor rss = get(id);
        if(rss!=null) {
            UnifiedSilRunner runner = new UnifiedSilRunner(JiraEnvUtils.getActualSilHome(), false);
            // The run label combines name and id: a script named Report with id 7 runs as
            // "-Run:Report (7)". The script is read from its exec path using the configured SIL
            // charset.
            runner.interpret(null, String.format("-Run:%s (%d)",rss.getName(),rss.getId()),
                    new SILFileSource(new File(rss.getExecScriptPath()), SILGeneralConfiguration.getCharset()),
                            args, null);

            return runner.getResultsAsStrings();
        } else {
            String msg = String.format("Nothing to run for id = %d", id);
            LOG.error(msg);
            throw new RunGadgetSilScriptException(RunGadgetSilScriptException.Motivation.NOTHING_TO_RUN, msg);
        }
    }

    @Override
    public Set<DBSilDescriptor> getAllScripts(String plugin) {
        // migrate old scripts which don't have any rules yet
        for(DBSilDescriptor oldScript:impl.getOldScripts()) {
            if(getRules(oldScript.getId()).isEmpty()) {
                updateOldRules(oldScript);
                update(oldScript);
            }
        }

        // The visible rules are read between the two migration passes, so this set can reflect
        // only the first pass.
        Set<DBSecurityDescriptor> rules = getAllScriptsRules();
        Set<DBSilDescriptor> scripts = new HashSet<DBSilDescriptor>();

        for(DBSilDescriptor oldScript:impl.getOldScripts()) {
            // An old script whose own user or group field is non-empty goes through the same
            // migration again, whether or not rules already exist for it.
            if(!oldScript.getUser().equals("") || !oldScript.getGroup().equals("")) {
                updateOldRules(oldScript);
                update(oldScript);
            }
        }

        for(DBSecurityDescriptor rule:rules) {
            long scriptId = rule.getScriptId();
            DBSilDescriptor script = impl.getById(scriptId);

            // fetch only desired type of script ("" or null)
            if((!plugin.equals(script.getPlugin()))&&(!(plugin.equals("") && script.getPlugin()==null)))
                continue;

            scripts.add(script);
        }

        return scripts;
    }

    @Override
    public Set<DBSecurityDescriptor> getAllScriptsRules() {
        // Administrators see every rule. Everyone else gets the public rules plus, when logged in,
        // the rules from getUserScripts.
        if(CurrentUserHelper.isUserAdministrator())
            return implSec.getAllScripts();

        //add public
        Set<DBSecurityDescriptor> ret = implSec.getPublicScripts();

        //add the scripts available to the logged in user
        String user = CurrentUserHelper.getLoggedInUserName();
        // An anonymous caller, whose user name is null, sees only public rules.
        if(user!=null)
            ret.addAll(getUserScripts(user));

        return ret;
    }

    @Override
    public Set<DBSecurityDescriptor> getRules(long scriptid) {
        return implSec.getByScriptId(scriptid);
    }

    @Override
    public SILValue[] executeParamsScript(File script) {
        // Any exception from the runner is wrapped as GENERAL with the original kept as cause.
        // When that exception has a cause of its own, the cause's message is appended, giving
        // "Error executing parameters script : <cause message>".
        try {
            UnifiedSilRunner runner = new UnifiedSilRunner(JiraEnvUtils.getActualSilHome(), false);
            runner.interpret(null, String.format("-Run param script:%s",script.getName()), script,null);
            return runner.getResults();
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder("Error executing parameters script");
            if(e.getCause()!=null)
                sb.append(" : ").append(e.getCause().getMessage());
            throw new RunGadgetSilScriptException(RunGadgetSilScriptException.Motivation.GENERAL, sb.toString(),e);
        }
    }

    /**
     * Returns normally when the caller may use the script and throws NOT_ALLOWED otherwise.
     * Administrators pass at once. Otherwise a rule counts if its user equals the logged-in name,
     * if its group is one of the user's groups, or if its project and role match a project and
     * role the user belongs to. A single matching rule is enough.
     */
    private void checkUserPrivileges(DBSilDescriptor r) {

        if(CurrentUserHelper.isUserAdministrator())
            return;

        RunGadgetSecurityOfbizImpl rgsec = new RunGadgetSecurityOfbizImpl(null);
        Set<DBSecurityDescriptor> rules = rgsec.getByScriptId(r.getId());
        Set<DBSecurityDescriptor> allowedRules = new HashSet<DBSecurityDescriptor>();

        for(DBSecurityDescriptor rule:rules) {
            String user = StringUtils.trim(rule.getUser());
            String group = StringUtils.trim(rule.getGroup());
            String project = StringUtils.trim(rule.getProject());
            String role = StringUtils.trim(rule.getRole());
            // a rule without any restriction makes the script public
            if(user==null && group==null && project == null && role == null)
                return;

            if(user!=null && user.equals(CurrentUserHelper.getLoggedInUserName()))
                allowedRules.add(rule);

            if(group!=null) {
                for(Group g:GroupHelper.getUserGroups(CurrentUserHelper.getLoggedInUser())) {
                    if(group.equals(g.getName()))
                        allowedRules.add(rule);
                }
            }

            // Project and role must both be set. For example, project "P" with role "Dev" matches
            // only if the user holds Dev in a project named P. A rule with a project but no role
            // grants nothing here.
            if(project != null && role != null) {
                for(Project p:JiraManagers.getProjectManager().getProjectObjects()) {
                    if(project.equals(p.getName())) {
                        for(ProjectRole pr:JiraManagers.getProjectRoleManager().getProjectRoles()) {
                            if(role.equals(pr.getName()) && JiraManagers.getProjectRoleManager().isUserInProjectRole(CurrentUserHelper.getLoggedInUser(), pr, p)) {
                                allowedRules.add(rule);
                            }
                        }
                    }
                }
            }
        }

        // An unrestricted rule would already have returned inside the loop, so here any matched
        // rule grants access and none means denial.
        if(allowedRules.size()>0)
            return;

        String msg = String.format("Current user (%s) is not allowed to run script (%s)",
            CurrentUserHelper.getLoggedInUserName(),r.getName());
        LOG.error(msg);
        throw new RunGadgetSilScriptException(RunGadgetSilScriptException.Motivation.NOT_ALLOWED, msg);
    }

    private void checkIfAdmin() {
        // This guard runs before every mutating operation and uses the same NOT_ALLOWED motivation
        // as the privilege check.
        if(!CurrentUserHelper.isUserAdministrator()) {
            String msg = String.format("Current user (%s) is not allowed to execute operation.",CurrentUserHelper.getLoggedInUserName());
            LOG.error(msg);
            throw new RunGadgetSilScriptException(RunGadgetSilScriptException.Motivation.NOT_ALLOWED, msg);
        }
    }

    //return all scripts where myself (this user) is allowed
    public Set<DBSecurityDescriptor> getUserScripts(String user) {

        // personal scripts
        Set<DBSecurityDescriptor> ret = implSec.getPersonalScripts(user);

        //group scripts
        Set<Group> grps = GroupHelper.getUserGroups(UserHelper.toUserObject(user));
        // A null group set only skips the group rules; the personal rules already gathered are
        // kept.
        if(grps!=null) {
            for(Group g:grps) {
                ret.addAll(implSec.getGroupScripts(g.getName()));
            }
        }

        // get user object to use in project role method
        ApplicationUser appUser = UserHelper.toUserObject(user);

        //get projectroleManager :)
        ProjectRoleManager projectRoleManager = JiraManagers.getProjectRoleManager();

        //get all scripts -> will be in process of filtering
        Set<DBSecurityDescriptor> allScripts = implSec.getAllScripts();

        // The project-role pass scans every stored rule, not only those already gathered, and
        // treats each rule's project and role names as a candidate pair.
        if(allScripts!=null) {

            //check using allScripts table
            for(int i = 0; i < allScripts.size(); i++) {

                //get the desired script
                DBSecurityDescriptor securityDescriptor = (DBSecurityDescriptor)allScripts.toArray()[i];

                //try to recover the project associated to this one.
                Project scriptsProject = JiraManagers.getProjectManager().getProjectObjByName(securityDescriptor.getProject());

                // no project found for this rule - continue;
                if(scriptsProject == null) {
                    continue;
                }

                //try to recover the role associated to this one
                ProjectRole scriptsProjectRole = projectRoleManager.getProjectRole(securityDescriptor.getRole());

                // no project role found for this rule - continue;
                if(scriptsProjectRole == null) {
                    continue;
                }

                // if current user is not associated to this project role -> continue
                if(!projectRoleManager.isUserInProjectRole(appUser, scriptsProjectRole, scriptsProject)) {
                    continue;
                }

                //if we are here -> user is in the project role of this project
                //lets get the script db rules
                Set<DBSecurityDescriptor> projectScripts = new TreeSet<DBSecurityDescriptor>();
                // For a pair such as (P, Dev) where the user holds Dev in P, the result keeps the
                // rules listed for project P that the role set for Dev also contains. Both are
                // TreeSets, so that containment follows the TreeSet ordering.
                projectScripts.addAll(implSec.getProjectScripts(scriptsProject.getName()));

                //get the project role based scrips
                Set<DBSecurityDescriptor> projectRoleScripts = new TreeSet<DBSecurityDescriptor>();
                projectRoleScripts.addAll(implSec.getProjectRoleScripts(scriptsProjectRole.getName()));

                //set theory: A & B (intersection of sets). retainAll() does this.
                projectScripts.retainAll(projectRoleScripts);

                //user attached to project and project role and the described script can run on that
                ret.addAll(projectScripts);
            }
        }
        // The result is the union of personal, group and project-role rules. A rule reached
        // through several of these paths is held once, as in any set.
        return ret;
    }
}
