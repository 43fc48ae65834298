// Stand-in for the host's com.atlassian.jira.util.mime.MimeManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util.mime;

import java.net.URLConnection;

public class MimeManager {
    /**
     * The MIME type the JDK gives for the file name, application/octet-stream when it knows none.
     */
    public String getSuggestedMimeType(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : "application/octet-stream";
    }
}
