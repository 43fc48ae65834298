/*
 * Returns the comment text of a worklog, given its numeric id, as a script STRING. The id passes a
 * NaN check, is cast to a long and is fetched through the WorklogManager. A missing id or an
 * unknown worklog is logged as an error and yields the no-argument string from SILValueFactory,
 * which is the same value returned for both failures.
 */
package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.dorrizo.common.util.MutableString;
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

public class GetWorklogComment extends AbstractRoutine<MutableString>
{
	private static SILType[] types = { TypeInst.NUMBER };
	private static final SILType<MutableString> RET_TYPE = TypeInst.STRING;
	private static final Log LOG = LogFactory.getLog( GetWorklogComment.class );

	/**
	 * constructor.
	 *
	 * @param name Routine name
	 */
	public GetWorklogComment( String name )
	{
		super( name , types , false );
	}

	@Override
	public SILType<MutableString> getReturnType()
	{
		return RET_TYPE;
	}

	@Override
	protected SILValue<MutableString> executeRoutine( SILContext ctx , List<SILValue> params )
	{

		double wlogidParam = params.get( 0 ).toDoubleValue();

		// A NaN id must stop here, because the cast below would silently turn it into id 0.
		if ( Double.isNaN( wlogidParam ) )
		{
			LOG.error( String.format( "Worklog id can not be empty" ) );
			return SILValueFactory.string();
		}

		// Any fractional part is discarded, so 7.5 becomes worklog 7.
		long wlogID = (long) wlogidParam;

		WorklogManager wm = JiraManagers.getWorklogManager();
		Worklog wlog = wm.getById( wlogID );
		// A null worklog means no entry has this id, so the routine returns before reading the
		// comment.
		if ( wlog == null )
		{
			LOG.error( String.format( "Worklog with id >>%d<< does not exist!" , wlogID ) );
			return SILValueFactory.string();
		}

		// The worklog's comment is passed to the factory as it comes from Jira.
		return SILValueFactory.string( wlog.getComment() );
	}

	@Override
	public String getParams()
	{
		return "(worklog)";
	}

}
