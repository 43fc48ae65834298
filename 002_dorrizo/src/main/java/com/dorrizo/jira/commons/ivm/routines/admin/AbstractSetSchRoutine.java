/*
 * Base for routines that assign a named scheme to a project. The project key is trimmed and
 * resolved. Which scheme is assigned, and how, is left to the subclass's setScheme, whose boolean
 * becomes the routine result.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractSetSchRoutine extends AbstractRoutine<MutableBoolean> {
	private static final Log LOG = LogFactory.getLog(AbstractSetSchRoutine.class);
	
	private static final SILType[] types = { TypeInst.STRING, TypeInst.STRING };
	
	public AbstractSetSchRoutine(String name) {
		super(name, types);
	}

	protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {

		String key = StringUtils.trim(params.get(0).toStringValue());
		// The scheme name may be null after trimming; it is passed to setScheme as is, leaving
		// subclasses to decide what a missing name means.
		String schName = StringUtils.trim(params.get(1).toStringValue());
		if (key == null) {
			String msg = "Null key provided for the project. Doesn't work like that!";
			LOG.error(msg);
			throw new SILException(msg);
		}
		
		try {
			Project prj = JiraManagers.getProjectManager().getProjectObjByKey(key);
			// This SILException is not a DataAccessException, so it escapes the catch below and
			// stops the script.
			if (prj == null) {
				String msg = String.format("Project key '%s' does not represent a project.!", key);
				LOG.error(msg);
				throw new SILException(msg);
			}
			
			return SILValueFactory.bool(setScheme(prj, schName));
		} catch (DataAccessException dae) {
			LOG.error("DAE: Got data access problem in the underlying layer", dae);
			return SILValueFactory.bool();
		}
	}

	/**
	 * Called only with an existing project.
	 */
	public abstract boolean setScheme(Project prj, String schName);
	
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

	public String getParams() {
		return "(pkey, schemeName)";
	}
}
