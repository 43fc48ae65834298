/*
 * Runs and type-checks a routine whose body is a parsed SIL syntax tree. executeRoutine and
 * checkRoutine each push a variable scope, bind the formal parameters in it, work on the body, and
 * pop the scope in a finally block. checkRoutine stores the inferred return types in returnTypes,
 * which check then hands back. Inference walks the body for return nodes, which must agree on
 * arity and share at least one type.
 */
package com.dorrizo.sil.lang;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.grammar.ASTReturnNode;
import com.dorrizo.sil.lang.grammar.ParseException;
import com.dorrizo.sil.lang.grammar.SILNode;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UserDefinedRoutine extends AbstractRoutine<Object> {
    private static final Log LOG = LogFactory.getLog(UserDefinedRoutine.class);

    private SILNode bodyNode;
    private List<SILFormalParam> formalParams;
    /**
     * Assigned only in checkRoutine and returned by check; null until checkRoutine has run.
     */
    private Set<SILType> returnTypes;

    //------------------------------------------------------------------------------------------------------------//

    public UserDefinedRoutine(String name, List<SILFormalParam> params, SILNode bodyNode) {
        // The helper is static because it runs inside the super call, before instance fields are
        // set; a null parameter list yields a null type array.
        super(name, getTypesAtInit(params));
        this.formalParams = params;
        this.bodyNode = bodyNode;
    }

    @Override
    public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
        super.check(context, plist);
        return returnTypes;
    }

    @Override
    protected SILValue<Object> executeRoutine(SILContext ctx, List<SILValue> actualParams) {
        SILValue<Object> ret = null;
        try {
            // The scope pushed here is popped in finally, so the parameter variables of this call
            // are removed even when the body throws.
            ctx.getVariableResolver().pushContext(true);
            defineParameters(ctx, actualParams);
            bodyNode.interpret();
        } catch (SILReturnException ex) {
            // return statement executed!
            // NOT REALLY AN EXCEPTION - JUST A NORMAL FLOW ALTERATION
            SILValue ret_vals[] = ex.getReturnValues();
            // A return statement unwinds as SILReturnException; only its first value is kept, and
            // a bare return leaves ret null.
            if (ret_vals.length>0) {
                ret = ret_vals[0];
            }
        } catch (ParseException e) {
            throw new SILException(String.format("Parse exception in routine %s", getName()));
        } finally {
            ctx.getVariableResolver().popContext();
        }

        // This string fallback matches checkUDR, which reports STRING when no typed return exists.
        if (ret==null) {
            // we always return the null object:
            return (SILValue<Object>) (SILValue) SILValueFactory.string();
        }
        return ret;
    }

    /**
     * When params is not null, it needs at least one entry per formal parameter; when it is null,
     * each parameter gets its type's default value.
     */
    public Set<SILType> checkRoutine(SILContext ctx, List<SILValue> params) {
        try {
            ctx.getVariableResolver().pushContext(true);
            defineParameters(ctx, params);
            // While the body is checked, a call to check on this routine sees every known type
            // rather than a stale or null set.
            this.returnTypes = ctx.getTypeInstances().getAllTypes();
            bodyNode.check();
            // The permissive set is then replaced by the types inferred from the return
            // statements.
            this.returnTypes = checkUDR();
            return returnTypes;
        } catch (ParseException e) {
            throw new SILException(String.format("Parse exception in routine %s", getName()));
        } finally {
            ctx.getVariableResolver().popContext();
        }
    }

    @Override
    public String getParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        // For parameters a and b the builder holds "(a, b, ", and the last two characters are cut
        // to give "(a, b)"; an empty or null list gives "()".
        if (formalParams != null) {
            for (SILFormalParam formalParam : formalParams) {
                sb.append(formalParam.getName()).append(", ");
            }
            if (sb.length() > 2) {
                sb.delete(sb.length() - 2, sb.length());
            }
        }
        return sb.append(")").toString();
    }

    @Override
    public SILType<Object> getReturnType() {
        return null;
    }

    //------------------------------------------------------------------------------------------------------------//

    private static SILType[] getTypesAtInit(List<SILFormalParam> params) {
        // A null list stays null rather than becoming an empty array.
        if (params==null) {
            return null;
        }
        SILType[] ret = new SILType[params.size()];
        for (int i=0; i<params.size(); i++) {
            ret[i] = params.get(i).getType();
        }
        return ret;
    }

    private void defineParameters(SILContext ctx, List<SILValue> actualParams) {
        if (formalParams == null) return;
        for (int i=0; i<formalParams.size(); i++) {
            SILFormalParam p = formalParams.get(i);
            Variable v = null;
            if (actualParams != null) {
                // The i-th actual value is converted to the formal parameter's declared type, and
                // the constant flag comes from the formal parameter.
                v = new VariableImpl(p.isConstant(), p.getName(), actualParams.get(i).to(p.getType(), false));
            } else {
                v = new VariableImpl(p.isConstant(), p.getName(), p.getType());
            }
            ctx.getVariableResolver().defineVariable(v);
        }
    }

    private Set<SILType> checkUDR() {
        // The one-element array is shared across the recursion; -1 means no return statement has
        // been seen yet.
        Set<SILType> ret = checkReturns(bodyNode, new int[]{-1}, null);
        if (ret == null || ret.isEmpty()) {
            // With no typed return, the result is STRING, which matches the string value
            // executeRoutine falls back to.
            return Sets.newHashSet(new SILType[]{TypeInst.STRING});
        }
        return ret;
    }

    private Set<SILType> checkReturns(SILNode node, int[] howm, Set<SILType> returnFound) {
        if (node==null) return null;
        // The children of a return node are not searched for further returns.
        if (node instanceof ASTReturnNode) {
            ASTReturnNode rn = (ASTReturnNode) node;
            if (rn.getNumChildren() > 1) {
                String msg = String.format("Cannot have more than 1 return in routine >>%s<<", getName());
                LOG.error(msg);
                throw new SILException(msg); // at most one return value is accepted
            } // else if no return value, then just a simple exit is allowed, no practical relevance
            // The first return fixes the arity; for example, "return;" followed by "return x;"
            // records 0 and then meets 1, so it throws.
            if (howm[0] == -1) {
                howm[0] = rn.getNumChildren();
            } else if (howm[0] != rn.getNumChildren()) {
                String msg = String.format("Cannot return both null and one value in routine >>%s<<", getName());
                LOG.error(msg);
                throw new SILException(msg); // cannot have both return values and void returns
            }

            // Each typed return narrows the running set; for example, {INT, STRING} followed by
            // {STRING} gives {STRING}, while disjoint sets throw.
            if (returnFound != null && rn.getChild(0)!=null) {
                // then return must be compatible: see if any intersection between already return values and
                // current return values returns anything
                Set<SILType> val = rn.getChild(0).getPossibleTypes();
                Set<SILType> intersection = Sets.intersection(val, returnFound);
                if (intersection.isEmpty()) {
                    String msg = String.format("Cannot return different types in routine >>%s<<", getName());
                    LOG.error(msg);
                    throw new SILException(msg);
                }
                return intersection;
            } // else if no return values so far the return value is the value of the current expression

            // initialise the return intersection with the first value returned by a not null return statement:
            return rn.getNumChildren() == 1 && rn.getChild(0)!=null?rn.getChild(0).getPossibleTypes():null;
        } // else continue the check for nested return statements:
        // Children are visited in order, and each result is passed on, so the narrowing carries
        // across the whole body.
        for (int i=0; i<node.getNumChildren(); i++) {
            // criteria for return must be propagated from one return statement to another:
            returnFound = checkReturns(node.getChild(i), howm, returnFound);
        }
        return returnFound;
    }
}
