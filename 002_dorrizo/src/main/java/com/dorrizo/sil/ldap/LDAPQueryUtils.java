/*
 * Builds LDAP search filters from optional user criteria, escaping each value so that characters
 * with special meaning in a filter are matched literally rather than read as filter syntax.
 */
package com.dorrizo.sil.ldap;

/** 
 * Util class for keeping all query construction in one place.
 */
public class LDAPQueryUtils {
   private LDAPQueryUtils() {
   }
   
   /**
    * Each non-null argument adds one escaped term, in the fixed order cn, distinguishedName,
    * memberOf, mail, objectClass; all null gives an empty string.
    */
   public static String createQuery(String cn, String dn, String memberOf, String email, String objectClass) {
      StringBuffer sbquery = new StringBuffer();
      int np = 0;
      if (cn != null) {
         sbquery.append("(cn=").append(escapeFilterValue(cn)).append(")");
         np++;
      }
      if (dn != null) {
         sbquery.append("(distinguishedName=").append(escapeFilterValue(dn)).append(")");
         np++;
      }
      if (memberOf != null) {
         sbquery.append("(memberOf=").append(escapeFilterValue(memberOf)).append(")");
         np++;
      }
      if (email != null) {
         sbquery.append("(mail=").append(escapeFilterValue(email)).append(")");
         np++;
      }
      if (objectClass != null) {
         sbquery.append("(objectClass=").append(escapeFilterValue(objectClass)).append(")");
         np++;
      }
      // Only two or more terms need an AND wrapper: cn="a(b" with email "x" gives
      // "(&(cn=a\28b)(mail=x))", while cn alone gives "(cn=a\28b)".
      if (np > 1) {
         sbquery.insert(0, "(&");
         sbquery.append(")");
      }

      return sbquery.toString();      
   }

   /**
    * Replaces backslash, asterisk, parentheses and NUL with a backslash and their two-digit hex
    * code, so "j*" becomes "j\2a" and cannot act as a wildcard.
    */
   private static String escapeFilterValue(String value) {
      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
            case '\\': sb.append("\\5c"); break;
            case '*': sb.append("\\2a"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\0': sb.append("\\00"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
}
