/*
 * Works out the directories the plugin uses: the SIL program home, a "kepler" directory under
 * jira.home, and jira.home and catalina.home themselves, plus a few direct reads of time-tracking
 * settings, the server id and the mail template directory. getActualSilHome asks the plugin
 * configuration service for the id of "jjupin". If there is none, it uses jira.home/silprograms.
 * Otherwise computeSilHome expands the configured "Default directory" value and creates that
 * directory. A jira.home or catalina.home that does not exist on disk, or a SIL home that cannot
 * be created, raises SILException instead of returning null.
 */
package com.dorrizo.jira.commons.jira.utils;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.DefaultPluginConfigurationService;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfigurationService;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JiraEnvUtils {

	private static final Log LOG = LogFactory.getLog(JiraEnvUtils.class);

	/** 
	 * Returns the home directory of the SIL programs.
	 *
	 * @return the home directory of the SIL program file.
	 * @deprecated use {@link #getActualSilHome()} instead.
	 */
	@Deprecated
	public static File getDefaultSilHome() {
            return getActualSilHome();
	}

    /**
     * Returns the actual home directory of the SIL programs.
     */
    public static File getActualSilHome() {
        PluginConfigurationService pcService = new DefaultPluginConfigurationService();
        // An id of -1 means the configuration service has no plugin registered under "jjupin", so
        // no configured directory exists and the fixed default is used.
        long jjupinId = pcService.getPluginId("jjupin");
        if (jjupinId == -1L) {
            LOG.debug("JJupin is/was not installed. Setting sil.home to kepler.home/silprograms");
            File silHome = getDefaultSilHomeNoJJupin();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Using %s as sil.home", silHome.getAbsolutePath()));
            }
            return silHome;
        }
        else {
            File silHome = computeSilHome(pcService.getConfigurationValue(jjupinId, "Default directory"));
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Using %s as sil.home", silHome.getAbsolutePath()));
            }
            return silHome;
        }
    }

    private static File computeSilHome(String configValue) {
        // A value starting with "jira.home" has that word replaced by the real path. For example,
        // "jira.home/sil" with a home of /var/jira becomes "/var/jira" + "/sil" = "/var/jira/sil".
        // replaceAll takes a regular expression and removes every match, not only the prefix.
        if (configValue.startsWith("jira.home")) {
            File baseDir = JiraEnvUtils.getJiraHomeDirectory();
            configValue = configValue.replaceAll("jira.home", "");
            configValue = baseDir.getAbsolutePath() + configValue;
        }
        else if (configValue.startsWith("catalina.home")) {
            File baseDir = JiraEnvUtils.getCatalinaHomeDirectory();
            // catalina.home only resolves when the application properties, the CATALINA_HOME
            // variable or the catalina.home system property supply a value, so a null here stops
            // the lookup with an exception.
            if (baseDir == null) {
                String msg = "SIL: Not in a catalina context, but you are using catalina.home as root directory";
                LOG.error(msg);
                throw new SILException(msg);
            }
            configValue = configValue.replaceAll("catalina.home", "");
            configValue = baseDir.getAbsolutePath() + configValue;
        }
        else {
            File configFile = new File(configValue);
            // A relative value is anchored at jira.home. For example, "sil" becomes "/var/jira" +
            // separator + "sil".
            if (!configFile.isAbsolute()) {
                File baseDir = JiraEnvUtils.getJiraHomeDirectory();
                configValue = baseDir.getAbsolutePath() + File.separator + configValue;
            }
        }
        File baseSILDir = new File(configValue);
        // Only existence is checked, so an existing path is returned as is. mkdirs also creates
        // missing parents, and a false result is treated as fatal.
        if (!baseSILDir.exists()) {
            if (!baseSILDir.mkdirs()) {
                String msg = String.format("Cannot create directory %s",configValue);
                LOG.error(msg);
                throw new SILException(msg);
            }
        }
        return baseSILDir;
    }

    private static File getDefaultSilHomeNoJJupin() {
		return new File(getJiraHomeDirectory(), "silprograms");
	}

	/**
	 * Returns the "kepler" directory inside jira.home, creating it (with a README) if missing.
	 * @return the kepler home directory
	 */
	public static File getKeplerHomeDirectory() {
		File result;
		File jHOME = getJiraHomeDirectory();
		File kepHome = new File(jHOME,"kepler");
		// The README is written only when the directory is first created. The result of mkdirs is
		// not checked before writing.
		if (!kepHome.exists()) {
			kepHome.mkdirs();
			writeReadmeFile(kepHome);
		}
		result = kepHome;
		return result;
	}

	/**
	 * Writes a README file in the kepler home directory.
	 *
	 * @param kepHome the kepler home directory (not the regular SIL home)
	 */
	private static void writeReadmeFile(File kepHome) {
		File outFile = new File(kepHome,"README");
		// try-with-resources closes the writer even if a write fails. An IOException only produces
		// a warning, so callers of getKeplerHomeDirectory still get the directory.
		try (Writer out = new FileWriter(outFile)) {
			out.write("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n");
			out.write("This is Kepler special directory. It is Kepler's own playground. Just imagine\n");
			out.write("an old man, calculating orbits, playing here ...\n");
			out.write("You should place your licenses, emails, etc in this directory\n");
			out.write("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n");
        }
        catch(IOException ignored) {
			LOG.warn(String.format("Cannot write in our own kepler directory?!? (%s)",kepHome.getAbsolutePath()));
        }
	}

	/**
	 * Returns the location of jira.home, as given by JIRA.
	 * @return the location of jira home, null if not known
	 */
	public static File getJiraHomeDirectory() {

		// A null home path returns null. A path that is set but missing on disk throws instead.
		String jHOME = (JiraManagers.getJiraHome()).getHomePath();
		if (jHOME == null) {
			return null;
		}
		File baseDir = new File(jHOME);
		// If the jira.home directory does not exist, we are out of here!!
		if (!baseDir.exists()) {
			String msg = String.format("'jira.home' directory >>%s<< does not exist ?!?",baseDir.getAbsolutePath());
			LOG.error(msg);
			throw new SILException(msg);
		}
		return baseDir;
	}

	/**
	 * Return the catalina home directory
	 * @return the catalina home directory or null if this is not a tomcat installation
	 */
	public static File getCatalinaHomeDirectory() {
		// Lookup order: the JIRA application property first, then the CATALINA_HOME environment
		// variable, then the catalina.home system property. The first non-null value wins.
		String cHOME = JiraManagers.getApplicationProperties().getString("catalina.home");
		if (cHOME == null) {
			cHOME = (System.getenv("CATALINA_HOME") != null ?System.getenv("CATALINA_HOME"):System.getProperty("catalina.home"));
		}
		if (cHOME == null) {
			return null;
		}
		File baseDir = new File(cHOME);
		if (!baseDir.exists()) {
			String msg = String.format("'catalina.home' directory >>%s<< does not exist ?!?", baseDir.getAbsolutePath());
			LOG.error(msg);	
			throw new SILException(msg);
		}
		return baseDir;
	}


	/**
	 * Both time-tracking values are read from the OSGi TimeTrackingConfiguration component and
	 * returned as their toString form.
	 */
	public static String getDaysPerWeek() {
		return ComponentAccessor.getOSGiComponentInstanceOfType(TimeTrackingConfiguration.class).getDaysPerWeek().toString();
	}

	public static String getHoursPerDay() {
		return ComponentAccessor.getOSGiComponentInstanceOfType(TimeTrackingConfiguration.class).getHoursPerDay().toString();
	}

	public static String getServerId() {
		return JiraManagers.getJiraLicenseService().getServerId();
	}
	
	
	public static File getMailConfigDir() {
		return SilConfigurationProvider.getMailTemplatesDirectory();
	}
}
