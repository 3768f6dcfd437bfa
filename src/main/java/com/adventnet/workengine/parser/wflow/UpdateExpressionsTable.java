/*
 * Turns a parsed expression tree into linked rows in a DataObject, where inner nodes are
 * Expression objects with a left operand, a right operand and an operator, and leaves are Strings.
 * Each node gets an Expressions row plus a typed row in Numeric_Expressions, String_Expressions,
 * Boolean_Expressions or Time_Expressions, whose id column copies the Expressions row's
 * EXPRESSION_ID, and then an operator or leaf row that points at the typed rows of its operands.
 * updateExpressions enters through getExpressionRow, which either handles a leaf or passes the
 * node to iterateOverExpressionObject; that method picks a builder by operator, and each builder
 * recurses into Expression operands. A leaf String is looked up first in templateVarsHash, then in
 * objVarsHash, and otherwise treated as a constant, whose kind is read from its text. The type of
 * a built subtree is recovered from the table name of its typed row, and any type or form error
 * throws WelException without removing rows already added.
 */
package com.adventnet.workengine.parser.wflow;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.parser.components.Expression;
import com.adventnet.workengine.parser.exception.WelException;
import com.adventnet.workengine.parser.util.OperatorConstants;
import com.adventnet.workengine.parser.util.WELUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * One instance handles one root object; the conversion builders make fresh instances that share
 * the same dataObject and lookup maps, so all rows of a tree end up in one DataObject.
 */
public class UpdateExpressionsTable {
	
	/**
	 * Root of the tree to convert: an Expression node or a String leaf; getExpressionRow casts it
	 * to String whenever it is not an Expression.
	 */
	Object expressionObj = null;
	/**
	 * Receives every row this class creates; the builders add rows as they go, so the order of
	 * rows in it follows the order of the recursion.
	 */
	DataObject dataObject = null;
	/**
	 * Template variables keyed by name; each value is a Row read for VARIABLE_TYPE, TEMPLATE_ID
	 * and VARIABLE_NAME, and VARIABLE_TYPE must be BIGINT, BOOLEAN, TIMESTAMP or STRING for a
	 * typed row to be built.
	 */
	HashMap templateVarsHash = null;
	/**
	 * Object variables keyed by name; each value is a List holding datatype, object name, table
	 * name and column name at indexes 0 to 3, as checkAndUpdateObjVarsTable reads them.
	 */
	HashMap objVarsHash = null;
	
	/**
	 * Only stores the references; no row is built until updateExpressions runs, and each run adds
	 * a fresh set of rows for the same tree.
	 */
	public UpdateExpressionsTable(DataObject dataObject,Object expressionObj,HashMap templateVarsHash,HashMap objVarsHash)
	{
		this.dataObject = dataObject;
		this.expressionObj = expressionObj;
		this.templateVarsHash = templateVarsHash;
		this.objVarsHash = objVarsHash;
	}
	
	public void updateExpressionsTable()
	{
		
	}
	
	/**
	 * This method updates the tables that store the expression and its operator
	 * The tables will be filled in a recursive manner. For each expression, a new row should be added to <code>Expressions</code> table.
	 * Then depending upon the type of the expression, the expression row should be linked with one of the following rows <code>Numeric_Expressions</code>, 
	 * <code>String_Expressions</code>, <code>Boolean_Expressions</code> or <code>Time_Expressions</code>, 
	 * for numeric, string, boolean and time types respectively.
	 * Then this row will in turn be linked to its operator and operand rows.
	 * @return row object of the main expression row.
	 * @throws DataAccessException
	 * @throws WelException
	 */
	public Row updateExpressions() throws DataAccessException, WelException
	{
		// The result is the typed row of the root, not its Expressions row; it can be null, for
		// example when a template variable has an unrecognised VARIABLE_TYPE or a nested operator
		// matches no builder.
		return getExpressionRow();
	}
	
