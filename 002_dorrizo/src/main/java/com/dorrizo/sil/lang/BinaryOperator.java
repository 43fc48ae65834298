/*
 * Names the binary operators: arithmetic, logical and comparison.
 */
package com.dorrizo.sil.lang;

public enum BinaryOperator {
	PLUS,MINUS,MULT,DIV,MOD,AND,OR,EQ,NEQ,LT,LTE,GT,GTE
}
