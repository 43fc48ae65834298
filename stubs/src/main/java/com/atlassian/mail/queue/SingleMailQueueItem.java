// Stand-in for the host's com.atlassian.mail.queue.SingleMailQueueItem (Jira and its libraries are not rebuilt).
package com.atlassian.mail.queue;

import com.atlassian.jira.mail.Email;

public class SingleMailQueueItem implements MailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }
}
