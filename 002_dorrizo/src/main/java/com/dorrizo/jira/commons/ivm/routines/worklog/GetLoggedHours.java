/*
 * Looks up one worklog by its numeric id and returns the time spent on it as an INTERVAL value.
 * The id arrives as a script number, is checked for NaN, is truncated to a long and is fetched
 * through the WorklogManager from JiraManagers. An empty id or an unknown worklog is logged and
 * answered with the no-argument interval from SILValueFactory, so the script gets a value instead
 * of an error.
 */
package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.dorrizo.common.util.MutableLong;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetLoggedHours extends AbstractRoutine<MutableLong>
{
	private static SILType[] types = { TypeInst.NUMBER };
	private static final SILType<MutableLong> RET_TYPE = TypeInst.INTERVAL;
	private static final Log LOG = LogFactory.getLog( GetLoggedHours.class );

	/**
	 * constructor.
	 *
	 * @param name Routine name
	 */
	public GetLoggedHours( String name )
	{
		super( name , types , false );
	}

	@Override
	public SILType<MutableLong> getReturnType()
	{
		return RET_TYPE;
	}

	@Override
	protected SILValue<MutableLong> executeRoutine( SILContext ctx , List<SILValue> params )
	{
		double wlogidParam = params.get( 0 ).toDoubleValue();

		// A NaN cast to long becomes 0 and would be looked up as id 0, so it is caught first.
		if ( Double.isNaN( wlogidParam ) )
		{
			LOG.error( String.format( "Worklog id can not be empty" ) );
			return SILValueFactory.interval();
		}

		// The cast drops any fraction toward zero, so 12.7 becomes worklog 12.
		long wlogID = (long) wlogidParam;

		WorklogManager wm = JiraManagers.getWorklogManager();
		Worklog wlog = wm.getById( wlogID );
		if ( wlog == null )
		{
			LOG.error( String.format( "Worklog with id >>%d<< does not exist!" , wlogID ) );
			return SILValueFactory.interval();
		}

		// Jira stores time spent in seconds, and multiplying by 1000 gives milliseconds, so 5400
		// seconds (1.5 hours) becomes 5,400,000. The result is an interval, not a count of hours.
		return SILValueFactory.interval( wlog.getTimeSpent().longValue() * 1000L );
	}

	@Override
	public String getParams()
	{
		return "(worklog)";
	}

}
