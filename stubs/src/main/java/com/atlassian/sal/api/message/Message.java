// Stand-in for the host's com.atlassian.sal.api.message.Message (Jira and its libraries are not rebuilt).
package com.atlassian.sal.api.message;

public interface Message {
}
