/*
 * Declares a struct type from a list of field declarations. Both check and interpret create a new
 * DefaultStructSILType named by structName and register it in the context's type instances under
 * that name. They then fill its fields from the child declarations. Check also checks each field's
 * type node and name parts and keys fields by raw name, while interpret keys them by field name.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.DefaultStructSILType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTStructDeclarationNode extends SimpleNode {
    private static final Log LOG = LogFactory.getLog(ASTStructDeclarationNode.class);

    /**
     * Name under which the struct type is registered; it is set through setStructName and carried
     * over by copy.
     */
    private String structName;

    public ASTStructDeclarationNode(int id) {
        super(id);
    }

    public ASTStructDeclarationNode(SILParser p, int id) {
        super(p, id);
    }

    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public String getStructName() {
        return structName;
    }

    public void setStructName(String structName) {
        this.structName = structName;
    }

    @Override
    public void check() throws SilParseException {
        if (children.length == 0) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Cannot create struct with no fields");
        }

        DefaultStructSILType strType = new DefaultStructSILType(structName);
        // The type is registered before its fields are filled, so it is already present under its
        // name while the field type nodes are checked and resolved.
        getSilContext().getTypeInstances().registerDynamic(structName, strType);
        fillFields(strType, true);

    }

    @Override
    public void interpret() throws SilParseException {
        DefaultStructSILType strType = new DefaultStructSILType(structName);
        getSilContext().getTypeInstances().registerDynamic(structName, strType);
        fillFields(strType, false);
    }

    private void fillFields(DefaultStructSILType strType, boolean check) throws SilParseException {
        // LinkedHashMap keeps fields in declaration order; a repeated field name overwrites the
        // earlier type but keeps the first position.
        Map<String, SILType> fields = new LinkedHashMap<String, SILType>();
        for (int i = 0; i < children.length; i++) {
            // Each child must be an ASTDeclNode whose child 0 is the type and child 1 the field,
            // otherwise these casts fail.
            ASTDeclNode child = (ASTDeclNode) getChild(i);
            ASTTypeNode typeNode = (ASTTypeNode) child.getChild(0);
            ASTFieldNode fieldNode = (ASTFieldNode) child.getChild(1);

            if (check) {
                typeNode.check();
                fieldNode.checkNameParts();
                fields.put(fieldNode.getRawFieldName(), typeNode.getType());
            } else {
                fields.put(fieldNode.getFieldName(), typeNode.getType());
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Setting fields %s on struct %s", fields, strType));
        }

        strType.setFields(fields);
    }

    @Override
    public SimpleNode copy(SILContext context, SimpleNode parent) {
        ASTStructDeclarationNode structNodeCopy = (ASTStructDeclarationNode) super.copy(context, parent);
        structNodeCopy.structName = structName;
        return structNodeCopy;
    }
}
