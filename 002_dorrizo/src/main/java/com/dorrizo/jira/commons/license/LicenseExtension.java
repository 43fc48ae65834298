/*
 * Mutable, serializable holder of a support date and a free-form info string. Either field may be
 * null, and the Date is kept by reference rather than copied, so later changes to it show through
 * the getter.
 */
package com.dorrizo.jira.commons.license;

import java.io.Serializable;
import java.util.Date;

public class LicenseExtension implements Serializable {

    private Date supportDate;
    private String additionalInfo;

    public LicenseExtension(Date supportDate, String additionalInfo) {
        this.supportDate = supportDate;
        this.additionalInfo = additionalInfo;
    }

    public Date getSupportDate() {
        return supportDate;
    }

    public void setSupportDate(Date supportDate) {
        this.supportDate = supportDate;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
