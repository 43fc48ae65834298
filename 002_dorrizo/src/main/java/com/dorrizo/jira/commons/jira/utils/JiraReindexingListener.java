/*
 * Tracks whether a full JIRA reindex is running, in one static flag that any code can read through
 * isReindexing(). Spring calls afterPropertiesSet to register the bean with the event publisher
 * and destroy to unregister it. While registered, the started event sets the flag and the
 * cancelled or completed event clears it.
 */
package com.dorrizo.jira.commons.jira.utils;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.index.ReindexAllCancelledEvent;
import com.atlassian.jira.issue.index.ReindexAllCompletedEvent;
import com.atlassian.jira.issue.index.ReindexAllStartedEvent;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class JiraReindexingListener implements DisposableBean, InitializingBean{

    /**
     * Static and volatile: every instance shares this flag, and a write made on the event-dispatch
     * thread is visible to threads that later call isReindexing(). It starts false.
     */
    private static volatile boolean isReindexing = false;


    private EventPublisher eventPublisher;

    public JiraReindexingListener(EventPublisher publisher) {
        eventPublisher = publisher;
    }

    @SuppressWarnings("UnusedParameters")
    @EventListener
    public static void notifyReindexStarted(ReindexAllStartedEvent evt) {
        isReindexing = true;
    }

    @SuppressWarnings("UnusedParameters")
    @EventListener
    public static void notifyReindexCancelled(ReindexAllCancelledEvent evt) {
        isReindexing = false;
    }

    @SuppressWarnings("UnusedParameters")
    @EventListener
    public static void notifyReindexCompleted(ReindexAllCompletedEvent evt) {
        isReindexing = false;
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    public static boolean isReindexing() {
        return isReindexing;
    }
}
