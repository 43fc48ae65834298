// Stand-in for the host's com.atlassian.upm.api.license.entity.PluginLicense (Jira and its libraries are not rebuilt).
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import org.joda.time.DateTime;

public interface PluginLicense {
    String getPluginKey();

    boolean isValid();

    Option<DateTime> getExpiryDate();
}
