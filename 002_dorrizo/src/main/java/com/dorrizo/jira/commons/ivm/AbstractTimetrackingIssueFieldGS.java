/*
 * Base for time-tracking setters that record each change in the issue's modified-fields map under
 * "timetracking". setJiraValue captures the estimates before the change and lets the subclass
 * apply the value through doSetJiraValue. It then reads the estimates back and stores the old and
 * new pair as TimeTrackingValue snapshots built by createTimeTrackingValue. Values are Long
 * intervals converted through IssueFields.INTERVAL_DESCRIPTOR.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.TimeTrackingSystemField;
import com.dorrizo.common.util.MutableLong;

public abstract class AbstractTimetrackingIssueFieldGS extends AbstractStaticIssueFieldGS<Long, MutableLong>
{
	public AbstractTimetrackingIssueFieldGS()
	{
		super(IssueFields.INTERVAL_DESCRIPTOR);
	}
	
	@Override
	public void setJiraValue(MutableIssue issue, Long value)
	{
		ModifiedValue modifiedValue = issue.getModifiedFields().get("timetracking");
		
		Long oldOriginalEstimate = null;
		Long oldEstimate = null;
		
		// Keep the estimates from before the first modification as the old value
		if (modifiedValue != null)
		{
			Object oldValue = modifiedValue.getOldValue();
			
			// A TimeTrackingValue left by an earlier call already holds the pre-change estimates.
			// For example, over an original 1h, setting 2h and then 3h records 1h→3h, not 2h→3h.
			if (oldValue instanceof TimeTrackingSystemField.TimeTrackingValue)
			{
				TimeTrackingSystemField.TimeTrackingValue oldTtv = (TimeTrackingSystemField.TimeTrackingValue)oldValue;
				
				oldOriginalEstimate = oldTtv.getOriginalEstimate();
				oldEstimate = oldTtv.getEstimate();
			}
			else if (oldValue instanceof Long)
			{
				oldOriginalEstimate = issue.getOriginalEstimate();
				oldEstimate = issue.getEstimate();
			}
		}
		else
		{
			oldOriginalEstimate = issue.getOriginalEstimate();
			oldEstimate = issue.getEstimate();
		}
		
		// This must run after the old estimates are read, since it changes them on the issue.
		doSetJiraValue(issue, value);
		
		Long newEstimate = issue.getEstimate();
		Long newOriginalEstimate = issue.getOriginalEstimate();
		
		// Replaces any earlier entry for the key, so at most one old/new pair is tracked for time
		// tracking.
		issue.getModifiedFields().put("timetracking", new ModifiedValue(
            createTimeTrackingValue(oldOriginalEstimate, oldEstimate), createTimeTrackingValue(newOriginalEstimate, newEstimate)));
	}
	
	/**
	 * Writes the value to the issue. The estimates read back afterwards reflect whatever this
	 * changes.
	 */
	protected abstract void doSetJiraValue(MutableIssue issue, Long value);

	/**
	 * Builds a fixed snapshot in which remaining estimate and estimate are the same value. Log
	 * work is reported as active, legacy mode and create-issue as off, and the target subfield and
	 * all display strings are null.
	 */
	public static TimeTrackingSystemField.TimeTrackingValue createTimeTrackingValue(final Long originalEstimate, final Long estimate)
	{
        return new TimeTrackingSystemField.TimeTrackingValue()
        {
            public boolean isInLegacyMode()
            {
                return false;
            }
            public boolean isCreateIssue()
            {
                return false;
            }
            public boolean isLogWorkActivated()
            {
                return true;
            }
            public String getTargetSubField()
            {
                return null;
            }
            @Override
            public Long getOriginalEstimate()
            {
                return originalEstimate;
            }
            public Long getRemainingEstimate()
            {
                return estimate;
            }

            @Override
            public Long getEstimate()
            {
                return estimate;
            }

            public String getEstimateDisplayValue()
            {
                return null;
            }

            public String getOriginalEstimateDisplayValue()
            {
                return null;
            }

            public String getRemainingEstimateDisplayValue()
            {
                return null;
            }
        };
    }
}
