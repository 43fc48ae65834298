/*
 * Returns the number of working days per week configured in Jira as a script NUMBER. It takes the
 * value straight from JiraEnvUtils.getDaysPerWeek, with no arguments and no checks.
 */
package com.dorrizo.jira.commons.ivm.routines.worklog;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class GetWorkingDaysPerWeekRoutine extends AbstractRoutine<MutableDouble>
{
	/**
	 * The signature is empty because the routine takes no arguments, which matches the "()" from
	 * getParams.
	 */
	private static SILType[] types = new SILType[ 0 ];

	/**
	 * Constructor.
	 * 
	 * @param name routine name
	 */
	public GetWorkingDaysPerWeekRoutine( final String name )
	{
		// Uses the two-argument superclass constructor, unlike the worklog routines, which pass
		// false as a third argument.
		super( name , types );
	}

	/**
	 * {@inheritDoc}
	 */
	public SILType<MutableDouble> getReturnType()
	{
		return TypeInst.NUMBER;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SILValue<MutableDouble> executeRoutine( final SILContext context , final List<SILValue> params )
	{
		return SILValueFactory.number( JiraEnvUtils.getDaysPerWeek() );
	}

	@Override
	public String getParams()
	{
		return "()";
	}

}
