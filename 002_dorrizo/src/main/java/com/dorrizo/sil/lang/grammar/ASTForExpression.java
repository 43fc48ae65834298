/*
 * Checks and runs both loop forms, telling them apart by child count. Three children (loop
 * variable, array expression, body) make a for-each; four children (init, condition, increment,
 * body) make a classical for. Both check and interpret work inside a pushed variable-resolver
 * context that a finally block pops, so names declared by the loop stay local to it even when a
 * child throws. interpret also counts iterations for a debug log line and, before running, warns
 * when the body is not a braced block.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILProgramWarning;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTForExpression extends SimpleNode {
    private static final Log LOG = LogFactory.getLog(ASTForExpression.class);
    
    /**
     * This flag is carried into toString and copies; check and interpret choose the loop form by
     * child count, not by this flag.
     */
    private boolean forEach = false;


    public ASTForExpression(int id) {
        super(id);
    }

    /**
     * Checks all children and, for a for each statement, verifies that the array element types match
     * the types of the iterating variable.
     */
    @Override
    public void check() throws SilParseException {
        // Any other child count is rejected before a scope is pushed.
        if(getNumChildren() != 3 && getNumChildren() != 4) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Incorrect usage of for statement!");
        }
        try {
            getSilContext().getVariableResolver().pushContext();
            if (getNumChildren() == 3) {// for each statement
                SILNode varNode = getChild(0);
                // The loop variable child is checked inside the new scope, so its possible types
                // are known when they are compared with the array's element types below.
                super.check(); // will run check for all children types
                Set<SILType> possibleArrayTypes = getChild(1).getPossibleTypes();
                checkForeachTypes(possibleArrayTypes, varNode.getPossibleTypes());
            } else {// classical for loop
                super.check(); // will run check for all children types
            }
        } finally {
            getSilContext().getVariableResolver().popContext();
        }
    }

    @Override
    public void interpret() throws SilParseException {
        // The first token's line and text go to the warnings context before checkBlock may add a
        // style warning.
        SILProgrammingWarnings.setupContext(jjtGetFirstToken().beginLine, jjtGetFirstToken().image);
        checkBlock();
        
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Interpreting FOR node >>%s<<, line : %d, column %d", jjtGetFirstToken().image,
                    jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn));
        }

        int loopCounter = 0;
        try {
            getSilContext().getVariableResolver().pushContext();
            if(getNumChildren() == 3) { // for each
                SILNode varNode = getChild(0);
                SILNode arrayNode = getChild(1);
                SILNode blockNode = getChild(2);

                // The variable node is interpreted once, before the array; after that it is only
                // assigned one element per iteration.
                varNode.interpret();
                arrayNode.interpret();
                SILValue<?> array = arrayNode.getValue();
                // A null array value runs the body zero times.
                if (array != null) {
                    for (SILValue el : array) { // for each element
                        try {
                            loopCounter++;
                            varNode.setValue(el);
                        } catch (Throwable t) {
                            // A failure while assigning an element is reported through throwAway
                            // with this statement's position; failures in the body propagate
                            // unchanged.
                            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
                        }
                        blockNode.interpret();
                    }
                }
            } else { // classical for
                SILNode init = getChild(0);
                SILNode condition = getChild(1);
                SILNode increment = getChild(2);
                SILNode block = getChild(3);

                // The init child runs exactly once, before the first condition test.
                init.interpret(); // recursion

                condition.interpret(); // recursion
                boolean conditionValue = false;
                try {
                    // If converting the condition to a boolean fails, the error goes through
                    // throwAway with this statement's position.
                    conditionValue = condition.getValue().toBoolValue();
                } catch (Throwable t) {
                    SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
                }
                // Each pass runs the body, then the increment, then the condition. With init i =
                // 0, condition i < 2 and an increment that adds one, the body runs twice and
                // loopCounter ends at 2.
                while (conditionValue) {
                    loopCounter++;
                    block.interpret();
                    increment.interpret();
                    // The increment's value is read and discarded.
                    increment.getValue();
                    condition.interpret();
                    try {
                        conditionValue = condition.getValue().toBoolValue();
                    } catch (Throwable t) {
                        SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
                    }
                }
            }
        } finally {
            getSilContext().getVariableResolver().popContext();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("FOR statement: ended after %d steps", loopCounter));
        }
    }

    public boolean isForEach() {
        return forEach;
    }

    public void setForEach(boolean forEach) {
        this.forEach = forEach;
    }

    public String toString() {
        return String.format("%s (%s) at %s:%s", SILParserTreeConstants.jjtNodeName[id], forEach ? "for each" : "for", jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn);
    }

    private void checkBlock() {
        // Only the last child is inspected, which is the body in both loop forms.
        SILNode node = getChild(getNumChildren()-1);
        if (!(node instanceof ASTBlock)) {
            SILProgrammingWarnings.addWarning(SILProgramWarning.Gravity.STYLE,
                    "Instructions for the for statement should be defined in a code block delimited by braces.");
        }
    }

    /**
     * Null or empty type sets are reported and end the check. Otherwise the element types of every
     * array-typed candidate (cardinality above zero) are collected. The check passes if any of
     * them can be cast to any possible variable type; non-array candidates add nothing.
     */
    private void checkForeachTypes(Set<SILType> possibleArrayTypes, Set<SILType> possibleVarTypes) {
        if(possibleArrayTypes == null || possibleArrayTypes.isEmpty()) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "No possible array types in for each statement");
            return;
        }
        if(possibleVarTypes == null || possibleVarTypes.isEmpty()) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "No possible iterating object types in for each statement");
            return;
        }
        Set<SILType> innerTypes = new HashSet<SILType>();
        for (SILType possibleArrayType : possibleArrayTypes) {
            if (possibleArrayType.getCardinality() > 0) {
                innerTypes.add(((ArraySILType)possibleArrayType).getInnerType());
            }
        }
        if (!SILLangUtils.canCastAnyOf(innerTypes, possibleVarTypes)) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
                    String.format("Incompatible array types %s with iterating object types %s", possibleArrayTypes, possibleVarTypes));
        }
    }

    public SimpleNode copy(SILContext context, SimpleNode parent) {
        ASTForExpression forNodeCopy = (ASTForExpression)super.copy(context, parent);
        forNodeCopy.forEach = forEach;
        return forNodeCopy;
    }
}
