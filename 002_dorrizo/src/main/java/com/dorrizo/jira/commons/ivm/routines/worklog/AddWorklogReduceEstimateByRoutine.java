/*
 * Exposes a script routine that logs work on an issue and passes a caller-given interval to the
 * worklog handling in ADJUST_BY_NEW_ESTIMATE mode. It takes the five arguments of the other
 * add-worklog routines plus a sixth interval, converts that interval to milliseconds and calls
 * WorklogHandler.addWorklog. When the sixth argument yields no interval, it only logs an error. In
 * both cases it returns the same STRING value, so a script cannot tell from the result whether
 * work was logged.
 */
package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TimeInterval;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddWorklogReduceEstimateByRoutine extends AbstractRoutine<MutableString>
{
	private static final Log LOG = LogFactory.getLog( AddWorklogReduceEstimateByRoutine.class );
	
	/**
	 * Six arguments. Index 5 is the interval that getParams shows as reduceBY.
	 */
	private static SILType[] types =
		{ TypeInst.STRING , TypeInst.STRING , TypeInst.INTERVAL , TypeInst.DATE , TypeInst.STRING , TypeInst.INTERVAL };

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            routine name
	 */
	public AddWorklogReduceEstimateByRoutine( final String name )
	{
		super( name , types , false );
	}

	/**
	 * get return type.
	 * 
	 * @return SILType instance.
	 */
	public SILType<MutableString> getReturnType()
	{
		return TypeInst.STRING;
	}

	/**
	 * execute.
	 * 
	 * @param ctx
	 *            context
	 * @param params
	 *            routine parameter
	 * 
	 * @return return value
	 */
	protected SILValue<MutableString> executeRoutine( final SILContext ctx , final List<SILValue> params )
	{
		String issueKey = params.get( 0 ).toStringValue();
		String userName = params.get( 1 ).toStringValue();
		TimeInterval intv = params.get( 2 ).toIntervalValue();
		Calendar date = params.get( 3 ).toDateValue();
		String comment = params.get( 4 ).toStringValue();
		TimeInterval newEstimate = params.get( 5 ).toIntervalValue();

		// A null interval has no toMillis, so the add is skipped rather than failing, and no
		// worklog is written.
		if ( newEstimate == null )
		{
			final String msg = String.format( "Value for new Estimate is empty" );
			LOG.error( msg );
		} else
		{
			// The amount is passed in milliseconds, so an interval of 2 hours arrives as
			// 7,200,000.
			WorklogHandler.addWorklog( issueKey , userName , intv , date , comment , WorklogHandler.AdjustmentType.ADJUST_BY_NEW_ESTIMATE , newEstimate.toMillis() , ctx );
		}

		return SILValueFactory.string();
	}

	@Override
	public String getParams()
	{
		return "(issue, user, interval, startDate, comment, reduceBY)";
	}

}
