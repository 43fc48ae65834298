/*
 * Names a type by typeName and array dimension and resolves it on demand through the context's
 * type instances. Check records the resolved type as this node's only possible type and reports an
 * error when the lookup fails. Copy carries both fields over to the new node.
 */
package com.dorrizo.sil.lang.grammar;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;

public class ASTTypeNode extends SimpleNode {

    private String typeName;
    /**
     * Defaults to 0; passed together with typeName to the type lookup.
     */
    private int arrayDim = 0;

    public ASTTypeNode(int id) {
        super(id);
    }

    public ASTTypeNode(SILParser p, int id) {
        super(p, id);
    }

    @Override
    public void check() throws SilParseException {
        super.check();
        SILType type = getType();
        setPossibleTypes(Sets.newHashSet(type));

        // A null lookup result means the type instances know no type for this name and dimension
        // pair.
        if (type == null) {
            String msg = String.format("Cannot define type (%s) with dimension (%d)", typeName, arrayDim);
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, msg);
        }
    }

    @Override
    public void interpret() throws SilParseException {
        super.interpret();
        getType();
    }

    @Override
    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getArrayDim() {
        return arrayDim;
    }

    public void setArrayDim(int arrayDim) {
        this.arrayDim = arrayDim;
    }

    /**
     * Not cached: each call repeats the lookup, so the result reflects whatever the context's type
     * instances hold at that moment, including struct types registered later.
     */
    public SILType getType() {
        return getSilContext().getTypeInstances().getType(typeName, arrayDim);
    }

    @Override
    public String toString() {
        return String.format("%s (%s dim %s) at %s:%s", new Object[]{SILParserTreeConstants.jjtNodeName[id], typeName, arrayDim, jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn});
    }

    @Override
    public SimpleNode copy(SILContext context, SimpleNode parent) {
        ASTTypeNode typeNodeCopy = (ASTTypeNode) super.copy(context, parent);
        typeNodeCopy.typeName = typeName;
        typeNodeCopy.arrayDim = arrayDim;
        return typeNodeCopy;
    }
}
