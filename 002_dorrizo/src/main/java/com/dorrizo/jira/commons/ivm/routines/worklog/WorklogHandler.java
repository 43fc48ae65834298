package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogImpl;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.ivm.IssueVariable;
import com.dorrizo.jira.commons.ivm.SILIssue;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.VariableResolver;
import com.dorrizo.sil.lang.type.TimeInterval;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers shared by the worklog routines. Each operation writes the worklog through
 * WorklogManager. It then stores the new remaining estimate and time spent on the script's
 * SILIssue, so later script lines see them. Bad input is logged and the call returns; nothing is
 * thrown for it.
 */
class WorklogHandler
{
    private static final Log LOG = LogFactory.getLog( WorklogHandler.class );

    public enum AdjustmentType 
    {
        /** Reduce Remaining estimate by time spent on add (not below zero). On delete increase remaining by the worklog's time spent. */
        AUTO_ADJUST_ESTIMATE,
        /** Keeps old Estimate remaining */
        KEEP_OLD_ESTIMATE,
        /** Set Remaining to manual value */
        SET_NEW_ESTIMATE,
        /** Adjust remaining by the given value; on update remaining = remaining + old time spent - new time spent */
        ADJUST_BY_NEW_ESTIMATE
    }

    private WorklogHandler() 
    {
        // disallow instantiation of this class
    }


    /**
     * Returns without change if an input is null, the issue or user is not found, or no user is
     * logged in. The worklog author is userName, while the logged-in user performs the create.
     */
    public static void addWorklog(
            String issueKey, 
            String userName, 
            TimeInterval intv, 
            Calendar date, 
            String comment,
            AdjustmentType opt,
            long newEstimate,
            SILContext context )
    {

        if ( issueKey == null ) {
            String msg = "Issue key can not be empty";
            LOG.error( msg );
            return;
        }

        if ( userName == null ) {
            String msg = "User can not be empty";
            LOG.error( msg );
            return;
        }

        if ( !checkInput(intv, date, comment) )
            return;

        // Check if Issue exists
        MutableIssue issue = JiraManagers.getIssueManager().getIssueObject( issueKey );
        if (issue == null) {
            String msg = String.format( "Issue with key >>%s<< does not exist!", issueKey );
            LOG.error( msg );
            return;
        }

        // Check if user exists
        ApplicationUser user = UserHelper.toUserObject( userName );

        // If we didn't get a user with UserHelper, try getting
        // the user from the UserManager, which supports usernames.
        // If this fails too, return immediately.
        if (user == null) {
            user = JiraManagers.getUserManager().getUserByName( userName );
        }
        if ( user == null ) {
            String msg = String.format( "User with key or username >>%s<< does not exist!", userName );
            LOG.error( msg );
            return;
        }

        ApplicationUser currentUser = CurrentUserHelper.getLoggedInUser();
        if ( currentUser == null )
        {
            LOG.error( "No user is logged in!" );
            return;
        }

        // everything is ok. Add worklog
        WorklogManager wm = JiraManagers.getWorklogManager();
        // A null id makes this a new worklog. Time spent is stored in whole seconds, so 1500 ms
        // becomes 1 s.
        WorklogImpl wlog = new WorklogImpl(
                wm, 
                issue, 
                null, 
                user.getKey(), 
                comment, 
                date.getTime(), 
                null, 
                null, 
                intv.toMillis() / 1000L ); // !!! timespent must be in seconds

        // get IssueVariable, in order to get SILIssue object with current values
        VariableResolver vr = context.getVariableResolver();
        // The context must resolve the issue key to an IssueVariable. Anything else makes the cast
        // or the call throw.
        SILIssue silIssue = ((IssueVariable)vr.getVariable( issueKey )).getSilIssue();
        // Both totals are read before the worklog is created, so the calculations start from the
        // issue without this worklog.
        long remainingValue = silIssue.getFieldValue( "estimate" ).toIntervalValue().toMillis();
        long spentValue = silIssue.getFieldValue( "timeSpent" ).toIntervalValue().toMillis();

        // handle the given AdjustmentTyp/value for adjust
        long estimateL = calculateEstimate( remainingValue, opt, newEstimate, intv.toMillis() );

        // Uses the stored seconds times 1000, so the added time matches what the worklog holds.
        long spentL = calculateTimeSpent( ( wlog.getTimeSpent() * 1000L ), spentValue  );

        // create the worklog without dispatching an event
        wm.create( currentUser.getDirectoryUser(), wlog, estimateL / 1000L, false );

        // adjust SILIssue object with new values
        SILValue estimate = SILValueFactory.interval( estimateL );
        SILValue spent = SILValueFactory.interval( spentL );
        silIssue.setFieldValue( "estimate" , estimate );
        silIssue.setFieldValue( "timeSpent", spent );
    }


