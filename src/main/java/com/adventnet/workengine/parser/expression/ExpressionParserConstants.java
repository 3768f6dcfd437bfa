package com.adventnet.workengine.parser.expression;

/** Token literal values and constants. */
public interface ExpressionParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int EQUALS = 5;
  /** RegularExpression Id. */
  int TRUE = 6;
  /** RegularExpression Id. */
  int FALSE = 7;
  /** RegularExpression Id. */
  int FIND = 8;
  /** RegularExpression Id. */
  int MATCHES = 9;
  /** RegularExpression Id. */
  int REPLACE = 10;
  /** RegularExpression Id. */
  int REPLACE_ALL = 11;
  /** RegularExpression Id. */
  int GROUP_COUNT = 12;
  /** RegularExpression Id. */
  int OPERATOR = 13;
  /** RegularExpression Id. */
  int OPERATOR_BOOL = 14;
  /** RegularExpression Id. */
  int REMOVE = 15;
  /** RegularExpression Id. */
  int REMOVE_FIRST_OCCURENCE = 16;
  /** RegularExpression Id. */
  int REMOVE_LAST_OCCURENCE = 17;
  /** RegularExpression Id. */
  int GET_SUFFIX = 18;
  /** RegularExpression Id. */
  int GET_PREFIX = 19;
  /** RegularExpression Id. */
  int TO_UPPER_CASE = 20;
  /** RegularExpression Id. */
  int TO_LOWER_CASE = 21;
  /** RegularExpression Id. */
  int GET_ALPHA_NUMERIC = 22;
  /** RegularExpression Id. */
  int GET_ALPHA = 23;
  /** RegularExpression Id. */
  int REMOVE_ALL_ALPHANUMERIC = 24;
  /** RegularExpression Id. */
  int REMOVE_ALL_ALPHA = 25;
  /** RegularExpression Id. */
  int LENGTH = 26;
  /** RegularExpression Id. */
  int GETOCCURENCECOUNT = 27;
  /** RegularExpression Id. */
  int INDEXOF = 28;
  /** RegularExpression Id. */
  int LASTINDEXOF = 29;
  /** RegularExpression Id. */
  int CONTAINS = 30;
  /** RegularExpression Id. */
  int NOT_CONTAINS = 31;
  /** RegularExpression Id. */
  int STARTS_WITH = 32;
  /** RegularExpression Id. */
  int ENDS_WITH = 33;
  /** RegularExpression Id. */
  int TO_STRING = 34;
  /** RegularExpression Id. */
  int TO_LONG = 35;
  /** RegularExpression Id. */
  int TO_DATE = 36;
  /** RegularExpression Id. */
  int SIZE = 37;
  /** RegularExpression Id. */
  int IDENTIFIER = 38;
  /** RegularExpression Id. */
  int LETTER = 39;
  /** RegularExpression Id. */
  int DIGIT = 40;
  /** RegularExpression Id. */
  int SPLCHAR = 41;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 42;
  /** RegularExpression Id. */
  int S_QUOTED_IDENTIFIER = 43;
  /** RegularExpression Id. */
  int INCR_OR_DECR = 44;
  /** RegularExpression Id. */
  int INCR_OR_DECR_TIME = 45;
  /** RegularExpression Id. */
  int DTIME = 46;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"=\"",
    "\"TRUE\"",
    "\"FALSE\"",
    "\".find\"",
    "\".matches\"",
    "\".replace\"",
    "\".replaceAll\"",
    "\"groupCount\"",
    "<OPERATOR>",
    "<OPERATOR_BOOL>",
    "\".remove\"",
    "\".removeFirstOccurence\"",
    "\".removeLastOccurence\"",
    "\".getSuffix\"",
    "\".getPrefix\"",
    "\".toUpperCase\"",
    "\".toLowerCase\"",
    "\".getAlphaNumeric\"",
    "\".getAlpha\"",
    "\".removeAllAlphaNumeric\"",
    "\".removeAllAlpha\"",
    "\".length\"",
    "\".getOccurenceCount\"",
    "\".indexOf\"",
    "\".lastIndexOf\"",
    "\".contains\"",
    "\".!contain\"",
    "\".startsWith\"",
    "\".endsWith\"",
    "\".toString\"",
    "\".toLong\"",
    "\".toDate\"",
    "\".size\"",
    "<IDENTIFIER>",
    "<LETTER>",
    "<DIGIT>",
    "<SPLCHAR>",
    "<INTEGER_LITERAL>",
    "<S_QUOTED_IDENTIFIER>",
    "<INCR_OR_DECR>",
    "<INCR_OR_DECR_TIME>",
    "<DTIME>",
    "\"==\"",
    "\"!=\"",
    "\">\"",
    "\">=\"",
    "\"<\"",
    "\"<=\"",
    "\"||\"",
    "\"&&\"",
    "\"!\"",
    "\"+\"",
    "\"-\"",
    "\"(\"",
    "\")\"",
    "\"*\"",
    "\"/\"",
    "\"%\"",
    "\".\"",
  };

}
