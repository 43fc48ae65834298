// Stand-in for the host's com.atlassian.mail.queue.MailQueue (Jira and its libraries are not rebuilt).
package com.atlassian.mail.queue;

public interface MailQueue {
    void addItem(MailQueueItem item);
}
