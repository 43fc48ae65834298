package com.dorrizo.sil.lang.grammar;

/**
 * Token literal values and constants.
 */
public interface SILParserConstants {

  /** End of File. */
  public static final int EOF = 0;
  /** RegularExpression Id. */
  public static final int SINGLE_LINE_COMMENT = 9;
  /** RegularExpression Id. */
  public static final int IDENTIF_MW = 11;
  /** RegularExpression Id. */
  public static final int RETURN = 13;
  /** RegularExpression Id. */
  public static final int IF = 14;
  /** RegularExpression Id. */
  public static final int ELSE = 15;
  /** RegularExpression Id. */
  public static final int FOR = 16;
  /** RegularExpression Id. */
  public static final int WHILE = 17;
  /** RegularExpression Id. */
  public static final int DO = 18;
  /** RegularExpression Id. */
  public static final int IN = 19;
  /** RegularExpression Id. */
  public static final int FUNCTION = 20;
  /** RegularExpression Id. */
  public static final int INCLUDE = 21;
  /** RegularExpression Id. */
  public static final int STRUCT = 22;
  /** RegularExpression Id. */
  public static final int CONST = 23;
  /** RegularExpression Id. */
  public static final int TRY = 24;
  /** RegularExpression Id. */
  public static final int CATCH = 25;
  /** RegularExpression Id. */
  public static final int THROW = 26;
  /** RegularExpression Id. */
  public static final int AND = 27;
  /** RegularExpression Id. */
  public static final int OR = 28;
  /** RegularExpression Id. */
  public static final int LE = 29;
  /** RegularExpression Id. */
  public static final int GE = 30;
  /** RegularExpression Id. */
  public static final int LT = 31;
  /** RegularExpression Id. */
  public static final int GT = 32;
  /** RegularExpression Id. */
  public static final int NEQ = 33;
  /** RegularExpression Id. */
  public static final int NOT = 34;
  /** RegularExpression Id. */
  public static final int EQ = 35;
  /** RegularExpression Id. */
  public static final int T_DOUBLE = 36;
  /** RegularExpression Id. */
  public static final int T_DATE = 37;
  /** RegularExpression Id. */
  public static final int T_INTRVL = 38;
  /** RegularExpression Id. */
  public static final int T_STRING = 39;
  /** RegularExpression Id. */
  public static final int T_BOOL = 40;
  /** RegularExpression Id. */
  public static final int T_ARRAY = 41;
  /** RegularExpression Id. */
  public static final int EXPRSEP = 42;
  /** RegularExpression Id. */
  public static final int LACC = 43;
  /** RegularExpression Id. */
  public static final int RACC = 44;
  /** RegularExpression Id. */
  public static final int LPAR = 45;
  /** RegularExpression Id. */
  public static final int RPAR = 46;
  /** RegularExpression Id. */
  public static final int LSQPAR = 47;
  /** RegularExpression Id. */
  public static final int RSQPAR = 48;
  /** RegularExpression Id. */
  public static final int CLSEP = 49;
  /** RegularExpression Id. */
  public static final int TRUE = 50;
  /** RegularExpression Id. */
  public static final int FALSE = 51;
  /** RegularExpression Id. */
  public static final int QMARK = 52;
  /** RegularExpression Id. */
  public static final int COLON = 53;
  /** RegularExpression Id. */
  public static final int MULT = 54;
  /** RegularExpression Id. */
  public static final int DIV = 55;
  /** RegularExpression Id. */
  public static final int PLUS = 56;
  /** RegularExpression Id. */
  public static final int MINUS = 57;
  /** RegularExpression Id. */
  public static final int ATRIB = 58;
  /** RegularExpression Id. */
  public static final int ATRIBPLUS = 59;
  /** RegularExpression Id. */
  public static final int ATRIBMINUS = 60;
  /** RegularExpression Id. */
  public static final int ATRIBMULT = 61;
  /** RegularExpression Id. */
  public static final int ATRIBDIV = 62;
  /** RegularExpression Id. */
  public static final int INCR = 63;
  /** RegularExpression Id. */
  public static final int DECR = 64;
  /** RegularExpression Id. */
  public static final int ISSUE_KEY = 65;
  /** RegularExpression Id. */
  public static final int IDENTIF_SW = 66;
  /** RegularExpression Id. */
  public static final int INTV_W = 67;
  /** RegularExpression Id. */
  public static final int INTV_D = 68;
  /** RegularExpression Id. */
  public static final int INTV_H = 69;
  /** RegularExpression Id. */
  public static final int INTV_M = 70;
  /** RegularExpression Id. */
  public static final int INTERVAL = 71;
  /** RegularExpression Id. */
  public static final int DATE = 72;
  /** RegularExpression Id. */
  public static final int STRING = 73;
  /** RegularExpression Id. */
  public static final int DOUBLE = 74;
  /** RegularExpression Id. */
  public static final int DBLDEF = 75;
  /** RegularExpression Id. */
  public static final int INTVL_NBR = 76;
  /** RegularExpression Id. */
  public static final int NUMBER = 77;
  /** RegularExpression Id. */
  public static final int EXPONENT = 78;
  /** RegularExpression Id. */
  public static final int CCHAR = 79;
  /** RegularExpression Id. */
  public static final int CCHAR_L = 80;
  /** RegularExpression Id. */
  public static final int CCHAR_D = 81;
  /** RegularExpression Id. */
  public static final int DOT = 82;
  /** RegularExpression Id. */
  public static final int MOD = 83;

