package com.dorrizo.jira.commons.jira.kconfig;

import com.dorrizo.common.util.ResourceUtils;
import com.dorrizo.jira.commons.ofbiz.GenericDelegatorLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * AbstractBasicPluginLifecycleActivator to activate an OSGI plugin, with access
 * to entities (optionally) to other plugins too
 */
public abstract class AbstractBasicPluginLifecycleActivator implements BundleActivator {

  private static final Log LOG = LogFactory.getLog(AbstractBasicPluginLifecycleActivator.class);

  // default constants
  /** CFG_LOADER_ENT */
  private static final String CFG_LOADER_ENT = "maincp";
  /** CFG_LOADER_ENT_LOCATION */
  private static final String CFG_LOADER_ENT_LOCATION = "/com/dorrizo/jira/commons/ofbiz/entities/entitymodelKPlg.xml";
  /** CFG_LOADER_GRP */
  private static final String CFG_LOADER_GRP = "maincp";
  /** CFG_LOADER_GRP_LOCATION */
  private static final String CFG_LOADER_GRP_LOCATION = "/com/dorrizo/jira/commons/ofbiz/entities/entitygroupKPlg.xml";

  @Override
  public void start(BundleContext bundleContext) {
    // Order matters: the info file is logged first, then the entity files are loaded. A failed
    // info read only logs a warning and does not stop start.
    printInfo();
    registerAdditionalDbResources();
  }

  @Override
  public void stop(BundleContext bundleContext) {
  }

  /**
   * @see #getEntityGroupLocation()
   * @see #getEntityGroupName()
   * @see #getEntityLocation()
   * @see #getEntityName()
   */
  /**
   * The group name for the above group file
   * 
   * @return - affects the loader
   */
  protected String getEntityGroupName() {
    return CFG_LOADER_GRP;
  }

  /**
   * The directory to handle the XML file for the entities
   * 
   * @return the directory for classloader - affects the loader
   */
  protected String
      getEntityGroupLocation() {
    // Override together with getEntityLocation. Both defaults return null, so only the standard
    // files load unless a subclass supplies both locations.
    return null;
  }

  /**
   * The entity name
   * 
   * @return default configuration
   */
  protected String getEntityName() {
    return CFG_LOADER_ENT;
  }

  /**
   * The entity location
   * 
   * @return default configuration
   */
  protected String getEntityLocation() {
    return null;
  }

  /**
   * getInfoFile
   * 
   * @return the name of the info file under META-INF, by default null (no info file)
   */
  protected String getInfoFile() {
    return null;
  }

  /**
   * Logs the lines of the info file, if any
   */
  private void printInfo() {
    // A null name means there is no info file and nothing is read.
    if (getInfoFile() == null) {
      return;
    }
    // The file is resolved under /META-INF/ relative to the subclass. Each line is logged at info
    // level, and an IOException ends reading with a warning.
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(ResourceUtils.getAsInputStream("/META-INF/" + getInfoFile(), getClass())))) {
      String line;
      while ((line = reader.readLine()) != null) {
        LOG.info(line);
      }
    } catch (IOException ex) {
      LOG.warn(String.format("Could not read %s info file", getInfoFile()));
    }
  }

  private void registerAdditionalDbResources() {
    LOG.debug("Loading standard default resources");
    // The standard files are always loaded first and are resolved against this base class, so any
    // subclass finds them.
    GenericDelegatorLoader loader = new GenericDelegatorLoader("default", AbstractBasicPluginLifecycleActivator.class);
    loader.loadXMLFiles(CFG_LOADER_ENT, CFG_LOADER_ENT_LOCATION, CFG_LOADER_GRP, CFG_LOADER_GRP_LOCATION);
    LOG.debug("Done loading standard default resources.");
    // All four values must be non-null, otherwise the additional load is skipped without a
    // message.
    if (getEntityLocation() != null && getEntityGroupLocation() != null && getEntityName() != null && getEntityGroupName() != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(String.format("Loading additional files >>%s<<, >>%s<<", getEntityLocation(), getEntityGroupLocation()));
      }
      // This loader is bound to getClass(), so the additional files are resolved from the
      // subclass's own resources.
      loader = new GenericDelegatorLoader("default", getClass());
      loader.loadXMLFiles(getEntityName(), getEntityLocation(), getEntityGroupName(), getEntityGroupLocation());
    }
  }
}
