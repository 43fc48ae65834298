package com.dorrizo.jira.plugins.commons.gadget.rest;

/**
 * Unchecked: thrown while the run parameters of a gadget script are read, caught by the run
 * service, which returns the message to the gadget.
 */
public class ParametersException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ParametersException(String message)
	{
		super(message);
	}
}
