// Stand-in for the host's com.atlassian.templaterenderer.RenderingException (Jira and its libraries are not rebuilt).
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {
    public RenderingException(String message) {
        super(message);
    }
}
