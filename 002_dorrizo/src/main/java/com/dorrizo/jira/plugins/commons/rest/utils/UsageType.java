/*
 * Empty class with no equals override, so two instances are equal only when they are the same
 * object.
 */
package com.dorrizo.jira.plugins.commons.rest.utils;

public class UsageType
{}
