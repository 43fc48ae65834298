package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILInfoException;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILReturnException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements some functionalities common to all nodes.
 */
public abstract class SILNode {
    private static final Log LOG = LogFactory.getLog(SILNode.class);

    protected SILContext silContext = null;

    public SILContext getSilContext() {
        return silContext;
    }

    public void setSilContext(SILContext silContext) {
        this.silContext = silContext;
    }
    
    abstract public Node jjtGetChild(int indx);
    
    /**
     * Casts the child to SILNode; a child of any other type raises ClassCastException.
     */
    public SILNode getChild(int i) {
        return (SILNode)jjtGetChild(i);
    }
    
    abstract public int jjtGetNumChildren();
    
    public int getNumChildren() {
        return jjtGetNumChildren();
    }
        
    abstract public void jjtSetValue(Object value);
    abstract public Object jjtGetValue();
    abstract public Token jjtGetFirstToken();
    
    public void setValue(SILValue value) {
        jjtSetValue(value);
    }
    
    /**
     * This is an unchecked cast, so T is never verified against the stored value.
     */
    public <T> SILValue<T> getValue() {
        return (SILValue<T>)jjtGetValue();
    }
    
    /**
     * Each node saves (after check) the possible types of the used symbol.
     */
    private Set<SILType> possibleTypes;
    
    public Set<SILType> getPossibleTypes() {
        return possibleTypes;
    }
    
    public void setPossibleTypes(Set<SILType> possibleTypes) {
        this.possibleTypes = possibleTypes;
    }
    
    /**
     * Interprets all the children of this node, in order.
     * 
     * @throws SilParseException
     */
    public void interpret() throws SilParseException {
        // set the context of the SIL warnings
        SILProgrammingWarnings.setupContext(jjtGetFirstToken().beginLine, jjtGetFirstToken().image);
        
        // Children run in order. Info, return and throw exceptions pass through unchanged so
        // enclosing nodes can act on them.
        for (int i = 0; i < getNumChildren(); i ++) {
            try {
                getChild(i).interpret();
            } catch (SILInfoException | SILReturnException | SILThrowException ex ) {
                throw ex;
            } catch (Exception e) {
                // Any other exception is passed to throwAway together with this node's position.
                SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, e);
            }
        }
    }
    
    
    // Semantic check of the subtree, performed after the parsing of the AST
    // and without executing the code. Errors thrown by the children are
    // collected on this node instead of being propagated.
    public void check() throws SilParseException {
        // Return and throw still propagate. Other failures are recorded on this node so checking
        // continues with the next child.
        for (int i = 0; i < getNumChildren(); i ++) {
            try {
                getChild(i).check();
            } catch (SILReturnException | SILThrowException ex ) {
                throw ex;
            } catch (SILInfoException e) {
                LOG.error(e.getMessage(), e);
                // Keeps the position carried by the info exception instead of this node's
                // position.
                addError(e.getErrorInfo());
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                // Recorded at this node's first token, using only the message.
                addError(e.getMessage());
            }
        }
    }
    
    // Errors from this run.
    private List<ErrorInfo> errors;
    
    /**
     * Returns the errors found in this check (starting from scratch). Errors
     * detected on sub-nodes are not included.
     */
    public List<ErrorInfo> getLocalErrors() {
        // May be null when no error has been recorded.
        return errors;
    }
    
    /**
     * Lists this node's errors first, then each child's errors depth-first. It never returns null.
     */
    public List<ErrorInfo> getErrorsInSubTree() {
        List<ErrorInfo> allErrs = new ArrayList<ErrorInfo>();
        if (errors != null) {
            allErrs.addAll(errors);
        }
        for (int i = 0, sz = getNumChildren(); i < sz; i ++) {
            SILNode child = getChild(i);
            List<ErrorInfo> errorsInSubTree = child.getErrorsInSubTree();
            if (errorsInSubTree != null) {
                allErrs.addAll(errorsInSubTree);
            }
        }
        return allErrs;
    }
    
    /**
     * Adds the error with the given message to the errors collected 
     * by this object in the current check run.
     */
    public void addError(String msg) {
        // Created on first use, so a node without errors keeps a null list.
        if (errors == null) {
            errors = new ArrayList<ErrorInfo>();
        }
        errors.add(new ErrorInfo(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn, msg));
    }
    
    /**
     * Adds the error info object to the current error list if it is 
     * not null.
     */
    public void addError(ErrorInfo errInfo) {
        if (errInfo == null) {
            return;
        }
        
        if (errors == null) {
            errors = new ArrayList<ErrorInfo>();
        }
        errors.add(errInfo);
    }
    
}
