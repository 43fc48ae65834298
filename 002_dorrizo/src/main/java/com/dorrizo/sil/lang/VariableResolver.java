/*
 * Tracks script variables in a stack of scopes kept in a list, where index 0 is the global scope
 * and the last entry is the innermost one. Definitions go into either the innermost or the global
 * scope, and each name may appear only once per scope, so inner scopes can shadow outer ones.
 * Lookup and removal walk from the innermost scope outward, but an isolated scope lets that walk
 * reach only the global scope beyond itself. popContext throws only when the list is already
 * empty, and once every scope has been popped the next definition recreates an empty global scope.
 */
package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Variable resolver is used to keep track of SIL variables, under various contexts. Variables are looked up in scope
 * (defined in the same or in an upper context).
 */
public class VariableResolver implements Serializable
{
    private static final Log LOG = LogFactory.getLog(VariableResolver.class);

    /**
     * One scope: its own name-to-variable map plus a flag that, when set, hides every enclosing
     * scope except the global one from walks passing through it.
     */
    class Context implements Serializable
    {
         private Map<String, Variable> vars = new HashMap<String, Variable>();
         private boolean isolated = false;
         
         Context(boolean isolated)
         {
             this.isolated= isolated;
         }

        
        public Map<String, Variable> getVars()
        {
            return vars;
        }
        public boolean isIsolated()
        {
            return isolated;
        }
        
    }
    // the last context in the contexts list is the most recent (local) one
    protected List<Context> contexts = new ArrayList<Context>();

    private static final String INPARAMETERSNAME = "argv";

    /**
     * Creates a resolver with the script arguments defined as the "argv" variable
     * @param inparameters the script parameters, may be null
     */
    public VariableResolver(SILScriptParameters inparameters)
    {
        // Creates the global scope first, so "argv" lands in it because it is then the only, and
        // therefore innermost, scope.
        this(); 
        Variable v = new VariableImpl(INPARAMETERSNAME, TypeInst.STRING_ARR);
        // A null parameter object yields an empty string array rather than a null value.
        v.setValue(inparameters != null ? inparameters.getArgv() : SILValueFactory.stringArray());
        defineVariable(v);
    }

    public VariableResolver()
    {
        contexts.add(new Context(false));
    }

    public void setInputParameters(SILScriptParameters parameters)
    {
        // Removes the nearest visible "argv" before redefining it, because defineVariable throws
        // if one already sits in the innermost scope. The new one goes into the current innermost
        // scope, which is the global scope only when no scope has been pushed.
        if (isVariableDefined(INPARAMETERSNAME))
            undefineVariable(INPARAMETERSNAME);
        Variable v = new VariableImpl(INPARAMETERSNAME, TypeInst.STRING_ARR);
        v.setValue(parameters != null ? parameters.getArgv() : SILValueFactory.stringArray());
        defineVariable(v);
    }

    public void defineVariable(Variable v)
    {
        defineVariableInContext(v, getLocalVariableMap());
    }

    public void defineGlobalVariable(Variable v)
    {
        defineVariableInContext(v, getGlobalVariableMap());
    }

    /**
     * Only the innermost scope is touched, so a same-named variable in an outer scope stays; a
     * missing name is ignored.
     */
    public void undefineLocalVariable(String name)
    {
        getLocalVariableMap().remove(name);
    }

    /**
     * Removes only the nearest visible definition, following the same walk as searchVariable, so
     * any outer definition it shadowed becomes visible again; an unknown name is silently ignored.
     */
    public void undefineVariable(String name)
    {
        for (int i = contexts.size() - 1; i >= 0; i--)
        {
            Context curr = contexts.get(i);

            if (curr.getVars().containsKey(name))
            {
                if (LOG.isDebugEnabled()) LOG.debug(String.format("Undefining variable %s from context %s", name, i));
                curr.getVars().remove(name);
                return;
            }

            if (curr.isIsolated())
            { // get the global one
                if (i >= 1)
                    i = 1;
                else
                    // we are already in the top or adjacent to it
                    return;
            }// else continue to downgrade
        }
    }

