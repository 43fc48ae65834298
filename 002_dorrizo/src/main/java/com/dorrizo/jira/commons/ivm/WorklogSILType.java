/*
 * Describes a worklog record for the scripting layer as a struct type named by NAME, with its
 * fields fixed once in an ordered table.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A struct representing a {@link com.atlassian.jira.issue.worklog.Worklog}
 */
public class WorklogSILType extends DefaultStructSILType {
	public static final String NAME = "JWorklog";

	/**
	 * Insertion order of this LinkedHashMap sets the struct's field order.
	 */
	private static final Map<String, SILType> FIELDS;
	static {
		FIELDS = new LinkedHashMap<String, SILType>();
		FIELDS.put("id", TypeInst.NUMBER);
		FIELDS.put("author", TypeInst.STRING);
		FIELDS.put("startDate", TypeInst.DATE);
		FIELDS.put("timeSpent", TypeInst.INTERVAL);
		FIELDS.put("comment", TypeInst.STRING);
		FIELDS.put("issue", TypeInst.STRING);
	}

	/**
	 * This must stay below the static block, since the constructor passes FIELDS to super and
	 * FIELDS is null until that block has run.
	 */
	public static final WorklogSILType INSTANCE = new WorklogSILType();

	public static WorklogSILType getInstance() {
		return INSTANCE;
	}

	private WorklogSILType() {
		super(NAME, FIELDS);
	}

}
