/*
 * Extends License by copying every base field from an existing License and attaching an optional
 * LicenseExtension for the support date and extra info. The getters return null while no extension
 * exists, and the setters create one on first use.
 */
package com.dorrizo.jira.commons.license;

import java.util.Date;

public class LicenseV2 extends License {

    private LicenseExtension licExt;

    /**
     * lic must be non-null because its getters are called here; licExt is stored as given, so
     * changes made through this object's setters also reach that shared extension.
     */
    public LicenseV2(License lic, LicenseExtension licExt) {
        super(lic.getClientId(), lic.getClientCode(), lic.getClientName(),
                lic.getProduct(), lic.getServerId(), lic.getNoUsers(),
                lic.getValidUntil(), lic.getIssuedDate(), lic.getIssuedBy());
        this.licExt = licExt;
    }

    public Date getSupportDate() {
        return licExt != null ? licExt.getSupportDate() : null;
    }

    /**
     * Creating the extension on the first set leaves the other field null; for example,
     * setSupportDate(d) on a license without an extension then gives getAdditionalInfo() == null.
     */
    public void setSupportDate(Date supportDate) {
        if (licExt == null) {
            licExt = new LicenseExtension(supportDate, null);
        } else {
            licExt.setSupportDate(supportDate);
        }
    }

    public String getAdditionalInfo() {
        return licExt != null ? licExt.getAdditionalInfo() : null;
    }

    public void setAdditionalInfo(String additionalInfo) {
        if (licExt == null) {
            licExt = new LicenseExtension(null, additionalInfo);
        } else {
            licExt.setAdditionalInfo(additionalInfo);
        }
    }

}
