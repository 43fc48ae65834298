/*
 * Describes the shape of a version record for the scripting layer as a named struct type, built
 * once from an ordered field table and exposed as one shared instance.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A struct representing a {@link com.atlassian.jira.project.version.Version}
 */
public class VersionSILType extends DefaultStructSILType {

	public static final String NAME = "JVersion";

	/**
	 * A LinkedHashMap keeps insertion order, so the struct's fields appear in the order of the put
	 * calls below.
	 */
	private static final Map<String, SILType> FIELDS;
	static {
		FIELDS = new LinkedHashMap<String, SILType>();
		FIELDS.put("id", TypeInst.NUMBER);
		FIELDS.put("name", TypeInst.STRING);
		FIELDS.put("description", TypeInst.STRING);
		FIELDS.put("projectKey", TypeInst.STRING);
		FIELDS.put("startDate", TypeInst.DATE);
		FIELDS.put("releaseDate", TypeInst.DATE);
		FIELDS.put("archived", TypeInst.BOOLEAN);
		FIELDS.put("released", TypeInst.BOOLEAN);
	}

	/**
	 * This must stay after the static block, because static initializers run in source order and
	 * the constructor reads FIELDS, which would otherwise still be null.
	 */
	public static final VersionSILType INSTANCE = new VersionSILType();

	public static VersionSILType getInstance() {
		return INSTANCE;
	}

	/**
	 * The constructor is private, so INSTANCE is the only instance.
	 */
	private VersionSILType() {
		super(NAME, FIELDS);
	}

}
