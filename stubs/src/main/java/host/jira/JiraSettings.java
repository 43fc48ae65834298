// The host's settings as Jira's services show them (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

/**
 * The Jira home folder, the application properties (base URL, date formats, upload size), time tracking
 * (8 hours a day, 5 days a week), the default SMTP server of the host's settings (none without smtp.host),
 * the attachments folder under the home, and the URLs of the plugins' web resources.
 */
public class JiraSettings implements ApplicationProperties, JiraHome, TimeTrackingConfiguration, MailServerManager,
		AttachmentPathManager, WebResourceManager, WebResourceUrlProvider {

	private final File home;
	private final Map<String, String> properties = new HashMap<String, String>();
	private final SMTPMailServer smtp;

	public JiraSettings(File home, final Map<String, String> settings) {
		this.home = home;
		properties.put("jira.baseurl", "http://127.0.0.1:2990/jira");
		properties.put("jira.lf.date.complete", "dd/MMM/yy h:mm a");
		properties.put("jira.lf.date.dmy", "dd/MMM/yy");
		properties.put("webwork.multipart.maxSize", "10485760");
		properties.put("jira.date.picker.java.format", "d/MMM/yy");
		properties.put("jira.date.picker.javascript.format", "%e/%b/%y");
		properties.put("jira.date.time.picker.java.format", "dd/MMM/yy h:mm a");
		properties.put("jira.date.time.picker.javascript.format", "%e/%b/%y %I:%M %p");
		this.smtp = settings.get("smtp.host") == null ? null : new SMTPMailServer() {
			@Override
			public String getHostname() {
				return settings.get("smtp.host");
			}

			@Override
			public String getPort() {
				return settings.containsKey("smtp.port") ? settings.get("smtp.port") : "25";
			}

			@Override
			public String getUsername() {
				return settings.get("smtp.user");
			}

			@Override
			public String getPassword() {
				return settings.get("smtp.password");
			}

			@Override
			public String getDefaultFrom() {
				return settings.containsKey("smtp.from") ? settings.get("smtp.from") : "jira@localhost";
			}
		};
	}

	public void setBaseUrl(String baseUrl) {
		properties.put("jira.baseurl", baseUrl);
	}

	@Override
	public String getString(String key) {
		return properties.get(key);
	}

	@Override
	public String getDefaultBackedString(String key) {
		return properties.get(key);
	}

	@Override
	public String getHomePath() {
		return home.getAbsolutePath();
	}

	@Override
	public BigDecimal getDaysPerWeek() {
		return new BigDecimal(5);
	}

	@Override
	public BigDecimal getHoursPerDay() {
		return new BigDecimal(8);
	}

	@Override
	public SMTPMailServer getDefaultSMTPMailServer() {
		return smtp;
	}

	@Override
	public String getAttachmentPath() {
		return new File(home, "data/attachments").getAbsolutePath();
	}

	@Override
	public void requireResource(String moduleCompleteKey) {
		// pages of the stand-in include no resources
	}

	@Override
	public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
		String path = "/download/resources/" + moduleCompleteKey + "/" + resourceName;
		String base = properties.get("jira.baseurl");
		return urlMode == UrlMode.ABSOLUTE ? base + path : java.net.URI.create(base).getPath() + path;
	}
}
