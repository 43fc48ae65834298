/*
 * Evaluates a method-style call on a target value handed to this node. interpretForTarget uses the
 * current values of this node's children as arguments, in child order, calls the named function on
 * the target, and stores the result through setValue. checkForTarget does the same job at
 * type-check time: it returns the set of result types the call can have on a given target type, or
 * null when that type offers no such function.
 */
package com.dorrizo.sil.lang.grammar;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.FunctionAccessor;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accessing a function on a value.
 */
public class ASTDotFunctionAccessNode extends ASTDotAccessNode {
    private static final Log LOG = LogFactory.getLog(ASTDotFunctionAccessNode.class);

    public ASTDotFunctionAccessNode(int id) {
        super(id);
    }

    public ASTDotFunctionAccessNode(SILParser p, int id) {
        super(p, id);
    }

    /**
     * Accept the visitor.
     */
    @Override
    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    @Override
    public void interpretForTarget(SILValue targetValue) {
        // A null target is logged as an internal error and raised as a SILException before any
        // call on it is attempted.
        if (targetValue == null) {
            String msg = String.format("Internal error: Cannot execute function accessor %s on null value", getAccessorName());
            LOG.error(msg);
            throw new SILException(msg);
        }
        setValue(targetValue.callFunction(getAccessorName(), gatherParameters()));
    }

    @Override
    public Set<SILType> checkForTarget(SILType targetType) {
        try {
            FunctionAccessor functionAccessor = targetType.getFunctionAccessor(getAccessorName());
            // A null return here means the function is unknown on this type, and so does the null
            // from the catch below.
            if (functionAccessor == null) {
                return null;
            }
            return Sets.newHashSet(functionAccessor.getResultType());
        } catch (SILException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Invalid function accessor %s for type %s. (err: %s)", getAccessorName(), targetType, ex.getMessage()));
            }
            // the function does not exist on that value
            return null;
        }
    }

    private SILValue[] gatherParameters() {
        // This only reads each child's current value; the children are not interpreted here. With
        // no children the result is an empty array.
        List<SILValue> params = new ArrayList<SILValue>();
        if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; i++) {
                params.add(getChild(i).getValue());
            }
        }
        return params.toArray(new SILValue[params.size()]);
    }
}
