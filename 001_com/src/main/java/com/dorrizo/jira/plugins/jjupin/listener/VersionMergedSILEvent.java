/*
 * Stores only the merged version id at construction. The version itself is fetched through the
 * version manager each time the parameters are built, then converted to its SIL string form.
 */
package com.dorrizo.jira.plugins.jjupin.listener;

import com.atlassian.jira.event.project.VersionMergeEvent;
import com.atlassian.jira.project.version.Version;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.util.Converters;

import java.util.List;

/**
 * Version merged event handled the same as any other event. Merged version id and merged version are added as the
 * last additional parameters. 
 */
public class VersionMergedSILEvent extends AbstractVersionSILEvent {

    long mergedVersionId;

    public VersionMergedSILEvent( VersionMergeEvent evt ) {
        super( evt );
        mergedVersionId = evt.getMergedVersionId();
    }

    @Override
    public List<String> getAdditionalParams() {
        List<String> params = super.getAdditionalParams();

        // The lookup runs on every call, so the result reflects the version manager at that moment
        // rather than when the event was created.
        Version version = JiraManagers.getVersionManager().getVersion( mergedVersionId );

        params.add( String.valueOf( mergedVersionId ) );
        params.add( Converters.VERSION_TO_SIL.convert( version ).toStringValue() );

        return params;
    }

    @Override
    public SILEventType getType() {
        // Fixed to VERSION_MERGED however the event was built, matching the type
        // VersionEventTranslator registers.
        return VersionEventTranslator.VERSION_MERGED;
    }

    @Override
    public String toString() {
        return "VersionMergedSILEvent{" + super.toString() + " mergedVersion=" + mergedVersionId + '}';
    }
}
