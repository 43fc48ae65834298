// Stand-in for the host's com.atlassian.jira.mail.Email (Jira and its libraries are not rebuilt).
package com.atlassian.jira.mail;

import javax.mail.Multipart;

/**
 * Unlike the library's Email, this stub accepts a null or blank recipient and leaves the encoding
 * and MIME type null until they are set, where the library rejects a blank To and starts with
 * defaults.
 */
public class Email {
    private String to;
    private String cc;
    private String subject;
    private String from;
    private String body;
    private String encoding;
    private String mimeType;
    private Multipart multipart;

    public Email(String to) {
        this.to = to;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setMultipart(Multipart multipart) {
        this.multipart = multipart;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getSubject() {
        return subject;
    }

    public String getFrom() {
        return from;
    }

    public String getBody() {
        return body;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Multipart getMultipart() {
        return multipart;
    }
}