    /**
     * Keeps the author, created date and visibility of the existing worklog. The logged-in user
     * becomes the updater, and the update date is now.
     */
    public static void updateWorklog(
            long wlogID,
            TimeInterval intv,
            Calendar date,
            String comment,
            AdjustmentType opt,
            long newEstimate,
            SILContext context )

    {
        if ( !checkInput( intv, date, comment ) )
            return;

        WorklogManager wm = JiraManagers.getWorklogManager();
        Worklog wlog = wm.getById( wlogID );

        if (wlog == null) {
            String msg = String.format( "Worklog with id >>%d<<, does not exist!", wlogID );
            LOG.error( msg );
            return;
        }

        MutableIssue issue = (MutableIssue)wlog.getIssue();

        // check if a user is logged in
        JiraAuthenticationContext authenticationContext = JiraManagers.getJiraAuthenticationContext();
        ApplicationUser currentUser = authenticationContext.getUser();
        if ( currentUser == null )
        {
            LOG.error( "No user is logged in!" );
            return;
        }

        // get IssueVariable, in order to get SILIssue object with current values
        VariableResolver vr = context.getVariableResolver();
        SILIssue silIssue = ((IssueVariable)vr.getVariable( issue.getKey() )).getSilIssue();
        // Read before the update, so the old worklog's time is still part of these totals.
        long remainingValue = silIssue.getFieldValue( "estimate" ).toIntervalValue().toMillis();
        long spentValue = silIssue.getFieldValue( "timeSpent" ).toIntervalValue().toMillis();

        WorklogImpl newWorklog = new WorklogImpl(
                wm,
                wlog.getIssue(),
                wlogID,
                wlog.getAuthorKey(),
                comment,
                date.getTime(),
                wlog.getGroupLevel(),
                wlog.getRoleLevelId(),
                intv.toMillis() / 1000L, // !!! take care, timespent must be in SECONDS !!!
                currentUser.getKey(),
                wlog.getCreated(),
                Calendar.getInstance().getTime() ); // update date is now

        // calculate correct estimate
        long estimateL = calculateEstimateOnUpdate( remainingValue, opt, newEstimate,
        		wlog.getTimeSpent() * 1000L, newWorklog.getTimeSpent() * 1000L );

        // Only the difference is added. For example, 5h spent with the worklog changed from 2h to
        // 1h gives 4h.
        long spentL = calculateTimeSpent(
        		( newWorklog.getTimeSpent() - wlog.getTimeSpent() ) * 1000L, spentValue );

        // update without event dispatching
        wm.update( currentUser.getDirectoryUser(), newWorklog, estimateL / 1000L,
                false );

        // adjust SILIssue object with new values
        SILValue estimate = SILValueFactory.interval( estimateL );
        SILValue spent = SILValueFactory.interval( spentL );
        silIssue.setFieldValue( "estimate" , estimate );
        silIssue.setFieldValue( "timeSpent", spent );
    }


    /**
     * Here newEstimate is the amount to add for ADJUST_BY_NEW_ESTIMATE, or the value to set for
     * SET_NEW_ESTIMATE.
     */
    public static void deleteWorklog(
            long wlogID, 
            AdjustmentType opt,
            long newEstimate,
            SILContext context )
    {
        WorklogManager wm = JiraManagers.getWorklogManager();
        Worklog wlog = wm.getById( wlogID );

        if ( wlog == null ) {
            String msg = String.format( "Worklog with id >>%d<<, does not exist!", wlogID );
            LOG.error( msg );
            return;
        }

        // check if a user is logged in
        JiraAuthenticationContext authenticationContext = JiraManagers.getJiraAuthenticationContext();
        ApplicationUser currentUser = authenticationContext.getUser();
        if ( currentUser == null )
        {
            LOG.error( "No user is logged in!" );
            return;
        }

        MutableIssue issue = (MutableIssue)wlog.getIssue();

        // get IssueVariable, in order to get SILIssue object with current values
        VariableResolver vr = context.getVariableResolver();
        SILIssue silIssue = ((IssueVariable)vr.getVariable( issue.getKey() )).getSilIssue();
        long remainingValue = silIssue.getFieldValue( "estimate" ).toIntervalValue().toMillis();
        long spentValue = silIssue.getFieldValue( "timeSpent" ).toIntervalValue().toMillis();

        // calculate correct estimate and time spent
        long estimateL = calculateEstimateOnDelete(
                remainingValue, opt, wlog.getTimeSpent() * 1000L, newEstimate ); // !!! convert to milli seconds !!!

        // Seconds are converted to milliseconds to match spentValue.
        long spentL = calculateTimeSpentOnDelete( ( wlog.getTimeSpent() * 1000L ), spentValue );

        // delete the worklog
        wm.delete( currentUser.getDirectoryUser(), wlog, estimateL / 1000L, true ); // dispatch events

        // adjust SILIssue object with new values
        SILValue estimate = SILValueFactory.interval( estimateL );
        SILValue spent = SILValueFactory.interval( spentL );
        silIssue.setFieldValue( "estimate" , estimate );
        silIssue.setFieldValue( "timeSpent", spent );
    }

