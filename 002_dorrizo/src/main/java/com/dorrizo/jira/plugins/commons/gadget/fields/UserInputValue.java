package com.dorrizo.jira.plugins.commons.gadget.fields;

/**
 * The value of a user picker: the user name or key given to the SIL routine, rendered as is.
 */
public class UserInputValue {

	private final String user;

	public UserInputValue(String user) {
		this.user = user;
	}

	@Override
	public String toString() {
		return user;
	}

}
