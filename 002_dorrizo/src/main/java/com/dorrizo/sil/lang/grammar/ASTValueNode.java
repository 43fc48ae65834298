package com.dorrizo.sil.lang.grammar;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.SILUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * This is the value node. It represents directly a value as boolean, number, string and so on.
 * In the check step it sets the type of its value as the possible type.
 *
 */
public class ASTValueNode extends SimpleNode {
    private static final Log LOG = LogFactory.getLog(ASTValueNode.class);

    public ASTValueNode(int id) {
        super(id);
    }

    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    @Override
    public void interpret() throws SilParseException {
        // The value is already held by the node, so interpret computes nothing and leaves it
        // unchanged.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Interpreting VALUE node >>%s<<, line : %d, column %d",
                    jjtGetFirstToken().image, jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn));
        }
    }

    @Override
    public void check() throws SilParseException {
        // Value nodes are leaves.
        if (getNumChildren() != 0) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, String.format("Internal error: value nodes should have no children >>%s<<", getValue()));
        }

        // The possible types are exactly the held value's single type, so getValue must be
        // non-null when this runs.
        setPossibleTypes(Sets.newHashSet(getValue().getType()));
    }
}
