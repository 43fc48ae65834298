/*
 * Builds the reply to a heartbeat poll about a script execution identified by an integer key. The
 * four-argument constructor works out the status from which inputs are present: an error message
 * wins, then non-null results mean done, otherwise the run is still going. It also takes a
 * snapshot of the log messages held for the key in SILGadgetMessagesHolder. The Throwable
 * constructor first turns the exception into that error string.
 */
package com.dorrizo.jira.plugins.commons.gadget.rest;

import com.dorrizo.jira.plugins.commons.gadget.threading.ComplexMessageStruct;
import com.dorrizo.jira.plugins.commons.gadget.threading.SILGadgetMessagesHolder;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response on hearbeat
 */
@XmlRootElement (namespace = "http://jira.dorrizo.com/plugins/commons", name = "SILGadgetHeartbeatResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SILGadgetHeartbeatResponse {

	@XmlElement
	public int key;

	@XmlElement
	public String[] results;

	@XmlElement
	public String error;

	// With PUBLIC_MEMBER access, JAXB binds this public field even without @XmlElement.
	public String message;

	@XmlElement
	public int status;

	@XmlElement
	public ComplexMessageStruct[] logMessages;

	public final static int STATUS_ERROR = -1;
	public final static int STATUS_RUNNING = 0;
	public final static int STATUS_DONE = 1;
	/**
	 * Default constructor (needed by REST)
	 */
	public SILGadgetHeartbeatResponse()
	{}

	/**
	 * Public Constructor
	 * @param key	- execution key
	 * @param results	- execution results
	 * @param errorToReport - execution error
	 */
	public SILGadgetHeartbeatResponse( int key, String[] results, Throwable errorToReport, String message ) {
		this( key, results, createErrorMessage( errorToReport ), message );
	}

	public SILGadgetHeartbeatResponse( int key, String[] results, String errorMessage, String message ) {
		this.key = key;
		this.results = results;
		this.message = message;
		this.error = errorMessage;
		// For example, error "x" with results present gives -1, no error with results present
		// gives 1 (even for an empty array), and no error with null results gives 0.
		status = ( errorMessage != null ) ? STATUS_ERROR : ((this.results != null) ?STATUS_DONE : STATUS_RUNNING );
		List<ComplexMessageStruct> msgs = SILGadgetMessagesHolder.getMessages(key);
		// A missing list becomes an empty array, so logMessages is never null after this
		// constructor.
		logMessages = (msgs != null )?msgs.toArray( new ComplexMessageStruct[msgs.size()] ):new ComplexMessageStruct[0];
	}

	private static String createErrorMessage(Throwable t) {
		// A null Throwable yields a null message, which the delegated constructor treats as no
		// error.
		if(t == null)
			return null;
		// String.valueOf turns a null message into the text "null". A null message whose cause
		// says "timeout" gives "null : timeout". Only the direct cause is appended.
		StringBuilder msg = new StringBuilder( String.valueOf( t.getMessage() ) );
		if (t.getCause() != null )
			msg.append(" : ").append(t.getCause().getMessage());

		return msg.toString();
	}

}
