/*
 * Describes a scheduled service program for usage reporting by recording its run-as user, its
 * delay and its name. Two constructors fill the same three fields, one from a registered service
 * container and one from a service script, so both sources produce comparable entries. Equality
 * and hashing add these three values to the base entry's state.
 */
package com.dorrizo.jira.plugins.jjupin.utils.entry;

import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.service.JiraServiceContainer;
import com.dorrizo.jira.commons.usage.type.Service;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntry;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;
import com.dorrizo.jira.plugins.jjupin.services.ServiceSilScript;

import java.util.Objects;

public class ServiceSilEntry extends SilEntry implements Service {

    private String serviceUser;
    private long time;
    private String name;

    /**
     * The checked configuration exception is passed on to the caller instead of being handled
     * here.
     */
    public ServiceSilEntry(JiraServiceContainer service) throws ObjectConfigurationException {
        super(SilProgramType.SIL_SERVICE);

        // The user comes from the container's property stored under the key "User", and is
        // null-tolerant in equals and hashCode below.
        this.serviceUser = service.getProperty("User");
        this.time = service.getDelay();
        this.name = service.getName();
    }

    public ServiceSilEntry(ServiceSilScript service) {
        super(SilProgramType.SIL_SERVICE);
        this.serviceUser = service.getUser();
        this.time = service.getDelay();
        this.name = service.getName();
    }

    public String getServiceUser() {
        return serviceUser;
    }

    /**
     * The primitive delay is boxed on return, so callers get a Long that is never null.
     */
    public Long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ServiceSilEntry that = (ServiceSilEntry) o;

        // Time is compared with == because it is a primitive long, while the reference fields go
        // through null-safe Objects.equals.
        return time == that.time &&
                Objects.equals(name, that.name) &&
                Objects.equals(serviceUser, that.serviceUser);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (serviceUser != null ? serviceUser.hashCode() : 0);
        // Folds the high 32 bits into the low 32 before the int cast, so delays differing only
        // above bit 31 still hash differently.
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
