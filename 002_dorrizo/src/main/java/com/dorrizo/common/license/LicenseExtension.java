/*
 * Holds the two optional extra license values, a support date and a free-text note, as a
 * serializable pair that LicenseV2 wraps; both fields may be null, and the setters replace them in
 * place.
 */
package com.dorrizo.common.license;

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
