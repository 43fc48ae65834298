// Stand-in for the host's com.atlassian.mail.queue.MailQueueItem (Jira and its libraries are not rebuilt).
package com.atlassian.mail.queue;

public interface MailQueueItem {
}
