/*
 * Immutable license data set once through the constructor and read through getters, with no checks
 * on any value. Dates and strings are kept as given.
 */
package com.dorrizo.common.license;

import java.io.Serializable;
import java.util.Date;

/**
 * The license data: who it is issued to, for which product and server, for how many users and until when.
 */
public class License implements Serializable {

	private final String clientId;

	private final String clientCode;

	private final String clientName;

	private final String product;

	private final String serverId;

	/**
	 * A number of users as issued, kept as a plain int.
	 */
	private final int noUsers;

	private final Date validUntil;

	private final Date issuedDate;

	private final String issuedBy;

	/**
	 * Any argument may be null, and the getters then return null for it.
	 */
	public License(String clientId, String clientCode, String clientName, String product, String serverId,
			int noUsers, Date validUntil, Date issuedDate, String issuedBy) {
		this.clientId = clientId;
		this.clientCode = clientCode;
		this.clientName = clientName;
		this.product = product;
		this.serverId = serverId;
		this.noUsers = noUsers;
		this.validUntil = validUntil;
		this.issuedDate = issuedDate;
		this.issuedBy = issuedBy;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientCode() {
		return clientCode;
	}

	public String getClientName() {
		return clientName;
	}

	public String getProduct() {
		return product;
	}

	public String getServerId() {
		return serverId;
	}

	public int getNoUsers() {
		return noUsers;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public Date getIssuedDate() {
		return issuedDate;
	}

	public String getIssuedBy() {
		return issuedBy;
	}
}
