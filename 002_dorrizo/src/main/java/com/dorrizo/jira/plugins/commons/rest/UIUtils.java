/*
 * Exposes three REST endpoints under /utils: one reports whether the mail templates directory
 * holds any .tpl files, one checks SIL code posted as a form field, and one checks SIL files named
 * by path. Both check endpoints go through isSILValid, which runs a fresh UnifiedSilRunner in
 * verify mode and turns any failure into an array of ScriptCheckerResponse entries; a null array
 * means the program is valid. The file endpoint first confines every path to the SIL home with
 * isInsideSilHome, then reports a result for each path.
 */
package com.dorrizo.jira.plugins.commons.rest;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILInfoException;
import com.dorrizo.sil.lang.grammar.ErrorInfo;
import com.dorrizo.sil.lang.grammar.SilParseException;
import com.dorrizo.sil.lang.sources.SILReaderSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * REST utilities for checking SIL code and mail templates.
 */
@Path("/utils")
public class UIUtils {
	private static final Log LOG = LogFactory.getLog(UIUtils.class);

	/**
	 * @return a response containing true if there are files in the mailTemplatesDirectory of the SIL Plugin.
	 *         Returns false otherwise.
	 */
	@GET
	@Path("/checktemplates")
	@Produces("text/plain")
	public Response isContainingTemplates() {
		File emailDir = SilConfigurationProvider.getMailTemplatesDirectory();
		File[] files = FileUtils.getDirectoryFiles(emailDir, ".*\\.tpl");
		// The answer is the plain text "true" or "false", not JSON.
		String containsTemplates = files.length > 0 ? "true" : "false";
		return Response.ok(containsTemplates).build();
	}
	
	@POST
	@Path("/check")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public Response checkSil(@FormParam("codetocheck") String code) {
		// A request without the codetocheck field still gets 200, with an empty body, not an error
		// status.
		if (code == null) {
			String msg = "There is no code to check. The default response is returned.";
			LOG.debug(msg);
			return Response.ok().build();
		}
		// When isSILValid returns null, Response.ok(null) has no entity, so an empty body is what
		// tells the client the code is valid.
		return Response.ok(isSILValid(new SILReaderSource(new StringReader(code)))).build();
	}

	@POST
	@Path("/checkSILFiles")
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/json")
	public Response checkSILFiles(@FormParam("filepaths") List<String> filePaths) {
		// A missing or empty list still gets HTTP 200; the failure is carried only in the "status"
		// and "message" entries of the JSON map.
		if (filePaths == null || filePaths.isEmpty()) {
			Map<String, String> result = new HashMap<String, String>();
			String message = "No files to check !";
			LOG.warn(message);
			
			result.put("status", "ERROR");
			result.put("message", message);
			
			return Response.ok(result).build();
		}

		Map<String, Object> result = new HashMap<String, Object>();
		// Keys are the paths exactly as sent, so a path sent twice keeps only its last result; a
		// null value marks a valid file.
		Map<String, ScriptCheckerResponse[]> silResults = new HashMap<String, ScriptCheckerResponse[]>();
		
		for(String path : filePaths) {
			try {
				File file = new File(path);
				// The rejection is thrown as an IOException subtype so it lands in the same catch
				// as read errors and is reported for that path alone while the loop goes on.
				if (!isInsideSilHome(file)) {
					throw new FileNotFoundException(String.format("%s is outside the SIL home directory", path));
				}
				InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
				try {
					silResults.put(path, isSILValid(new SILReaderSource(reader)));
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				silResults.put(path, new ScriptCheckerResponse[]{new ScriptCheckerResponse(e.getMessage())});
			}
		}
		// "OK" means the request was handled, even if every file failed to read or verify.
		result.put("status", "OK");
		result.put("results", silResults);
		
		return Response.ok(result).build();
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing, and the trailing separator keeps a
	 * sibling such as /opt/silx/a from passing for base /opt/sil; /opt/sil/../etc/x becomes
	 * /opt/etc/x and fails.
	 */
	public static boolean isInsideSilHome(File file) throws IOException {
		String base = JiraEnvUtils.getActualSilHome().getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * checks the validity of the sil program from the specified resource source.
	 * 
	 * @return An array of ScriptCheckerResponse objects, or null if the program is valid.
	 */
	private ScriptCheckerResponse[] isSILValid(SILReaderSource src) {
		UnifiedSilRunner runner = new UnifiedSilRunner(JiraEnvUtils.getActualSilHome(), true);
		try {
			runner.verify(src);
			return null; // everything is fine in this case
		} catch (SilParseException e) {
			LOG.error(String.format("Exception: %s", e.getMessage()), e);
			// Each ErrorInfo of the parse exception becomes one entry with its message and line,
			// in the same order.
			ErrorInfo[] errs = e.getErrorInfo();
			ScriptCheckerResponse[] ret = new ScriptCheckerResponse[errs.length];
			for (int i = 0;i < errs.length; i++) {
				ret[i] = new ScriptCheckerResponse(errs[i].getMessage(), errs[i].getLine());
			}

			return ret;
		} catch (SILInfoException e) {
			String msg = e.getMessage();
			LOG.error(String.format("Exception: %s", msg), e);
			return new ScriptCheckerResponse[] { new ScriptCheckerResponse(msg, e.getErrorInfo().getLine()) };
		} catch (Throwable ex) {
			// errors are reported as well, without a line number
			String msg = ex.getMessage();
			// Because Throwable is caught here, the method never throws, so both endpoints always
			// get a result to serialise.
			LOG.error(String.format("Exception: %s", msg), ex);
			return new ScriptCheckerResponse[] { new ScriptCheckerResponse(msg, -1) };
		}
	}
}
