/*
 * Registers a script alias for a custom field by appending an "alias=id" line to the sil.aliases
 * properties file in the Kepler home directory. The field is resolved first, and the file is
 * created when missing. Existing entries are read before writing: an alias already bound to the
 * same field succeeds without writing, and one bound to another field fails. Existing aliases are
 * therefore never overwritten.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddCustomFieldAliasRoutine extends AbstractRoutine<MutableBoolean> {
	private static final Log LOG = LogFactory.getLog(AddCustomFieldAliasRoutine.class);
	
	private static final SILType<MutableBoolean> RET_TYPE = TypeInst.BOOLEAN;
	
	private static final SILType[] types = { TypeInst.STRING, TypeInst.STRING };
	
	public AddCustomFieldAliasRoutine(String name) {
		super(name, types);
	}

	protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
		// This is the commons-lang trim, which returns null only for null input, so an empty or
		// all-blank argument passes these checks as "".
		String customField = StringUtils.trim(params.get(0).toStringValue());
		if (customField == null) {
			String msg = "No custom field id or name provided.";
			LOG.error(msg);
			throw new SILException(msg);
		}
		
		String alias = StringUtils.trim(params.get(1).toStringValue());
		if (alias == null) {
			String msg = "No custom field alias provided.";
			LOG.error(msg);
			throw new SILException(msg);
		}
		
		// The field argument may be an id, name or existing alias; the stored value is always the
		// resolved field's id.
		CustomField cf = CustomFieldDescriptorRegistry.getCustomField(customField);
		if (cf == null) {
			String msg = String.format("%s is not a valid custom field id, name or alias.", customField);
			LOG.error(msg);
			throw new SILException(msg);
		}
		
		File file = new File(JiraEnvUtils.getKeplerHomeDirectory(), "sil.aliases");
		// Creating an empty file lets the properties read below succeed on first use; a creation
		// failure returns false.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ioe) {
				LOG.warn(String.format("Could not create file >>%s<<", file.getAbsolutePath()));
				return SILValueFactory.bool(false);
			}
		}

		// Keys are aliases and values are custom field ids, matching the format written by
		// writeCFAliasToFile.
		@SuppressWarnings({ "unchecked", "deprecation" })
		Map<String, String> m = SILUtils.getLocalFileProperties(file.getAbsolutePath());
		
		String fileCF = m.get(alias);
		if (fileCF != null) {
			// Re-adding the same alias for the same field is treated as success, so the call can
			// be repeated safely.
			if (fileCF.equals(cf.getId())) {
				LOG.debug(String.format("Alias %s is already defined for custom field %s. Nothing to do.", alias, customField));
				return SILValueFactory.bool(true);
			} else {
				LOG.warn(String.format("Alias %s is already defined for another custom field: %s. Aborting.", alias, fileCF));
				return SILValueFactory.bool(false);
			}
		}
		
		return writeCFAliasToFile(cf.getId(), alias, file);
	}
	
	public SILType<MutableBoolean> getReturnType() {
		return RET_TYPE;
	}

	public String getParams() {
		return "(customField, alias)";
	}
	
	/**
	 * Opens the file in append mode and adds one line per call, e.g. "myAlias=customfield_10000".
	 * Only opening the FileWriter can raise the IOException caught here, because PrintWriter
	 * reports write errors through checkError rather than exceptions.
	 */
	private SILValue<MutableBoolean> writeCFAliasToFile(String cfId, String alias, File file) {
		FileWriter fileWritter = null;
		PrintWriter printWritter = null;

		boolean written = true;
		try {
			fileWritter = new FileWriter(file, true);
			printWritter = new PrintWriter(fileWritter);
			printWritter.println(String.format("%s=%s", alias, cfId));
		} catch (IOException ioe) {
			LOG.error(String.format("Exception while writting SIL alias %s for cf %s", alias, cfId));
			written = false;
		} finally {
			// Both writers are closed in the finally block whether or not the write succeeded.
			FileUtils.close(fileWritter);
			FileUtils.close(printWritter);
		}

		//true => we managed to write the config value in the file; false => something didn't go allright
		return SILValueFactory.bool(written);
	}
}
