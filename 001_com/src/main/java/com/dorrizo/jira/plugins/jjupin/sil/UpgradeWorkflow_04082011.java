/*
 * Rewrites workflow descriptors whose class.name still names the old SIL package so that they
 * point to the current SilCondition, SilPostFunction and SilValidator classes. doUpgrade hands an
 * anonymous visitor to SilProgramsHelper.visit. The visitor keeps one mustSave flag: visitStarts
 * resets it, any visit that rewrites an argument in place sets it, and visitEnds reads it to
 * decide whether to save. The code therefore relies on those callbacks coming per workflow in that
 * order.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntryVisitor;
import com.dorrizo.jira.plugins.jjupin.utils.SilProgramsHelper;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Upgrade/migration routine for workflow.
 *
 * Changes:
 * moved from com.dorrizo.jira.plugins.sil.Sil*
 * to com.dorrizo.jira.plugins.jjupin.sil.Sil*
 */
class UpgradeWorkflow_04082011 {

    private final static Log LOG = LogFactory.getLog(UpgradeWorkflow_04082011.class);

    void doUpgrade() {
        SilProgramsHelper.visit(new SilEntryVisitor() {

            // The field is shared by all callbacks of this visitor; it only reflects the current
            // workflow because visitStarts clears it.
            boolean mustSave = false;

            @Override
            public void visitStarts(JiraWorkflow wf) {
                mustSave = false;
            }

            @Override
            public void visit(JiraWorkflow wf, final ActionDescriptor ad, ConditionDescriptor cd) {
                Map<String, String> args = cd.getArgs();

                String clzName = args.get("class.name");
                if (clzName != null && "com.dorrizo.jira.plugins.sil.SilCondition".equals(clzName)) {
                    LOG.info(String.format("Upgrading condition %s ", cd.getName()));
                    // The args map is changed in place; nothing is persisted until visitEnds saves
                    // the workflow.
                    args.put("class.name", SilCondition.class.getName());
                    mustSave = true;
                }
            }

            @Override
            public void visit(JiraWorkflow wf, final ActionDescriptor ad, FunctionDescriptor fd) {
                Map<String, String> args = fd.getArgs();

                String clzName = args.get("class.name");
                if (clzName != null && "com.dorrizo.jira.plugins.sil.SilPostFunction".equals(clzName)) {
                    LOG.info(String.format("Upgrading postfunction %s ", fd.getName()));
                    args.put("class.name", SilPostFunction.class.getName());
                    mustSave = true;
                }
            }

            @Override
            public void visit(JiraWorkflow wf, final ActionDescriptor ad, ValidatorDescriptor vd) {
                Map<String, String> args = vd.getArgs();

                String clzName = args.get("class.name");
                if (clzName != null && "com.dorrizo.jira.plugins.sil.SilValidator".equals(clzName)) {
                    LOG.info(String.format("Upgrading validator %s ", vd.getId()));
                    args.put("class.name", SilValidator.class.getName());
                    mustSave = true;
                }
            }

            @Override
            public void visitEnds(JiraWorkflow wf) {
                if (mustSave) {
                    // System workflows are only logged and never saved, so their old class names
                    // stay as they are.
                    if (wf.isSystemWorkflow()) {
                        LOG.warn(String.format(
                                "You edited a SYSTEM WORKFLOW! This cannot be changed automatically! [%s]",
                                wf.getName()));
                        return;
                    }

                    WorkflowManager wfMgr = JiraManagers.getWorkflowManager();
                    LOG.info(String.format("Upgrading workflow %s", wf.getName()));
                    // The workflow is saved through WorkflowManager without writing an audit
                    // entry.
                    wfMgr.saveWorkflowWithoutAudit(wf);
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Workflow %s does not need upgrade.", wf.getName()));
                    }
                }
            }
        });
    }
}
