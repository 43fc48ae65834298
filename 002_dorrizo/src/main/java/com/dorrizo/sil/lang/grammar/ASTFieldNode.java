/*
 * Represents a variable reference whose name can be built from several parts, some literal and
 * some taken at run time from other variables. addNamePart builds both the parts list and a raw
 * name in which dynamic parts are wrapped in percent signs. Every getValue or setValue rebuilds
 * the real name from the parts in the current context, then reads or writes that variable through
 * the variable resolver. check looks up the variables used as dynamic parts and sets the node's
 * possible types from the variable's type, falling back to all known types.
 */
package com.dorrizo.sil.lang.grammar;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.VariableNotDefinedException;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Redefined node for the field of the AST tree
 */
public class ASTFieldNode extends SimpleNode implements DelayedSetter {
    private static final Log LOG = LogFactory.getLog(ASTFieldNode.class);

    private String rawFieldName;
    private List<NamePart> nameParts;

    public ASTFieldNode(int id) {
        super(id);
    }

    /**
     * Accept the visitor.
     */
    @Override
    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public String getRawFieldName() {
        return rawFieldName;
    }

    public String getFieldName() {
        return calculateFieldName();
    }

    @Override
    public void setValue(SILValue value) {
        // The name is recomputed on each access, so a dynamic part picks up the current value of
        // its variable.
        String fieldName = getFieldName();
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Setting variable named : %s to value >>%s<<.", fieldName, value));
        }
        getSilContext().getVariableResolver().getVariable(fieldName).setValue(value);
    }

    @Override
    public void setValue(SILValue newValue, List<ASTAccessorExecutorNode> accessors) {
        // The accessor chain goes to the variable's setAccessedValue instead of the variable's
        // plain setValue.
        getSilContext().getVariableResolver().getVariable(getFieldName()).setAccessedValue(newValue, accessors);
    }

    @Override
    public SILValue getValue() {
        String fieldName = getFieldName();
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Getting variable named : '%s'.", fieldName));
        }
        return getSilContext().getVariableResolver().getVariable(fieldName).getValue();
    }

    /**
     * Overwritten method. Will just pass through, no interpreting here.
     */
    @Override
    public void interpret() throws SilParseException {
        super.interpret();
    }

    /**
     * This does a pseudo-interpretation. It will just check the variables (for existence or not)
     */
    @Override
    public void check() throws SilParseException {
        super.check();

        // if there is no dynamic part in the variable name, just check to see if the variable is defined or not
        if (!checkNameParts()) {
            // Without dynamic parts the raw name equals the real name, so this looks up the
            // variable itself.
            getSilContext().getVariableResolver().getVariable(getRawFieldName());
        }

        // if the variable exists, then we know for sure its type
        try {
            // With dynamic parts the raw name still holds the percent markers, so this lookup is
            // made with that form.
            setPossibleTypes(Sets.newHashSet(getSilContext().getVariableResolver().getVariable(getRawFieldName()).getType()));
        } catch (VariableNotDefinedException ex) {
            LOG.debug(String.format("Variable %s was not defined using this same signature. Will return all possible types for it.", getRawFieldName()));
            setPossibleTypes(getSilContext().getTypeInstances().getAllTypes());
        }
    }

    /**
     * Looks up the variable behind every dynamic part, without stopping at the first one, and
     * returns true if any part is dynamic. An empty or unset parts list is reported through
     * SILUtils.throwAway and yields false.
     */
    public boolean checkNameParts() {
        if (nameParts != null && !nameParts.isEmpty()) {
            boolean containsDynamicParts = false;
            for (NamePart namePart : nameParts) {
                if (namePart.dynamic) {
                    containsDynamicParts = true;
                    getSilContext().getVariableResolver().getVariable(namePart.name);

                }
            }
            return containsDynamicParts;
        } else {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Field does not have a name !?");
            return false;
        }
    }

    public SimpleNode copy(SILContext context, SimpleNode parent) {
        ASTFieldNode n = (ASTFieldNode)super.copy(context, parent);
        n.rawFieldName = rawFieldName;
        // The copy gets its own list of parts, so adding parts to one node does not change the
        // other.
        List<NamePart> cloneParts = new ArrayList<NamePart>();
        for (NamePart namePart : nameParts) {
            cloneParts.add(namePart.copy());
        }
        n.nameParts = cloneParts;
        return n;
    }

    public void addNamePart(String part, boolean dynamic) {
        // Example: addStaticNamePart("item") then addVariableNamePart("idx") gives the raw name
        // item%idx% and two parts; if the string value of idx is 3, the field name becomes item3.
        String rawFieldNamePart = dynamic ? "%" + part + "%" : part;
        if (rawFieldName == null) {
            rawFieldName = rawFieldNamePart;
        } else {
            rawFieldName += rawFieldNamePart;
        }
        if (nameParts == null) {
            nameParts = new ArrayList<NamePart>();
        }
        nameParts.add(new NamePart(part, dynamic));
    }

    public void addStaticNamePart(String part) {
        addNamePart(part, false);
    }

    public void addVariableNamePart(String part) {
        addNamePart(part, true);
    }

    public String toString() {
        return String.format("%s (%s) at %s:%s", SILParserTreeConstants.jjtNodeName[id], getRawFieldName(), jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn);
    }

    /**
     * Joins the parts in insertion order: static parts as written, and dynamic parts as the string
     * value of the variable they name.
     */
    private String calculateFieldName() {

        if (nameParts != null && !nameParts.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (NamePart namePart : nameParts) {
                sb.append(namePart.getValue(getSilContext()));
            }
            return sb.toString();
        } else {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Field does not have a name !?");
            return null;
        }
    }

    /**
     * Immutable piece of a field name. name is either the literal text or, when dynamic is true,
     * the name of the variable whose value supplies the text.
     */
    private static final class NamePart{
        private final String name;
        private final boolean dynamic;

    private NamePart(String name, boolean dynamic) {
        this.name = name;
        this.dynamic = dynamic;
    }

    public String getValue(SILContext ctx) {
        return dynamic ? ctx.getVariableResolver().getVariable(name).getValue().toStringValue() : name;
    }

        public NamePart copy() {
            return new NamePart(name, dynamic);
        }

        @Override
    public String toString() {
        return "NamePart{" +
                "name='" + name + '\'' +
                ", dynamic=" + dynamic +
                '}';
    }
}
}