  /** Lexical state. */
  public static final int DEFAULT = 0;
  /** Lexical state. */
  public static final int MultiLineComment = 1;
  /** Lexical state. */
  public static final int MATCH_IDENTIF_MW = 2;

  /** Literal token values. */
  public static final String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "\"/*\"",
    "\"*/\"",
    "<token of kind 8>",
    "<SINGLE_LINE_COMMENT>",
    "\"}\"",
    "<IDENTIF_MW>",
    "\"#{\"",
    "\"return\"",
    "\"if\"",
    "\"else\"",
    "\"for\"",
    "\"while\"",
    "\"do\"",
    "\"in\"",
    "<FUNCTION>",
    "\"include\"",
    "\"struct\"",
    "\"const\"",
    "\"try\"",
    "\"catch\"",
    "\"throw\"",
    "<AND>",
    "<OR>",
    "\"<=\"",
    "\">=\"",
    "\"<\"",
    "\">\"",
    "<NEQ>",
    "<NOT>",
    "<EQ>",
    "<T_DOUBLE>",
    "\"date\"",
    "\"interval\"",
    "\"string\"",
    "<T_BOOL>",
    "\"[]\"",
    "\";\"",
    "\"{\"",
    "\"}\"",
    "\"(\"",
    "\")\"",
    "\"[\"",
    "\"]\"",
    "\",\"",
    "\"true\"",
    "\"false\"",
    "\"?\"",
    "\":\"",
    "\"*\"",
    "\"/\"",
    "\"+\"",
    "\"-\"",
    "\"=\"",
    "\"+=\"",
    "\"-=\"",
    "\"*=\"",
    "\"/=\"",
    "\"++\"",
    "\"--\"",
    "<ISSUE_KEY>",
    "<IDENTIF_SW>",
    "<INTV_W>",
    "<INTV_D>",
    "<INTV_H>",
    "<INTV_M>",
    "<INTERVAL>",
    "<DATE>",
    "<STRING>",
    "<DOUBLE>",
    "<DBLDEF>",
    "<INTVL_NBR>",
    "<NUMBER>",
    "<EXPONENT>",
    "<CCHAR>",
    "<CCHAR_L>",
    "<CCHAR_D>",
    "\".\"",
    "\"%\"",
  };

}
