/*
 * Publishes a license-expired event for each plugin license that the repository reports as expired
 * and whose expiry date falls within the last ONE_DAY milliseconds. The scheduler hands its
 * registry and repository to the scheduling framework through getJobData. When the job runs, it
 * reads them back from that map under the same two keys, so the job itself keeps no state. Each
 * expired license is paired with every publisher the registry returns for its plugin key.
 */
package com.atlassian.upm.license.internal.scheduling;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.upm.UpmScheduler;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseExpiredEvent;
import com.atlassian.upm.license.internal.PluginLicenseEventPublisher;
import com.atlassian.upm.license.internal.PluginLicenseRepository;
import com.atlassian.upm.license.internal.event.PluginLicenseEventPublisherRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginLicenseExpiryCheckScheduler extends UpmScheduler
{
    /**
     * These map keys are shared by getJobData and execute, and they also serve as the messages of
     * the null checks, so a changed key must change on both sides.
     */
    private static final String REGISTRY = "registry";
    private static final String REPOSITORY = "repository";

    private final PluginLicenseEventPublisherRegistry registry;
    private final PluginLicenseRepository repository;

    public PluginLicenseExpiryCheckScheduler(PluginScheduler pluginScheduler,
            PluginLicenseEventPublisherRegistry registry,
            PluginLicenseRepository repository,
            EventPublisher eventPublisher)
    {
        super(pluginScheduler, eventPublisher);
        this.registry = Preconditions.checkNotNull(registry, REGISTRY);
        this.repository = Preconditions.checkNotNull(repository, REPOSITORY);
    }

    @Override
    public Map<String, Object> getJobData()
    {
        return ImmutableMap.<String, Object> of(
                REGISTRY, registry,
                REPOSITORY, repository
        );
    }

    @Override
    public PluginJob getPluginJob()
    {
        return new PluginLicenseExpiryJob();
    }

    public static final class PluginLicenseExpiryJob implements PluginJob
    {
        private static final Logger log = LoggerFactory.getLogger(PluginLicenseExpiryJob.class);

        @Override
        public void execute(Map<String, Object> jobDataMap)
        {
            // A missing entry fails here with a NullPointerException naming the key, before any
            // event is published.
            PluginLicenseRepository repository =
                (PluginLicenseRepository) Preconditions.checkNotNull(jobDataMap.get(REPOSITORY), REPOSITORY);
            PluginLicenseEventPublisherRegistry registry =
                (PluginLicenseEventPublisherRegistry) Preconditions.checkNotNull(jobDataMap.get(REGISTRY), REGISTRY);

            //only publish the event if the license expired within the last day
            for (PluginLicense pluginLicense : repository.getPluginLicenses(LicenseError.EXPIRED))
            {
                for (PluginLicenseEventPublisher publisher : registry.getPublisher(pluginLicense.getPluginKey()))
                {
                    // getExpiryDate is iterated, so a license that yields no expiry date publishes
                    // nothing.
                    for (DateTime expiryDate : pluginLicense.getExpiryDate())
                    {
                        // The cutoff is recomputed for each date as now minus ONE_DAY; an expiry
                        // exactly on the cutoff still counts, as does any later one.
                        DateTime interval = new DateTime().minusMillis(ONE_DAY.intValue());
                        if (expiryDate.isAfter(interval) || expiryDate.equals(interval))
                        {
                            publisher.publish(new PluginLicenseExpiredEvent(pluginLicense, expiryDate));
                        }
                    }
                }
            }
            log.debug("Expired license job has run at: " + new Date());
        }
    }

}
