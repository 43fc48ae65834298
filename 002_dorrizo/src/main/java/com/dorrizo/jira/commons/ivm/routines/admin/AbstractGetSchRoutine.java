/*
 * Base for routines that return the name of some scheme attached to a project. The project key
 * argument is trimmed and resolved through the project manager. Each subclass then supplies the
 * scheme name for that project through getSchemeName.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableString;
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

public abstract class AbstractGetSchRoutine extends AbstractRoutine<MutableString> {
	private static final Log LOG = LogFactory.getLog(AbstractGetSchRoutine.class);
	
	private static final SILType<MutableString> RET_TYPE = TypeInst.STRING;
	private static final SILType[] TYPES = { TypeInst.STRING };
	
	public AbstractGetSchRoutine(String name) {
		super(name, TYPES);
	}

	protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {

		// A blank or missing key is a script error and stops execution with a SILException rather
		// than returning an empty string.
		String key = StringUtils.trim(params.get(0).toStringValue());
		if (key == null) {
			String msg = "Null key provided for the project. Doesn't work like that!";
			LOG.error(msg);
			throw new SILException(msg);
		}
		
		Project prj = JiraManagers.getProjectManager().getProjectObjByKey(key);
		// An unknown key also throws, so callers never get a value for a project that does not
		// exist.
		if (prj == null) {
			String msg = String.format("Project key '%s' does not represent a project.!", key);
			LOG.error(msg);
			throw new SILException(msg);
		}

		String name = getSchemeName(prj);
		// A null scheme name from the subclass becomes the factory's no-argument string value
		// instead of a null SIL value.
		return name != null ? SILValueFactory.string(name) : SILValueFactory.string();
	}
	
	/**
	 * Called only with an existing project; may return null when no scheme applies.
	 */
	public abstract String getSchemeName(Project p);
	
	public SILType<MutableString> getReturnType() {
		return RET_TYPE;
	}

	public String getParams() {
		return "(pkey)";
	}
}
