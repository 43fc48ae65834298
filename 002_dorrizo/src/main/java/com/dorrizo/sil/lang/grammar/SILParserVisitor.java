/*
 * Declares one visit method per syntax tree node class, so a visitor can handle each kind of node
 * separately. A node's jjtAccept, as in ASTWhileNode, passes itself and the caller's data object
 * to visit. Java picks the overload from the static type of this, so the call lands on the
 * matching method, and whatever visit returns becomes the result of jjtAccept.
 */
package com.dorrizo.sil.lang.grammar;

public interface SILParserVisitor
{
  /**
   * Overload for the base SimpleNode type, chosen whenever the argument's static type is
   * SimpleNode rather than one of the specific node classes below.
   */
  public Object visit(SimpleNode node, Object data);
  public Object visit(ASTParseNode node, Object data);
  public Object visit(ASTIncludeDeclarationNode node, Object data);
  public Object visit(ASTDeclWithInitNode node, Object data);
  public Object visit(ASTConstantDeclWithInitNode node, Object data);
  public Object visit(ASTDeclNode node, Object data);
  public Object visit(ASTFunctionDeclarationNode node, Object data);
  public Object visit(ASTFormalParamDeclNode node, Object data);
  public Object visit(ASTStructDeclarationNode node, Object data);
  public Object visit(ASTReturnNode node, Object data);
  public Object visit(ASTUdrBlock node, Object data);
  public Object visit(ASTBlock node, Object data);
  public Object visit(ASTIfNode node, Object data);
  public Object visit(ASTIfTrueNode node, Object data);
  public Object visit(ASTIfFalseNode node, Object data);
  /**
   * Reached from ASTWhileNode.jjtAccept; data passes through unchanged, and the returned Object is
   * handed back to the caller of jjtAccept.
   */
  public Object visit(ASTWhileNode node, Object data);
  public Object visit(ASTDoWhileNode node, Object data);
  public Object visit(ASTForExpression node, Object data);
  public Object visit(ASTAttribNode node, Object data);
  public Object visit(ASTThrowNode node, Object data);
  public Object visit(ASTTryCatchNode node, Object data);
  public Object visit(ASTCatchBlockNode node, Object data);
  public Object visit(ASTTernaryIfExpression node, Object data);
  public Object visit(ASTOrNode node, Object data);
  public Object visit(ASTAndNode node, Object data);
  public Object visit(ASTNotNode node, Object data);
  public Object visit(ASTEqNode node, Object data);
  public Object visit(ASTNeqNode node, Object data);
  public Object visit(ASTGreaterOrEqualNode node, Object data);
  public Object visit(ASTGreaterNode node, Object data);
  public Object visit(ASTLessOrEqualNode node, Object data);
  public Object visit(ASTLessNode node, Object data);
  public Object visit(ASTAccessorNode node, Object data);
  public Object visit(ASTAttribOpPlusNode node, Object data);
  public Object visit(ASTAttribOpMinusNode node, Object data);
  public Object visit(ASTAttribOpMultNode node, Object data);
  public Object visit(ASTAttribOpDivNode node, Object data);
  public Object visit(ASTCallNode node, Object data);
  public Object visit(ASTPlusNode node, Object data);
  public Object visit(ASTMinusNode node, Object data);
  public Object visit(ASTMultiplyNode node, Object data);
  public Object visit(ASTDivideNode node, Object data);
  public Object visit(ASTModNode node, Object data);
  public Object visit(ASTIndexedAccessNode node, Object data);
  public Object visit(ASTDotFieldAccessNode node, Object data);
  public Object visit(ASTDotFunctionAccessNode node, Object data);
  public Object visit(ASTUnaryMinusNode node, Object data);
  public Object visit(ASTUnaryPreIncrDecrNode node, Object data);
  public Object visit(ASTUnaryPostIncrDecrNode node, Object data);
  public Object visit(ASTCastNode node, Object data);
  public Object visit(ASTFieldNode node, Object data);
  public Object visit(ASTArrayConstantNode node, Object data);
  public Object visit(ASTValueNode node, Object data);
  /**
   * Adding a node class means adding an overload here, and every class implementing this interface
   * must then implement it or fail to compile.
   */
  public Object visit(ASTTypeNode node, Object data);
}
