/*
 * Backs the plugin's administration page: besides the settings handled by GeneralParameters, it
 * edits the list of remote systems stored in ws-client.properties under the directory given by
 * JiraEnvUtils.getKeplerHomeDirectory. The page sends and receives that list as one string, with
 * entries joined by {|} and each entry's fields (name, url, user, password) joined by {;}.
 * getRemoteSystems turns the file into that string for display. On save, doSaveAction validates
 * the string, and saveRemoteSystems parses it with getRemoteSystemList, rewrites the file in
 * properties format through escapeProperty and then reflectively asks the remote client to reload.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import com.atlassian.jira.ComponentManager;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.plugins.commons.admin.GeneralParameters;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webwork.action.ActionContext;

/**
 * Manager bean for the administration page.
 */
public class AdminPageResources extends GeneralParameters {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = LogFactory.getLog(AdminPageResources.class);

	private static final String WS_CLIENT_CONFIG_FILE = "ws-client.properties";

	private WebResourceUrlProvider urlProvider;

	public AdminPageResources(final PluginConfigurationService service, final WebResourceUrlProvider urlProvider) {
		super(service);
		this.urlProvider = urlProvider;
	}

	@Override
	public String execute() {

		// Marks this plugin as the selected one before the shared admin logic runs.
		setSelectedPlugin("jjupin");
		return super.execute();
	}

	/**
	 * @see GeneralParameters#doSaveAction()
	 */
	@Override
	protected void doSaveAction() {

		// The general parameters are saved first. Remote systems are written only if the posted
		// value passes validateResult, and a failed check leaves its message set for the page.
		super.doSaveAction();

		Map<?, ?> params = ActionContext.getRequest().getParameterMap();
		if ((params == null) || (!validateResult(params))) {
			return;
		}

		String wsClientProperties = normalizeValue(params.get("wsClientProperties"));
		if (LOG.isDebugEnabled()) {
			// the parameter carries passwords, so only its size is logged
			LOG.debug(String.format("Param wsClientProperties received (%d characters).",
					wsClientProperties == null ? 0 : wsClientProperties.length()));
		}
		saveRemoteSystems(wsClientProperties);
	}

	protected boolean validateResult(Map<?, ?> params) {

		// Clears any earlier error, then checks every parsed entry for a name, url and user, where
		// a null result from StringUtils.trim counts as empty. Each of the three messages is added
		// at most once, however many entries lack that field, and any message makes the method
		// return false. The password is not checked.
		setErrorMessage(null);
		StringBuilder errMessage = new StringBuilder();

		String wsClientProperties = normalizeValue(params.get("wsClientProperties"));
		List<RemoteSystemBean> rsList = getRemoteSystemList(wsClientProperties);
		boolean emptyName = false;
		boolean emptyUrl = false;
		boolean emptyUser = false;
		if (rsList != null) {
			for (RemoteSystemBean rs : rsList) {
				if ((!emptyName) && (StringUtils.trim(rs.getName()) == null)) {
					emptyName = true;
					errMessage.append("Can not have empty name for a remote system.");
				}
				if ((!emptyUrl) && (StringUtils.trim(rs.getUrl()) == null)) {
					emptyUrl = true;
					errMessage.append("Can not have empty url for a remote system.");
				}
				if ((!emptyUser) && (StringUtils.trim(rs.getUser()) == null)) {
					emptyUser = true;
					errMessage.append("Can not have empty user for a remote system.");
				}
			}
		}

		if (errMessage.length() > 0) {

			setErrorMessage(errMessage.toString());
			return false;
		}

		return true;
	}

	public String getFilemanager() {
		return urlProvider.getStaticPluginResourceUrl("com.dorrizo.jira.plugins.jjupin:keditor", "admresources/",
				UrlMode.ABSOLUTE);
	}

	public String getEditorpath() {
		return urlProvider.getStaticPluginResourceUrl("com.dorrizo.jira.plugins.jjupin:keditor", "codemirror/",
				UrlMode.ABSOLUTE);
	}

