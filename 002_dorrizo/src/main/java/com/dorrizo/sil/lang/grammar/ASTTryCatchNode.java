/*
 * Runs a try block and sends failures to catch blocks. Child 0 is the try ASTBlock and every later
 * child is an ASTCatchBlockNode, which getMatchingBlock scans in order. A thrown SIL value is
 * matched by its type, and any other Throwable only by a catch without a matching type. Return
 * signals pass straight through.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILReturnException;
import com.dorrizo.sil.lang.SILType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ASTTryCatchNode extends SimpleNode {
    private static final Log LOG = LogFactory.getLog(ASTTryCatchNode.class);

    public ASTTryCatchNode(int i) {
        super(i);
    }

    public ASTTryCatchNode(SILParser p, int id) {
        super(p, id);
    }

    @Override
    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    @Override
    public void check() throws SilParseException {
        super.check();
    }

    @Override
    public void interpret() throws SilParseException {
        ASTBlock tryBlock = (ASTBlock) getChild(0);
        // SILReturnException must be rethrown before the Throwable clause sees it, otherwise a
        // return inside the try block would be handled as an error by the default catch.
        try {
            tryBlock.interpret();
        } catch (SILReturnException ex) {
            //do nothing and rethrow because we handle only exceptions
            throw ex;
        } catch (SILThrowException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Caught exception object %s. Looking for suitable catch block.", ex.getValue()));
            }
            // The catch block receives the thrown value before it is interpreted; with no match
            // the original exception propagates unchanged.
            ASTCatchBlockNode catchBlock = getMatchingBlock(ex.getValue().getType());
            if (null == catchBlock) {
                throw ex;
            }

            catchBlock.setExceptionObjValue(ex.getValue());
            catchBlock.interpret();
        } catch (Throwable t) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Caught non SIL object exception >>%s<<. Looking for suitable catch block.", t.getMessage()), t);
            }
            // Passing null matches only a catch block with no matching type, since a typed block's
            // equals(null) is false; no exception object is set for such errors.
            ASTCatchBlockNode catchBlock = getMatchingBlock(null);
            if (null == catchBlock) {
                throw t;
            }

            catchBlock.interpret();
        }
    }

    private ASTCatchBlockNode getMatchingBlock(SILType type) {
        /*
        * first child is the try block, after that until the end of the list every child is a catch block
        * The catch without matching type is the default build in catch
        * 
        */
        int i = 1;
        while (i < children.length) {
            ASTCatchBlockNode catchBlock = (ASTCatchBlockNode) getChild(i);
            SILType matchingType = catchBlock.getMatchingType();

            // The first match in declaration order wins, so a catch without a matching type placed
            // before typed catches takes every exception.
            if (null == matchingType || matchingType.equals(type)) {
                if (LOG.isDebugEnabled()) {
                    // i - 1 is the position among the catch blocks, not counting the try block.
                    LOG.debug(String.format("Found matching catch block on index %s for type %s", (i - 1), type));
                }

                return catchBlock;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Catch block for type %s does not match. Continue.", matchingType));
            }
            i++;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Could not find any suitable catch block for type %s.", type));
        }

        //no matching catch
        return null;
    }
}
