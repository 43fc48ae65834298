// Stand-in for the host's com.atlassian.jira.security.Permissions (Jira and its libraries are not rebuilt).
package com.atlassian.jira.security;

/**
 * Only some of Jira's permission ids; Jira's class also has project and issue ones.
 */
public class Permissions {
    public static final int ADMINISTER = 0;
    public static final int USE = 1;
    public static final int BROWSE = 10;
    public static final int SYSTEM_ADMIN = 44;
    public static final int USER_PICKER = 27;
    public static final int CREATE_SHARED_OBJECTS = 22;
    public static final int MANAGE_GROUP_FILTER_SUBSCRIPTIONS = 24;
    public static final int BULK_CHANGE = 33;

    private static final int[] GLOBAL = { ADMINISTER, USE, SYSTEM_ADMIN, USER_PICKER, CREATE_SHARED_OBJECTS, MANAGE_GROUP_FILTER_SUBSCRIPTIONS, BULK_CHANGE };

    public static boolean isGlobalPermission(int permType) {
        for (int p : GLOBAL) {
            if (p == permType) {
                return true;
            }
        }
        return false;
    }
}
