/*
 * Parse-tree node that applies an accessor to a target value. Subclasses supply interpretForTarget
 * for run time and a per-type checkForTarget for static checking. The set-based checkForTarget
 * tries every candidate target type in turn and ignores those whose per-type check throws
 * SILException. It merges the result types of the rest and stores them as this node's possible
 * types, and it fails only when no candidate yields a non-empty result.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ASTAccessorExecutorNode extends SimpleNode
{
    private static final Log LOG = LogFactory.getLog(ASTAccessorExecutorNode.class);

    public ASTAccessorExecutorNode(final SILParser p, final int id)
    {
        super(p, id);
    }

    public ASTAccessorExecutorNode(final int id)
    {
        super(id);
    }

    /**
     * Run-time half: ASTAccessorNode passes in its left child's value and then reads this node's
     * getValue, so an implementation must store its result with a value setter.
     */
    public abstract void interpretForTarget(final SILValue<?> targetSILValue);

    public void checkForTarget(final Set<SILType> possibleTargetTypes)
    {
        // A null or empty candidate set is rejected up front, because the loop below would leave
        // possibleTypes null and report a misleading message.
        if(possibleTargetTypes == null || possibleTargetTypes.isEmpty())
        {
            final String msg = "Cannot check accessor for null types";
            ASTAccessorExecutorNode.LOG.error(msg);
            throw new SILException(msg);
        }

        // Stays null until some candidate yields types, so null after the loop means every
        // candidate failed.
        Set<SILType> possibleTypes = null;

        if(ASTAccessorExecutorNode.LOG.isDebugEnabled())
        {
            ASTAccessorExecutorNode.LOG.debug(String.format("Checking accessor on types %s", possibleTargetTypes));
        }

        for(final SILType possibleTargetType : possibleTargetTypes)
        {
            Set<SILType> returnTypes = null;
            try
            {
                returnTypes = checkForTarget(possibleTargetType);
            }
            catch(final SILException ex)
            {
                // A failing candidate is only logged; the accessor may still be valid for another
                // type in the set.
                if(ASTAccessorExecutorNode.LOG.isDebugEnabled())
                {
                    ASTAccessorExecutorNode.LOG.debug(String.format("Invalid accessor for type %s. (%s) Continuing.", possibleTargetType, ex.getMessage()));
                }
            }

            // A null or empty return is treated like a thrown check: that type adds nothing.
            if(returnTypes != null && !returnTypes.isEmpty())
            {
                if(possibleTypes == null)
                {
                    possibleTypes = new HashSet<SILType>();
                }

                possibleTypes.addAll(returnTypes);
            }
        }

        if(possibleTypes == null)
        {
            final String msg = String.format("Invalid accessor for types %s", possibleTargetTypes);
            ASTAccessorExecutorNode.LOG.error(msg);
            throw new SILException(msg);
        }

        setPossibleTypes(possibleTypes);
    }

    /**
     * Per-type check: return the types the accessor yields on targetType, or throw SILException or
     * return null or empty when it does not apply.
     */
    public abstract Set<SILType> checkForTarget(final SILType targetType);
}
