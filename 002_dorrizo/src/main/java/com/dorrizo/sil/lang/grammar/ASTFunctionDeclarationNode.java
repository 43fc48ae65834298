/*
 * Turns a routine declaration into a UserDefinedRoutine registered with the routine resolver. The
 * children are zero or more ASTFormalParamDeclNode parameters, followed by the body as the last
 * child, which is cast to ASTUdrBlock. check rejects a name the resolver already knows, registers
 * the routine and records the types returned by checkRoutine. interpret registers a fresh routine
 * without any existence check.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILFormalParam;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.UserDefinedRoutine;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Function declaration
 */
public class ASTFunctionDeclarationNode extends SimpleNode {
    private static final Log LOG = LogFactory.getLog(ASTFunctionDeclarationNode.class);

    private String functionName;

    public ASTFunctionDeclarationNode(int id) {
        super(id);
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public void interpret() throws SilParseException {
        ASTUdrBlock body = (ASTUdrBlock) getBodyNode();
        UserDefinedRoutine r = new UserDefinedRoutine(functionName, getParameters(), body);
        getSilContext().getRoutineResolver().defineRoutine(r);
    }

    @Override
    public void check() throws SilParseException {
        List<SILFormalParam> params = getParameters();
        ASTUdrBlock body = (ASTUdrBlock) getBodyNode();
        UserDefinedRoutine r = new UserDefinedRoutine(functionName, params, body);
        // The name test comes before defineRoutine, so a second declaration of the same name is
        // reported during checking.
        if (getSilContext().getRoutineResolver().routineExists(functionName)) {
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
                    String.format("Routine >>%s<< is already defined.", functionName));
        }
        // The routine is registered before checkRoutine runs, so it is already known while its
        // body is checked.
        getSilContext().getRoutineResolver().defineRoutine(r);
        setPossibleTypes(r.checkRoutine(getSilContext(), null));
    }

    private List<SILFormalParam> getParameters() {
        List<SILFormalParam> ret = new ArrayList<SILFormalParam>();
        // Every child except the last is a parameter. For example, three children give two
        // parameters, and a lone body child gives an empty list.
        if (getNumChildren() == 1) {
            return ret;
        }
        for (int i = 0; i < getNumChildren()-1; i++) {
            ASTFormalParamDeclNode node = (ASTFormalParamDeclNode) getChild(i);
            ret.add(new SILFormalParam(node.getParamName(), node.getType(), node.isConstant()));
        }
        return ret;
    }

    private SILNode getBodyNode() {
        if (getNumChildren() == 0) { // is it an abstract function? (impossible, but leave it anyway)
            SILUtils.throwAway(jjtGetFirstToken().beginLine, jjtGetFirstToken().beginColumn,
                    String.format("Routine >>%s<< has no body? Cannot handle abstract routines (yet!)", functionName));
        }
        // The body is always taken from the last child.
        return getChild(getNumChildren() - 1);
    }

    public SimpleNode copy(SILContext context, SimpleNode parent) {
        ASTFunctionDeclarationNode n = (ASTFunctionDeclarationNode)super.copy(context, parent);
        n.functionName = functionName;
        return n;
    }
}
