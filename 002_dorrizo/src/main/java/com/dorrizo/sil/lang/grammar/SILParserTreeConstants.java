/*
 * Numbers each node kind of the SIL syntax tree and gives each number a printable name. Each
 * constant is the index of its name in jjtNodeName, so the two lists must keep the same order and
 * the same length: 54 entries, numbered 0 to 53.
 */
package com.dorrizo.sil.lang.grammar;

public interface SILParserTreeConstants
{
  /**
   * Interface fields are implicitly public, static and final, so any implementing class can refer
   * to these ids unqualified. The ids start at 0 and rise by one without gaps.
   */
  public int JJTPARSENODE = 0;
  public int JJTINCLUDEDECLARATIONNODE = 1;
  public int JJTVOID = 2;
  public int JJTDECLWITHINITNODE = 3;
  public int JJTCONSTANTDECLWITHINITNODE = 4;
  public int JJTDECLNODE = 5;
  public int JJTFUNCTIONDECLARATIONNODE = 6;
  public int JJTFORMALPARAMDECLNODE = 7;
  public int JJTSTRUCTDECLARATIONNODE = 8;
  public int JJTRETURNNODE = 9;
  public int JJTUDRBLOCK = 10;
  public int JJTBLOCK = 11;
  public int JJTIFNODE = 12;
  public int JJTIFTRUENODE = 13;
  public int JJTIFFALSENODE = 14;
  /**
   * For example, JJTWHILENODE is 15 and jjtNodeName[15] is "WhileNode". Inserting a kind without
   * shifting the later numbers and names would make the lookups for later kinds return a
   * neighbouring name.
   */
  public int JJTWHILENODE = 15;
  public int JJTDOWHILENODE = 16;
  public int JJTFOREXPRESSION = 17;
  public int JJTATTRIBNODE = 18;
  public int JJTTHROWNODE = 19;
  public int JJTTRYCATCHNODE = 20;
  public int JJTCATCHBLOCKNODE = 21;
  public int JJTTERNARYIFEXPRESSION = 22;
  public int JJTORNODE = 23;
  public int JJTANDNODE = 24;
  public int JJTNOTNODE = 25;
  public int JJTEQNODE = 26;
  public int JJTNEQNODE = 27;
  public int JJTGREATEROREQUALNODE = 28;
  public int JJTGREATERNODE = 29;
  public int JJTLESSOREQUALNODE = 30;
  public int JJTLESSNODE = 31;
  public int JJTACCESSORNODE = 32;
  public int JJTATTRIBOPPLUSNODE = 33;
  public int JJTATTRIBOPMINUSNODE = 34;
  public int JJTATTRIBOPMULTNODE = 35;
  public int JJTATTRIBOPDIVNODE = 36;
  public int JJTCALLNODE = 37;
  public int JJTPLUSNODE = 38;
  public int JJTMINUSNODE = 39;
  public int JJTMULTIPLYNODE = 40;
  public int JJTDIVIDENODE = 41;
  public int JJTMODNODE = 42;
  public int JJTINDEXEDACCESSNODE = 43;
  public int JJTDOTFIELDACCESSNODE = 44;
  public int JJTDOTFUNCTIONACCESSNODE = 45;
  public int JJTUNARYMINUSNODE = 46;
  public int JJTUNARYPREINCRDECRNODE = 47;
  public int JJTUNARYPOSTINCRDECRNODE = 48;
  public int JJTCASTNODE = 49;
  public int JJTFIELDNODE = 50;
  public int JJTARRAYCONSTANTNODE = 51;
  public int JJTVALUENODE = 52;
  public int JJTTYPENODE = 53;


  /**
   * Indexed by the ids above, so a lookup with an id outside 0 to 53 throws
   * ArrayIndexOutOfBoundsException. Entry 2 holds the name "void", matching JJTVOID.
   */
  public String[] jjtNodeName = {
    "ParseNode",
    "IncludeDeclarationNode",
    "void",
    "DeclWithInitNode",
    "ConstantDeclWithInitNode",
    "DeclNode",
    "FunctionDeclarationNode",
    "FormalParamDeclNode",
    "StructDeclarationNode",
    "ReturnNode",
    "UdrBlock",
    "Block",
    "IfNode",
    "IfTrueNode",
    "IfFalseNode",
    "WhileNode",
    "DoWhileNode",
    "ForExpression",
    "AttribNode",
    "ThrowNode",
    "TryCatchNode",
    "CatchBlockNode",
    "TernaryIfExpression",
    "OrNode",
    "AndNode",
    "NotNode",
    "EqNode",
    "NeqNode",
    "GreaterOrEqualNode",
    "GreaterNode",
    "LessOrEqualNode",
    "LessNode",
    "AccessorNode",
    "AttribOpPlusNode",
    "AttribOpMinusNode",
    "AttribOpMultNode",
    "AttribOpDivNode",
    "CallNode",
    "PlusNode",
    "MinusNode",
    "MultiplyNode",
    "DivideNode",
    "ModNode",
    "IndexedAccessNode",
    "DotFieldAccessNode",
    "DotFunctionAccessNode",
    "UnaryMinusNode",
    "UnaryPreIncrDecrNode",
    "UnaryPostIncrDecrNode",
    "CastNode",
    "FieldNode",
    "ArrayConstantNode",
    "ValueNode",
    "TypeNode",
  };
}
