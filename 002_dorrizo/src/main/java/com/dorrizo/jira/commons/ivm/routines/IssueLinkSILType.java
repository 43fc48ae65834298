/*
 * Defines the SIL struct type JIssueLink with the fields id, name, direction, description and
 * issue, and shares one instance of it.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class IssueLinkSILType extends DefaultStructSILType {
	public static final String NAME = "JIssueLink";

	/**
	 * A LinkedHashMap is iterated in the order the fields are put below.
	 */
	private static final Map<String, SILType> FIELDS = new LinkedHashMap<String, SILType>();

	static {
		FIELDS.put("id", TypeInst.NUMBER);
		FIELDS.put("name", TypeInst.STRING);
		FIELDS.put("direction", TypeInst.NUMBER);
		FIELDS.put("description", TypeInst.STRING);
		FIELDS.put("issue", TypeInst.STRING);
	}

	/**
	 * Must stay after FIELDS and its static block, because static initialisers run top to bottom
	 * and an earlier INSTANCE would be built with a null map.
	 */
	public static final IssueLinkSILType INSTANCE = new IssueLinkSILType();

	private IssueLinkSILType() {
		super(NAME, FIELDS);
	}

	public static IssueLinkSILType getInstance() {
		return INSTANCE;
	}
}