	private List<RemoteSystemBean> getRemoteSystemList(String remoteSystemsStr) {

		// Returns a list in every case, empty when the input trims to null.
		List<RemoteSystemBean> ret = new ArrayList<RemoteSystemBean>();

		// remote systems string builder from UI looks like
		// label1{;}url1{;}user1{;}pwd1{|}label2{;}url2{;}user2{;}pwd2
		if (StringUtils.trim(remoteSystemsStr) != null) {

			String rsArr[] = remoteSystemsStr.split("\\{\\|\\}");
			if ((rsArr != null) && (rsArr.length > 0)) {
				for (String rs : rsArr) {
					// The -1 limit keeps trailing empty fields, so "A{;}u{;}bob{;}" still yields
					// four fields, the last one empty.
					String rsElemArr[] = rs.split("\\{;\\}", -1);
					if ((rsElemArr != null) && (rsElemArr.length >= 4)) {
						String name = StringUtils.trim(rsElemArr[0], false);
						String url = StringUtils.trim(rsElemArr[1], false);
						String user = StringUtils.trim(rsElemArr[2], false);
						String password = StringUtils.trim(rsElemArr[3], false);
						ret.add(new RemoteSystemBean(name, url, user, password));
					}
				}
			}
		}

		return ret;
	}

	private void saveRemoteSystems(final String remoteSystemsStr) {
		List<RemoteSystemBean> rsList = getRemoteSystemList(remoteSystemsStr);

		File conFDir = JiraEnvUtils.getKeplerHomeDirectory();
		File confFile = new File(conFDir, WS_CLIENT_CONFIG_FILE);
		BufferedWriter bw = null;
		try {
			// FileWriter truncates the file, so after a save it holds exactly the entries posted
			// in this request.
			bw = new BufferedWriter(new FileWriter(confFile));
			if (rsList != null) {

				for (RemoteSystemBean rs : rsList) {
					boolean addNewLine = false;
					// Entries without a name, url or user are left out of the file. Each written
					// entry becomes three lines, key=url, key.user=user and key.password=password,
					// followed by a blank line.
					if ((rs != null) && (StringUtils.trim(rs.getName()) != null)
							&& (StringUtils.trim(rs.getUrl()) != null) && (StringUtils.trim(rs.getUser()) != null)) {

						// The name is escaped as a key so that spaces, = and : in it don't split
						// the line when Properties reads it back.
						String key = escapeProperty(rs.getName(), true);
						bw.write(String.format("%s=%s", key, escapeProperty(rs.getUrl(), false)));
						bw.newLine();
						bw.write(String.format("%s.user=%s", key, escapeProperty(rs.getUser(), false)));
						bw.newLine();
						bw.write(String.format("%s.password=%s", key,
								escapeProperty(String.valueOf(rs.getPassword()), false)));
						bw.newLine();
						addNewLine = true;
					}
					if (addNewLine) {
						bw.newLine();
					}
				}
			}

			bw.flush();
			bw.close();
			// Set to null so the finally block doesn't close the writer a second time.
			bw = null;

			// The client class is looked up through the class loader of ComponentManager, and its
			// static reinit is called with no target so that it reloads the file without a JIRA
			// restart. Each reflection failure only logs a warning, and the file stays saved.
			Class<?> clz = Class.forName("com.dorrizo.jira.integration.sil.SILRemoteClient", true,
					ComponentManager.class.getClassLoader());

			clz.getMethod("reinit").invoke(null);
			LOG.info("Successfully re-initialized the remote client. No JIRA restart needed.");

		} catch (IOException e) {
			String msg = String.format(
					"Properties were not saved correctly in "
							+ "\t\t\t\t\tWS client configuration file (%s) ", confFile.getAbsolutePath());
			LOG.warn(msg, e);
			// Only a write failure is shown to the user through the error message.
			setErrorMessage(msg);
		} catch (ClassNotFoundException e) {
			LOG.warn("You made changes in remote systems but no integration provider found. Please install it an restart JIRA.");
		} catch (InvocationTargetException | NoSuchMethodException e) {
			LOG.warn("You made changes in remote systems. Do not forget to restart JIRA. Newer version of integration provider do not need restart.");
		} catch (IllegalAccessException e) {
			LOG.warn("You made changes in remote systems. Do not forget to restart JIRA.");
		} finally {
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (IOException e) {
					LOG.error("Cannot close buffered writer");
				}
			}
		}
	}

	/**
	 * Escapes text in the format read by java.util.Properties: line breaks, tab and form feed
	 * become backslash sequences, and every backslash is doubled. Spaces are escaped anywhere in a
	 * key but only in first place in a value. Keys also escape = and :, plus # or ! in first
	 * place, so the line isn't read as a comment. Example: key "my key:1" becomes my\ key\:1, and
	 * value " a\b" becomes \ a\\b.
	 */
	private static String escapeProperty(String s, boolean isKey) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if ((c == '\\') || ((c == ' ') && (isKey || (i == 0)))
						|| (isKey && ((c == '=') || (c == ':') || (((c == '#') || (c == '!')) && (i == 0))))) {
					sb.append('\\');
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("unused")
	public Map<String, String> getAvailableCharsets() {

		// Puts the empty key first, labelled as the platform default, followed by every charset
		// the JVM offers, keyed by canonical name with its display name as the label.
		Map<String, String> ret = new LinkedHashMap<String, String>();
		ret.put("", "-Platform default-");
		Map<String, Charset> m = Charset.availableCharsets();
		for (Map.Entry<String, Charset> me : m.entrySet()) {
			ret.put(me.getKey(), me.getValue().displayName());
		}
		return ret;
	}

	@SuppressWarnings("unused")
	public String getRemoteSystems() {

		StringBuilder ret = new StringBuilder();
		Properties rsProperties = new LinkedProperties();

		File conFDir = JiraEnvUtils.getKeplerHomeDirectory();
		File confFile = new File(conFDir, WS_CLIENT_CONFIG_FILE);

		// A missing file is logged only at debug level and yields an empty string.
		if (!confFile.exists()) {
			if (LOG.isDebugEnabled()) {
				String msg = String.format(
						"WS client configuration file (%s) is not in the configuration directory (kepler).",
						confFile.getAbsolutePath());
				LOG.debug(msg);
			}
		} else {
			Reader r = null;
			try {
				// FileReader here and FileWriter in saveRemoteSystems both use the platform
				// default charset, so the file is read back in the same encoding it was written.
				r = new FileReader(confFile);
				rsProperties.load(r);
			} catch (IOException e) {
				String msg = String.format(
						"WS client configuration file (%s) was not read correctly. Mappings may be missing",
						confFile.getAbsolutePath());
				LOG.warn(msg, e);
			} finally {
				if (r != null) {
					try {
						r.close();
					} catch (Exception e) {
						LOG.error("Cannot close file reader");
					}
				}
			}
		}

		// build result
		int i = 0;
		// LinkedProperties keeps file order, so entries appear as they were saved. Keys ending in
		// .user or .password are read as fields of their base key, not as entries of their own.
		for (String propertyName : rsProperties.stringPropertyNames()) {
			if ((propertyName != null) && (!propertyName.endsWith(".user")) && (!propertyName.endsWith(".password"))) {
				String name = StringUtils.trim(propertyName, false);
				String url = StringUtils.trim(rsProperties.getProperty(propertyName), false);
				String user = StringUtils.trim(rsProperties.getProperty(propertyName + ".user"), false);
				String password = StringUtils.trim(rsProperties.getProperty(propertyName + ".password"), false);
				// Joins entries with {|} and fields with {;}, the same format getRemoteSystemList
				// parses on save.
				if (i > 0) {
					ret.append("{|}");
				}
				ret.append(name).append("{;}").append(url).append("{;}").append(user).append("{;}").append(password);
				i++;
			}
		}
		return ret.toString();
	}

	/**
	 * Use this class to display those properties in the same order you add
	 * them.
	 */
	class LinkedProperties extends Properties {

		private static final long serialVersionUID = -343171995441251298L;

		/**
		 * Records keys in the order put first sees them; a later put of the same key changes the
		 * value but not its place. keys() and stringPropertyNames() read from this set, and
		 * Properties.load stores each entry through put, so both return keys in file order.
		 */
		private final LinkedHashSet<Object> keys = new LinkedHashSet<Object>();

		@Override
		public Enumeration<Object> keys() {
			return Collections.enumeration(keys);
		}

		@Override
		public Object put(Object key, Object value) {
			keys.add(key);
			return super.put(key, value);
		}

		@Override
		public Set<String> stringPropertyNames() {

			Set<String> set = new LinkedHashSet<String>();
			for (Object key : keys) {
				set.add((String) key);
			}
			return set;
		}

	}

	/**
	 * Holds the four fields of one entry from the page string. It is a non-static inner class, so
	 * each instance keeps a reference to its AdminPageResources.
	 */
	class RemoteSystemBean {

		private String name;
		private String url;
		private String user;
		private String password;

		public RemoteSystemBean() {
			super();
		}

		public RemoteSystemBean(String name, String url, String user, String password) {
			super();
			this.name = name;
			this.url = url;
			this.user = user;
			this.password = password;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * @param url
		 *            the url to set
		 */
		public void setUrl(String url) {
			this.url = url;
		}

		/**
		 * @return the user
		 */
		public String getUser() {
			return user;
		}

		/**
		 * @param user
		 *            the user to set
		 */
		public void setUser(String user) {
			this.user = user;
		}

		/**
		 * @return the password
		 */
		public String getPassword() {
			return password;
		}

		/**
		 * @param password
		 *            the password to set
		 */
		public void setPassword(String password) {
			this.password = password;
		}

	}
}
