/*
 * Gathers every place a SIL script file is used: gadget, listener and service scripts stored with
 * that path, live field configurations for the path, plus workflow usages taken from a cached map.
 * Spring calls afterPropertiesSet after construction, which fills the cache through
 * SilProgramsHelper.getAllSils, and refresh rebuilds it. All entries are merged into one HashSet
 * per query, so usages that compare equal appear once.
 */
package com.dorrizo.jira.plugins.jjupin.usage;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.UsageProvider;
import com.dorrizo.jira.plugins.commons.gadget.services.DBSilDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptService;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScript;
import com.dorrizo.jira.plugins.jjupin.listener.ListenerSilScriptService;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsAccessor;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsConfiguration;
import com.dorrizo.jira.plugins.jjupin.services.ServiceSilScript;
import com.dorrizo.jira.plugins.jjupin.services.ServiceSilScriptService;
import com.dorrizo.jira.plugins.jjupin.utils.SilProgramsHelper;
import com.dorrizo.jira.plugins.jjupin.utils.entry.GadgetSilEntry;
import com.dorrizo.jira.plugins.jjupin.utils.entry.ListenerSilEntry;
import com.dorrizo.jira.plugins.jjupin.utils.entry.LiveFieldSilEntry;
import com.dorrizo.jira.plugins.jjupin.utils.entry.ServiceSilEntry;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class JJupinUsageProvider implements UsageProvider, InitializingBean {
    private static final Log LOG = LogFactory.getLog(JJupinUsageProvider.class);

    /**
     * Workflow usages keyed by script File; lookups rely on File.equals, which compares path
     * strings, so a relative and an absolute path to the same script do not match.
     */
    private Map<File, Set<Usage>> usage;

    private RunGadgetSilScriptService runnableSilScriptService;

    private ListenerSilScriptService listenerSilScriptService;

    private ServiceSilScriptService serviceSilScriptService;

    public JJupinUsageProvider(RunGadgetSilScriptService runnableSilScriptService, ListenerSilScriptService listenerSilScriptService, ServiceSilScriptService serviceSilScriptService) {
        this.runnableSilScriptService = runnableSilScriptService;
        this.listenerSilScriptService = listenerSilScriptService;
        this.serviceSilScriptService = serviceSilScriptService;
    }

    /**
     * Spring calls this once the bean is constructed, so the workflow cache is ready before the
     * first query.
     */
    public void afterPropertiesSet() throws Exception {
        refresh();
    }

    @Override
    public Collection<Usage> getUsage(File script) {
        Collection<Usage> result = new HashSet<Usage>();

        // The same path string is the lookup key for each service, so scripts must be stored under
        // the path form the caller passes in.
        Collection<DBSilDescriptor> runnableScripts = runnableSilScriptService.getByExecPath(script.getPath());
        Collection<ListenerSilScript> listenerScripts = listenerSilScriptService.getByPath(script.getPath());
        Collection<ServiceSilScript> serviceScripts = serviceSilScriptService.getByPath(script.getPath());

        for ( DBSilDescriptor rss : runnableScripts ) {
            result.add( new GadgetSilEntry(rss) );
        }

        for ( ListenerSilScript lss : listenerScripts ) {
            result.add( new ListenerSilEntry(lss));
        }

        for ( ServiceSilScript sss : serviceScripts ) {
            result.add(new ServiceSilEntry(sss));
        }

        Collection<LiveFieldsConfiguration> lfcs = LiveFieldsAccessor.getInstance().getByPath(script.getPath());

        for ( LiveFieldsConfiguration lfc : lfcs ) {
            result.add(new LiveFieldSilEntry(lfc));
        }

        // Null only if refresh has not run yet; the workflow part is then left out rather than
        // failing.
        if (usage != null) {
        	Set<Usage> temp = usage.get(script);
        	if ( temp != null ) {
        		result.addAll(temp);
        	}
        }
        	
        return result;
    }

    public void refresh() {
        // Replaces the whole cache; workflow changes made afterwards are not seen until refresh is
        // called again.
        usage = SilProgramsHelper.getAllSils();
    }
}
