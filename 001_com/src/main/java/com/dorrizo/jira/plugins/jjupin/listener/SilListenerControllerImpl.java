/*
 * Keeps JIRA's registered SIL listener in step with a persisted enabled flag. The listener counts
 * as enabled when the listener manager holds any SILListener instance. The silent methods add or
 * delete the listener without touching the flag, while enable and disable first run their silent
 * counterpart and then write "true" or "false". sync reads the flag and either records the current
 * state, when the flag holds the upgrade marker, or adds or removes the listener to match the
 * flag.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.event.JiraListener;
import com.atlassian.jira.event.ListenerException;
import com.atlassian.jira.event.ListenerManager;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.PluginConfiguration;
import com.dorrizo.jira.plugins.jjupin.sil.SILListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listener controller can be considered a glue between the administration section and actual listener. It takes care of
 * the enabled/disabled listener state 
 */
public class SilListenerControllerImpl implements SilListenerController {
    private static final Log LOG = LogFactory.getLog( SilListenerControllerImpl.class );

    public static final String LISTENER_NAME = "SIL Listener";
    public static final String LISTENER_ENABLED = "sil.listener.enabled";
    /**
     * A flag with this value makes sync copy the current listener state into the configuration
     * instead of acting on the flag.
     */
    public static final String LISTENER_ENABLED_DEFAULT = "needs.upgrade";

    @Override
    public boolean isEnabled() {
        final ListenerManager lm = JiraManagers.getListenerManager();

        if ( lm == null ) {
            return false;
        }

        // Refreshes before scanning so the check sees the manager's current listeners rather than
        // a stale list.
        lm.refresh();

        for ( JiraListener jl : lm.getListeners().values() ) {
            if ( jl instanceof SILListener ) { return true; }
        }

        return false;
    }

    @Override
    public void enableSilent() throws ListenerException {
        LOG.debug( "Enabling listener" );

        ListenerManager lm = JiraManagers.getListenerManager();

        if ( lm == null ) {
            return;
        }

        lm.refresh();

        // Any SILListener counts, whatever name it was registered under, so no second one is
        // created.
        if ( isEnabled() ) {
            LOG.debug( "Listener already running." );
            return;
        }

        // A null result from createListener means the listener was not created, which is reported
        // as a ListenerException.
        if ( lm.createListener( LISTENER_NAME, SILListener.class ) == null ) {
            String msg = "Could not initialize listener.";

            LOG.error( msg );
            throw new ListenerException( msg );
        }

        lm.refresh();
    }

    @Override
    public void disableSilent() throws ListenerException {
        LOG.debug( "Disabling listener" );

        ListenerManager lm = JiraManagers.getListenerManager();

        if ( lm == null ) {
            return;
        }

        if ( !isEnabled() ) {
            LOG.debug( "Listener already disabled." );
            return;
        }

        // Deletes by listener class rather than by LISTENER_NAME.
        lm.deleteListener( SILListener.class );

        lm.refresh();
    }

    @Override
    public void disable() throws ListenerException {
        // If the silent call throws, the flag is left unchanged; if no listener manager exists,
        // the silent call just returns and "false" is still written.
        disableSilent();
        PluginConfiguration.setConfigValue( SilListenerControllerImpl.class, LISTENER_ENABLED, "false" );
    }

    @Override
    public void enable() throws ListenerException {
        enableSilent();
        PluginConfiguration.setConfigValue( SilListenerControllerImpl.class, LISTENER_ENABLED, "true" );
    }

    @Override
    public void sync() throws ListenerException {
        String flag = PluginConfiguration.getConfigValue( SilListenerControllerImpl.class, LISTENER_ENABLED );

        // Example: a stored "needs.upgrade" with a SILListener present writes "true" and returns
        // without adding or removing any listener.
        if ( needsUpgrade( flag ) ) {
            // set value to the current system status
            boolean isEnabled = isEnabled();

            if ( LOG.isDebugEnabled() ) {
                LOG.debug( String.format("Listener flag needs upgrade. Using current listener enabled status >>%s<< ", isEnabled) );
            }
            PluginConfiguration.setConfigValue( SilListenerControllerImpl.class, LISTENER_ENABLED, String.valueOf( isEnabled ) );
            return;
        }

        // Boolean.valueOf is true only for "true" in any letter case, so a missing (null) flag or
        // any other text leads to the disable branch.
        if ( shouldBeEnabled( flag ) ) {
            if ( !isEnabled() ) {
                enableSilent();
            }
        }
        else {
            // config value states that the listener should be disabled
            if ( isEnabled() ) {
                disableSilent();
            }
        }
    }

    private boolean needsUpgrade(String flag) {
        return LISTENER_ENABLED_DEFAULT.equals( flag );
    }

    private boolean shouldBeEnabled(String flag) {
        return Boolean.valueOf( flag );
    }

}
