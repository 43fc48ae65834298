/*
 * Unchecked exception for LDAP access failures, such as a query that matches more than one user or
 * a factory that has no configured accessor.
 */
package com.dorrizo.sil.ldap;

/**
 * An unchecked exception signalling LDAP access problems.
 */
public class LDAPAccessorException extends RuntimeException {
	public LDAPAccessorException() {
	}

	public LDAPAccessorException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public LDAPAccessorException(String s) {
		super(s);
	}

	public LDAPAccessorException(Throwable throwable) {
		super(throwable);
	}
}
