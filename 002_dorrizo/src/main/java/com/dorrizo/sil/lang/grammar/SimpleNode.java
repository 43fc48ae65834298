package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.value.SILValue;

/**
 * Base of all AST nodes built by SILParser (the grammar is src/main/jjtree/.../SILParser.jjt): the
 * JJTree node machinery on top of SILNode, plus copy() for the script cache.
 */
public class SimpleNode extends SILNode implements Node {
    protected Node parent;
    protected Node[] children;
    protected int id;
    protected Object value;
    protected SILParser parser;
    protected Token firstToken;
    protected Token lastToken;

    public SimpleNode(int i) {
        id = i;
    }

    public SimpleNode(SILParser p, int i) {
        this(i);
        parser = p;
    }

    public void jjtOpen() {
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    public void jjtAddChild(Node n, int i) {
        // A leaf keeps a null array.
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node[] c = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    @Override
    public Node jjtGetChild(int i) {
        return children[i];
    }

    @Override
    public int jjtGetNumChildren() {
        return (children == null) ? 0 : children.length;
    }

    @Override
    public void jjtSetValue(Object value) {
        this.value = value;
    }

    @Override
    public Object jjtGetValue() {
        return value;
    }

    @Override
    public Token jjtGetFirstToken() {
        return firstToken;
    }

    public void jjtSetFirstToken(Token token) {
        this.firstToken = token;
    }

    public Token jjtGetLastToken() {
        return lastToken;
    }

    public void jjtSetLastToken(Token token) {
        this.lastToken = token;
    }

    public int getId() {
        return id;
    }

    public Object jjtAccept(SILParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public Object childrenAccept(SILParserVisitor visitor, Object data) {
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                children[i].jjtAccept(visitor, data);
            }
        }
        return data;
    }

    @Override
    public String toString() {
        return SILParserTreeConstants.jjtNodeName[id];
    }

    public String toString(String prefix) {
        return prefix + toString();
    }

    /**
     * Prints this node and, one space further in, its subtree.
     */
    public void dump(String prefix) {
        System.out.println(toString(prefix));
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                SimpleNode n = (SimpleNode) children[i];
                if (n != null) {
                    n.dump(prefix + " ");
                }
            }
        }
    }

    /**
     * Deep copy of this subtree, bound to the given context (which may be null). Each node is made
     * by its class's (int) constructor; a literal's value is cloned. What a check leaves on a node
     * (possible types, errors) is not copied. Subclasses copy their own fields after calling this.
     */
    public SimpleNode copy(SILContext context, SimpleNode parent) {
        SimpleNode n;
        try {
            n = getClass().getConstructor(int.class).newInstance(id);
        } catch (ReflectiveOperationException e) {
            throw new SILException(String.format("Cannot copy node %s", getClass().getName()), e);
        }
        n.parser = parser;
        n.firstToken = firstToken;
        n.lastToken = lastToken;
        n.value = value instanceof SILValue ? ((SILValue<?>) value).clone() : value;
        n.silContext = context;
        n.parent = parent;
        if (children != null) {
            n.children = new Node[children.length];
            for (int i = 0; i < children.length; ++i) {
                n.children[i] = ((SimpleNode) children[i]).copy(context, n);
            }
        }
        return n;
    }
}
