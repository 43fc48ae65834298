/*
 * Interprets and checks a while loop in the SIL syntax tree, where child 0 is the condition and
 * child 1 the body. interpret first sets the warning context to this node's first token and adds a
 * style warning when the body is not an ASTBlock. It then evaluates the condition once and repeats
 * body-then-condition while the condition reads true. check only enforces the two-child shape
 * before running the superclass check, and jjtAccept routes this node to the visitor's
 * ASTWhileNode overload.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.SILProgramWarning;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTWhileNode extends SimpleNode {
    private static final Log LOG = LogFactory.getLog(ASTWhileNode.class);

    public ASTWhileNode(int id) {
        super(id);
    }

    @Override
    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
    
    // WHILE node has two children:
    // 0 - condition
    // 1 - main code
    @Override
    public void interpret() throws SilParseException {
        SILProgrammingWarnings.setupContext(jjtGetFirstToken().beginLine, jjtGetFirstToken().image);
        
        checkBlock();
        
        SILNode condition = getChild(0);
        SILNode block = getChild(1);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Interpreting WHILE node >>%s<<, line : %d, column %d", 
                jjtGetFirstToken().image, jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn));
        }
        // initial check
        condition.interpret();
        // Counts entries into the body; it is used only by the debug messages.
        int loopCounter = 0;
        boolean conditionValue = false;
        
        // need to be able to set the value to true
        try {
            // The first test counts as true only for a non-null, non-array BOOLEAN value whose
            // MutableBoolean holds true. A null or a string condition therefore leaves it false,
            // so the body never runs. Any failure here goes to SILUtils.throwAway with the token's
            // line and column.
            conditionValue = !condition.getValue().isNull()
                && condition.getValue().getType().equals(TypeInst.BOOLEAN)
                && !condition.getValue().isArray()
                && ((MutableBoolean)condition.getValue().getObject()).getValue();
        } catch (Throwable t) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
        }
        while(conditionValue) {
            loopCounter++;
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("[%d]WHILE statement : TRUE, interpreting main block.", loopCounter));
            }
            block.interpret();
            condition.interpret();
            
            try {
                // Later tests read the MutableBoolean directly, with no null, type or array
                // checks.
                conditionValue = ((MutableBoolean)condition.getValue().getObject()).getValue();
            } catch (Throwable t) {
                SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, t);
            }
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("WHILE statement: ended after %d steps", loopCounter));
        }
    }

    @Override
    public void check() throws SilParseException {
        if (getNumChildren() != 2) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, "Incorrect usage of while statement!");
        }
        
        super.check();
    }
    
    private void checkBlock() {
        SILNode node = getChild(1);
        if (!(node instanceof ASTBlock)) {
            SILProgrammingWarnings.addWarning(SILProgramWarning.Gravity.STYLE, "Instructions for the while statement should be defined in a code block delimited by braces.");
        }
    }
}
