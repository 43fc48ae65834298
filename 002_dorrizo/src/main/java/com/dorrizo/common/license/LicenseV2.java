/*
 * Extends a license with the support date and note kept in a LicenseExtension, copying each base
 * field of an existing License into the superclass through its getters.
 */
package com.dorrizo.common.license;

import java.util.Date;

public class LicenseV2 extends License {

	private LicenseExtension licExt;

	/**
	 * licExt may be null, in which case both getters return null; the first setter call then
	 * creates the extension with only its own value filled in, so setSupportDate(d) yields the
	 * pair (d, null).
	 */
	public LicenseV2(License lic, LicenseExtension licExt) {
		super(lic.getClientId(), lic.getClientCode(), lic.getClientName(),
				lic.getProduct(), lic.getServerId(), lic.getNoUsers(),
				lic.getValidUntil(), lic.getIssuedDate(), lic.getIssuedBy());
		this.licExt = licExt;
	}

	public Date getSupportDate() {
		return (licExt != null ? licExt.getSupportDate() : null);
	}

	public void setSupportDate(Date supportDate) {
		if (licExt == null) {
			licExt = new LicenseExtension(supportDate, null);
		} else {
			licExt.setSupportDate(supportDate);
		}
	}

	public String getAdditionalInfo() {
		return (licExt != null ? licExt.getAdditionalInfo() : null);
	}

	public void setAdditionalInfo(String additionalInfo) {
		if (licExt == null) {
			licExt = new LicenseExtension(null, additionalInfo);
		} else {
			licExt.setAdditionalInfo(additionalInfo);
		}
	}

}
