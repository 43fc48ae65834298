package com.dorrizo.jira.commons.jira.kconfig;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Launches once all required lifecycle events have been seen.
 */
abstract class LifecycleAwareLauncher implements LifecycleAware, InitializingBean, DisposableBean, PluginLauncher {
    private static final Log LOG = LogFactory.getLog(LifecycleAwareLauncher.class);

    /**
     * Lifecycle events that must occur before we can launch.
     */
    static enum LifecycleEvent {
        AFTER_PROPERTIES_SET,
        PLUGIN_ENABLED,
        LIFECYCLE_AWARE_ON_START
    }

    private final EventPublisher eventPublisher;
    /**
     * Lifecycle events seen so far.
     */
    @GuardedBy("this")
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

    public LifecycleAwareLauncher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Runs the plugin's launch actions.
     */
    private void launch() throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("[%s] LAUNCH!", getPluginName()));
        }
        doAtLaunch();
        if (LOG.isDebugEnabled()) {
            LOG.info(String.format("[%s] launched successfully", getPluginName()));
        }
    }

    public void destroy() throws Exception {
        // The listener is removed before the stop actions run, so no enable event reaches a
        // stopping plugin.
        unregisterListener();
        doAtStop();
    }

    public void afterPropertiesSet() {
        // The listener is registered before this event is recorded, so a PluginEnabledEvent
        // arriving afterwards is still seen.
        registerListener();
        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // Enable events arrive for every plugin. Only this plugin's own key counts.
        if (getPluginKey().equals(event.getPlugin().getKey())) {
            onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    public void onStart() {
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    /**
     * Checks if the given lifecycle event is the last one we needed to see before starting (is the system ready?), and launches if so
     */
    private void onLifecycleEvent(LifecycleEvent event) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("[%s] onLifecycleEvent: %s", getPluginName(), event));
        }
        if (isLifecycleReady(event)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("[%s] Got the last lifecycle event... Time to get started!", getPluginName()));
            }

            // Once launched, further enable events are of no interest.
            unregisterListener();

            try {
                launch();
            } catch (Exception ex) {
                // Launch errors are logged and not rethrown, so the lifecycle callback that
                // happened to come last does not fail.
                LOG.error(String.format("[%s] Unexpected error during launch", getPluginName()), ex);
            }
        }
    }

    /**
     * Records the event and tells whether all lifecycle events have now been seen.
     *
     * @param event Lifecycle event just triggered
     * @return true if this event finishes the lifecycle startup process (the system is ready)
     */
    private synchronized boolean isLifecycleReady(LifecycleEvent event) {
        // add returns false for a repeated event, so a duplicate last event cannot launch twice.
        // The set is never cleared, which means launch happens at most once per instance. The
        // method is synchronized so that, of events arriving at the same time, exactly one sees
        // completion.
        return lifecycleEvents.add(event) && lifecycleEvents.size() == LifecycleEvent.values().length;
    }


    private void registerListener() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("[%s] registerListeners", getPluginName()));
        }
        eventPublisher.register(this);
    }

    private void unregisterListener() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("[%s] unregisterListeners", getPluginName()));
        }
        eventPublisher.unregister(this);
    }
}
