/*
 * Returns the key of the user who last updated a worklog, given its numeric id, as a script
 * STRING. The id goes through a NaN check, a cast to long and a WorklogManager lookup. An empty id
 * or an unknown worklog is logged and answered with the no-argument string from SILValueFactory.
 * It mirrors the author routine but reads the update author field.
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

public class GetWorklogUpdateAuthor extends AbstractRoutine<MutableString>
{
	private static final Log LOG = LogFactory.getLog( GetWorklogUpdateAuthor.class );
	private static SILType[] types = { TypeInst.NUMBER };
	private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            routine name
	 */
	public GetWorklogUpdateAuthor( String name )
	{
		super( name , types , false );
	}

	public SILType<MutableString> getReturnType()
	{
		return RETURN_TYPE;
	}

	@Override
	protected SILValue<MutableString> executeRoutine( SILContext ctx , List<SILValue> params )
	{

		double wlogIDParam = params.get( 0 ).toDoubleValue();
		// NaN has to be stopped here, because casting it would give 0 and look up worklog 0.
		if ( Double.isNaN( wlogIDParam ) )
		{
			LOG.error( "Worklog id can not be empty" );
			return SILValueFactory.string();
		}

		// The cast truncates toward zero, so 99.6 becomes worklog 99.
		long wlogID = (long) wlogIDParam;
		WorklogManager wm = JiraManagers.getWorklogManager();
		Worklog wlog = wm.getById( wlogID );
		// Null means no worklog has this id, and the error message shows the truncated id that was
		// searched.
		if ( wlog == null )
		{
			LOG.error( String.format( "Worklog with id >>%d<< does not exist!" , wlogID ) );
			return SILValueFactory.string();
		}

		// Returns the update author's user key, which is the creator's key if the entry was never
		// edited by someone else.
		return SILValueFactory.string( wlog.getUpdateAuthorKey() );
	}

	@Override
	public String getParams()
	{
		return "(worklog)";
	}

}
