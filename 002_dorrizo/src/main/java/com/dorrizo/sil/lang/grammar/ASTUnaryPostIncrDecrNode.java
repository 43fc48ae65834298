package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.value.SILValueFactory;

/**
 * Performs the increment / decrement operations AFTER referencing the referenced field This node must have 1 ASTFieldNode
 * as child and the referenced field must be numeric. The field is set after getting its value.
 */
public class ASTUnaryPostIncrDecrNode extends ASTUnaryIncrDecrNode {

    public ASTUnaryPostIncrDecrNode(int id) {
        super(id);
    }

    public ASTUnaryPostIncrDecrNode(SILParser p, int id) {
        super(p, id);
    }

    @Override
    public void interpret() throws SilParseException {
        super.interpret();

        ASTFieldNode node = (ASTFieldNode) getChild(0);
        
        // The cloned old value becomes this node's value, so it does not share the object stored
        // in the field. For example, with x = 5 and ++ the node yields 5 and x becomes 6.
        setValue(node.getValue().clone());
        node.setValue(node.getValue().plus(SILValueFactory.number(isIncrement ? 1 : -1)));
    }
}
