/*
 * Defines the SIL struct type JComment for a Jira comment. Id, text, author, updatedBy and
 * securityLevel are strings, while created and updated are dates. It is a singleton reached
 * through getInstance, and the constructor is private.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommentSILType extends DefaultStructSILType
{
    public static final String NAME = "JComment";

	/**
	 * LinkedHashMap keeps insertion order, so the struct's fields follow the order of the puts
	 * below.
	 */
	private static final Map<String, SILType> FIELDS = new LinkedHashMap<String, SILType>();
	private static final CommentSILType INSTANCE;

	// The instance is created only after all fields are registered
	static
	{
		FIELDS.put("id", TypeInst.STRING);
		FIELDS.put("text", TypeInst.STRING);
		FIELDS.put("author", TypeInst.STRING);
		FIELDS.put("created", TypeInst.DATE);
		FIELDS.put("updatedBy", TypeInst.STRING);
		FIELDS.put("updated", TypeInst.DATE);
		FIELDS.put("securityLevel", TypeInst.STRING);
		INSTANCE = new CommentSILType();
	}
	
	public static CommentSILType getInstance()
	{
		return INSTANCE;
	}
	
	private CommentSILType()
	{
		super(NAME, FIELDS);
	}
}
