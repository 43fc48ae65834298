/*
 * Root node of a parsed script whose interpret runs the inherited child interpretation between two
 * debug messages. The closing message is logged only if super.interpret completes without
 * throwing, so a return exception skips it.
 */
package com.dorrizo.sil.lang.grammar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTParseNode extends SimpleNode {
	private static final Log LOG = LogFactory.getLog(ASTParseNode.class);

	public ASTParseNode(int id) {
		super(id);
	}

	@Override
	public Object jjtAccept(SILParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public void interpret() throws SilParseException {
		LOG.debug("PARSE begins");
		super.interpret();
		LOG.debug("PARSE ends, no return encountered.");
	}
}
