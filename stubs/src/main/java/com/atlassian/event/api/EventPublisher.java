// Stand-in for the host's com.atlassian.event.api.EventPublisher (Jira and its libraries are not rebuilt).
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
