/*
 * Implements a throw statement. Checking requires exactly one child, and interpreting reads that
 * child's value and throws it wrapped in SILThrowException, which ASTTryCatchNode matches against
 * its catch blocks by the value's type.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.value.SILValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTThrowNode extends SimpleNode {
    private static final Log LOG = LogFactory.getLog(ASTThrowNode.class);

    public ASTThrowNode(int id) {
        super(id);
    }

    public ASTThrowNode(SILParser p, int id) {
        super(p, id);
    }

    @Override
    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    @Override
    public void check() throws SilParseException {
        super.check();

        if (children.length == 0) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Throw object not specified.");
        }

        if (children.length > 1) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Can only throw one object at a time.");
        }
    }

    @Override
    public void interpret() throws SilParseException {
        super.interpret();
        // Check has required exactly one child, so index 0 is the thrown expression; its value is
        // read after the superclass interpret step.
        SILNode child = getChild(0);
        SILValue throwObject = child.getValue();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Throwing %s", throwObject));
        }

        // Always thrown, so this node never completes normally.
        throw new SILThrowException(throwObject);
    }
}
