/*
 * Scope node: both interpret and check push a fresh variable context before handling the children
 * and pop it in a finally block. The scope is therefore removed even when a child throws, and
 * check sees the same nesting of declarations as interpret does.
 */
package com.dorrizo.sil.lang.grammar;

public class ASTBlock extends SimpleNode
{
    public ASTBlock(final int id)
    {
        super(id);
    }

    @Override
    public Object jjtAccept(final SILParserVisitor visitor, final Object data)
    {
        return visitor.visit(this, data);
    }

    @Override
    public void interpret() throws SilParseException
    {
        try
        {
            getSilContext().getVariableResolver().pushContext();
            super.interpret();

        }
        finally
        {
            getSilContext().getVariableResolver().popContext();
        }
    }

    @Override
    public void check() throws SilParseException
    {
        try
        {
            getSilContext().getVariableResolver().pushContext();
            super.check();

        }
        finally
        {
            getSilContext().getVariableResolver().popContext();
        }
    }
}
