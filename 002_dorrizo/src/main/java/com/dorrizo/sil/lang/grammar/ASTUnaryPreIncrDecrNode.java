package com.dorrizo.sil.lang.grammar;

import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

/**
 * Performs the increment / decrement operations BEFORE referencing the referenced field This node must have 1
 * ASTFieldNode as child and the referenced field must be numeric. The field is set before getting its value.
 */
public class ASTUnaryPreIncrDecrNode extends ASTUnaryIncrDecrNode {

    public ASTUnaryPreIncrDecrNode(int id) {
        super(id);
    }

    public ASTUnaryPreIncrDecrNode(SILParser p, int id) {
        super(p, id);
    }

    @Override
    public void interpret() throws SilParseException {
        super.interpret();

        ASTFieldNode node = (ASTFieldNode) getChild(0);
        // For example, with x = 5 and -- both the field and this node end up as 4.
        SILValue newValue = node.getValue().plus(SILValueFactory.number(isIncrement ? 1 : -1));

        node.setValue(newValue);
        // A clone is stored so this node's value is a separate object from the one stored in the
        // field.
        setValue(newValue.clone());
    }
}
