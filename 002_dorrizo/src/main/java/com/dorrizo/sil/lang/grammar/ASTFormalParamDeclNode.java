/*
 * Describes one formal parameter of a routine as a node with exactly two children: a type node and
 * a field node that names the parameter. check validates that shape before checking the children,
 * so getType and getParamName can cast them. interpret does nothing at declaration time.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Redefined node for the formal parameter declaration of the AST tree
 */
public class ASTFormalParamDeclNode extends SimpleNode {
    private static final Log LOG = LogFactory.getLog(ASTFormalParamDeclNode.class);

    /**
     * true if this parameter is used as read-only
     */
    private boolean constant;

    public ASTFormalParamDeclNode(int id) {
        super(id);
    }

    public SILType getType() {
        return ((ASTTypeNode)getChild(0)).getType();
    }

    public String getParamName() {
        // The name comes from ASTFieldNode.getFieldName, so it is computed from the field's name
        // parts on each call.
        return ((ASTFieldNode)getChild(1)).getFieldName();
    }

    @Override
    public void interpret() throws SilParseException {
        // nothing, because the interpretation happens in the routines (at call)
    }

    @Override
    public void check() throws SilParseException {
        // Each failed rule is reported through throwAway in turn: child count first, then the type
        // child, then the field child.
        if (getNumChildren() != 2) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
                    String.format("Incorrect definition of parameters. Should have 2 children but has %s",getNumChildren()));
        }
        if (!(getChild(0) instanceof ASTTypeNode)) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
                    "Incorrect declaration of a variable! First child should be type.");
        }
        if (!(getChild(1) instanceof ASTFieldNode)) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
                    "Incorrect declaration of a variable! Second child should be field.");
        }
        super.check();
    }

    @Override
    public SimpleNode copy(SILContext context, SimpleNode parent) {
        ASTFormalParamDeclNode n = (ASTFormalParamDeclNode)super.copy(context, parent);
        // The read-only flag is not held by the child nodes, so it has to be copied explicitly.
        n.constant = constant;
        return n;
    }

    public boolean isConstant() {
        return constant;
    }

    public void setConstant(boolean constant) {
        this.constant = constant;
    }
}