    /**
     * Rejects only a null or zero time spent, a null date and a null comment. An empty comment
     * passes.
     */
    private static boolean checkInput( TimeInterval intv, Calendar date, String comment )
    {
        if ( intv == null || intv.toMillis() == 0L )
        {
            String msg = String.format( "Time spent can not be empty or zero." );
            LOG.error( msg );
            return false;
        }

        // date must be set
        if ( date == null )
        {
            String msg = String.format( "Start date is empty." );
            LOG.error( msg );
            return false;
        }

        // comment must be set
        if ( comment == null )
        {
            String msg = String.format( "Comment is empty." );
            LOG.error( msg );
            return false;
        }

        return true;
    }
    
    /**
     * value is the manual estimate for SET_NEW_ESTIMATE and the amount to subtract for
     * ADJUST_BY_NEW_ESTIMATE. For example, 3h remaining with 5h spent under auto adjust gives 0,
     * not -2h.
     */
    private static long calculateEstimate( long estimate, AdjustmentType opt, long value, long spent )
    {
    	switch ( opt )
        {
            case AUTO_ADJUST_ESTIMATE :
            {
                return adjustNewEstimate( estimate - spent );
            }

            case KEEP_OLD_ESTIMATE :
            {
                // nothing to change
                return estimate;
            }

            case SET_NEW_ESTIMATE :
            {
                return adjustNewEstimate( value );
            }

            case ADJUST_BY_NEW_ESTIMATE :
            {
                return adjustNewEstimate( estimate - value );
            }
        }

    	// Reached only if AdjustmentType gains a constant without a case here.
    	return 0L;
    }

    private static long calculateEstimateOnDelete( long estimate, AdjustmentType opt, long spent, long newEstimate )
    {
        switch ( opt )
        {
            case AUTO_ADJUST_ESTIMATE :
            {
                // Deleting a 2h worklog with 1h remaining gives 3h.
                return adjustNewEstimate( estimate + spent );
            }

            case KEEP_OLD_ESTIMATE :
            {
                // nothing to change
                return estimate;
            }

            case SET_NEW_ESTIMATE :
            {
                return adjustNewEstimate( newEstimate );
            }

            case ADJUST_BY_NEW_ESTIMATE :
            {
                return adjustNewEstimate( estimate + newEstimate );
            }
        }
        
        return 0L;
    }

    /**
     * On update, both adjusting modes give back the old time and take the new. For example, 3h
     * remaining with a worklog changed from 1h to 2h gives 2h. With 30m remaining and a change
     * from 1h to 3h, the result is clamped to 0.
     */
    private static long calculateEstimateOnUpdate(
            long estimate,
            AdjustmentType opt,
            long value,
            long oldSpent,
            long newSpent )
    {
        switch ( opt )
        {
            case AUTO_ADJUST_ESTIMATE :
            case ADJUST_BY_NEW_ESTIMATE :
            {
                return adjustNewEstimate( estimate + oldSpent - newSpent );
            }

            case KEEP_OLD_ESTIMATE :
            {
                // nothing to change
                return estimate;
            }

            case SET_NEW_ESTIMATE :
            {
                return adjustNewEstimate( value );
            }
        }

        return 0L;
    }

    /**
     * Clamps the remaining estimate at 0, so the result is never negative.
     */
    private static long adjustNewEstimate( long newEstimate )
    {
    	return newEstimate > 0L ? newEstimate : 0L;
    }

    // Add current Time Spent of Issue (@param(issueTimeSpent)) with timeSpent of Worklog (@param(wlogTimeSpent))
    private static long calculateTimeSpent( long wlogTimeSpent, long issueTimeSpent )
    {
        // A negative issue total means no time spent yet, so the worklog's value becomes the
        // total.
        if ( issueTimeSpent < 0L ) // Issue has no Time Spent
            return wlogTimeSpent;
        else
            return ( issueTimeSpent + wlogTimeSpent );
    }

    // reduces Time Spent of Issue because a Worklog has been deleted
    private static long calculateTimeSpentOnDelete( long wlogTimeSpent, long issueTimeSpent )
    {
        // only reduce, when both time spent values are bigger than zero
        if ( issueTimeSpent <= 0L || wlogTimeSpent <= 0L )
            return issueTimeSpent;
        else
            return ( issueTimeSpent - wlogTimeSpent );
    }

}
