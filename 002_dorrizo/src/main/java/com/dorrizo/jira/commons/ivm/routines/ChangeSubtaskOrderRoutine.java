/*
 * Implements a SIL routine that moves a sub-task to a new zero-based position among its parent's
 * sub-tasks. executeRoutine checks the issue, clamps the requested position with validateSequence,
 * finds the current position with getCurrentSequence, and passes both to the sub-task manager.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChangeSubtaskOrderRoutine extends AbstractRoutine<MutableBoolean> {
    private static final Log LOG = LogFactory.getLog(ChangeSubtaskOrderRoutine.class);    
    /**
     * Exactly two arguments: the sub-task key and the target position.
     */
    private static SILType[] types = {TypeInst.STRING, TypeInst.NUMBER};

    public ChangeSubtaskOrderRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {

        String issueKey = StringUtils.trim(params.get(0).toStringValue());
        // The position is truncated to a whole number, so 2.9 becomes 2.
        long sequence = (long) params.get(1).toDoubleValue();
        
        MutableIssue subTask = JiraManagers.getIssueManager().getIssueObject(issueKey);
        // An unknown key or an issue that is not a sub-task returns false without moving anything.
        if (!validateIssues(subTask, issueKey)) {
            return SILValueFactory.bool(false);
        }

        
        Issue parentIssue = subTask.getParentObject();
        sequence = validateSequence(sequence, parentIssue);

        long currentSequence = getCurrentSequence(subTask);

        // The move goes from the current index to the clamped one; true is returned whenever this
        // point is reached.
        JiraManagers.getSubTaskManager().moveSubTask(
                parentIssue,
                currentSequence,
                sequence);
        return SILValueFactory.bool(true);
    }


    private boolean validateIssues(MutableIssue issue, String issueKey) {
        if (issue == null) {
            String msg = String.format("Invalid issue >>%s<<.", issueKey);
            LOG.error(msg);
            return false;
        }
        if (!issue.isSubTask()) {
            String msg = String.format("Issue >>%s<< is not sub-task.", issue.getKey());
            LOG.error(msg);
            return false;
        }
        return true;
    }

    /**
     * Clamps the position into the range 0 to count-1: with three sub-tasks, -4 becomes 0, 5
     * becomes 2, and 1 stays 1.
     */
    private long validateSequence(long sequence, Issue issue) {        
        long noSubTasks = JiraManagers.getSubTaskManager().getSubTaskObjects(issue).size();
        if (sequence < 0) {
            LOG.warn("Sequence < 0. Returning the first position.");
            return 0;
        }
        // positions are zero-based, so the last valid one is noSubTasks - 1
        if (sequence >= noSubTasks) {
            LOG.warn("Sequence > number of subtasks. Returning the last position.");
            return --noSubTasks;
        }
        return sequence;
    }

    /**
     * Returns the sub-task's index in the order the sub-task manager lists the parent's sub-tasks,
     * matched by equals, or -1 with a warning when it is not among them.
     */
    private long getCurrentSequence(Issue subtask) {        
        Collection<Issue> issues = JiraManagers.getSubTaskManager().getSubTaskObjects(subtask.getParentObject());
        long i = 0;
        for (Issue issue : issues) {
            if (issue.equals(subtask)) {
                return i;
            }
            i++;
        }
        String msg = String.format("Subtask sequence was not found for subtask >>%s<<.", subtask.getKey());
        LOG.warn(msg);
        return -1;
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }

    @Override
    public String getParams() {
        return "(subtaskKey, position)";
    }


}
