/*
 * Base for listeners tied to one plugin name. The final onConfigurationUpdated receives every
 * PluginConfigurationUpdatedEvent but passes only events whose name matches to
 * doOnConfigurationUpdated.
 */
package com.dorrizo.jira.commons.jira.kconfig.dc;

import com.atlassian.event.api.EventListener;
import com.dorrizo.common.util.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractPluginConfigUpdateListener implements ConfigurationUpdateListener {

   private static final Log LOG = LogFactory.getLog(AbstractPluginConfigUpdateListener.class);
   
   private String pluginName;
   
   public AbstractPluginConfigUpdateListener(String pluginName) {
      // A name whose StringUtils.trim result is null is logged and rejected, so the handler never
      // calls equals on null.
      if (StringUtils.trim(pluginName) == null) {
         String msg = "Cannot listen for configuration changes for plugin with null name";
         LOG.error(msg);
         
         throw new RuntimeException(msg);
      }
      
      this.pluginName = pluginName;
   }
   
   
    @EventListener
    public final void onConfigurationUpdated(PluginConfigurationUpdatedEvent e) {
       if (e == null) {
          LOG.warn("Received null PluginConfigurationUpdatedEvent");
          
          return;
       }
       
       if (pluginName.equals(e.getPluginName())) {
          try {
             doOnConfigurationUpdated(e);
          }
          catch (Throwable t) {
             LOG.error(t.getMessage(), t);
          }
       }
    }
}
