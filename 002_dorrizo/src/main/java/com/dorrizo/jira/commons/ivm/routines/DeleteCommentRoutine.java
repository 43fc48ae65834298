/*
 * Declares an empty class with no members, fields or methods.
 */
package com.dorrizo.jira.commons.ivm.routines;

public class DeleteCommentRoutine {

}
