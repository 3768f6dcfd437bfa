/*
 * Holds the operator names used by the expression code and sorts them into six shared lists by
 * kind: string results, numbers derived from strings, boolean string tests, time increments,
 * negation and time comparisons. The static initializer fills the lists once, when the class
 * loads, and they are then read through the static getters. The getters hand out the very same
 * list objects, so anything one caller adds or removes is seen by every other caller.
 */
package com.adventnet.workengine.parser.util;

import java.util.ArrayList;

public class OperatorConstants
{
	/**
	 * Lists grouping the operator names by kind
	 */
	public static ArrayList string_Exp_Opr_ExpList = new ArrayList();					
	public static ArrayList string_Derived_numeric_varsList = new ArrayList();
	public static ArrayList bool_String_Opr_ConstList = new ArrayList();
	public static ArrayList time_Opr_DeltaList = new ArrayList();
	public static ArrayList bool_Negated_ExprList = new ArrayList();
	public static ArrayList bool_Time_ComparisonList = new ArrayList();

	/**
	 * Several names match the grammar's token literals without the leading dot, for example
	 * contains and !contain. The fields are not final, but the lists keep the strings these fields
	 * held at load time, so reassigning a field later leaves list membership unchanged.
	 */
	public static String CONCATENATE = "concat";
	public static String ELIMINATE_STRING = "remove";
	public static String ELIMINATE_FIRST_OCCURANCE = "removeFirstOccurence";
	public static String ELIMINATE_LAST_OCCURANCE = "removeLastOccurence";
	public static String GET_SUFFIX = "getSuffix";
	public static String GET_PREFIX = "getPrefix";
	public static String TO_UPPER_CASE = "toUpperCase";
	public static String TO_LOWER_STRING = "toLowerCase";
	public static String GET_ONLY_ALPHANUMERIC = "getAlphaNumeric";
	public static String GET_ONLY_ALPHABETIC = "getAlpha";
	public static String REMOVE_ALL_ALPHANUMERIC = "removeAllAlphaNumeric";
	public static String REMOVE_ALL_ALPHABETS = "removeAllAlpha";

	public static String LENGTH = "length";
	public static String GET_OCCURENCE_COUNT = "getOccurenceCount";
	public static String INDEXOF = "indexOf";
	public static String CHAR_COUNT_AFTER = "charCountAfter";
	public static String LAST_INDEX_OF = "lastIndexOf";

	public static String EQUALS = "equals";
	public static String NOT_EQUALS = "!equals";
	public static String CONTANS_STRING = "contains";
	public static String DOES_NOT_CONTAIN = "!contain";
	public static String STARTS_WITH = "startsWith";
	public static String ENDS_WITH = "endsWith";

	public static String ADD = "increment";
	public static String SUBRACT = "decrement";

	public static String NOT = "!";

	public static String EQUALS_TIME = "equalsTime";
	public static String OCCURS_BEFORE = "occursBefore";
	public static String OCCURS_AFTER = "occursAfter";

	/**
	 * These four names are added to none of the six lists.
	 */
	public static String TO_STRING = "toString";
	public static String TO_LONG = "toLong";
	public static String TO_DATE = "toDate";
	public static String COLL_SIZE = "size";
	
	/**
	 * This block must stay below the String fields. Static initialisers run in source order, so if
	 * the block were placed above the fields it would add nulls to every list.
	 */
	static
	{
		//For string parsing
		string_Exp_Opr_ExpList.add(CONCATENATE);
		string_Exp_Opr_ExpList.add(ELIMINATE_STRING);
		string_Exp_Opr_ExpList.add(ELIMINATE_FIRST_OCCURANCE);
		string_Exp_Opr_ExpList.add(ELIMINATE_LAST_OCCURANCE);
		string_Exp_Opr_ExpList.add(GET_SUFFIX);
		string_Exp_Opr_ExpList.add(GET_PREFIX);
		string_Exp_Opr_ExpList.add(TO_UPPER_CASE);
		string_Exp_Opr_ExpList.add(TO_LOWER_STRING);
		string_Exp_Opr_ExpList.add(GET_ONLY_ALPHANUMERIC);
		string_Exp_Opr_ExpList.add(GET_ONLY_ALPHABETIC);
		string_Exp_Opr_ExpList.add(REMOVE_ALL_ALPHANUMERIC);
		string_Exp_Opr_ExpList.add(REMOVE_ALL_ALPHABETS);

		// Five names whose results are numbers computed from a string, next to the twelve
		// string-producing operations above.
		string_Derived_numeric_varsList.add(LENGTH);
		string_Derived_numeric_varsList.add(GET_OCCURENCE_COUNT);
		string_Derived_numeric_varsList.add(INDEXOF);
		string_Derived_numeric_varsList.add(CHAR_COUNT_AFTER);
		string_Derived_numeric_varsList.add(LAST_INDEX_OF);

		// Six boolean tests between a string and a value; !equals and !contain are the negated
		// forms of equals and contains.
		bool_String_Opr_ConstList.add(EQUALS);
		bool_String_Opr_ConstList.add(NOT_EQUALS);
		bool_String_Opr_ConstList.add(CONTANS_STRING);
		bool_String_Opr_ConstList.add(DOES_NOT_CONTAIN);
		bool_String_Opr_ConstList.add(STARTS_WITH);
		bool_String_Opr_ConstList.add(ENDS_WITH);

		// The two names for moving a time value forward or back.
		time_Opr_DeltaList.add(ADD);
		time_Opr_DeltaList.add(SUBRACT);
		
		bool_Negated_ExprList.add(NOT);

		// Three time comparisons, kept apart from the string comparisons so that callers can tell
		// the two kinds apart.
		bool_Time_ComparisonList.add(EQUALS_TIME);
		bool_Time_ComparisonList.add(OCCURS_BEFORE);
		bool_Time_ComparisonList.add(OCCURS_AFTER);
	}

	public static ArrayList getString_Exp_Opr_ExpList(){ return string_Exp_Opr_ExpList;}
	public static ArrayList getString_Derived_numeric_varsList(){ return string_Derived_numeric_varsList;}
	public static ArrayList getBool_String_Opr_ConstList(){ return bool_String_Opr_ConstList;}
	public static ArrayList getTime_Opr_DeltaList(){ return time_Opr_DeltaList;}
	public static ArrayList getBool_Negated_ExprList(){ return bool_Negated_ExprList;}
	public static ArrayList getBool_Time_ComparisonList(){ return bool_Time_ComparisonList;}

	/**
	 * Package-private constructor, so only classes in this package can create an instance, though
	 * every member is static.
	 */
	OperatorConstants(){}
}
