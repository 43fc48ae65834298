package com.dorrizo.sil.rest;

/**
 * A remote system as configured in rest-client.properties: its base URL and the user and password
 * (either may be null) used for basic authentication.
 */
public class RestServiceConfig {

	private final String url;

	private final String username;

	private final String password;

	public RestServiceConfig(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	public String getURL() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
