// Stand-in for the host's com.atlassian.jira.event.type.EventDispatchOption (Jira and its libraries are not rebuilt).
package com.atlassian.jira.event.type;

public interface EventDispatchOption {
    EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption() {
    };
}
