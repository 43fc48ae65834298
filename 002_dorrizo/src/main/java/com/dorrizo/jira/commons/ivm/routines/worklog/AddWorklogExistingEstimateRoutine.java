/*
 * Exposes a script routine that logs work on an issue while leaving its remaining estimate as it
 * was. It reads the same five arguments as the auto-adjust routine and calls
 * WorklogHandler.addWorklog in KEEP_OLD_ESTIMATE mode. It returns the same STRING value on every
 * call.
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

public class AddWorklogExistingEstimateRoutine extends AbstractRoutine<MutableString>
{

	/**
	 * Argument signature by position: issue key, user name, time spent, start date and comment.
	 * Indices 0 to 4 in executeRoutine and the text from getParams follow this order.
	 */
	private static SILType[] types = { TypeInst.STRING , TypeInst.STRING , TypeInst.INTERVAL , TypeInst.DATE , TypeInst.STRING };

	/**
	 * constructor.
	 *
	 * @param name routine name
	 */
	public AddWorklogExistingEstimateRoutine( String name )
	{
		super( name , types , false );
	}

	/**
	 * get return type.
	 *
	 * @return SILType instance.
	 */
	@Override
	public SILType<MutableString> getReturnType()
	{
		return TypeInst.STRING;
	}

	/**
	 * execute.
	 *
	 * @param ctx context
	 * @param params routine parameter
	 * @return return value
	 */
	@Override
	protected SILValue<MutableString> executeRoutine( SILContext ctx , List<SILValue> params )
	{
		String issueKey  = params.get( 0 ).toStringValue();
		String userName  = params.get( 1 ).toStringValue();
		TimeInterval intv = params.get( 2 ).toIntervalValue();
		Calendar date = params.get( 3 ).toDateValue();
		String comment = params.get( 4 ).toStringValue();

		// The 0L estimate amount is passed only to fill the argument, because this mode supplies
		// no new estimate.
		WorklogHandler.addWorklog( issueKey , userName , intv , date , comment , WorklogHandler.AdjustmentType.KEEP_OLD_ESTIMATE , 0L , ctx );

		return SILValueFactory.string();
	}

	@Override
	public String getParams()
	{
		return "(issue, user, interval, startDate, comment)";
	}

}
