/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.dorrizo.jira.commons.jira.kconfig;

public class RemoteSystemsConfiguration {

}
