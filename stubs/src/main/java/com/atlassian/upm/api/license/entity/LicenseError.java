// Stand-in for the host's com.atlassian.upm.api.license.entity.LicenseError (Jira and its libraries are not rebuilt).
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
