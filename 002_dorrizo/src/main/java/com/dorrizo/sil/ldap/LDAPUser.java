package com.dorrizo.sil.ldap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LDAPUser implements Serializable, Comparable<LDAPUser> {
	private static final long serialVersionUID = 8647472175575322636L;
	
	private String DN;
	private Map<String,List<String>> attributes;
	
	public LDAPUser(String dn, Map<String,List<String>> attributes) {
		this.DN = dn;
		this.attributes = attributes;
	}
	
	/**
	 * @return The distinguished name of this user.
	 */
	public String getDN() {
		return DN;
	}
	
	/**
	 * @param attr An attribute name.
	 * @return The attribute value or null if the attribute is missing. The order of the values
	 * 			from LDAP is kept. If the DN is requested, a 1-length list containing the DN will be
	 * 			returned. The attribute name is case-insensitive for "DN" or "distinguishedName".
	 */
	public List<String> getAttribute(String attr) {
		// This is checked before the DN case, so a user with no attributes returns null even for
		// "dn".
		if (attributes == null || attributes.size() == 0 || attr == null)
			return null;
		// Served from the DN field, not from the map. A null DN yields a one-element list holding
		// an empty string.
		if (attr.equalsIgnoreCase("dn") || attr.equalsIgnoreCase("distinguishedname")) {
			List<String> ret = new ArrayList<String>();
			ret.add(DN != null? DN : "");
			return ret;
		}
		
		return attributes.get(attr);
	}
	
	/**
	 * Returns the attribute keys for this LDAP user. 
	 */
	public Set<String> getAllAttributeKeys() {
		return attributes.keySet();
	}

	/**
	 * Orders by DN. A user with a null DN sorts before any user that has one.
	 */
	@Override
	public int compareTo(LDAPUser arg) {
		if (DN != null && arg.DN != null)
			return DN.compareTo(arg.DN);
		if (DN != null && arg.DN == null)
			return 1;
		if (DN == null && arg.DN != null)
			return -1;
		return 0;
	}
	
	/**
	 * Identity is the DN alone, consistent with compareTo and hashCode. Attributes are ignored.
	 */
	@Override
	public boolean equals(Object arg) {
		if (!(arg instanceof LDAPUser))
			return false;
		
		LDAPUser obj = (LDAPUser) arg;
		if (DN != null && obj.DN != null)
			return DN.equals(obj.DN);
		else
			return DN == null && obj.DN == null;
	}

	@Override
	public int hashCode() {
		if (DN != null)
			return DN.hashCode();
		
		return 0;
	}
}
