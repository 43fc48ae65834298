/*
 * Implements a script routine that queues a redirect action for the current HTTP session. The
 * single argument is read in one of three ways: a path starting with "/" is appended to the Jira
 * base URL, an existing issue or project key becomes that item's browse page, and anything else
 * must parse as an absolute URL. Invalid input is logged and queues nothing. Every branch returns
 * an empty string.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldAction;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldActionType;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LiveFieldRedirectRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(LiveFieldRedirectRoutine.class);
	@SuppressWarnings("rawtypes")
	private static SILType[] types = {TypeInst.STRING};
	private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

	@SuppressWarnings("rawtypes")
	public LiveFieldRedirectRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
		String url = StringUtils.trim(params.get(0).toStringValue());
		// A null trimmed argument is logged and no redirect is queued.
		if (url == null) {
			LOG.error("No URL provided for lfRedirect.");
			return SILValueFactory.string();
		}

		// The base URL is read once and reused by both branches that build a path inside Jira.
		String baseURL = JiraManagers.getApplicationProperties().getDefaultBackedString("jira.baseurl");
		// The relative check comes first, so a value starting with "/" is never looked up as a
		// key; "/secure/Dashboard.jspa" is joined to the base URL as is, with no slash added or
		// removed.
		if (url.startsWith("/")) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Relative URL path provided. Appending to Jira base URL.");
			}

			StringBuilder path = new StringBuilder(baseURL);
			path.append(url);
			addRedirectAction(context, path.toString());
			return SILValueFactory.string();
		}

		// Only a value that is neither an issue key nor a project key is taken as an external URL.
		if (JiraManagers.getIssueManager().getIssueObject(url) == null && JiraManagers.getProjectManager().getProjectObjByKey(url) == null) {
			try {
				// Parsing into URL and then URI rejects malformed text; on failure the error is
				// logged and no action is added.
				new URL(url).toURI();
				addRedirectAction(context, url);
			} catch (MalformedURLException | URISyntaxException e) {
				LOG.error("Invalid URL provided for lfRedirect. Check your syntax.");
			}

			return SILValueFactory.string();
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Parameter >>%s<< is a issue or project key. Will redirect to its page.", url));
		}

		// For an issue or project key such as "ABC-12" the target is the base URL plus
		// "/browse/ABC-12".
		StringBuilder path = new StringBuilder(baseURL);
		path.append("/browse/").append(url);
		addRedirectAction(context, path.toString());

		return SILValueFactory.string();
	}

	/**
	 * Wraps the final URL in a redirect action under the "url" key and stores it for the session
	 * in the context.
	 */
	private void addRedirectAction(SILContext ctx, String url) {
		Map<String, Object> additionalData = new HashMap<>();
		additionalData.put("url", url);

		FieldAction action = new FieldAction(FieldActionType.REDIRECT, additionalData);
		LocalReturnStore.addAction(action, (HttpSession) ctx.getMetaInformation("sil.http.session"));
	}

	@Override
	public String getParams() {
		return "(url)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return RETURN_TYPE;
	}

}