	/**
	 * Accepts a fixed set of symbols, matched exactly and case-sensitively, plus any operator
	 * listed in the OperatorConstants string, derived-numeric, boolean-string, time-delta and
	 * time-comparison lists, plus the three conversion names matched ignoring case.
	 */
	private boolean checkIfvalidOperator(String operator1)
	{
		// A fresh list is built on every call; contains uses equals, so "AND" is not matched here
		// even though "&&" is.
		List list = Arrays.asList(new String[] { ">", "<", ">=", "<=", "==", "!=", "!", "+", "-", "*", "/", "%","&&", "||" });
		if(list.contains(operator1) || WELUtil.contains(OperatorConstants.getString_Exp_Opr_ExpList(), operator1) || WELUtil.contains(OperatorConstants.getString_Derived_numeric_varsList(), operator1) 
			|| WELUtil.contains(OperatorConstants.getBool_String_Opr_ConstList(), operator1) || WELUtil.contains(OperatorConstants.getTime_Opr_DeltaList(), operator1) || WELUtil.contains(OperatorConstants.getBool_Time_ComparisonList(), operator1)
				|| operator1.equalsIgnoreCase(OperatorConstants.TO_STRING)|| operator1.equalsIgnoreCase(OperatorConstants.TO_LONG)  || operator1.equalsIgnoreCase(OperatorConstants.TO_DATE))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Decides between a node and a leaf: a node has its operator checked and is passed on to
	 * iterateOverExpressionObject, while a leaf String becomes a complete one-operand subtree of
	 * its own type.
	 */
	private Row getExpressionRow() throws DataAccessException,WelException
	{
		Row parentExpressionRow = null;
		if(expressionObj instanceof Expression)
		{	
			/*If the expressionObj is instance of Expression then we need to handle the operator
			 which specifies the operation between the left and rigt operands. For this we can iterate
			 over the expression object and get the leftexpression object, right expression object and operator.
			 Then, we have to check for the types of the operands from the templatehash or from the row obtained from the
			 recursive call of the iterateover method and then process the operation according to this.
			 */
			
			Expression exp = (Expression)expressionObj;
			Object lExpression = exp.getLExpObject();
			Object rExpression = exp.getRExpObject();
			String operator1 = exp.getOperator();
			// Only the root operator goes through this check; nested Expression nodes go straight
			// to iterateOverExpressionObject, where an operator that matches no branch yields a
			// null row.
			boolean validOperator = checkIfvalidOperator(operator1);
			if(!validOperator)
			{	
				// Thrown before any row is written for this node, so a rejected root operator
				// leaves dataObject untouched.
				throw new WelException("Error in espression\n"+operator1+" not a valid operator");
			}
			parentExpressionRow = iterateOverExpressionObject(lExpression,rExpression,operator1);
				
		}
		else
		{	
			/* Otherwise the expressionObj is a String, which is a terminating case. Here we have to make entries to the terminating
			 * tables for constants and template variables. We have to archive the entries in the expressiontable and then make an entry to the
			 * term tables.
			 */
			
			//If the string corresponds to a template variables, then it makes an entry to the templates table. 
			//Here we have to fill in TEMPLATE_ID and VARIABLE_NAME attribute.
			
			String expressionString = (String)expressionObj;
			// Template variables win over object variables and constants: a name present in both
			// maps is always treated as a template variable.
			if(templateVarsHash.containsKey(expressionString))
			{
				// VARIABLE_TYPE decides which typed table the leaf goes to; a type other than the
				// four tested below leaves parentExpressionRow null although the Expressions row
				// has already been added.
				String datatype = getTemplateDatatype(templateVarsHash, expressionString);
				Row expressionRow = updateExpressionTable();	
				dataObject.addRow(expressionRow);
				if(datatype.equals("BIGINT"))
				{
					// Each branch adds the typed row and then a template row that names the
					// variable; the update methods check the type again, and since it matches here
					// they never throw on this path.
					parentExpressionRow = addToNumericExpressionTable(expressionRow);
					dataObject.addRow(parentExpressionRow);
					updateNumericTemplatesTable(parentExpressionRow,expressionString);
				}
				else if(datatype.equals("BOOLEAN"))
				{
					parentExpressionRow = addToBooleanExpressionTable(expressionRow);
					dataObject.addRow(parentExpressionRow);
					updateBooleanTemplatesTable(parentExpressionRow,expressionString);
				}
				else if(datatype.equals("TIMESTAMP"))
				{
					parentExpressionRow = addToTimeExpressionTable(expressionRow);
					dataObject.addRow(parentExpressionRow);
					updateTimeTemplateVars(parentExpressionRow,expressionString);
				}
				else if(datatype.equals("STRING"))
				{
					parentExpressionRow = addToStringExpressionTable(expressionRow);
					dataObject.addRow(parentExpressionRow);
					updateStringTemplatesTable(parentExpressionRow,expressionString);
				}
			}
			//If it is a JavaBean instance, we need to retrieve the column type of the corresponding table and save it in Num/STr_DataObj table.
			else if(objVarsHash.containsKey(expressionString))
			{
				// The helper adds its own Expressions row and typed row, so nothing is added here
				// first.
				parentExpressionRow = checkAndUpdateObjVarsTable(expressionString,objVarsHash);
			}
			else
			{
				// Strips the six-character "-CONST" suffix only at the end, so "42-CONST" becomes
				// "42"; a leaf without the suffix is still classified below by its first
				// character.
				if(expressionString.endsWith("-CONST"))
				{
					expressionString = expressionString.substring(0, expressionString.length()-6);
				}
				// A double-quoted leaf becomes a string constant: the first and last characters
				// are cut off, so "\" ab \"" gives " ab ", which getConstant then trims to "ab"
				// before storing it.
				if(expressionString.startsWith("\""))
				{
					Row expressionRow = updateExpressionTable();
					dataObject.addRow(expressionRow);
					parentExpressionRow = addToStringExpressionTable(expressionRow);
					dataObject.addRow(parentExpressionRow);
					// A bare constant is stored as a Str_Const_Opr_Expr row with no right
					// expression and the operator code for the empty string.
					addEntryToStringConstOprExpr(expressionString.substring(1, expressionString.length()-1),null,"",parentExpressionRow);
				}
				else if(expressionString.startsWith("'"))
				{
					Row expressionRow = updateExpressionTable();
					dataObject.addRow(expressionRow);
					parentExpressionRow = addToTimeExpressionTable(expressionRow);
					dataObject.addRow(parentExpressionRow);
					updateTimeConstant(parentExpressionRow,expressionString.substring(1, expressionString.length()-1));
				}
				else if(expressionString.equalsIgnoreCase("true") || expressionString.equalsIgnoreCase("false"))
				{
					Row expressionRow = updateExpressionTable();
					dataObject.addRow(expressionRow);
					parentExpressionRow = addToBooleanExpressionTable(expressionRow);
					dataObject.addRow(parentExpressionRow);
					updateBooleanConstant(parentExpressionRow,expressionString);
				}
				else if(parentExpressionRow == null)
				{
					// The Expressions and Numeric_Expressions rows are added before parsing, so an
					// undefined name such as abc throws "abc is not defined" after these two rows
					// are already in dataObject.
					Row expressionRow = updateExpressionTable();	
					dataObject.addRow(expressionRow);
					parentExpressionRow = addToNumericExpressionTable(expressionRow);
					dataObject.addRow(parentExpressionRow);
					long constant = 0;
					try{
						constant = Long.parseLong(expressionString);
					}catch(NumberFormatException ne)
					{
							throw new WelException("Error in expression \n"+expressionString+" is not defined");
					}
					// Like the string case, a bare number is a Num_Const_Opr_Expr row with no
					// right operand and the operator code for "".
					updateNumericConstantOprExpr(new Long(constant),null,"",parentExpressionRow);
				}
			}
				
		}
		return parentExpressionRow;
	}
	
	/**
	 * Routes one operator node to its builder; every builder returns the typed row of the result,
	 * which the caller links to its own parent.
	 */
	private Row iterateOverExpressionObject(Object expObject1,Object expObject2,String operator1) throws DataAccessException,WelException
	{
		// A node with neither operand adds no rows and gives null to its caller.
		if(expObject1==null && expObject2 == null)
		{
			return null;
		}
		Row toReturn = null;
		
		// These six operators take their result type from the operand types, so
		// updateIncrementOperatorTable inspects the operands first and then picks a builder.
		if(operator1.equals("+") || operator1.equals("-") || operator1.equals(">") || operator1.equals("<") || operator1.equals("==") || operator1.equals("!="))
		{	
				//These operators are resolved according to the types of their operands
				toReturn = updateIncrementOperatorTable(expObject1, expObject2, operator1);
		}
		// This is a separate if, not part of the chain above, so the chain below is still tested
		// for the six operators above; none of its literal comparisons matches them.
		if(operator1.equals("!"))
		{
			// Unary not: only the right operand is read, so the parser is expected to place the
			// negated expression there.
			toReturn = updateBooleanNotOperatorTable(expObject2,operator1);
		}
		else if(operator1.equals(">=") || operator1.equals("<="))
		{
			// >= and <= get their own builder, which treats both operands as numeric; > and < go
			// through the type-aware path above.
			toReturn = updateBooleanExpressionOperatorTable(expObject1, expObject2, operator1);
		}
		else if(operator1.equals("*") || operator1.equals("/") || operator1.equals("%"))
		{
			// *, / and % always give a numeric result, and both operands must be numeric.
			toReturn = updateNumericExpressionOperatorTable(expObject1, expObject2, operator1);
		}
		else if(operator1.equals("&&") || operator1.equals("||"))
		{
			// && and || compose two boolean subexpressions; constants are rejected on either side.
			toReturn = updateBooleanComposedExpressionTable(expObject1, expObject2, operator1);
		}
		else if(WELUtil.contains(OperatorConstants.getString_Exp_Opr_ExpList(), operator1))
		{
		
			// Operators in the string-expression list build a string result from two string
			// operands.
			toReturn = updateStringExpression_Opr_ExprTables(expObject1, expObject2, operator1);
		}
		else if(WELUtil.contains(OperatorConstants.getBool_String_Opr_ConstList(), operator1))
		{
			// Operators in the boolean-string list compare string operands and give a boolean.
			toReturn = updateBooleanStringOperatorTables(expObject1, expObject2, operator1);
		}
		else if(WELUtil.contains(OperatorConstants.getString_Derived_numeric_varsList(), operator1))
		{
			// Operators in the derived-numeric list take string operands and give a numeric
			// result.
			toReturn = updateStringDerivedNumericVars(expObject1, expObject2, operator1);
		}
		else if(operator1.equalsIgnoreCase(OperatorConstants.TO_STRING))
		{
			// The three conversions read only the left operand; the right one, if any, is ignored.
			toReturn = updateToStringExpressionTable(expObject1, operator1);
		}
		else if(operator1.equalsIgnoreCase(OperatorConstants.TO_LONG))
		{
			toReturn = updateToLongExpressionTable(expObject1, operator1);
		}
		else if(operator1.equalsIgnoreCase(OperatorConstants.TO_DATE))
		{
			toReturn = updateToTimeExpressionTable(expObject1, operator1);
		}
		return toReturn;
	}
	
	/**
	 * Builds the result of +, -, ==, !=, < or > once the operand types are known. Each operand
	 * becomes a typed row, or is flagged as a constant when it is a String ending in "-CONST".
	 * Unmarked names found in neither map keep the flag true with a null row and an empty
	 * datatype, which the chosen builder rejects.
	 */
	private Row updateIncrementOperatorTable(Object expObject1,Object expObject2,String operator1) throws DataAccessException, WelException
	{
		boolean isLeftOperandAnExpression = true; 
		boolean isRightOperandAnExpression = true; 
		Row leftExpRow = null;
		Row rightExpRow = null;
		
		// pxpRow is the Expressions row of the result; it is created and added before the operands
		// so the chosen builder can hang the typed result row on it.
		Row pxpRow = new Row("Expressions");
		dataObject.addRow(pxpRow);
		if(expObject1 instanceof String)
		{
			String exp1String = (String)expObject1;
			// A template operand gets a new Expressions row and a typed row chosen by its template
			// type, followed by the matching template row.
			if(templateVarsHash.containsKey(exp1String))
			{
				Row expObject1Row = updateExpressionTable();	
				dataObject.addRow(expObject1Row);
				String templatetype = getTemplateDatatype(templateVarsHash, exp1String);
				leftExpRow = getTypeExpressionRow(dataObject, expObject1Row, templatetype);
				if(templatetype.equals("BIGINT"))
				{
					updateNumericTemplatesTable(leftExpRow,exp1String);
				}
				else if(templatetype.equals("TIMESTAMP"))
				{
					updateTimeTemplateVars(leftExpRow,exp1String);
				}
				else if(templatetype.equals("BOOLEAN"))
				{
					updateBooleanTemplatesTable(leftExpRow,exp1String);
				}
				else if(templatetype.equals("STRING"))
				{
					updateStringTemplatesTable(leftExpRow,exp1String);
				}
				
			}
			else if(objVarsHash.containsKey(exp1String))
			{
				// An object variable is resolved through the shared helper, which also writes the
				// object link row for BIGINT and STRING types.
				leftExpRow = checkAndUpdateObjVarsTable(exp1String,objVarsHash);
			}
			else
			{
				String checkIfConst1 = (String)expObject1;
				// Only the "-CONST" marker makes an operand a constant; its text is read again
				// from expObject1 by the builder, which strips the marker.
				if(checkIfConst1.endsWith("-CONST"))
				{
					isLeftOperandAnExpression = false;
				}
			}
		}
		else
		{
			// Any non-String left operand is treated as an Expression and built recursively; the
			// returned row is the typed row of that subtree.
			Object lExpOfObject1 = ((Expression)expObject1).getLExpObject();
			Object rExpOfObject1 = ((Expression)expObject1).getRExpObject();
			String operator =((Expression)expObject1).getOperator();
			leftExpRow = iterateOverExpressionObject(lExpOfObject1, rExpOfObject1, operator);
		}
		if(expObject2 instanceof String)
		{
			String exp2String = (String)expObject2;
			if(templateVarsHash.containsKey(exp2String))
			{
				Row expObject2Row = updateExpressionTable();	
				dataObject.addRow(expObject2Row);
				String templatetype = getTemplateDatatype(templateVarsHash, exp2String);
				rightExpRow = getTypeExpressionRow(dataObject, expObject2Row, templatetype);
				if(templatetype.equals("BIGINT"))
				{
					updateNumericTemplatesTable(rightExpRow,exp2String);
				}
				else if(templatetype.equals("TIMESTAMP"))
				{
					updateTimeTemplateVars(rightExpRow,exp2String);
				}
				else if(templatetype.equals("BOOLEAN"))
				{
					updateBooleanTemplatesTable(rightExpRow,exp2String);
				}
				else if(templatetype.equals("STRING"))
				{
					updateStringTemplatesTable(rightExpRow,exp2String);
				}
			}
			else if(objVarsHash.containsKey(exp2String))
			{
				rightExpRow = checkAndUpdateObjVarsTable(exp2String,objVarsHash);
			}
			else
			{
				String checkIfConst2 = (String)expObject2;
				if(checkIfConst2.endsWith("-CONST"))
				{
					isRightOperandAnExpression = false;
				}
			}
		}
		else if(expObject2 instanceof Expression)
		{
			Object lExpOfObject2 = ((Expression)expObject2).getLExpObject();
			String operator2 =((Expression)expObject2).getOperator();
			Object rExpOfObject2 = ((Expression)expObject2).getRExpObject();
			rightExpRow = iterateOverExpressionObject(lExpOfObject2, rExpOfObject2, operator2);
		}	
		
		// An empty datatype means no row was built for that side; it matches none of the type
		// tests in the builders, so a non-constant operand with no row always ends in their error
		// branch.
		String leftExpDatatype = "";
		String rightExpDatatype = "";
		if(leftExpRow != null)
		{
			// The type is read back from the table of the typed row, for example a
			// Time_Expressions row yields TIMESTAMP.
			leftExpDatatype = getDataTypeFromRow(leftExpRow);
		}
		if(rightExpRow != null)
		{
			rightExpDatatype = getDataTypeFromRow(rightExpRow);
		}
			
		
		Row parentExpressionRow = null;
		// Each builder receives pxpRow, both rows and both constant flags, and decides the result
		// table on its own.
		if(operator1.equals("+"))
		{
			parentExpressionRow = getRowForPlusOperator(operator1,expObject1,expObject2,leftExpDatatype,rightExpDatatype,leftExpRow,rightExpRow,isLeftOperandAnExpression,isRightOperandAnExpression,pxpRow);
		}
		else if(operator1.equals("-"))
		{
			parentExpressionRow = getRowForMinusOperator(operator1,expObject1,expObject2,leftExpDatatype,rightExpDatatype,leftExpRow,rightExpRow,isLeftOperandAnExpression,isRightOperandAnExpression,pxpRow);
		}
		else if(operator1.equals("==") || operator1.equals("!="))
		{
			parentExpressionRow = getRowForEqualsOperator(operator1,expObject1,expObject2,leftExpDatatype,rightExpDatatype,leftExpRow,rightExpRow,isLeftOperandAnExpression,isRightOperandAnExpression,pxpRow);
		}
		else if(operator1.equals("<") || operator1.equals(">"))
		{
			parentExpressionRow = getRowForGreaterThanOperator(operator1,expObject1,expObject2,leftExpDatatype,rightExpDatatype,leftExpRow,rightExpRow,isLeftOperandAnExpression,isRightOperandAnExpression,pxpRow);
		}
		return parentExpressionRow;
	}
	
	/**
	 * Builds the rows for an object variable: a new Expressions row, a typed row of the listed
	 * datatype, and for BIGINT or STRING a Num_DataObj_Expr or Str_DataObj_Expr row naming the
	 * object, table and column.
	 */
	private Row checkAndUpdateObjVarsTable(String expressionString,HashMap objVarsHash) throws DataAccessException,WelException
	{
		Row expRow = updateExpressionTable();
		dataObject.addRow(expRow);
		
		List content = (List)objVarsHash.get(expressionString);
		String datatype = (String)content.get(0);
		String objName = (String)content.get(1);
		String tableName = (String)content.get(2);
		String colName = (String)content.get(3);
		
		// For BOOLEAN or TIMESTAMP a typed row is built but no object link row follows; for any
		// other datatype getTypeExpressionRow returns null and null is returned.
		Row typeExpRow = getTypeExpressionRow(dataObject, expRow, datatype);
		if(datatype.equals("BIGINT"))
		{
			updateNumericObjVarsTable(typeExpRow,objName,tableName,colName);
		}
		else if(datatype.equals("STRING"))
		{
			updateStringObjVarsTable(typeExpRow,objName,tableName,colName);
		}
		return typeExpRow;
	}
	
	/**
	 * Maps a typed row back to its datatype name by table: Numeric_Expressions gives BIGINT,
	 * String_Expressions STRING, Time_Expressions TIMESTAMP, and any other table, including
	 * Boolean_Expressions, BOOLEAN.
	 */
	public static String getDataTypeFromRow(Row expressionRow)
	{
		if(expressionRow.getTableName().equals("Numeric_Expressions"))
		{
			return "BIGINT";
		}
		else if(expressionRow.getTableName().equals("String_Expressions"))
		{
			return "STRING";
		}
		else if(expressionRow.getTableName().equals("Time_Expressions"))
		{
			return "TIMESTAMP";
		}
		return "BOOLEAN";
	}
	
	/**
	 * Handles "+", split by which operands are constants. Two numbers add, two strings
	 * concatenate, a string with any other type concatenates after converting that side to string,
	 * and a date with a delta constant shifts the date.
	 */
	private Row getRowForPlusOperator(String operator1,Object expObject1,Object expObject2,String leftExpDatatype,String rightExpDatatype,Row leftExpRow,Row rightExpRow,boolean isLeftOperandAnExpression,boolean isRightOperandAnExpression,Row pxpRow) throws DataAccessException,WelException
	{
		Row parentExpressionRow = null;
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			// Numeric addition: the result row is a Numeric_Expressions row on pxpRow with a
			// Num_Expr_Opr_Expr row linking both operands.
			if(leftExpDatatype.equals("BIGINT") && rightExpDatatype.equals("BIGINT"))
			{
				parentExpressionRow = addToNumericExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToNumericExpressionCompExpression(leftExpRow,rightExpRow,operator1,parentExpressionRow);
			}
			else if(leftExpDatatype.equals("STRING") && rightExpDatatype.equals("STRING"))
			{
	
				// String + string: addEntryToStringExprOprExpr turns "+" into the concatenate
				// operator before looking up its code.
				parentExpressionRow = addToStringExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToStringExprOprExpr(leftExpRow,rightExpRow,operator1,parentExpressionRow);
	
			}
			else if(leftExpDatatype.equals("STRING"))
			{
	
				// Left is a string and right is not: the right operand is wrapped in a new
				// String_Expressions row whose Str_Expr_To_Str row points at the right operand's
				// Expressions row, found with WELUtil.getExpRow. For name + count this adds two
				// Expressions rows, two String_Expressions rows, one conversion row and one
				// concatenation row.
				Row pexpRow = new Row("Expressions");
				dataObject.addRow(pexpRow);
				Row rightStringExpressionRow = addToStringExpressionTable(pexpRow);
				dataObject.addRow(rightStringExpressionRow);
	
				Row expRow = WELUtil.getExpRow(dataObject, rightExpRow);
	
				updateToStringExpressionRow(rightStringExpressionRow, expRow);
	
				parentExpressionRow = addToStringExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToStringExprOprExpr(leftExpRow,rightStringExpressionRow,operator1,parentExpressionRow);
			}
			else if(rightExpDatatype.equals("STRING"))
			{
	
				// Mirror case: the left operand is converted to a string the same way, and the
				// concatenation keeps it on the left.
				Row pexpRow = new Row("Expressions");
				dataObject.addRow(pexpRow);
				Row leftStringExpressionRow = addToStringExpressionTable(pexpRow);
				dataObject.addRow(leftStringExpressionRow);
	
				Row expRow = WELUtil.getExpRow(dataObject, leftExpRow);
	
				updateToStringExpressionRow(leftStringExpressionRow, expRow);
	
				parentExpressionRow = addToStringExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToStringExprOprExpr(leftStringExpressionRow,rightExpRow,operator1,parentExpressionRow);
	
			}
			else
			{
				// Reached for mixes such as BIGINT with TIMESTAMP, or when either side had no row
				// and so an empty type.
				throw new WelException("Error in statement at expression \n"+"The Left expression is of type "+leftExpDatatype+" and the right expression is of type "+rightExpDatatype+" And the operator "+operator1+" is not valid here");
			}
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			// The right operand is a constant: replaceAll removes every "-CONST" in the text, not
			// only the suffix, so "5-CONST" gives "5".
			String const1 = (String)expObject2;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			// getConstantDatatype throws for text that is not quoted, not true or false, and not a
			// long.
			String rightConstdatatype = getConstantDatatype(const1);
			if(leftExpDatatype.equals("BIGINT") && rightConstdatatype.equals("BIGINT"))
			{
				long constant = 0;
					// Cannot fail here, because getConstantDatatype returns BIGINT only after
					// Long.parseLong has already succeeded on the same text.
					constant  = Long.parseLong(const1);
				parentExpressionRow = addToNumericExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateNumericExprOprConstant(leftExpRow,new Long(constant),operator1,parentExpressionRow);
				
			}
			else if(leftExpDatatype.equals("STRING") && rightConstdatatype.equals("STRING"))
			{
				// Cuts off the surrounding double quotes, so "\"ab\"" is stored as ab, trimmed on
				// write.
				String constant = const1.substring(1, const1.length()-1);
				parentExpressionRow = addToStringExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToStringExprOprConst(leftExpRow,constant,operator1,parentExpressionRow);
			}
			else if(leftExpDatatype.equals("STRING"))
			{
				// A string plus a non-string constant: any constant containing one of the letters
				// W, D, H, M or S in either case is taken to be a time delta and rejected, while
				// name + 7-CONST passes and appends the string form of 7.
				boolean isValidDateString = checkifValidIncrementDateString(const1);
				if(isValidDateString) //a time delta cannot be appended to a String
					throw new WelException("Error in expression \nThe constant " + const1 +" cannot be added to a String. Consider giving the constant value in double quotes");
				// getExpRowForConstant returns the constant's Expressions row, which is what the
				// conversion row needs for its EXPRESSION_ID.
				Row expRow = getExpRowForConstant(const1);
				Row pexpRow = new Row("Expressions");
				dataObject.addRow(pexpRow);
				Row rightStringExpressionRow = addToStringExpressionTable(pexpRow);
				dataObject.addRow(rightStringExpressionRow);
				updateToStringExpressionRow(rightStringExpressionRow, expRow);
				parentExpressionRow = addToStringExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToStringExprOprExpr(leftExpRow,rightStringExpressionRow,operator1,parentExpressionRow);
			}
			else if(rightConstdatatype.equals("STRING"))
			{
				// The right constant is a string and the left expression is not: the left operand
				// is converted to string, and the result is a Str_Expr_Opr_Const row whose left is
				// the converted row and whose constant is the unquoted text.
				String constant = const1.substring(1, const1.length()-1);
					
				Row pexpRow = new Row("Expressions");
				dataObject.addRow(pexpRow);
				Row rightStringExpressionRow = addToStringExpressionTable(pexpRow);
				dataObject.addRow(rightStringExpressionRow);

				Row expRow = WELUtil.getExpRow(dataObject, leftExpRow);

				updateToStringExpressionRow(rightStringExpressionRow, expRow);

				parentExpressionRow = addToStringExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToStringExprOprConst(rightStringExpressionRow,constant,operator1,parentExpressionRow);
	
			}
			else if(rightConstdatatype.equals("TIMESTAMP") && leftExpDatatype.equals("TIMESTAMP"))
			{
				// Date plus constant: the constant must be a delta, since two dates cannot be
				// added. For date + '1D:2H' the delta is 86400 + 7200 = 93600 seconds, stored with
				// unit SEC.
				boolean isValidDateString = checkifValidIncrementDateString(const1);
				if(!isValidDateString) //check addition of two date strings
					throw new WelException("Error in expression \nCannot add two date expressions");
				long sec = getTimeOperatorDeltaString(const1);
				parentExpressionRow = addToTimeExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateTimeOperatorDelta(parentExpressionRow,leftExpRow,operator1,sec,"SEC");
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+leftExpDatatype+" and the right expression is of type "+rightConstdatatype+" and the operator "+operator1+" is not valid here");
			}
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			// The left operand is a constant and the right is an expression: the same rules apply
			// with the sides swapped, and the constant keeps its place on the left in the stored
			// row.
			String const1 = (String)expObject1;
            if(const1.endsWith("-CONST"))
            {
                    const1 =const1.replaceAll("-CONST", "");
            }
            String leftConstdatatype = getConstantDatatype(const1);
            if(rightExpDatatype.equals("BIGINT") && leftConstdatatype.equals("BIGINT"))
            {
                    long constant = 0;
							constant  = Long.parseLong(const1);
                    parentExpressionRow = addToNumericExpressionTable(pxpRow);
                    dataObject.addRow(parentExpressionRow);
                    updateNumericConstantOprExpr(new Long(constant),rightExpRow,operator1,parentExpressionRow);
                    
            }
            else if(rightExpDatatype.equals("STRING") && leftConstdatatype.equals("STRING"))
            {
				String constant = const1.substring(1, const1.length()-1);
				parentExpressionRow = addToStringExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToStringConstOprExpr(constant,rightExpRow,operator1,parentExpressionRow);
            }
            else if(rightExpDatatype.equals("STRING"))
            {

			
            	// A non-string left constant next to a string expression is built as its own
            	// constant subtree and then converted to string for the concatenation.
            	Row expRow = getExpRowForConstant(const1);
            	Row pexpRow = new Row("Expressions");
				dataObject.addRow(pexpRow);
				Row leftStringExpressionRow = addToStringExpressionTable(pexpRow);
				dataObject.addRow(leftStringExpressionRow);
				updateToStringExpressionRow(leftStringExpressionRow, expRow);
				parentExpressionRow = addToStringExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToStringExprOprExpr(leftStringExpressionRow,rightExpRow,operator1,parentExpressionRow);
            }
            else if(leftConstdatatype.equals("STRING"))
            {
				// A string left constant next to a non-string expression: the expression is
				// converted to string and the constant goes into a Str_Const_Opr_Expr row with the
				// converted row on its right.
				String constant = const1.substring(1, const1.length()-1);
            	Row pexpRow = new Row("Expressions");
				dataObject.addRow(pexpRow);
				Row rightStringExpressionRow = addToStringExpressionTable(pexpRow);
				dataObject.addRow(rightStringExpressionRow);

				Row expRow = WELUtil.getExpRow(dataObject, rightExpRow);

				updateToStringExpressionRow(rightStringExpressionRow, expRow);

				parentExpressionRow = addToStringExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToStringConstOprExpr(constant,rightStringExpressionRow,operator1,parentExpressionRow);
            }
            else
            {
                    throw new WelException("Error in expression\nThe Left expression is of type "+rightExpDatatype+" and the right expression is of type "+leftConstdatatype+" and the operator "+operator1+" is not valid here");
            }
        }
        else
        {
                // Both operands are constants, and their kinds must match. The sum is not worked
                // out here; two rows are built so that the evaluator combines them.
                String const1 = (String)expObject1;
                if(const1.endsWith("-CONST"))
                {
                        const1 =const1.replaceAll("-CONST", "");
                }
                String leftConstdatatype = getConstantDatatype(const1);

				String const2 = (String)expObject2;
				if(const2.endsWith("-CONST"))
				{
					const2 =const2.replaceAll("-CONST", "");
				}
				String rightConstdatatype = getConstantDatatype(const2);

                if(!leftConstdatatype.equals(rightConstdatatype))
                {
                        throw new WelException("Error in expression \nThe Left expression is of type "+leftConstdatatype+" and the right expression is of type "+rightConstdatatype+" and the operator "+operator1+" is not valid here");
                }
                else if(leftConstdatatype.equals("BIGINT"))
                {
                        // For 2-CONST + 3-CONST a row holding 3 alone, with operator "", is built
                        // first, then the result row holds 2 with operator + and the first row as
                        // its right operand.
                        long leftConstant = 0;
                        long rightConstant = 0;
							leftConstant = Long.parseLong(const1);
							rightConstant = Long.parseLong(const2);
                        Row pxpRowRight = new Row("Expressions");
                        dataObject.addRow(pxpRowRight);
                        Row rightExpressionRow = addToNumericExpressionTable(pxpRowRight);
                        dataObject.addRow(rightExpressionRow);
                        updateNumericConstantOprExpr(new Long(rightConstant),null,"",rightExpressionRow);
                        parentExpressionRow = addToNumericExpressionTable(pxpRow);
                        dataObject.addRow(parentExpressionRow);
                        updateNumericConstantOprExpr(new Long(leftConstant),rightExpressionRow,operator1,parentExpressionRow);
                }
                else if(leftConstdatatype.equals("STRING"))
                {
                	// Two string constants follow the same two-row shape, one bare constant and
                	// one constant-operator-expression, with "+" later stored as concatenation.
                	String leftConstant = const1.substring(1, const1.length()-1);
                	String rightConstant = const2.substring(1, const2.length()-1);
                	Row pxpRowRight = new Row("Expressions");
                    dataObject.addRow(pxpRowRight);
                    Row rightExpressionRow = addToStringExpressionTable(pxpRowRight);
                    dataObject.addRow(rightExpressionRow);
                    addEntryToStringConstOprExpr(rightConstant,null,"",rightExpressionRow);
                    parentExpressionRow = addToStringExpressionTable(pxpRow);
                    dataObject.addRow(parentExpressionRow);
                    addEntryToStringConstOprExpr(leftConstant,rightExpressionRow,operator1,parentExpressionRow);
                }
                else if(leftConstdatatype.equals("TIMESTAMP"))
                {
                	
                	// Exactly one of the two time constants must be a delta. When only the left
                	// one is a delta the two are swapped, so 'date' is always const1 and the delta
                	// const2; two deltas or two dates throw.
                	boolean isValidDateString = checkifValidIncrementDateString(const2);
					if(!isValidDateString && checkifValidIncrementDateString(const1))
					{
						
						isValidDateString = true;
						//REVERSE TWO STRINGS
						String temp = const1;
						const1 = const2;
						const2 = temp;
					}
					else if(isValidDateString && checkifValidIncrementDateString(const1))
					{
						throw new WelException("Error in expression\nCannot add two date expressions");
					}
					
					if(!isValidDateString)
					{
						throw new WelException("Error in expression \nCannot add two date expressions");
					}
					Row pxpRowRight = new Row("Expressions");
					dataObject.addRow(pxpRowRight);
					Row leftExpressionRow = addToTimeExpressionTable(pxpRowRight);
					dataObject.addRow(leftExpressionRow);
					// The date constant gets its own Time_Expressions and Time_Constants rows,
					// which serve as the base of the delta row on pxpRow.
					updateTimeConstant(leftExpressionRow,const1.substring(1, const1.length()-1));

					long sec = getTimeOperatorDeltaString(const2);
					parentExpressionRow = addToTimeExpressionTable(pxpRow);
					dataObject.addRow(parentExpressionRow);
					updateTimeOperatorDelta(parentExpressionRow,leftExpressionRow,operator1,sec,"SEC");
                }
                else
                {
                        throw new WelException("Error in expression\nThe Left expression is of type "+leftConstdatatype+" and the right expression is of type "+rightConstdatatype+" and the operator "+operator1+" is not valid here");
                }
        }
		return parentExpressionRow;
	}
	
	/**
	 * Handles "-", which is narrower than "+": only numeric subtraction and a date minus a delta
	 * constant are built, and string operands are rejected.
	 */
	private Row getRowForMinusOperator(String operator1,Object expObject1,Object expObject2,String leftExpDatatype,String rightExpDatatype,Row leftExpRow,Row rightExpRow,boolean isLeftOperandAnExpression,boolean isRightOperandAnExpression,Row pxpRow) throws DataAccessException,WelException
	{	
		Row parentExpressionRow = null;
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			// Two expressions can only be subtracted when both are numeric; dates minus dates and
			// string operands throw.
			if(leftExpDatatype.equals("BIGINT") && rightExpDatatype.equals("BIGINT"))
			{
				parentExpressionRow = addToNumericExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToNumericExpressionCompExpression(leftExpRow,rightExpRow,operator1,parentExpressionRow);
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+leftExpDatatype+" and the right expression is of type "+rightExpDatatype+" And the operator "+operator1+" is not valid here");
			}
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			String const1 = (String)expObject2;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			String rightConstdatatype = getConstantDatatype(const1); 
			if(leftExpDatatype.equals("BIGINT") && rightConstdatatype.equals("BIGINT"))
			{
				long constant = 0;
					constant  = Long.parseLong(const1);
				parentExpressionRow = addToNumericExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateNumericExprOprConstant(leftExpRow,new Long(constant),operator1,parentExpressionRow);	
				
			}
			else if(rightConstdatatype.equals("TIMESTAMP") && leftExpDatatype.equals("TIMESTAMP"))
			{
				// The right constant must be a delta; a second date throws here.
				boolean isValidDateString = checkifValidIncrementDateString(const1);
				if(!isValidDateString) //a date cannot be subtracted from a date
					throw new WelException("Error in expression\nCannot add two date expressions");
				long sec = getTimeOperatorDeltaString(const1);
				parentExpressionRow = addToTimeExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateTimeOperatorDelta(parentExpressionRow,leftExpRow,operator1,sec,"SEC");
			}
			else
			{
				throw new WelException("Error in expression\nThe left expression is of type "+leftExpDatatype+" and the right expression is of type "+rightConstdatatype+" and the operator "+operator1+" is not valid here");
			}
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			// With a constant on the left only a number minus a numeric expression is accepted,
			// stored in Num_Const_Opr_Expr with the expression on its right.
			String const1 = (String)expObject1;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			String leftConstdatatype = getConstantDatatype(const1);
			if(rightExpDatatype.equals("BIGINT") && leftConstdatatype.equals("BIGINT"))
			{
				long constant = 0;
				
					constant  = Long.parseLong(const1);
				parentExpressionRow = addToNumericExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateNumericConstantOprExpr(new Long(constant),rightExpRow,operator1,parentExpressionRow);
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+rightExpDatatype+" and the right expression is of type "+leftConstdatatype+" and the operator "+operator1+" is not valid here");
			}
		}
		else
		{
			
			// Two constants of the same kind; as in the plus case the result is stored, not worked
			// out.
			String const1 = (String)expObject1;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			String leftConstdatatype = getConstantDatatype(const1);

			String const2 = (String)expObject2;
			if(const2.endsWith("-CONST"))
			{
				const2 =const2.replaceAll("-CONST", "");
			}
			String rightConstdatatype = getConstantDatatype(const2);
			
			if(!leftConstdatatype.equals(rightConstdatatype))
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+leftConstdatatype+" and the right expression is of type "+rightConstdatatype+" and the operator "+operator1+" is not valid here");
			}
			else if(leftConstdatatype.equals("BIGINT"))
			{
				long leftConstant = 0;
				long rightConstant = 0;
				
					leftConstant = Long.parseLong(const1);
					rightConstant = Long.parseLong(const2);
				
				Row pxpRowRight = new Row("Expressions");
				dataObject.addRow(pxpRowRight);
				Row rightExpressionRow = addToNumericExpressionTable(pxpRowRight);
				dataObject.addRow(rightExpressionRow);
				updateNumericConstantOprExpr(new Long(rightConstant),null,"",rightExpressionRow);
				parentExpressionRow = addToNumericExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateNumericConstantOprExpr(new Long(leftConstant),rightExpressionRow,operator1,parentExpressionRow);
				
			}
			else if(leftConstdatatype.equals("TIMESTAMP"))
			{
				// There is no swap here, unlike the plus case, so the delta must be the right
				// constant: 'date' - '3H' becomes a delta of 10800 seconds, while '3H' - 'date' is
				// rejected because the right side is not a delta.
				boolean isValidDateString = checkifValidIncrementDateString(const2);
				if(isValidDateString && checkifValidIncrementDateString(const1)) 
				{
					throw new WelException("Error in expression\nCannot apply minus operator for two delta expressions");
				}
				else if(!isValidDateString)
				{
					throw new WelException("Error in expression\nCannot apply minus operator for two date expressions");
				}
				Row pxpRowRight = new Row("Expressions");
				dataObject.addRow(pxpRowRight);
				Row leftExpressionRow = addToTimeExpressionTable(pxpRowRight);
				dataObject.addRow(leftExpressionRow);
				updateTimeConstant(leftExpressionRow,const1.substring(1, const1.length()-1));

				long sec = getTimeOperatorDeltaString(const2);
				parentExpressionRow = addToTimeExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateTimeOperatorDelta(parentExpressionRow,leftExpressionRow,operator1,sec,"SEC");
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+leftConstdatatype+" and the right expression is of type "+rightConstdatatype+" and the operator "+operator1+" is not valid here");
			}
		}
		return parentExpressionRow;
	}
	
	/**
	 * Handles == and !=, always giving a Boolean_Expressions result on pxpRow; the comparison
	 * table depends on the operand types, and two constants are rejected.
	 */
	private Row getRowForEqualsOperator(String operator1,Object expObject1,Object expObject2,String leftExpDatatype,String rightExpDatatype,Row leftExpRow,Row rightExpRow,boolean isLeftOperandAnExpression,boolean isRightOperandAnExpression,Row pxpRow) throws DataAccessException,WelException
	{
		Row parentExpressionRow = null;
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			// Numbers, strings and dates each have their own comparison table; two boolean
			// expressions match no branch and throw.
			if(leftExpDatatype.equals("BIGINT") && rightExpDatatype.equals("BIGINT"))
			{
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToBooleanExpressionCompExpression(leftExpRow,rightExpRow,operator1,parentExpressionRow);
			}
			else if(leftExpDatatype.equals("STRING") && rightExpDatatype.equals("STRING"))
			{
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToBooleanStringCompString(leftExpRow,rightExpRow,operator1,parentExpressionRow);
			}
			else if(leftExpDatatype.equals("TIMESTAMP") && rightExpDatatype.equals("TIMESTAMP"))
			{
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateTimeComparison(parentExpressionRow,leftExpRow,operator1,rightExpRow);
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+leftExpDatatype+" and the right expression is of type "+rightExpDatatype+" And the operator "+operator1+" is not valid here");
			}
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			String const1 = (String)expObject2;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			String rightConstdatatype = getConstantDatatype(const1);
			// A numeric expression against a number is stored in Bool_Num_Comp_Const with the
			// expression as left and the constant in CONSTANT.
			if(leftExpDatatype.equals("BIGINT") && rightConstdatatype.equals("BIGINT"))
			{
				long constant = 0;
					constant  = Long.parseLong(const1);
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToBooleanNumericComparisonConstant(leftExpRow,new Long(constant),operator1,parentExpressionRow);
			}
			else if(leftExpDatatype.equals("STRING") && rightConstdatatype.equals("STRING"))
			{
				String constant = const1.substring(1, const1.length()-1);
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToBooleanStringCompConst(leftExpRow,constant,operator1,parentExpressionRow);
			}
			else if(rightConstdatatype.equals("TIMESTAMP") && leftExpDatatype.equals("TIMESTAMP"))
			{
				// The time constant must be a date, not a delta; WELUtil.getDateFromConstant
				// parses the unquoted text when the row is written.
				boolean isValidDateString = checkifValidIncrementDateString(const1);
				if(isValidDateString) //a time delta is not a date
					throw new WelException("Error in expression\nThe Right hand constant expression is not a valid Date");
				String constant = const1.substring(1, const1.length()-1);
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateTimeComparisonConstant(parentExpressionRow,leftExpRow,operator1,constant);
			}
			else if(rightConstdatatype.equals("BOOLEAN") && leftExpDatatype.equals("BOOLEAN"))
			{
				// Comparing a boolean with true using ==, or with false using !=, reduces to the
				// operand itself, and no new operator row is written. Otherwise the operand is
				// wrapped in a negation row under pxpRow.
				if(const1.equalsIgnoreCase("true") == operator1.equals("=="))
				{
					// In this case the Expressions row pxpRow, already added by the caller,
					// receives no typed row, and the caller gets the operand's own
					// Boolean_Expressions row back as the result.
					parentExpressionRow = leftExpRow;
				}
				else 
				{
					Row theRow = new Row("Expressions");
					parentExpressionRow = addToBooleanExpressionTable(pxpRow);
					dataObject.addRow(parentExpressionRow);
					// The negation row points its EXP_TO_BE_NEGATED at the operand's boolean id;
					// the empty operator passed in is not stored.
					addEntryToBooleanNegExpression(leftExpRow,"", parentExpressionRow);
				}
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+leftExpDatatype+" and the right expression is of type "+rightConstdatatype+" and the operator "+operator1+" is not valid here");
			}
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			// The constant is on the left. Numeric comparisons still put the expression in
			// LEFT_EXPRESSION_ID of Bool_Num_Comp_Const, while string comparisons use
			// Bool_Const_Comp_Str, which keeps the constant on the left; a boolean constant here
			// matches no branch and throws.
			String const1 = (String)expObject1;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			String leftConstdatatype = getConstantDatatype(const1);
			if(rightExpDatatype.equals("BIGINT") && leftConstdatatype.equals("BIGINT"))
			{
				long constant = 0;
					constant  = Long.parseLong(const1);
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				if(operator1.equals(">"))
				{
					operator1 = "<";
				}
				else if(operator1.equals("<"))
				{
					operator1 = ">";
				}
				addEntryToBooleanNumericComparisonConstant(rightExpRow,new Long(constant),operator1,parentExpressionRow);
			}
			else if(rightExpDatatype.equals("STRING") && leftConstdatatype.equals("STRING"))
			{
				String constant = const1.substring(1, const1.length()-1);
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToBooleanConstCompString(constant,rightExpRow,operator1, parentExpressionRow);
			}
			else if(rightExpDatatype.equals("TIMESTAMP") && leftConstdatatype.equals("TIMESTAMP"))
			{
				boolean isValidDateString = checkifValidIncrementDateString(const1);
				if(isValidDateString) //a time delta is not a date
					throw new WelException("Error in expression\nThe Right hand constant expression is not a valid Date");
				String constant = const1.substring(1, const1.length()-1);
				if(operator1.equals(">"))
				{
					operator1 = "<";
				}
				else if(operator1.equals("<"))
				{
					operator1 = ">";
				}
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateTimeComparisonConstant(parentExpressionRow,rightExpRow,operator1,constant);
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+rightExpDatatype+" and the right expression is of type "+leftConstdatatype+" and the operator "+operator1+" is not valid here");
			}
		}
		else
		{
			// A comparison of two constants is rejected rather than stored.
			throw new WelException("Error in expression\nBoth the operands cannot be Constants");
		}
		return parentExpressionRow;
	}
	
	/**
	 * Handles < and >, building a boolean result for numeric or time operands only; strings and
	 * booleans cannot be ordered here.
	 */
	private Row getRowForGreaterThanOperator(String operator1,Object expObject1,Object expObject2,String leftExpDatatype,String rightExpDatatype,Row leftExpRow,Row rightExpRow,boolean isLeftOperandAnExpression,boolean isRightOperandAnExpression,Row pxpRow) throws DataAccessException,WelException
	{
		Row parentExpressionRow = null;
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			if(leftExpDatatype.equals("BIGINT") && rightExpDatatype.equals("BIGINT"))
			{
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToBooleanExpressionCompExpression(leftExpRow,rightExpRow,operator1,parentExpressionRow);
			}
			else if(leftExpDatatype.equals("TIMESTAMP") && rightExpDatatype.equals("TIMESTAMP"))
			{
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateTimeComparison(parentExpressionRow,leftExpRow,operator1,rightExpRow);
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+leftExpDatatype+" and the right expression is of type "+rightExpDatatype+" And the operator "+operator1+" is not valid here");
			}
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			String const1 = (String)expObject2;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			String rightConstdatatype = getConstantDatatype(const1);
			// With the constant on the right, the operator is stored unchanged, so x > 5 is left =
			// x, constant 5, operator >.
			if(leftExpDatatype.equals("BIGINT") && rightConstdatatype.equals("BIGINT"))
			{
				long constant = 0;
					constant  = Long.parseLong(const1);
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToBooleanNumericComparisonConstant(leftExpRow,new Long(constant),operator1,parentExpressionRow);
			}
			else if(rightConstdatatype.equals("TIMESTAMP") && leftExpDatatype.equals("TIMESTAMP"))
			{
				
				String constant = const1.substring(1, const1.length()-1);
				// A delta constant cannot be compared with a date, so a constant containing a unit
				// letter is rejected.
				boolean isValidDateString = checkifValidIncrementDateString(const1);
				if(isValidDateString) //a time delta is not a date
					throw new WelException("Error in expression\nThe Right hand constant expression is not a valid Date");
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateTimeComparisonConstant(parentExpressionRow,leftExpRow,operator1,constant);
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+leftExpDatatype+" and the right expression is of type "+rightConstdatatype+" and the operator "+operator1+" is not valid here");
			}
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			String const1 = (String)expObject1;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			String leftConstdatatype = getConstantDatatype(const1);
			if(rightExpDatatype.equals("BIGINT") && leftConstdatatype.equals("BIGINT"))
			{
				long constant = 0;
					constant  = Long.parseLong(const1);
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				// The tables store the expression as the left side, so the operator is mirrored: 5
				// > x is stored as x < 5, which means the same thing.
				if(operator1.equals(">"))
				{
					operator1 = "<";
				}
				else if(operator1.equals("<"))
				{
					operator1 = ">";
				}
				addEntryToBooleanNumericComparisonConstant(rightExpRow,new Long(constant),operator1,parentExpressionRow);
			}
			else if(rightExpDatatype.equals("TIMESTAMP") && leftConstdatatype.equals("TIMESTAMP"))
			{
				boolean isValidDateString = checkifValidIncrementDateString(const1);
				if(isValidDateString) //a time delta is not a date
					throw new WelException("Error in expression\nThe Right hand constant expression is not a valid Date");
				String constant = const1.substring(1, const1.length()-1);
				// The same mirroring applies to dates: 'date' < t is stored as t > 'date'.
				if(operator1.equals(">"))
				{
					operator1 = "<";
				}
				else if(operator1.equals("<"))
				{
					operator1 = ">";
				}
				parentExpressionRow = addToBooleanExpressionTable(pxpRow);
				dataObject.addRow(parentExpressionRow);
				updateTimeComparisonConstant(parentExpressionRow,rightExpRow,operator1,constant);
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+rightExpDatatype+" and the right expression is of type "+leftConstdatatype+" and the operator "+operator1+" is not valid here");
			}
		}
		else
		{
			// As for equality, two constants are never compared at build time.
			throw new WelException("Error in expression\nBoth the operands cannot be Constants");
		}
		return parentExpressionRow;
	}
	
	/**
	 * Builds >= and <=, always treating both operands as numeric: template operands get numeric
	 * rows, and updateNumericTemplatesTable throws when the template is not BIGINT. The parent
	 * boolean row is added before the operands are built.
	 */
	private Row updateBooleanExpressionOperatorTable(Object expObject1,Object expObject2,String operator1) throws DataAccessException,WelException
	{
		boolean isLeftOperandAnExpression = true; 
		boolean isRightOperandAnExpression = true; 
		Row numericExp1Row = null;
		Row numericExp2Row = null;
		
		Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		Row parentExpressionRow = addToBooleanExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
		
		if(expObject1 instanceof String)
		{
			String exp1String = (String)expObject1;
			if(templateVarsHash.containsKey(exp1String))
			{
				Row expObject1Row = updateExpressionTable();
				dataObject.addRow(expObject1Row);
				numericExp1Row = addToNumericExpressionTable(expObject1Row);
				dataObject.addRow(numericExp1Row);
				updateNumericTemplatesTable(numericExp1Row,exp1String);
			}
			else if(objVarsHash.containsKey(exp1String))
			{
				numericExp1Row = checkAndUpdateObjVarsTable(exp1String,objVarsHash);
			}
			else
			{
				String checkIfConst1 = (String)expObject1;
				if(checkIfConst1.endsWith("-CONST"))
				{
					isLeftOperandAnExpression = false;
				}
			}
		}
		else if(expObject1 instanceof Expression)
		{
			Object lExpOfObject1 = ((Expression)expObject1).getLExpObject();
			String operator = ((Expression)expObject1).getOperator();
			Object rExpOfObject1 = ((Expression)expObject1).getRExpObject();
			// A nested expression is accepted as built, and its typed row is then read as numeric
			// by the comparison row.
			numericExp1Row = iterateOverExpressionObject(lExpOfObject1, rExpOfObject1, operator);
		}
		
		if(expObject2 instanceof String)
		{
			String exp2String = (String)expObject2;
			if(templateVarsHash.containsKey(exp2String))
			{
				Row expObject2Row = updateExpressionTable();
				dataObject.addRow(expObject2Row);
				numericExp2Row = addToNumericExpressionTable(expObject2Row);
				dataObject.addRow(numericExp2Row);
				updateNumericTemplatesTable(numericExp2Row,exp2String);
			}
			else if(objVarsHash.containsKey(exp2String))
			{
				numericExp2Row = checkAndUpdateObjVarsTable(exp2String,objVarsHash);
			}
			else
			{
				String checkIfConst2 = (String)expObject2;
				if(checkIfConst2.endsWith("-CONST"))
				{
					isRightOperandAnExpression = false;
				}
			}
		}
		else if(expObject2 instanceof Expression)
		{
			Object lExpOfObject2 = ((Expression)expObject2).getLExpObject();
			String operator2 =((Expression)expObject2).getOperator();
			Object rExpOfObject2 = ((Expression)expObject2).getRExpObject();
			numericExp2Row = iterateOverExpressionObject(lExpOfObject2, rExpOfObject2, operator2);
		}
	
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			// Two expressions share a Bool_Expr_Comp_Expr row, the same table that == and < use
			// for numbers.
			addEntryToBooleanExpressionCompExpression(numericExp1Row,numericExp2Row,operator1,parentExpressionRow);
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			String const1 = (String)expObject2;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			long constant = 0;
			try{
				// Unlike the typed builders, the constant is parsed here directly; any parse
				// failure, including a quoted string, becomes a WelException naming the bad text.
				constant  = Long.parseLong(const1);
			}catch(Exception  e)
			{
				throw new WelException("Error in expression\nThe RHS can only be a long or int. "+const1+ " is Invalid.");
			}
			addEntryToBooleanNumericComparisonConstant(numericExp1Row,new Long(constant),operator1,parentExpressionRow);
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			String const1 = (String)expObject1;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			long constant = 0;
			try{
				constant  = Long.parseLong(const1);
			}catch(Exception  e)
			{
				throw new WelException("Error in expression\nThe LHS can only be a long or int. "+const1+ " is Invalid.");
			}
			// Mirrors the operator so that the expression can sit on the left: 3 >= x is stored as
			// x <= 3. Only >= and <= reach this method, but all four are mapped.
			if(operator1.equals(">"))
			{
				operator1 = "<";
			}
			else if(operator1.equals("<"))
			{
				operator1 = ">";
			}
			else if(operator1.equals(">="))
			{
				operator1 = "<=";
			}
			else if(operator1.equals("<="))
			{
				operator1 = ">=";
			}
			addEntryToBooleanNumericComparisonConstant(numericExp2Row,new Long(constant),operator1,parentExpressionRow);
		}
		else
		{
			// Both operands constant, for example 1 >= 2, is rejected.
			throw new WelException("Error in expression\nBoth the operands cannot be Constants");
		}
		return parentExpressionRow;
		
	}
	
	//this table handles only numeric expressions
	private Row updateNumericExpressionOperatorTable(Object expObject1,Object expObject2,String operator1) throws DataAccessException,WelException
	{
	
		boolean isLeftOperandAnExpression = true; 
		boolean isRightOperandAnExpression = true; 
		Row numericExp1Row = null;
		Row numericExp2Row = null;
		
		Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		// The result row is numeric whatever the operands are, so callers always receive a
		// Numeric_Expressions row for *, / and %.
		Row parentExpressionRow = addToNumericExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
		
		if(expObject1 instanceof String)
		{
			String exp1String = (String)expObject1;
			if(templateVarsHash.containsKey(exp1String))
			{
				Row expObject1Row = updateExpressionTable();
				dataObject.addRow(expObject1Row);
				numericExp1Row = addToNumericExpressionTable(expObject1Row);
				dataObject.addRow(numericExp1Row);
				updateNumericTemplatesTable(numericExp1Row,exp1String);
			}
			else if(objVarsHash.containsKey(exp1String))
			{
				numericExp1Row = checkAndUpdateObjVarsTable(exp1String,objVarsHash);
			}
			else
			{
				String checkIfConst1 = (String)expObject1;
				if(checkIfConst1.endsWith("-CONST"))
				{
					isLeftOperandAnExpression = false;
				}
			}
		}
		else if(expObject1 instanceof Expression)
		{
			Object lExpOfObject1 = ((Expression)expObject1).getLExpObject();
			String operator = ((Expression)expObject1).getOperator();
			Object rExpOfObject1 = ((Expression)expObject1).getRExpObject();
			
			numericExp1Row = iterateOverExpressionObject(lExpOfObject1, rExpOfObject1, operator);
			
		}
		
		if(expObject2 instanceof String)
		{
			String exp2String = (String)expObject2;
			if(templateVarsHash.containsKey(exp2String))
			{
				Row expObject2Row = updateExpressionTable();
				dataObject.addRow(expObject2Row);
				numericExp2Row = addToNumericExpressionTable(expObject2Row);
				dataObject.addRow(numericExp2Row);
				updateNumericTemplatesTable(numericExp2Row,exp2String);
			}
			else if(objVarsHash.containsKey(exp2String))
			{
				numericExp2Row = checkAndUpdateObjVarsTable(exp2String,objVarsHash);
			}
			else
			{
				String checkIfConst2 = (String)expObject2;
				if(checkIfConst2.endsWith("-CONST"))
				{
					isRightOperandAnExpression = false;
				}
			}
		}
		else if(expObject2 instanceof Expression)
		{
			Object lExpOfObject2 = ((Expression)expObject2).getLExpObject();
			String operator2 =((Expression)expObject2).getOperator();
			Object rExpOfObject2 = ((Expression)expObject2).getRExpObject();
			
			numericExp2Row = iterateOverExpressionObject(lExpOfObject2, rExpOfObject2, operator2);
		
		}
		
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			// Two expressions give one Num_Expr_Opr_Expr row with the operator code.
			addEntryToNumericExpressionCompExpression(numericExp1Row,numericExp2Row,operator1,parentExpressionRow);
			
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			String const1 = (String)expObject2;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			long constant = 0;
			try{
				constant  = Long.parseLong(const1);
			}catch(Exception  e)
			{
				throw new WelException("Error in expression\nThe RHS can only be a long or int. "+const1+ " is Invalid.");
			}
			// Expression operator constant, for example x * 3, gives a Num_Expr_Opr_Const row with
			// 3 in CONSTANT.
			updateNumericExprOprConstant(numericExp1Row,new Long(constant),operator1,parentExpressionRow);
			
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			String const1 = (String)expObject1;
			if(const1.endsWith("-CONST"))
			{
				const1 =const1.replaceAll("-CONST", "");
			}
			long constant = 0;
			try{
				constant  = Long.parseLong(const1);
			}catch(Exception  e)
			{
				throw new WelException("Error in expression\nThe LHS can only be a long or int. "+const1+ " is Invalid.");
			}
			// Constant operator expression, for example 3 / x, keeps the constant on the left in
			// Num_Const_Opr_Expr; no mirroring is done, since these operators depend on order.
			updateNumericConstantOprExpr(new Long(constant),numericExp2Row,operator1,parentExpressionRow);
		
		}
		else
		{
		
			String const1 = (String)expObject1;
			if(const1.endsWith("-CONST"))
			{
				const1 = const1.replaceAll("-CONST", "");
			}
			String leftConstdatatype = getConstantDatatype(const1);
	
			String const2 = (String)expObject2;
			if(const2.endsWith("-CONST"))
			{
				const2 = const2.replaceAll("-CONST", "");
			}
			String rightConstdatatype = getConstantDatatype(const2);
		
			// Two constants must both be BIGINT; two quoted strings pass the equality test but
			// then reach the final else and throw.
			if(!leftConstdatatype.equals(rightConstdatatype))
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+leftConstdatatype+" and the right expression is of type "+rightConstdatatype+" and the operator "+operator1+" is not valid here");
			}
			else if(leftConstdatatype.equals("BIGINT"))
			{
				long leftConstant = 0;
				long rightConstant = 0;
				
					leftConstant = Long.parseLong(const1);
					rightConstant = Long.parseLong(const2);
	
				Row pxpRowRight = new Row("Expressions");
				dataObject.addRow(pxpRowRight);
				Row rightExpressionRow = addToNumericExpressionTable(pxpRowRight);
				dataObject.addRow(rightExpressionRow);
				// For 6-CONST * 7-CONST a row with 7 alone is built under its own Expressions row,
				// then the parent row created at the start holds 6 with operator * and that row on
				// its right.
				updateNumericConstantOprExpr(new Long(rightConstant),null,"",rightExpressionRow);
				updateNumericConstantOprExpr(new Long(leftConstant),rightExpressionRow,operator1,parentExpressionRow);
			}
			else
			{
				throw new WelException("Error in expression\nThe Left expression is of type "+leftConstdatatype+" and the right expression is of type "+rightConstdatatype+" and the operator "+operator1+" is not valid here");
			}
		}
		return parentExpressionRow;
	}
	
	/**
	 * Builds unary not from a single operand. A boolean template variable or a nested expression
	 * is negated through a Bool_Neg_Expr row on a new Boolean_Expressions parent; object variables
	 * are not looked up here.
	 */
	private Row updateBooleanNotOperatorTable(Object expObject,String operator1) throws DataAccessException,WelException
	{
		boolean isLeftOperandAnExpression = true; 
		Row booleanExpRow = null;
		Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		Row parentExpressionRow = addToBooleanExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
		
		if(expObject instanceof String)
		{
			String expString = (String)expObject;
			if(templateVarsHash.containsKey(expString))
			{
				Row expObject1Row = updateExpressionTable();
				dataObject.addRow(expObject1Row);
				booleanExpRow = addToBooleanExpressionTable(expObject1Row);
				dataObject.addRow(booleanExpRow);
				// updateBooleanTemplatesTable throws when the template variable is not BOOLEAN.
				updateBooleanTemplatesTable(booleanExpRow,expString);
			}
			else
			{
				String checkIfConst1 = (String)expObject;
				if(checkIfConst1.endsWith("-CONST"))
				{
					isLeftOperandAnExpression = false;
				}
			}
		}
		else if(expObject instanceof Expression)
		{
			Object lExpOfObject1 = ((Expression)expObject).getLExpObject();
			String operator = ((Expression)expObject).getOperator();
			Object rExpOfObject1 = ((Expression)expObject).getRExpObject();
			booleanExpRow = iterateOverExpressionObject(lExpOfObject1, rExpOfObject1, operator);
		}
		
		// The operator code is not stored, because the Bool_Neg_Expr row is itself the negation.
		if(isLeftOperandAnExpression)
		{
			addEntryToBooleanNegExpression(booleanExpRow,operator1, parentExpressionRow);
	    }
		else if(!isLeftOperandAnExpression)
		{
			String constant = (String)expObject;
			// A "-CONST" operand such as true-CONST is rejected, since negating a constant is not
			// supported.
			throw new WelException("Error in expression\nLHS can't be a constant");
		}
		return parentExpressionRow;
	}
	
	/**
	 * Builds && and || from two boolean operands, each being a BOOLEAN template variable or a
	 * nested expression; a constant on either side throws after the parent rows have already been
	 * added.
	 */
	private Row updateBooleanComposedExpressionTable(Object expObject1,Object expObject2,String operator1) throws DataAccessException,WelException
	{
		boolean isLeftOperandAnExpression = true;
		boolean isRightOperandAnExpression = true;
		
		Row booleanExp1Row = null;
		Row booleanExp2Row = null;
		Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		Row parentExpressionRow = addToBooleanExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
		
		if(expObject1 instanceof String)
		{
			String exp1String = (String)expObject1;
			if(templateVarsHash.containsKey(exp1String))
			{
				Row expObject1Row = updateExpressionTable();
				dataObject.addRow(expObject1Row);
				booleanExp1Row = addToBooleanExpressionTable(expObject1Row);
				dataObject.addRow(booleanExp1Row);
				updateBooleanTemplatesTable(booleanExp1Row,exp1String);
			}
			else
			{
				String checkIfConst1 = (String)expObject1;
				if(checkIfConst1.endsWith("-CONST"))
				{
					isLeftOperandAnExpression = false;
				}
			}
		}
		else if(expObject1 instanceof Expression)
		{
			Object lExpOfObject1 = ((Expression)expObject1).getLExpObject();
			String operator = ((Expression)expObject1).getOperator();
			Object rExpOfObject1 = ((Expression)expObject1).getRExpObject();
			booleanExp1Row = iterateOverExpressionObject(lExpOfObject1, rExpOfObject1, operator);
		}
		
		if(expObject2 instanceof String)
		{
			String exp2String = (String)expObject2;
			if(templateVarsHash.containsKey(exp2String))
			{
				Row expObject2Row = updateExpressionTable();
				dataObject.addRow(expObject2Row);
				booleanExp2Row = addToBooleanExpressionTable(expObject2Row);
				dataObject.addRow(booleanExp2Row);
				updateBooleanTemplatesTable(booleanExp2Row,exp2String);
			}
			else
			{
				String checkIfConst2 = (String)expObject2;
				if(checkIfConst2.endsWith("-CONST"))
				{
					isRightOperandAnExpression = false;
				}
			}
		}
		else if(expObject2 instanceof Expression)
		{
			Object lExpOfObject2 = ((Expression)expObject2).getLExpObject();
			String operator2 =((Expression)expObject2).getOperator();
			Object rExpOfObject2 = ((Expression)expObject2).getRExpObject();
			booleanExp2Row = iterateOverExpressionObject(lExpOfObject2, rExpOfObject2, operator2);
		}
	
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			// Both boolean ids and the operator code go into one Bool_Composed_Expr row under the
			// parent's boolean id.
			addEntryToBooleanComposedExpression(booleanExp1Row,booleanExp2Row,operator1,parentExpressionRow);
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			String constant = (String)expObject2;
			throw new WelException("Error in expression\nRHS can't be a constant");
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			String constant = (String)expObject1;
			throw new WelException("Error in expression\nLHS can't be a constant");
		}
		else
		{
	
			throw new WelException("Error in expression\nBoth the operands cannot be Constants");
		}
		return parentExpressionRow;
	}
	
	/**
	 * Resolves both operands as strings and hands them to updateStringExprOprTable; here the
	 * parent rows are added after the operand rows, unlike the other builders.
	 */
	private Row updateStringExpression_Opr_ExprTables(Object expObject1,Object expObject2,String operator1) throws DataAccessException,WelException
	{
		boolean isLeftOperandAnExpression = true; 
		boolean isRightOperandAnExpression = true; 
		Row stringExp1Row = null;
		Row stringExp2Row = null;
	
		if(expObject1 instanceof String)
		{
			String exp1String = (String)expObject1;
			if(templateVarsHash.containsKey(exp1String))
			{
				Row expObject1Row = updateExpressionTable();
				dataObject.addRow(expObject1Row);
				stringExp1Row = addToStringExpressionTable(expObject1Row);
				dataObject.addRow(stringExp1Row);
				// updateStringTemplatesTable throws when the template variable is not STRING.
				updateStringTemplatesTable(stringExp1Row,exp1String);
			}
			else if(objVarsHash.containsKey(exp1String))
			{
				stringExp1Row = checkAndUpdateObjVarsTable(exp1String,objVarsHash);
			}
			else
			{
				String checkIfConst1 = (String)expObject1;
				if(checkIfConst1.endsWith("-CONST"))
				{
					isLeftOperandAnExpression = false;
				}
			}
		}
		else if(expObject1 instanceof Expression)
		{
			Object lExpOfObject1 = ((Expression)expObject1).getLExpObject();
			String operator = ((Expression)expObject1).getOperator();
			Object rExpOfObject1 = ((Expression)expObject1).getRExpObject();
			stringExp1Row = iterateOverExpressionObject(lExpOfObject1, rExpOfObject1, operator);
		}
		
		if(expObject2 instanceof String)
		{
			String exp2String = (String)expObject2;
			if(templateVarsHash.containsKey(exp2String))
			{
				Row expObject2Row = updateExpressionTable();
				dataObject.addRow(expObject2Row);
				stringExp2Row = addToStringExpressionTable(expObject2Row);
				dataObject.addRow(stringExp2Row);
				updateStringTemplatesTable(stringExp2Row,exp2String);
			}
			else if(objVarsHash.containsKey(exp2String))
			{
				stringExp2Row = checkAndUpdateObjVarsTable(exp2String,objVarsHash);
			}
			else
			{
				String checkIfConst2 = (String)expObject2;
				if(checkIfConst2.endsWith("-CONST"))
				{
					isRightOperandAnExpression = false;
				}
			}
		}
		else if(expObject2 instanceof Expression)
		{
			Object lExpOfObject2 = ((Expression)expObject2).getLExpObject();
			String operator2 =((Expression)expObject2).getOperator();
			Object rExpOfObject2 = ((Expression)expObject2).getRExpObject();
			stringExp2Row = iterateOverExpressionObject(lExpOfObject2, rExpOfObject2, operator2);
		}
	
		// The two flags are passed right before left, matching the parameter order of the called
		// method.
		Row parentExpressionRow = updateStringExprOprTable(isRightOperandAnExpression,isLeftOperandAnExpression,operator1,stringExp1Row,stringExp2Row,expObject1,expObject2);
		return parentExpressionRow;
	}
	
	/**
	 * Builds the string result row for the operator and links its operands: two expressions,
	 * expression with constant, or constant with expression. Two constants throw.
	 */
	private Row updateStringExprOprTable(boolean isRightOperandAnExpression,boolean isLeftOperandAnExpression,String operator1,Row stringExp1Row,Row stringExp2Row,Object expObject1,Object expObject2) throws DataAccessException,WelException
	{
		Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		Row parentExpressionRow = addToStringExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
		
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			addEntryToStringExprOprExpr(stringExp1Row,stringExp2Row,operator1,parentExpressionRow);
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			String constant = (String)expObject2;
			// A constant operand must start with a double quote; a number or date constant is
			// rejected here rather than converted.
			if(!constant.startsWith("\""))
			{
				throw new WelException("Error in expression\nThe LHS can only be a String. "+constant+ " is not a valid String.");
			}
			if(constant.endsWith("-CONST"))
			{
				constant =constant.replaceAll("-CONST", "");
			}
			// The marker is removed before the quotes are cut, so "\"ab\"-CONST" becomes "\"ab\""
			// and then ab.
			constant = constant.substring(1, constant.length()-1);
			addEntryToStringExprOprConst(stringExp1Row,constant,operator1,parentExpressionRow);
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			String constant = (String)expObject1;
			if(!constant.startsWith("\""))
			{
				throw new WelException("Error in expression\nThe RHS can only be a String. "+constant+ " is not a valid String.");
			}
			if(constant.endsWith("-CONST"))
			{
				constant =constant.replaceAll("-CONST", "");
			}
			constant = constant.substring(1, constant.length()-1);
			addEntryToStringConstOprExpr(constant,stringExp2Row,operator1,parentExpressionRow);
		}
		else
		{
			throw new WelException("Error in expression\nBoth the operands cannot be Constants");
		}
		return parentExpressionRow;
	}
	
	/**
	 * Builds a boolean comparison between string operands. The parent boolean row is added first,
	 * and constants must be double-quoted strings, stored unquoted in Bool_Str_Comp_Const or
	 * Bool_Const_Comp_Str.
	 */
	private Row updateBooleanStringOperatorTables(Object expObject1,Object expObject2,String operator1) throws DataAccessException,WelException
	{
		Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		Row parentExpressionRow = addToBooleanExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
	
		boolean isLeftOperandAnExpression = true; 
		boolean isRightOperandAnExpression = true; 
		Row stringExp1Row = null;
		Row stringExp2Row = null;
	
		if(expObject1 instanceof String)
		{
			String exp1String = (String)expObject1;
			if(templateVarsHash.containsKey(exp1String))
			{
				Row expObject1Row = updateExpressionTable();
				dataObject.addRow(expObject1Row);
				stringExp1Row = addToStringExpressionTable(expObject1Row);
				dataObject.addRow(stringExp1Row);
				updateStringTemplatesTable(stringExp1Row,exp1String);
			}
			else if(objVarsHash.containsKey(exp1String))
			{
				stringExp1Row = checkAndUpdateObjVarsTable(exp1String,objVarsHash);
			}
			else
			{
				String checkIfConst1 = (String)expObject1;
				if(checkIfConst1.endsWith("-CONST"))
				{
					isLeftOperandAnExpression = false;
				}
			}
		}
		else if(expObject1 instanceof Expression)
		{
			Row expObject1Row = updateExpressionTable();
			dataObject.addRow(expObject1Row);
			stringExp1Row = addToStringExpressionTable(expObject1Row);
			dataObject.addRow(stringExp1Row);
			Object lExpOfObject1 = ((Expression)expObject1).getLExpObject();
			String operator = ((Expression)expObject1).getOperator();
			Object rExpOfObject1 = ((Expression)expObject1).getRExpObject();
			stringExp1Row = iterateOverExpressionObject(lExpOfObject1, rExpOfObject1, operator);
		}
		
		if(expObject2 instanceof String)
		{
			String exp2String = (String)expObject2;
			if(templateVarsHash.containsKey(exp2String))
			{
				Row expObject2Row = updateExpressionTable();
				dataObject.addRow(expObject2Row);
				stringExp2Row = addToStringExpressionTable(expObject2Row);
				dataObject.addRow(stringExp2Row);
				updateStringTemplatesTable(stringExp2Row,exp2String);
			}
			else if(objVarsHash.containsKey(exp2String))
			{
				stringExp2Row = checkAndUpdateObjVarsTable(exp2String,objVarsHash);
			}
			else
			{
				String checkIfConst2 = (String)expObject2;
				if(checkIfConst2.endsWith("-CONST"))
				{
					isRightOperandAnExpression = false;
				}
			}
		}
		else if(expObject2 instanceof Expression)
		{
			Object lExpOfObject2 = ((Expression)expObject2).getLExpObject();
			String operator2 =((Expression)expObject2).getOperator();
			Object rExpOfObject2 = ((Expression)expObject2).getRExpObject();
			stringExp2Row = iterateOverExpressionObject(lExpOfObject2, rExpOfObject2, operator2);
		}
	
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			// Two string expressions are compared through one Bool_Str_Comp_Str row.
			addEntryToBooleanStringCompString(stringExp1Row,stringExp2Row,operator1,parentExpressionRow);
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			String constant = (String)expObject2;
			if(!constant.startsWith("\""))
			{
				throw new WelException("Error in expression\nThe RHS can only be a String. "+constant+ " is not a valid String.");
			}
			if(constant.endsWith("-CONST"))
			{
				constant =constant.replaceAll("-CONST", "");
			}
			// Cutting the first and last characters removes the quotes; the constant is not
			// trimmed here, unlike the string-operator rows, which trim through getConstant.
			constant = constant.substring(1, constant.length()-1);
			addEntryToBooleanStringCompConst(stringExp1Row,constant,operator1,parentExpressionRow);
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			String constant = (String)expObject1;
			if(!constant.startsWith("\""))
			{
				throw new WelException("Error in expression\nThe LHS can only be a String. "+constant+ " is not a valid String.");
			}
			if(constant.endsWith("-CONST"))
			{
				constant =constant.replaceAll("-CONST", "");
			}
			constant = constant.substring(1, constant.length()-1);
			addEntryToBooleanConstCompString(constant,stringExp2Row,operator1,parentExpressionRow);
		}
		else
		{
			throw new WelException("Error in expression\nBoth the operands cannot be Constants");
		}
		
		return parentExpressionRow;
	}
	
	 /**
	  * Builds a numeric result from two string operands. Every string constant is first wrapped in
	  * its own String_Expressions row holding a bare Str_Const_Opr_Expr, so the Str_Deriv_Num_Vars
	  * row always links two string rows; here two constants are allowed.
	  */
	 private Row updateStringDerivedNumericVars(Object expObject1,Object expObject2,String operator1) throws DataAccessException,WelException
	 {
	 	boolean isLeftOperandAnExpression = true;
	 	boolean isRightOperandAnExpression = true;
	 	
	 	Row stringExp1Row = null;
	 	Row stringExp2Row = null;
	 	
	 	Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		Row parentExpressionRow = addToNumericExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
		
		if(expObject1 instanceof String)
		{
			String exp1String = (String)expObject1;
			if(templateVarsHash.containsKey(exp1String))
			{
				Row expObject1Row = updateExpressionTable();
				dataObject.addRow(expObject1Row);
				stringExp1Row = addToStringExpressionTable(expObject1Row);
				dataObject.addRow(stringExp1Row);
				updateStringTemplatesTable(stringExp1Row,exp1String);
			}
			else if(objVarsHash.containsKey(exp1String))
			{
				stringExp1Row = checkAndUpdateObjVarsTable(exp1String,objVarsHash);
			}
			else
			{
				String checkIfConst1 = (String)expObject1;
				if(checkIfConst1.endsWith("-CONST"))
				{
					isLeftOperandAnExpression = false;
				}
			}
		}
		else if(expObject1 instanceof Expression)
		{
			Object lExpOfObject1 = ((Expression)expObject1).getLExpObject();
			String operator = ((Expression)expObject1).getOperator();
			Object rExpOfObject1 = ((Expression)expObject1).getRExpObject();
			stringExp1Row = iterateOverExpressionObject(lExpOfObject1, rExpOfObject1, operator);
		}
		
		if(expObject2 instanceof String)
		{
			String exp2String = (String)expObject2;
			if(templateVarsHash.containsKey(exp2String))
			{
				Row expObject2Row = updateExpressionTable();
				dataObject.addRow(expObject2Row);
				stringExp2Row = addToStringExpressionTable(expObject2Row);
				dataObject.addRow(stringExp2Row);
				updateStringTemplatesTable(stringExp2Row,exp2String);
			}
			else if(objVarsHash.containsKey(exp2String))
			{
				stringExp2Row = checkAndUpdateObjVarsTable(exp2String,objVarsHash);
			}
			else
			{
				String checkIfConst2 = (String)expObject2;
				if(checkIfConst2.endsWith("-CONST"))
				{
					isRightOperandAnExpression = false;
				}
			}
		}
		else if(expObject2 instanceof Expression)
		{
			Object lExpOfObject2 = ((Expression)expObject2).getLExpObject();
			String operator2 =((Expression)expObject2).getOperator();
			Object rExpOfObject2 = ((Expression)expObject2).getRExpObject();
			stringExp2Row = iterateOverExpressionObject(lExpOfObject2, rExpOfObject2, operator2);
		}
	
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			addEntryToStringDerivedNumericVars(stringExp1Row,stringExp2Row,operator1,parentExpressionRow); 
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			String constant = (String)expObject2;
			if(constant.endsWith("-CONST"))
			{
				constant =constant.replaceAll("-CONST", "");
			}
			// No check is made for a leading quote: the first and last characters are cut whatever
			// they are.
			constant = constant.substring(1, constant.length()-1);
			
			Row pxpRowRight = new Row("Expressions");
			dataObject.addRow(pxpRowRight);
			Row rightExpressionRow = addToStringExpressionTable(pxpRowRight);
			dataObject.addRow(rightExpressionRow);
			addEntryToStringConstOprExpr(constant,null,"",rightExpressionRow);
			addEntryToStringDerivedNumericVars(stringExp1Row,rightExpressionRow,operator1,parentExpressionRow);
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			String constant = (String)expObject1;
			if(constant.endsWith("-CONST"))
			{
				constant =constant.replaceAll("-CONST", "");
			}
			constant = constant.substring(1, constant.length()-1);
			
			Row pxpRowLeft = new Row("Expressions");
			dataObject.addRow(pxpRowLeft);
			Row leftExpressionRow = addToStringExpressionTable(pxpRowLeft);
			dataObject.addRow(leftExpressionRow);
			
			addEntryToStringConstOprExpr(constant,null,"",leftExpressionRow);
			addEntryToStringDerivedNumericVars(leftExpressionRow,stringExp2Row,operator1,parentExpressionRow);
		}
		else
		{
			
			// With two constants, each gets its own Expressions and String_Expressions rows before
			// the link row is written.
			String constant1 = (String)expObject1;
			if(constant1.endsWith("-CONST"))
			{
				constant1 =constant1.replaceAll("-CONST", "");
			}
			constant1 = constant1.substring(1, constant1.length()-1);
			
			String constant2 = (String)expObject2;
			if(constant2.endsWith("-CONST"))
			{
				constant2 =constant2.replaceAll("-CONST", "");
			}
			constant2 = constant2.substring(1, constant2.length()-1);
			
			Row pxpRowLeft = new Row("Expressions");
			dataObject.addRow(pxpRowLeft);
			Row leftExpressionRow = addToStringExpressionTable(pxpRowLeft);
			dataObject.addRow(leftExpressionRow);
			addEntryToStringConstOprExpr(constant1,null,"",leftExpressionRow);
			
			Row pxpRowRight = new Row("Expressions");
			dataObject.addRow(pxpRowRight);
			Row rightExpressionRow = addToStringExpressionTable(pxpRowRight);
			dataObject.addRow(rightExpressionRow);
			addEntryToStringConstOprExpr(constant2,null,"",rightExpressionRow);
			
			addEntryToStringDerivedNumericVars(leftExpressionRow,rightExpressionRow,operator1,parentExpressionRow);
		}
	 	return parentExpressionRow;
	 }
	 
	 /**
	  * Builds a date shifted by a delta. The right operand must be a String delta such as
	  * '4W:6D:3M:6S', and the left operand must be a TIMESTAMP template or a nested expression; a
	  * left constant throws.
	  */
	 private Row updateTimeOperatorDeltaTable(Object expObject1,Object expObject2,String operator1) throws DataAccessException,WelException
	 {		
		Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		Row parentExpressionRow = addToTimeExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
	
	 	String rhsString = "";
	 	try{
	 		// A non-String right operand makes the cast fail; that failure is caught and reported
	 		// as a WelException describing the expected delta form.
	 		rhsString = (String)expObject2;
	 	}catch(Exception e)
	 	{
	 		throw new WelException("Error in expression\nThe operand for increment or decrement has to be of the form 4W:6D:3Min:6S");
	 	}
	 	
	 	// The delta is split on colons and each part adds its count in seconds. '4W:6D:3M:6S'
	 	// gives 2419200 + 518400 + 180 + 6 = 2937786.
	 	StringTokenizer st = new StringTokenizer(rhsString,":");
	 	
	 	long sec = 0;
	 	while(st.hasMoreTokens())
	 	{
	 		String nextToken = st.nextToken();
	 		// Apostrophes are removed from each token, so the quotes around the whole delta do not
	 		// block the suffix tests.
	 		nextToken = nextToken.replaceAll("'", "");
	 		// Only upper-case suffixes are counted, and a token with any other last character adds
	 		// nothing; the number before the suffix goes to Long.parseLong, whose
	 		// NumberFormatException is not converted to WelException.
	 		if(nextToken.endsWith("W"))
	 		{	
	 			nextToken = nextToken.replaceAll("W", "");
	 			long no = Long.parseLong(nextToken);
	 			sec = sec+(no*7L*24L*60L*60L);
	 		}
	 		else if(nextToken.endsWith("D"))
	 		{	
	 			nextToken = nextToken.replaceAll("D", "");
	 			long no = Long.parseLong(nextToken);
	 			sec = sec+(no*24L*60L*60L);
	 		}
	 		else if(nextToken.endsWith("H"))
	 		{	
	 			nextToken = nextToken.replaceAll("H", "");
	 			long no = Long.parseLong(nextToken);
	 			sec = sec+(no*60L*60L);
	 		}
	 		else if(nextToken.endsWith("M"))
	 		{	
	 			nextToken = nextToken.replaceAll("M", "");
	 			long no = Long.parseLong(nextToken);
	 			sec = sec+(no*60);
	 		}
	 		else if(nextToken.endsWith("S"))
	 		{	
	 			nextToken = nextToken.replaceAll("S", "");
	 			long no = Long.parseLong(nextToken);
	 			sec = sec+no;
	 		}
	 	}
		boolean isLeftOperandAnExpression = true; 
		boolean isRightOperandAnExpression = true; 
		Row timeExp1Row = null;	
		Row timeExp2Row = null;	
		
		if(expObject1 instanceof String)
		{
			String exp1String = (String)expObject1;
			if(templateVarsHash.containsKey(exp1String))
			{
				Row expObject1Row = updateExpressionTable();
				dataObject.addRow(expObject1Row);
				timeExp1Row = addToTimeExpressionTable(expObject1Row);
				dataObject.addRow(timeExp1Row);
				updateTimeTemplateVars(timeExp1Row,exp1String);
			}
			else
			{
				String checkIfConst1 = (String)expObject1;
				if(checkIfConst1.endsWith("-CONST"))
				{
					isLeftOperandAnExpression = false;
				}
			}
		}
		else if(expObject1 instanceof Expression)
		{
			Object lExpOfObject1 = ((Expression)expObject1).getLExpObject();
			String operator = ((Expression)expObject1).getOperator();
			Object rExpOfObject1 = ((Expression)expObject1).getRExpObject();
			timeExp1Row = iterateOverExpressionObject(lExpOfObject1, rExpOfObject1, operator);
		}
		
		if(isLeftOperandAnExpression)
		{
			// The delta is always stored in seconds, with unit SEC.
			updateTimeOperatorDelta(parentExpressionRow,timeExp1Row,operator1,sec,"SEC");
		}
		else if(!isLeftOperandAnExpression)
		{
			throw new WelException("Error in expression\nLHS cannot be a constant");
		}
		return parentExpressionRow;
	}
	
	/**
	 * Sums a colon-separated delta into seconds using the same rules as above: W = 604800, D =
	 * 86400, H = 3600, M = 60, S = 1. For example '1D:2H' gives 93600; lower-case units and
	 * unmarked tokens add nothing.
	 */
	private long getTimeOperatorDeltaString(String incrString)
	{
		StringTokenizer st = new StringTokenizer(incrString,":");
	 	long sec = 0;
	 	while(st.hasMoreTokens())
	 	{
	 		String nextToken = st.nextToken();
	 		nextToken = nextToken.replaceAll("'", "");
	 		if(nextToken.endsWith("W"))
	 		{	
	 			nextToken = nextToken.replaceAll("W", "");
	 			long no = Long.parseLong(nextToken);
	 			sec = sec+(no*7L*24L*60L*60L);
	 		}
	 		else if(nextToken.endsWith("D"))
	 		{	
	 			nextToken = nextToken.replaceAll("D", "");
	 			long no = Long.parseLong(nextToken);
	 			sec = sec+(no*24L*60L*60L);
	 		}
	 		else if(nextToken.endsWith("H"))
	 		{	
	 			nextToken = nextToken.replaceAll("H", "");
	 			long no = Long.parseLong(nextToken);
	 			// no is a long, so the product is computed in long arithmetic even though 60 is an
	 			// int literal.
	 			sec = sec+(no*60*60);
	 		}
	 		else if(nextToken.endsWith("M"))
	 		{	
	 			nextToken = nextToken.replaceAll("M", "");
	 			long no = Long.parseLong(nextToken);
	 			sec = sec+(no*60);
	 		}
	 		else if(nextToken.endsWith("S"))
	 		{	
	 			nextToken = nextToken.replaceAll("S", "");
	 			long no = Long.parseLong(nextToken);
	 			sec = sec+no;
	 		}
	 	
	 	}
	 	return sec;
	}
	 
	 /**
	  * Builds a boolean comparison of two date operands. Each operand must be a TIMESTAMP template
	  * variable or a nested expression, the right operand may be a quoted date constant, and a
	  * left constant is rejected.
	  */
	 private Row updateBooleanTimeComparisonTable(Object expObject1,Object expObject2,String operator1) throws DataAccessException,WelException
	 {
	 	boolean isLeftOperandAnExpression = true;
	 	boolean isRightOperandAnExpression = true;
	 	
	 	Row timeExp1Row = null;
	 	Row timeExp2Row = null;
	 	
	 	Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		Row parentExpressionRow = addToBooleanExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
		
		if(expObject1 instanceof String)
		{
			String exp1String = (String)expObject1;
			if(templateVarsHash.containsKey(exp1String))
			{
				Row expObject1Row = updateExpressionTable();
				dataObject.addRow(expObject1Row);
				timeExp1Row = addToTimeExpressionTable(expObject1Row);
				dataObject.addRow(timeExp1Row);
				updateTimeTemplateVars(timeExp1Row,exp1String);
			}
			else
			{
				String checkIfConst1 = (String)expObject1;
				if(checkIfConst1.endsWith("-CONST"))
				{
					isLeftOperandAnExpression = false;
				}
			}
		}
		else if(expObject1 instanceof Expression)
		{
			Object lExpOfObject1 = ((Expression)expObject1).getLExpObject();
			String operator = ((Expression)expObject1).getOperator();
			Object rExpOfObject1 = ((Expression)expObject1).getRExpObject();
			timeExp1Row = iterateOverExpressionObject(lExpOfObject1, rExpOfObject1, operator);
		}
		
		if(expObject2 instanceof String)
		{
			String exp2String = (String)expObject2;
			if(templateVarsHash.containsKey(exp2String))
			{
				Row expObject2Row = updateExpressionTable();
				dataObject.addRow(expObject2Row);
				timeExp2Row = addToTimeExpressionTable(expObject2Row);
				dataObject.addRow(timeExp2Row);
				updateTimeTemplateVars(timeExp2Row,exp2String);
			}
			else
			{
				String checkIfConst2 = (String)expObject2;
				if(checkIfConst2.endsWith("-CONST"))
				{
					isRightOperandAnExpression = false;
				}
			}
		}
		else if(expObject2 instanceof Expression)
		{
			Object lExpOfObject2 = ((Expression)expObject2).getLExpObject();
			String operator2 =((Expression)expObject2).getOperator();
			Object rExpOfObject2 = ((Expression)expObject2).getRExpObject();
			timeExp2Row = iterateOverExpressionObject(lExpOfObject2, rExpOfObject2, operator2);
		}
	
		if(isRightOperandAnExpression && isLeftOperandAnExpression)
		{
			updateTimeComparison(parentExpressionRow,timeExp1Row,operator1,timeExp2Row);
		}
		else if((!isRightOperandAnExpression) && isLeftOperandAnExpression)
		{
			String constant = (String)expObject2;
			if(constant.endsWith("-CONST"))
			{
				constant =constant.replaceAll("-CONST", "");
			}
			// Cuts the surrounding apostrophes; updateTimeComparisonConstant parses the remaining
			// text into a Date.
			constant = constant.substring(1, constant.length()-1);
			updateTimeComparisonConstant(parentExpressionRow,timeExp1Row,operator1,constant);
		}
		else if(isRightOperandAnExpression && !isLeftOperandAnExpression)
		{
			throw new WelException("Error in expression\nThe LHS cannot be a Constant. Find alternate for this.");
		}
		else
		{
			throw new WelException("Error in expression\nBoth the operands cannot be Constants");
		}
		
	 	return parentExpressionRow;
	 }
	 
	 /**
	  * Builds a to-string conversion. The parent string row is added first, then the operand is
	  * built by a new instance that shares the dataObject and maps, so it passes the root operator
	  * check too.
	  */
	 private Row updateToStringExpressionTable(Object expObject1,String operator1) throws DataAccessException,WelException 
	 {
	 	Row pexpRow = new Row("Expressions");
	 	dataObject.addRow(pexpRow);
	 	Row parentExpressionRow = addToStringExpressionTable(pexpRow);
	 	dataObject.addRow(parentExpressionRow);
		
		boolean isLeftOperandAnExpression = true;
		UpdateExpressionsTable updateExprTable = new UpdateExpressionsTable(dataObject,expObject1,templateVarsHash,objVarsHash);
		Row typeExp1Row = updateExprTable.updateExpressions();
	
		// The conversion row points at the operand's Expressions row rather than its typed row, so
		// an operand of any type can be converted.
		Row expRow = WELUtil.getExpRow(dataObject, typeExp1Row);
	
		
		updateToStringExpressionRow(parentExpressionRow, expRow);
		return parentExpressionRow;
 	}
	 
	/**
	 * Builds a to-long conversion in the same way; a boolean operand is rejected, but only after
	 * its rows and the parent rows were added.
	 */
	private Row updateToLongExpressionTable(Object expObject1,String operator1) throws DataAccessException,WelException 
	{
		Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		Row parentExpressionRow = addToNumericExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
		
		boolean isLeftOperandAnExpression = true;
		UpdateExpressionsTable updateExprTable = new UpdateExpressionsTable(dataObject,expObject1,templateVarsHash,objVarsHash);
		Row typeExp1Row = updateExprTable.updateExpressions();
	
		Row expRow = WELUtil.getExpRow(dataObject, typeExp1Row);
	
		
		if(getDataTypeFromRow(typeExp1Row).equals("BOOLEAN"))
		{
			throw new WelException("Error in expression\nCannot convert a boolean to Long");
		}
		
		updateToLongExpressionRow(parentExpressionRow, expRow);
		return parentExpressionRow;
}
	 
	 /**
	  * Builds a to-date conversion in the same way; boolean operands are rejected after their rows
	  * are built.
	  */
	 private Row updateToTimeExpressionTable(Object expObject1,String operator1) throws DataAccessException, WelException
	 {
	 	Row pexpRow = new Row("Expressions");
		dataObject.addRow(pexpRow);
		Row parentExpressionRow = addToTimeExpressionTable(pexpRow);
		dataObject.addRow(parentExpressionRow);
		
		boolean isLeftOperandAnExpression = true;
		UpdateExpressionsTable updateExprTable = new UpdateExpressionsTable(dataObject,expObject1,templateVarsHash,objVarsHash);
		Row typeExp1Row = updateExprTable.updateExpressions();
	
		Row expRow = WELUtil.getExpRow(dataObject, typeExp1Row);
	
		if(getDataTypeFromRow(typeExp1Row).equals("BOOLEAN"))
		{
			throw new WelException("Error in expression\nCannot convert a boolean to Date");
		}
		updateToTimeExpressionRow(parentExpressionRow, expRow);
		return parentExpressionRow;
	 }
	
	/**
	 * Makes the typed row for an Expressions row without adding it to dataObject; each caller adds
	 * it. The four addTo methods differ only in table and id column.
	 */
	private Row addToBooleanExpressionTable(Row expressionRow)
	{	
		Row booleanExpressionRow = new Row("Boolean_Expressions");
		// The boolean id is the same value as the Expressions row's EXPRESSION_ID, which is how
		// the operator tables and WELUtil.getExpRow tie typed rows back to their Expressions rows.
		booleanExpressionRow.set("BOOLEAN_EXPRESSION_ID",expressionRow.get("EXPRESSION_ID"));
		return booleanExpressionRow;
	}
	
	private Row addToNumericExpressionTable(Row expressionRow)
	{	
		Row numericExpressionRow = new Row("Numeric_Expressions");
		numericExpressionRow.set("NUMERIC_EXPRESSION_ID",expressionRow.get("EXPRESSION_ID"));
		return numericExpressionRow;
	}
	
	private Row addToStringExpressionTable(Row expressionRow)
	{	
		Row stringExpressionRow = new Row("String_Expressions");
		stringExpressionRow.set("STRING_EXPRESSION_ID",expressionRow.get("EXPRESSION_ID"));
		return stringExpressionRow;
	}
	
	private Row addToTimeExpressionTable(Row expressionRow)
	{	
		Row timeExpressionRow = new Row("Time_Expressions");
		timeExpressionRow.set("TIME_EXPRESSION_ID",expressionRow.get("EXPRESSION_ID"));
		return timeExpressionRow;
	}
	
	/**
	 * Writes the link row for && or ||, reading BOOLEAN_EXPRESSION_ID from the parent and from
	 * both operands; both operand rows must therefore be boolean typed rows.
	 */
	private void addEntryToBooleanComposedExpression(Row booleanExp1Row,Row booleanExp2Row,String operator1,Row booleanExpRow) throws DataAccessException,WelException
	{
		Row booleanComposedExpRow = new Row("Bool_Composed_Expr");
		booleanComposedExpRow.set("BOOLEAN_EXPRESSION_ID",booleanExpRow.get("BOOLEAN_EXPRESSION_ID"));
		booleanComposedExpRow.set("LEFT_EXPRESSION_ID",booleanExp1Row.get("BOOLEAN_EXPRESSION_ID"));
		booleanComposedExpRow.set("RIGHT_EXPRESSION_ID",booleanExp2Row.get("BOOLEAN_EXPRESSION_ID"));
		
		int oper_int = WELUtil.getOperatorInt(operator1);
		booleanComposedExpRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(booleanComposedExpRow);
	}
	
	/**
	 * operator1 is not stored; the row records only which boolean expression is negated and under
	 * which parent.
	 */
	private void addEntryToBooleanNegExpression(Row booleanExpRow,String operator1,Row parentExpRow) throws DataAccessException,WelException
	{
		Row booleanNegExpRow = new Row("Bool_Neg_Expr");
		booleanNegExpRow.set("BOOLEAN_EXPRESSION_ID",parentExpRow.get("BOOLEAN_EXPRESSION_ID"));
		booleanNegExpRow.set("EXP_TO_BE_NEGATED",booleanExpRow.get("BOOLEAN_EXPRESSION_ID"));
		dataObject.addRow(booleanNegExpRow);
	}
	
	/**
	 * Used for numeric comparisons, including >= and <=; the operand ids are read from
	 * NUMERIC_EXPRESSION_ID, so both operands are expected to be numeric rows.
	 */
	private void addEntryToBooleanExpressionCompExpression(Row numericExp1Row,Row numericExp2Row,String operator1,Row booleanExpRow) throws DataAccessException,WelException
	{
		Row booleanExpCompExpRow = new Row("Bool_Expr_Comp_Expr");
		booleanExpCompExpRow.set("BOOLEAN_EXPRESSION_ID",booleanExpRow.get("BOOLEAN_EXPRESSION_ID"));
		booleanExpCompExpRow.set("LEFT_EXPRESSION_ID",numericExp1Row.get("NUMERIC_EXPRESSION_ID"));
		booleanExpCompExpRow.set("RIGHT_EXPRESSION_ID",numericExp2Row.get("NUMERIC_EXPRESSION_ID"));
		
		int oper_int = WELUtil.getOperatorInt(operator1);
		booleanExpCompExpRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(booleanExpCompExpRow);
	}
	
	/**
	 * The constant is stored as a Long next to the left numeric expression; the caller has already
	 * mirrored the operator when the constant was written on the left.
	 */
	private void addEntryToBooleanNumericComparisonConstant(Row numericExp1Row,Long constant,String operator1,Row booleanExpressionRow) throws DataAccessException,WelException
	{
		Row booleanNumericCompConst = new Row("Bool_Num_Comp_Const");
		booleanNumericCompConst.set("BOOLEAN_EXPRESSION_ID",booleanExpressionRow.get("BOOLEAN_EXPRESSION_ID"));
		booleanNumericCompConst.set("LEFT_EXPRESSION_ID",numericExp1Row.get("NUMERIC_EXPRESSION_ID"));
		booleanNumericCompConst.set("CONSTANT", constant);
		int oper_int = WELUtil.getOperatorInt(operator1);
			
		booleanNumericCompConst.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(booleanNumericCompConst);
	}
	
	/**
	 * Writes the template row from the given id and name without any type check.
	 */
	private void updateBooleanTemplatesTable(Row booleanExpRow,Long templateID,String variableName) throws DataAccessException,WelException
	{
		Row booleanTemplatesTableRow = new Row("Boolean_Template_Vars");
		booleanTemplatesTableRow.set("BOOLEAN_EXPRESSION_ID",booleanExpRow.get("BOOLEAN_EXPRESSION_ID"));
		booleanTemplatesTableRow.set("TEMPLATE_ID",templateID);
		booleanTemplatesTableRow.set("VARIABLE_NAME",variableName);
		dataObject.addRow(booleanTemplatesTableRow);
	}
	
	/**
	 * Looks up the template row by the variable name, requires its VARIABLE_TYPE to be BOOLEAN
	 * ignoring case, and copies TEMPLATE_ID and VARIABLE_NAME from that template row rather than
	 * from the argument.
	 */
	private void updateBooleanTemplatesTable(Row booleanExpRow,String variableName) throws DataAccessException,WelException
	{		
		
		Row booleanTemplatesTableRow = new Row("Boolean_Template_Vars");
		booleanTemplatesTableRow.set("BOOLEAN_EXPRESSION_ID",booleanExpRow.get("BOOLEAN_EXPRESSION_ID"));
		Row templateDataRow = (Row)templateVarsHash.get(variableName);
		String dataType = getTemplateDatatype(templateVarsHash,variableName);
		if(!dataType.equalsIgnoreCase("BOOLEAN"))
		{
			throw new WelException("Error in expression\nThe template variable "+variableName+" is of type "+dataType+". But a  Boolean Expression was expected");
		}
		booleanTemplatesTableRow.set("TEMPLATE_ID",templateDataRow.get("TEMPLATE_ID"));
		booleanTemplatesTableRow.set("VARIABLE_NAME",templateDataRow.get("VARIABLE_NAME"));
		dataObject.addRow(booleanTemplatesTableRow);
	}
	
	/**
	 * Numeric expression with expression: the parent and both operand ids come from
	 * NUMERIC_EXPRESSION_ID.
	 */
	private void addEntryToNumericExpressionCompExpression(Row numericExp1Row,Row numericExp2Row,String operator1,Row numericExpRow) throws DataAccessException,WelException
	{
		Row numericExpCompExpRow = new Row("Num_Expr_Opr_Expr");
		numericExpCompExpRow.set("NUMERIC_EXPRESSION_ID",numericExpRow.get("NUMERIC_EXPRESSION_ID"));
		numericExpCompExpRow.set("LEFT_EXPRESSION_ID",numericExp1Row.get("NUMERIC_EXPRESSION_ID"));
		numericExpCompExpRow.set("RIGHT_EXPRESSION_ID",numericExp2Row.get("NUMERIC_EXPRESSION_ID"));
		
		int oper_int = WELUtil.getOperatorInt(operator1);
		numericExpCompExpRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(numericExpCompExpRow);
	}
	
	/**
	 * Numeric expression with constant, keeping the expression on the left and the constant in
	 * CONSTANT.
	 */
	private void updateNumericExprOprConstant(Row numericExp1Row,Long constant,String operator1,Row numericExpRow) throws DataAccessException,WelException
	{
		Row numericExprOprConstRow = new Row("Num_Expr_Opr_Const");
		numericExprOprConstRow.set("NUMERIC_EXPRESSION_ID",numericExpRow.get("NUMERIC_EXPRESSION_ID"));
		numericExprOprConstRow.set("LEFT_EXPRESSION_ID",numericExp1Row.get("NUMERIC_EXPRESSION_ID"));
		numericExprOprConstRow.set("CONSTANT", constant);
		int oper_int = WELUtil.getOperatorInt(operator1);
		numericExprOprConstRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(numericExprOprConstRow);
	}
	
	
	/**
	 * Constant with optional expression: when numericExp2Row is null and the operator is "", the
	 * row stands for the bare constant on its own.
	 */
	private void updateNumericConstantOprExpr(Long constant,Row numericExp2Row,String operator1,Row numericExpRow) throws DataAccessException,WelException
	{
		Row numericConstOprExprRow = new Row("Num_Const_Opr_Expr");
		numericConstOprExprRow.set("NUMERIC_EXPRESSION_ID",numericExpRow.get("NUMERIC_EXPRESSION_ID"));
		if(numericExp2Row != null)
		{
			numericConstOprExprRow.set("RIGHT_EXPRESSION_ID",numericExp2Row.get("NUMERIC_EXPRESSION_ID"));
		}
		numericConstOprExprRow.set("CONSTANT", constant);
		
		int oper_int = WELUtil.getOperatorInt(operator1);
		numericConstOprExprRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(numericConstOprExprRow);
		
	}
	
	/**
	 * Links a numeric typed row to an object variable by object, table and column name.
	 */
	private void updateNumericObjVarsTable(Row numericExpRow,String objName,String tableName,String colName) throws DataAccessException
	{
		Row numericObjVarsTableRow = new Row("Num_DataObj_Expr");
		numericObjVarsTableRow.set("NUMERIC_EXPRESSION_ID",numericExpRow.get("NUMERIC_EXPRESSION_ID"));
		numericObjVarsTableRow.set("OBJECT_NAME",objName);
		numericObjVarsTableRow.set("TABLE_NAME",tableName); 
		numericObjVarsTableRow.set("COLUMN_NAME",colName);
		dataObject.addRow(numericObjVarsTableRow);
		
	}
	
	/**
	 * String counterpart of the numeric object link above.
	 */
	private void updateStringObjVarsTable(Row stringExpRow,String objName,String tableName,String colName) throws DataAccessException
	{
		Row stringObjVarsTableRow = new Row("Str_DataObj_Expr");
		stringObjVarsTableRow.set("STRING_EXPRESSION_ID",stringExpRow.get("STRING_EXPRESSION_ID"));
		stringObjVarsTableRow.set("OBJECT_NAME",objName);
		stringObjVarsTableRow.set("TABLE_NAME",tableName); 
		stringObjVarsTableRow.set("COLUMN_NAME",colName);
		dataObject.addRow(stringObjVarsTableRow);
	}
	
	/**
	 * Writes a numeric template row from the given values with no type check.
	 */
	private void updateNumericTemplatesTable(Row numericExpRow,Long templateID,String variableName) throws DataAccessException
	{
		Row numericTemplatesTableRow = new Row("Numeric_Template_Vars");
		numericTemplatesTableRow.set("NUMERIC_EXPRESSION_ID",numericExpRow.get("NUMERIC_EXPRESSION_ID"));
		numericTemplatesTableRow.set("TEMPLATE_ID",templateID);
		numericTemplatesTableRow.set("VARIABLE_NAME",variableName);
		dataObject.addRow(numericTemplatesTableRow);
		
	}
	
	/**
	 * Requires the template's VARIABLE_TYPE to be BIGINT ignoring case, so a string template used
	 * in * or >= throws here.
	 */
	private void updateNumericTemplatesTable(Row numericExpRow,String variableName)throws DataAccessException,WelException
	{		
		Row numericTemplatesTableRow = new Row("Numeric_Template_Vars");
		numericTemplatesTableRow.set("NUMERIC_EXPRESSION_ID",numericExpRow.get("NUMERIC_EXPRESSION_ID"));
		Row templateDataRow = (Row)templateVarsHash.get(variableName);
		String dataType = getTemplateDatatype(templateVarsHash, variableName);
		if(!dataType.equalsIgnoreCase("BIGINT"))
		{
			throw new WelException("Error in expression\nThe template variable "+variableName+" is of type "+dataType+". But a  Numeric Expression was expected");
		}
		numericTemplatesTableRow.set("TEMPLATE_ID",templateDataRow.get("TEMPLATE_ID"));
		numericTemplatesTableRow.set("VARIABLE_NAME",templateDataRow.get("VARIABLE_NAME"));
		dataObject.addRow(numericTemplatesTableRow);
		
	}
	
	
	/**
	 * Creates an Expressions row with NAME set to Expression and no other column set; callers add
	 * it to dataObject before building the typed row from it.
	 */
	private Row updateExpressionTable() throws DataAccessException
	{
		Row expressionRow = new Row("Expressions");
		expressionRow.set("NAME","Expression");
		return expressionRow;
	}
	
	/**
	 * Left is required, right is optional, and "+" is stored as the concatenate operator code
	 * rather than the plus code.
	 */
	private void addEntryToStringExprOprExpr(Row stringExp1Row,Row stringExp2Row,String operator1,Row stringExpRow) throws DataAccessException
	{
		Row stringExprOprExprRow = new Row("Str_Expr_Opr_Expr");
		stringExprOprExprRow.set("STRING_EXPRESSION_ID",stringExpRow.get("STRING_EXPRESSION_ID"));
		stringExprOprExprRow.set("LEFT_EXPRESSION_ID",stringExp1Row.get("STRING_EXPRESSION_ID"));
		if(stringExp2Row != null)
		{
			stringExprOprExprRow.set("RIGHT_EXPRESSION_ID",stringExp2Row.get("STRING_EXPRESSION_ID"));
		}
		if(operator1.equals("+"))
		{
			operator1 = OperatorConstants.CONCATENATE;
		}
		int oper_int = WELUtil.getOperatorInt(operator1);
		stringExprOprExprRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(stringExprOprExprRow);
	}
		
	private void addEntryToStringExprOprConst(Row stringExp1Row,String constant,String operator1,Row stringExpRow) throws DataAccessException
	{
		Row stringExprOprConstRow = new Row("Str_Expr_Opr_Const");
		stringExprOprConstRow.set("STRING_EXPRESSION_ID",stringExpRow.get("STRING_EXPRESSION_ID"));
		stringExprOprConstRow.set("LEFT_EXPRESSION_ID",stringExp1Row.get("STRING_EXPRESSION_ID"));
		// getConstant trims the constant, so surrounding spaces inside the quotes are dropped on
		// write.
		stringExprOprConstRow.set("STRING_CONSTANT",getConstant(constant));
		
		if(operator1.equals("+"))
		{
			operator1 = OperatorConstants.CONCATENATE;
		}
		int oper_int = WELUtil.getOperatorInt(operator1);
		stringExprOprConstRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(stringExprOprConstRow);
		
	}

	/**
	 * Trims leading and trailing whitespace, so " ab " becomes ab and an all-space constant
	 * becomes an empty string.
	 */
	private String  getConstant(String constant)
	{
		return constant.trim();
	}
	
	/**
	 * Counts spaces from the start until the first other character; "  ab" gives 2, and only the
	 * space character counts, not tabs.
	 */
	private int getLeadingSpaceCount(String constant)
	{
		int count = 0;
		for(;count < constant.length();count++)
		{
			if(constant.charAt(count) == ' ')continue;
			else break;
		}
		return count;
	}
	
	/**
	 * Counts spaces at the end. For "ab  ", count stops at index 1, so the result is 4 - 1 - 1 =
	 * 2; an empty or all-space string gives 0.
	 */
	private int getTrailingSpaceCount(String constant)
	{
		int count = constant.length()-1;
		for(;count != -1;count--)
		{
			if(constant.charAt(count) == ' ')continue;
			else break;
		}
		if(count == -1)
			return 0;
		else
			count = constant.length()-1-count;
		return count;
	}
	
	/**
	 * Constant first, right expression optional; as with the other string rows, "+" is stored as
	 * concatenate and the constant is trimmed.
	 */
	private void addEntryToStringConstOprExpr(String constant,Row stringExp2Row,String operator1,Row stringExpRow) throws DataAccessException
	{
		Row stringConstOprExprRow = new Row("Str_Const_Opr_Expr");
		stringConstOprExprRow.set("STRING_EXPRESSION_ID",stringExpRow.get("STRING_EXPRESSION_ID"));
		stringConstOprExprRow.set("STRING_CONSTANT",getConstant(constant));
		if(stringExp2Row != null)
		{
			stringConstOprExprRow.set("RIGHT_EXPRESSION_ID",stringExp2Row.get("STRING_EXPRESSION_ID"));
		}
		if(operator1.equals("+"))
		{
			operator1 = OperatorConstants.CONCATENATE;
		}
		int oper_int = WELUtil.getOperatorInt(operator1);
		stringConstOprExprRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(stringConstOprExprRow);
	}
	
	/**
	 * Compares two string expressions; both ids are read from STRING_EXPRESSION_ID.
	 */
	private void addEntryToBooleanStringCompString(Row stringExp1Row,Row stringExp2Row,String operator1,Row booleanExpRow) throws DataAccessException
	{
		Row booleanStringCompStringRow = new Row("Bool_Str_Comp_Str");
		booleanStringCompStringRow.set("BOOLEAN_EXPRESSION_ID",booleanExpRow.get("BOOLEAN_EXPRESSION_ID"));
		booleanStringCompStringRow.set("LEFT_EXPRESSION_ID",stringExp1Row.get("STRING_EXPRESSION_ID"));
		booleanStringCompStringRow.set("RIGHT_EXPRESSION_ID",stringExp2Row.get("STRING_EXPRESSION_ID"));
		int oper_int = WELUtil.getOperatorInt(operator1);
		booleanStringCompStringRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(booleanStringCompStringRow);
	}
	
	/**
	 * String expression compared with a constant; the constant is stored as given, without
	 * trimming.
	 */
	private void addEntryToBooleanStringCompConst(Row stringExp1Row,String constant,String operator1,Row booleanExpRow) throws DataAccessException
	{
		Row booleanStringCompConstRow = new Row("Bool_Str_Comp_Const");
		booleanStringCompConstRow.set("BOOLEAN_EXPRESSION_ID",booleanExpRow.get("BOOLEAN_EXPRESSION_ID"));
		booleanStringCompConstRow.set("LEFT_EXPRESSION_ID",stringExp1Row.get("STRING_EXPRESSION_ID"));
		booleanStringCompConstRow.set("CONSTANT",constant);
		int oper_int = WELUtil.getOperatorInt(operator1);
		booleanStringCompConstRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(booleanStringCompConstRow);
	}
	
	/**
	 * Constant compared with a string expression, keeping the constant on the left rather than
	 * mirroring it.
	 */
	private void addEntryToBooleanConstCompString(String constant,Row stringExp2Row,String operator1,Row booleanExpRow) throws DataAccessException
	{
		Row booleanConstCompStringRow = new Row("Bool_Const_Comp_Str");
		booleanConstCompStringRow.set("BOOLEAN_EXPRESSION_ID",booleanExpRow.get("BOOLEAN_EXPRESSION_ID"));
		booleanConstCompStringRow.set("CONSTANT",constant);
		booleanConstCompStringRow.set("RIGHT_EXPRESSION_ID",stringExp2Row.get("STRING_EXPRESSION_ID"));
		int oper_int = WELUtil.getOperatorInt(operator1);
		booleanConstCompStringRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(booleanConstCompStringRow);
	}
	
	/**
	 * Links a string result to the Expressions row of the value it converts; that row's
	 * EXPRESSION_ID is used, so the converted value can be of any typed table.
	 */
	private void updateToStringExpressionRow(Row parentExpressionRow,Row expRow) throws DataAccessException 
	{
		Row toStringRow = new Row("Str_Expr_To_Str");
		toStringRow.set("STRING_EXPRESSION_ID",parentExpressionRow.get("STRING_EXPRESSION_ID"));
		toStringRow.set("EXPRESSION_ID",expRow.get("EXPRESSION_ID"));
		dataObject.addRow(toStringRow);
	}
	
	/**
	 * Links a numeric result to the Expressions row of the converted value.
	 */
	private void updateToLongExpressionRow(Row parentExpressionRow,Row expRow) throws DataAccessException 
	{
		Row toLongRow = new Row("Num_Expr_To_Num");
		toLongRow.set("NUMERIC_EXPRESSION_ID",parentExpressionRow.get("NUMERIC_EXPRESSION_ID"));
		toLongRow.set("EXPRESSION_ID",expRow.get("EXPRESSION_ID"));
		dataObject.addRow(toLongRow);
	}
	
	/**
	 * Links a time result to the Expressions row of the converted value.
	 */
	private void updateToTimeExpressionRow(Row parentExpressionRow,Row expRow) throws DataAccessException 
	{
		Row toTimeRow = new Row("Time_Expr_To_Time");
		toTimeRow.set("TIME_EXPRESSION_ID",parentExpressionRow.get("TIME_EXPRESSION_ID"));
		toTimeRow.set("EXPRESSION_ID",expRow.get("EXPRESSION_ID"));
		dataObject.addRow(toTimeRow);
	}
	
	/**
	 * The result id comes from the numeric parent while both operands are string rows; the right
	 * operand is optional.
	 */
	private void addEntryToStringDerivedNumericVars(Row stringExp1Row,Row stringExp2Row,String operator1,Row parentExpRow) throws DataAccessException
	{
		Row stringDerivedNumVarsRow = new Row("Str_Deriv_Num_Vars");
		stringDerivedNumVarsRow.set("NUMERIC_EXPRESSION_ID",parentExpRow.get("NUMERIC_EXPRESSION_ID"));
		stringDerivedNumVarsRow.set("LEFT_EXPRESSION_ID",stringExp1Row.get("STRING_EXPRESSION_ID"));
		int oper_int = WELUtil.getOperatorInt(operator1);
		stringDerivedNumVarsRow.set("OPERATOR",new Integer(oper_int));
	
		if(stringExp2Row != null)
		{
			stringDerivedNumVarsRow.set("RIGHT_EXPRESSION_ID",stringExp2Row.get("STRING_EXPRESSION_ID"));
		}
		dataObject.addRow(stringDerivedNumVarsRow);
	}
	
	/**
	 * Writes a string template row from the given values with no type check.
	 */
	private void updateStringTemplatesTable(Row stringExpRow,Long templateID,String variableName) throws DataAccessException
	{
		Row stringTemplatesTableRow = new Row("String_Template_Vars");
		stringTemplatesTableRow.set("STRING_EXPRESSION_ID",stringExpRow.get("STRING_EXPRESSION_ID"));
		stringTemplatesTableRow.set("TEMPLATE_ID",templateID);
		stringTemplatesTableRow.set("VARIABLE_NAME",variableName);
		dataObject.addRow(stringTemplatesTableRow);
		
	}
	
	/**
	 * Requires the template's VARIABLE_TYPE to be STRING ignoring case before copying TEMPLATE_ID
	 * and VARIABLE_NAME from the template row.
	 */
	private void updateStringTemplatesTable(Row stringExpRow,String variableName) throws DataAccessException,WelException
	{
		Row stringTemplatesTableRow = new Row("String_Template_Vars");
		stringTemplatesTableRow.set("STRING_EXPRESSION_ID",stringExpRow.get("STRING_EXPRESSION_ID"));
		Row templateDataRow = (Row)templateVarsHash.get(variableName);
		String dataType = getTemplateDatatype(templateVarsHash, variableName);
		if(!dataType.equalsIgnoreCase("STRING"))
		{
			throw new WelException("Error in expression\nThe template variable "+variableName+" is of type "+dataType+". But a  String Expression was expected");
		}
		stringTemplatesTableRow.set("TEMPLATE_ID",templateDataRow.get("TEMPLATE_ID"));
		stringTemplatesTableRow.set("VARIABLE_NAME",templateDataRow.get("VARIABLE_NAME"));
		
		dataObject.addRow(stringTemplatesTableRow);
	}
	
	/**
	 * Writes a time template row from the given values with no type check.
	 */
	private void updateTimeTemplateVars(Row timeExpRow,Long templateID,String variableName) throws DataAccessException
	{
		Row timeTemplatesTableRow = new Row("Time_Template_Vars");
		timeTemplatesTableRow.set("TIME_EXPRESSION_ID",timeExpRow.get("TIME_EXPRESSION_ID"));
		timeTemplatesTableRow.set("TEMPLATE_ID",templateID);
		timeTemplatesTableRow.set("VARIABLE_NAME",variableName);
		dataObject.addRow(timeTemplatesTableRow);
	}
	
	/**
	 * Requires VARIABLE_TYPE to be TIMESTAMP ignoring case; note that the type tests elsewhere in
	 * this class compare with equals, which is case-sensitive.
	 */
	private void updateTimeTemplateVars(Row timeExpRow,String variableName) throws DataAccessException,WelException
	{
		Row timeTemplatesTableRow = new Row("Time_Template_Vars");
		timeTemplatesTableRow.set("TIME_EXPRESSION_ID",timeExpRow.get("TIME_EXPRESSION_ID"));
		Row templateDataRow = (Row)templateVarsHash.get(variableName);
		String dataType = getTemplateDatatype(templateVarsHash, variableName);
		if(!dataType.equalsIgnoreCase("TIMESTAMP"))
		{
			throw new WelException("Error in expression\nThe template variable "+variableName+" is of type "+dataType+". But a  Date Expression was expected");
		}
		timeTemplatesTableRow.set("TEMPLATE_ID",templateDataRow.get("TEMPLATE_ID"));
		timeTemplatesTableRow.set("VARIABLE_NAME",templateDataRow.get("VARIABLE_NAME"));
		dataObject.addRow(timeTemplatesTableRow);
	}
	
	/**
	 * Records base time, operator code, delta and unit code for a shifted date; every call in this
	 * class passes a delta already converted to seconds with unit SEC.
	 */
	private void updateTimeOperatorDelta(Row timeExpRow,Row baseTimeExpRow,String operator1,long deltaTime,String timeUnit) throws DataAccessException
	{
		Row timeOperatorDeltaRow = new Row("Time_Operator_Delta");
		timeOperatorDeltaRow.set("TIME_EXPRESSION_ID",timeExpRow.get("TIME_EXPRESSION_ID"));
		timeOperatorDeltaRow.set("BASE_TIME_EXPRESSION_ID",baseTimeExpRow.get("TIME_EXPRESSION_ID"));
		
		int oper_int = WELUtil.getOperatorInt(operator1);
		timeOperatorDeltaRow.set("OPERATOR",new Integer(oper_int));
		timeOperatorDeltaRow.set("DELTA_TIME",new Long(deltaTime)); //use larger data type here to hold long values
		timeOperatorDeltaRow.set("TIME_UNIT",new Integer(WELUtil.getTimeUnitInt(timeUnit)));
		dataObject.addRow(timeOperatorDeltaRow);
	}
	
	/**
	 * Compares two time expressions, reading both ids from TIME_EXPRESSION_ID.
	 */
	private void updateTimeComparison(Row boolExpRow,Row leftTimeExpRow,String operator1,Row rightTimeExpRow) throws DataAccessException
	{
		Row boolTimeCompTableRow = new Row("Bool_Time_Comp_Time");
		boolTimeCompTableRow.set("BOOLEAN_EXPRESSION_ID",boolExpRow.get("BOOLEAN_EXPRESSION_ID"));
		boolTimeCompTableRow.set("LEFT_TIME_EXPRESSION_ID",leftTimeExpRow.get("TIME_EXPRESSION_ID"));
		boolTimeCompTableRow.set("RIGHT_TIME_EXPRESSION_ID",rightTimeExpRow.get("TIME_EXPRESSION_ID"));
		int oper_int = WELUtil.getOperatorInt(operator1);
		boolTimeCompTableRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(boolTimeCompTableRow);
	}
	
	private void updateTimeComparisonConstant(Row boolExpRow,Row leftTimeExpRow,String operator1,String constant) throws DataAccessException
	{
		// The date constant is parsed before the row is created, so a parse failure inside WELUtil
		// leaves no comparison row behind.
		Date date = WELUtil.getDateFromConstant(constant);
		Row boolTimeCompTableRow = new Row("Bool_Time_Comp_Const");
		boolTimeCompTableRow.set("BOOLEAN_EXPRESSION_ID",boolExpRow.get("BOOLEAN_EXPRESSION_ID"));
		boolTimeCompTableRow.set("LEFT_TIME_EXPRESSION_ID",leftTimeExpRow.get("TIME_EXPRESSION_ID"));
		boolTimeCompTableRow.set("CONSTANT",date);
		int oper_int = WELUtil.getOperatorInt(operator1);
		boolTimeCompTableRow.set("OPERATOR",new Integer(oper_int));
		dataObject.addRow(boolTimeCompTableRow);
	}
	
	/**
	 * Stores a parsed date as the value of a Time_Expressions row; the caller passes the text
	 * without its apostrophes.
	 */
	private void updateTimeConstant(Row timeExpRow,String constant) throws DataAccessException
	{
		Date date = WELUtil.getDateFromConstant(constant);
		Row timeConstTableRow = new Row("Time_Constants");
		timeConstTableRow.set("TIME_EXPRESSION_ID",timeExpRow.get("TIME_EXPRESSION_ID"));
		timeConstTableRow.set("TIME_CONSTANT",date);
		dataObject.addRow(timeConstTableRow);
	}
	
	private void updateBooleanConstant(Row booleanExpressionRow,String constant) throws DataAccessException
	{
		Row booleanConstTableRow = new Row("Boolean_Constants");
		booleanConstTableRow.set("BOOLEAN_EXPRESSION_ID",booleanExpressionRow.get("BOOLEAN_EXPRESSION_ID"));
		// new Boolean(String) yields true only for "true" ignoring case, so TRUE stores true and
		// any other text stores false.
		booleanConstTableRow.set("BOOLEAN_CONSTANT",new Boolean(constant));
		dataObject.addRow(booleanConstTableRow);
	}
	
	/**
	 * Links a boolean row to a relation variable and attribute name; accessInfo is not stored.
	 */
	private void updateBooleanVariablesRow(Row booleanExpRow,Row relvarsForViewOrTableRow,String columnName,String accessInfo) throws DataAccessException
	{
		Row booleanVariablesTableRow = new Row("Boolean_Variables");
		booleanVariablesTableRow.set("BOOLEAN_EXPRESSION_ID",booleanExpRow.get("BOOLEAN_EXPRESSION_ID"));
		booleanVariablesTableRow.set("RELVAR_ID",relvarsForViewOrTableRow.get("RELVAR_ID"));
		booleanVariablesTableRow.set("ATTRIBUTE_NAME",columnName);
		dataObject.addRow(booleanVariablesTableRow);
	}
	
	
	/**
	 * Passes when the row's type equals the expected type ignoring case, when BIGINT is expected,
	 * or when DATETIME is expected and the row is TIMESTAMP. For example, expecting STRING from a
	 * Numeric_Expressions row throws.
	 */
	private void checkIfExpTypeIsCorrect(Row genExprRow,String dataType,Object expression) throws DataAccessException,WelException
	{	
		String rowDataType = getDataTypeFromRow(genExprRow);
		if(!dataType.equalsIgnoreCase(rowDataType) && !dataType.equalsIgnoreCase("BIGINT") && (!dataType.equalsIgnoreCase("DATETIME") || !rowDataType.equalsIgnoreCase("TIMESTAMP")) )
		{
			throw new WelException("Error in expression\nThe expression "+expression+" was expected to be of type "+dataType+". But it is of type "+rowDataType);
		}
	}
	
	
	/**
	 * Builds and adds the typed row matching a datatype name, using exact case; any other name
	 * adds nothing and returns null.
	 */
	private Row getTypeExpressionRow(DataObject dataObject,Row expressionRow,String columnType) throws DataAccessException
	{
		Row toReturn = null;
		if(columnType.equals("BIGINT"))
		{
			toReturn = addToNumericExpressionTable(expressionRow);
			dataObject.addRow(toReturn);
		}
		else if(columnType.equals("TIMESTAMP"))
		{
			toReturn = addToTimeExpressionTable(expressionRow);
			dataObject.addRow(toReturn);
		}
		else if(columnType.equals("BOOLEAN"))
		{
			toReturn = addToBooleanExpressionTable(expressionRow);
			dataObject.addRow(toReturn);
		}
		else if(columnType.equals("STRING"))
		{
			toReturn = addToStringExpressionTable(expressionRow);
			dataObject.addRow(toReturn);
		}
		return toReturn;
		
	}
	
	/**
	 * The caller must make sure the key is present: a missing name gives a null row and the get
	 * call then throws a NullPointerException.
	 */
	private String getTemplateDatatype(HashMap templateVarsHash,String templateString) throws DataAccessException
	{
		Row templatesDataRow = (Row)templateVarsHash.get(templateString);
		return (String)templatesDataRow.get("VARIABLE_TYPE");
	}
	
	
	/**
	 * Classifies constant text by its first character or its value, in a fixed order: a leading
	 * double quote means STRING even for "\"5\"", a leading apostrophe means TIMESTAMP, true or
	 * false ignoring case means BOOLEAN, and anything else must parse as a long.
	 */
	private String getConstantDatatype(String constant) throws DataAccessException,WelException
	{
		String toReturn = "";
		if(constant.startsWith("\""))
		{
			toReturn = "STRING";
		}
		else if(constant.startsWith("'"))
		{
			toReturn = "TIMESTAMP";
		}
		else if(constant.equalsIgnoreCase("true") || constant.equalsIgnoreCase("false"))
		{
			toReturn = "BOOLEAN";
		}
		else
		{
	
			long const1 = 0;
			try{
				// "-5" gives BIGINT; "5.0" or an unmarked name fails to parse and throws "Invalid
				// variable".
				const1 = Long.parseLong(constant);
				toReturn = "BIGINT";
			}catch(Exception e)
			{
				throw new WelException("Error in expression\nInvalid variable "+constant);
			}
		}
		return toReturn;

	}
	
	/**
	 * Returns true when any of W, D, H, M or S in either case appears anywhere in the text, so
	 * '3H' counts as a delta while '2024-01-01' does not; the numbers themselves are not checked.
	 */
	private boolean checkifValidIncrementDateString(String incrString) throws DataAccessException
	{
		boolean toReturn = true;
		if(incrString.indexOf('W') == -1 && incrString.indexOf('w') == -1 && incrString.indexOf('D') == -1 
			&& 	incrString.indexOf('d') == -1 && incrString.indexOf('H') == -1 && incrString.indexOf('h') == -1 
				&& incrString.indexOf('M') == -1 && incrString.indexOf('m') == -1 && incrString.indexOf('S') == -1 && incrString.indexOf('s') == -1) 
		{
			toReturn = false;
		}
		return toReturn;
	}

	/**
	 * Builds a constant subtree from its text and returns the Expressions row, not the typed row,
	 * because the conversion rows need EXPRESSION_ID; the constant kinds follow the same rules as
	 * the leaf case in getExpressionRow.
	 */
	private Row getExpRowForConstant(String expressionString) throws DataAccessException,WelException
	{
		Row expressionRow = updateExpressionTable();
		dataObject.addRow(expressionRow);
		Row parentExpressionRow = null;
			if(expressionString.startsWith("\""))
			{
				parentExpressionRow = addToStringExpressionTable(expressionRow);
				dataObject.addRow(parentExpressionRow);
				addEntryToStringConstOprExpr(expressionString.substring(1, expressionString.length()-1),null,"",parentExpressionRow);
				
			}
			else if(expressionString.startsWith("'"))			//Date constants
			{
				parentExpressionRow = addToTimeExpressionTable(expressionRow);
				dataObject.addRow(parentExpressionRow);
				updateTimeConstant(parentExpressionRow,expressionString.substring(1, expressionString.length()-1));
			}
			else if(expressionString.equalsIgnoreCase("true") || expressionString.equalsIgnoreCase("false"))
			{
				parentExpressionRow = addToBooleanExpressionTable(expressionRow);
				dataObject.addRow(parentExpressionRow);
				updateBooleanConstant(parentExpressionRow,expressionString);
			}
			else	//Numeric constants
			{
				// Anything that is not quoted, dated or boolean is parsed as a long; the rows are
				// added before parsing, so a bad value throws after they are already in
				// dataObject.
				parentExpressionRow = addToNumericExpressionTable(expressionRow);	
				dataObject.addRow(parentExpressionRow);
				long constant = 0;
				try{
					constant = Long.parseLong(expressionString);
				}catch(NumberFormatException e)
				{
					throw new WelException("Error in expression\n" + expressionString + " is not defineddevx11");
				}
				updateNumericConstantOprExpr(new Long(constant),null,"",parentExpressionRow);
			}
			// The typed row built above is reachable from this Expressions row through the shared
			// id.
			return expressionRow;
	}
}