    public Variable getVariable(String name)
    {
        if (LOG.isDebugEnabled()) LOG.debug(String.format("Attempting to retrieve variable >>%s<<, %s, context[%d]", name,
                this.getClass().getName(), contexts.size() - 1));

        Variable v = searchVariable(name);

        if (v == null)
        {
            String msg = String.format("Variable >>%s<< is not defined!", name);
            LOG.debug(msg);
            
            // Unknown names fail with an exception instead of a null; isVariableDefined tests for
            // a name without throwing.
            throw new VariableNotDefinedException(msg, name);
        }
        
        if (LOG.isDebugEnabled()) LOG.debug(String.format("Current value is: %s", v.getValue()));
        
        return v;
    }

    /**
     * Returns null when no visible scope holds the name, including when the list is empty.
     */
    protected Variable searchVariable(String name)
    {
        for (int i = contexts.size() - 1; i >= 0; i--)
        {
            Context curr = contexts.get(i);

            Variable v = curr.getVars().get(name);
            if (v != null)
            {
                if (LOG.isDebugEnabled()) LOG.debug(String.format("Found variable in context [%d]", i));
                return v; // found it
            }

            if (curr.isIsolated())
            { // get the global one
                // Setting i to 1 makes the loop's decrement land on index 0, so every scope
                // between the isolated one and the global one is skipped. For example, with
                // [global, A, B isolated, C], a search starting at C checks C, then B, then
                // global, and never A.
                if (i >= 1)
                    i = 1;
                else
                    // we are already in the top or adjacent to it
                    return null;
            }// else continue to downgrade
        }
        return null;
    }

    public boolean isVariableDefined(String name)
    {
        return searchVariable(name) != null;
    }

    /**
     * Logs each scope from global to innermost, one line per variable with its name padded to 20
     * characters and a null value shown as "null"; it does nothing unless debug logging is on.
     */
    public void printVariables()
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("============ VARIABLES ==============");
            for (int i = 0; i < contexts.size(); i++)
            {
                LOG.debug(String.format("Context %s:", i));
                for (String key : contexts.get(i).getVars().keySet())
                {
                    SILValue svalue = contexts.get(i).getVars().get(key).getValue();
                    String value = svalue != null ? svalue.toStringValue() : "null";
                    LOG.debug(String.format("%-20s %s", key, value));
                }
            }
            LOG.debug("=====================================");
        }
    }

    public void pushContext()
    {
        pushContext(false);
    }

    /**
     * 
     * @param isolated if true, don't inherit from parent context anything but global
     */
    public void pushContext(boolean isolated)
    {
        contexts.add(new Context(isolated));
    }

    public void popContext()
    {
        // Popping can remove the global scope too; getLocalVariableMap and getGlobalVariableMap
        // then recreate an empty one on the next definition.
        if (contexts.size() > 0)
            contexts.remove(contexts.size() - 1);
        else
        {
            // Reached only when the list is already empty.
            String msg = "More contexts pops than pushes ? Please notify the support team: " + "internal error";
            LOG.error(msg);
            throw new SILException(msg);
        }
    }

    protected void defineVariableInContext(Variable v, Map<String, Variable> vars)
    {
        // Only the target map is checked, so a name defined in an outer scope may be defined again
        // in an inner one, shadowing it.
        if (!vars.containsKey(v.getName()))
        {
            vars.put(v.getName(), v);
            
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Defined variable %s, %s", v.getName(), this.getClass().getName()));
        }
        else
        {
            String msg = String.format(
                    "Variable >>%s<< is already defined in the same context!" + "You can only override variables in upper contexts.",
                    v.getName());
            LOG.error(msg);
            throw new VariableAlreadyDefinedException(msg);
        }
    }

    /**
     * Unlike isVariableDefined, this checks only the innermost scope, which is the same test
     * defineVariable applies before it throws.
     */
    public boolean isVariableAlreadyDefined(String varName)
    {
        return getLocalVariableMap().containsKey(varName);
    }

    /**
     * Return the last context
     */
    private Map<String, Variable> getLocalVariableMap()
    {
        if (contexts.size() == 0)
            contexts.add(new Context(false)); // create global context
        return contexts.get(contexts.size() - 1).getVars();
    }

    /**
     * Return the first (top/global) context
     */
    private Map<String, Variable> getGlobalVariableMap()
    {
        if (contexts.size() == 0)
            contexts.add(new Context(false)); // create global context
        return contexts.get(0).getVars();
    }
}
