package com.dorrizo.sil.lang;

/**
 * Unary operators. The inline comments show the source form of PLUS, MINUS and NOT.
 */
public enum UnaryOperator {
    INCR,
    DECR,
    PLUS, // a=+b
    MINUS, // a=-b
    NOT, // a=!b
}
