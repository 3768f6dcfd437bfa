/*
 * Static helpers for a workflow expression language. They turn declared type keywords, operator
 * symbols, time units and literal constants into the type names and integer codes stored in
 * expression tables, and parse date-time constants into Timestamps. The row helpers choose an ID
 * column from the row's table name. The write helpers build the Workflow_Unit, Templates and
 * Task_Templates rows through addTask, add task-specific rows, and persist them with one update
 * call. addUpdateTemplateVariable first stores a parsed expression and a separate constant -1
 * expression, then links both to the new task.
 */
package com.adventnet.workengine.parser.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.parser.WEParser;
import com.adventnet.workengine.parser.exception.WelException;
import com.adventnet.workengine.util.PersistenceUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class WELUtil
{
	
	/**
	 * Empty and package-private; every member is static, so an instance holds no state.
	 */
	WELUtil()
	{
	
	}
	/**
	 * Type names match strings that getVariableDatatype and getConstDatatype return, though those
	 * methods use their own literals rather than these fields.
	 */
	public static String STRING  = "STRING";
	public static String INTEGER = "INTEGER";
	public static String BIGINT = "BIGINT";
	public static String TIMESTAMP = "TIMESTAMP";
	
	/**
	 * Matching ignores case, and num, long and int all become BIGINT. A keyword outside the list
	 * with no dot, such as "float", yields the empty string, and a null argument throws
	 * NullPointerException.
	 */
	public static String getVariableDatatype(String datatype)
	{
		String toReturn = "";
		if (datatype.equalsIgnoreCase("num") || datatype.equalsIgnoreCase("long") || datatype.equalsIgnoreCase("int"))
		{
			toReturn = "BIGINT";//NO I18N
		}
		else if (datatype.equalsIgnoreCase("bool"))//NO I18N
		{
			toReturn = "BOOLEAN";//NO I18N
		}
		else if (datatype.equalsIgnoreCase("date"))//NO I18N
		{
			toReturn = "TIMESTAMP";//NO I18N
		}
		else if (datatype.equalsIgnoreCase("string"))//NO I18N
		{
			toReturn = "STRING";//NO I18N
		}
		else if(datatype.equalsIgnoreCase("pattern"))//NO I18N
		{
			toReturn = "PATTERN";//NO I18N
		}
		else if (datatype.indexOf(".") != -1)//Object Type
		{
			toReturn = datatype;
		}	
		return (toReturn);
	}	
	
	/**
	 * Reverses codes 11 to 16 from getOperatorInt, so 13 gives "<="; any other code returns null.
	 */
	public static String getRelationalOperatorString(int operator)
	{
		switch(operator)
		{
			case 11:
				return  "<";
			case 12:
				return  ">";
			case 13:
				return  "<=";
			case 14:
				return  ">=";
			case 15:
				return  "==";
			case 16:
				return "!=";
		}
		return null;
	}
	
	/**
	 * Codes 21 and 22 are also what getOperatorInt gives STARTS_WITH and ENDS_WITH, so the string
	 * returned here is only right for an expression the caller knows is logical.
	 */
	public static String getLogicalOperatorString(int operator)
	{
		switch(operator)
		{
			case 21:
				return "&&";
			case 22:
				return "||";
		}
		return null;
	}
	
	/**
	 * The first branch that matches wins. Symbols match exactly and named OperatorConstants ignore
	 * case. Arithmetic takes 1 to 5, relational 11 to 16, logical 21 to 22 and string 31 to 47.
	 * Named equality, time and add/subtract operators reuse existing codes: for example, EQUALS
	 * gives 15, OCCURS_BEFORE gives 11 and ADD gives 1.
	 */
	public static int getOperatorInt(String operator)
	{
		// Stays 0 for any operator that no branch matches, so 0 means unknown.
		int toReturnInt=0;
		//Numeric Operators
		if (operator.equals("<"))
		{
			toReturnInt=11;
		}
		else if (operator.equals(">"))
		{
			toReturnInt=12;
		}
		else if (operator.equals("<="))
		{
			toReturnInt=13;
		}
		else if (operator.equals(">="))
		{
			toReturnInt=14;
		}
		else if (operator.equals("=="))
		{
			toReturnInt=15;
		}
		else if (operator.equals("!="))
		{
			toReturnInt=16;
		}
		else if (operator.equals("+"))
		{
			toReturnInt=1;
		}
		else if (operator.equals("-"))
		{
			toReturnInt=2;
		}
		else if (operator.equals("*"))
		{
			toReturnInt=3;
		}
		else if (operator.equals("/"))
		{
			toReturnInt=4;
		}
		else if (operator.equals("%"))
		{
			toReturnInt=5;
		}
		
		//Boolean Expressions
		else if (operator.equals("&&"))
		{
			toReturnInt=21;
		}
		else if (operator.equals("||"))
		{
			toReturnInt=22;
		}
		
		//String Operators
		else if(operator.equalsIgnoreCase(OperatorConstants.CONCATENATE))
		{
			toReturnInt=31;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.ELIMINATE_STRING))
		{
			toReturnInt=32;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.ELIMINATE_FIRST_OCCURANCE))
		{
			toReturnInt=33;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.ELIMINATE_LAST_OCCURANCE))
		{
			toReturnInt=34;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.GET_SUFFIX))
		{
			toReturnInt=35;
		}
		else  if(operator.equalsIgnoreCase(OperatorConstants.GET_PREFIX))
		{
			toReturnInt=36;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.TO_UPPER_CASE))
		{
			toReturnInt=37;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.TO_LOWER_STRING))
		{
			toReturnInt=38;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.GET_ONLY_ALPHANUMERIC))
		{
			toReturnInt=39;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.GET_ONLY_ALPHABETIC))
		{
			toReturnInt=40;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.REMOVE_ALL_ALPHANUMERIC))
		{
			toReturnInt=41;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.REMOVE_ALL_ALPHABETS))
		{
			toReturnInt=42;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.LENGTH))
		{
			toReturnInt=43;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.GET_OCCURENCE_COUNT))
		{
			toReturnInt=44;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.INDEXOF))
		{
			toReturnInt=45;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.CHAR_COUNT_AFTER))
		{
			// This operator maps to 46, between INDEXOF and LAST_INDEX_OF.
			toReturnInt = 46;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.LAST_INDEX_OF))
		{
			toReturnInt=47;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.EQUALS))
		{
			toReturnInt=15;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.NOT_EQUALS))
		{
			toReturnInt=16;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.CONTANS_STRING))
		{
			toReturnInt=18;
		}	
		else if(operator.equalsIgnoreCase(OperatorConstants.DOES_NOT_CONTAIN))
		{
			toReturnInt=19;
		}	
		else if(operator.equalsIgnoreCase(OperatorConstants.STARTS_WITH))
		{
			// These two reuse the logical codes 21 and 22 rather than taking codes in the string
			// range.
			toReturnInt=21;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.ENDS_WITH))
		{
			toReturnInt=22;
		}
		//Time Operators
		else if(operator.equalsIgnoreCase(OperatorConstants.EQUALS_TIME))
		{
			toReturnInt=15;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.OCCURS_BEFORE))
		{
			toReturnInt=11;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.OCCURS_AFTER))
		{
			toReturnInt=12;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.ADD))
		{
			toReturnInt=1;
		}
		else if(operator.equalsIgnoreCase(OperatorConstants.SUBRACT))
		{
			toReturnInt=2;
		}
		else if(operator.equals(""))
		{
			// The empty operator maps to 51, the same code getMinusOneExpression stores with a
			// lone constant.
			toReturnInt=51;
		}
		return(toReturnInt);
	}
	/**
	 * Matches by prefix, in all upper or all lower case only: "days" or "DAYS" gives 7, but "Days"
	 * gives -1. Codes run from 4 for seconds to 9 for months, and -1 means unknown.
	 */
	public static int getTimeUnitInt(String timeUnit)
	{
		if(timeUnit.startsWith("MONTH")||timeUnit.startsWith("month"))//NO I18N
		{
			return 9;
		}
		else if(timeUnit.startsWith("WEEK")||timeUnit.startsWith("week"))//NO I18N
		{
			return 8;
		}
		else if(timeUnit.startsWith("DAY")||timeUnit.startsWith("day"))//NO I18N
		{
			return 7;
		}
		else if(timeUnit.startsWith("HOUR")||timeUnit.startsWith("hour"))//NO I18N
		{
			return 6;
		}
		else if(timeUnit.startsWith("MIN")||timeUnit.startsWith("min"))//NO I18N
		{
			return 5;
		}
		else if(timeUnit.startsWith("SEC")||timeUnit.startsWith("sec"))//NO I18N
		{
			return 4;
		} 
		return -1;
	}
	
	/**
	 * Only the first character, or an exact word, is checked. A leading double quote gives STRING
	 * and a leading single quote gives TIMESTAMP. Anything else, including the word long,
	 * non-numeric text and the empty string, falls through to BIGINT.
	 */
	public static String getConstDatatype(String constVal)
	{
		String toReturn="";
		if(constVal.startsWith("\"")) //NO I18N
		{
			toReturn="STRING";//NO I18N
		}
		else if(constVal.equalsIgnoreCase("true")||constVal.equalsIgnoreCase("false")) //NO I18N
		{
			toReturn="BOOLEAN";//NO I18N
		}
		else if(constVal.equalsIgnoreCase("long")) //NO I18N
		{
			toReturn="BIGINT";//NO I18N
		}
		else if(constVal.startsWith("'")) //NO I18N
		{
			toReturn="TIMESTAMP";//NO I18N
		}
		else
		{
			toReturn="BIGINT";//NO I18N
		}
		
		return(toReturn);
	}
	
	/**
	 * Trims the constant and wraps it in single quotes before delegating; the one-argument
	 * overload strips the quotes again and accepts either '+' or a space before the time.
	 */
	public static Timestamp getDateFromConstant(String datetimeConst,boolean client) 
	{
		datetimeConst = "'"+datetimeConst.trim()+"'";//NO I18N
		datetimeConst.replaceAll(" ","+");//NO I18N
		
		Timestamp date = getDateFromConstant(datetimeConst);
		
		return date;
	}
	
	// Parses a constant of the form yyyy-MM-dd+HH:mm:ss (or with a space before the time)
	public static Timestamp getDateFromConstant(String datetimeConst)
	{
		// Calendar.set with six fields keeps the milliseconds of the current time, so the
		// resulting Timestamp carries a nonzero millisecond part. It is also built in the default
		// time zone.
		Calendar calendar = Calendar.getInstance();
		// Removes every single quote, so quoted and unquoted constants parse the same way.
		datetimeConst = datetimeConst.replaceAll("'","");
		// Each step cuts the leading field at its separator and keeps the rest, so every parseInt
		// sees a single field of a yyyy-MM-dd+HH:mm:ss value. A missing separator gives index -1
		// and substring throws, and a non-numeric field throws NumberFormatException.
		int index = datetimeConst.indexOf("-");
		String year = datetimeConst.substring(0,index);    
		datetimeConst = datetimeConst.substring(index+1);    
    		int yearInt = Integer.parseInt(year);
   
    		index = datetimeConst.indexOf("-");
    		String month = datetimeConst.substring(0,index);    
    		datetimeConst = datetimeConst.substring(index+1);    
    		int monthInt = Integer.parseInt(month);
    
		index = datetimeConst.indexOf("+");
		// A '+' before the time is preferred. A space is used only when no '+' is present.
		if(index==-1)index=datetimeConst.indexOf(" ");
		String date = datetimeConst.substring(0,index);    
    		datetimeConst = datetimeConst.substring(index+1);    
    		int dateInt = Integer.parseInt(date);
    
		index = datetimeConst.indexOf(":");
		String hours = datetimeConst.substring(0,index);    
    		datetimeConst = datetimeConst.substring(index+1);    
    		int hoursInt = Integer.parseInt(hours);
    
		index = datetimeConst.indexOf(":");
		String minutes = datetimeConst.substring(0,index);    
    		datetimeConst = datetimeConst.substring(index+1);    
    		int minutesInt = Integer.parseInt(minutes);
 
		// Everything after the second colon is parsed as seconds, so fractional seconds or
		// trailing text make parseInt throw.
		String seconds = datetimeConst;   
		int secondsInt = Integer.parseInt(seconds);

		// The input month is 1-based while Calendar months start at 0. Calendar is lenient by
		// default, so a day of 32 rolls into the next month instead of failing.
		calendar.set(yearInt, monthInt-1, dateInt, hoursInt, minutesInt, secondsInt);
		Timestamp combinedDate = new Timestamp(calendar.getTimeInMillis());
		return(combinedDate);
	}

	
   	/**
   	 * Any other table name, including Pattern_Expressions, is reported as BOOLEAN.
   	 */
   	public static String getDataTypeFromRow( Row expressionRow)
	{
		if(expressionRow.getTableName().equals("Numeric_Expressions"))
		{
			return("BIGINT");			
		}
		else if(expressionRow.getTableName().equals("String_Expressions"))
		{
			return("STRING");			
		}
		else if(expressionRow.getTableName().equals("Time_Expressions"))
		{
			return("TIMESTAMP");			
		}
		return("BOOLEAN");
	}	
	
	/**
	 * Uses the same table dispatch as getDataTypeFromRow; any unlisted table reads
	 * BOOLEAN_EXPRESSION_ID.
	 */
	public static Object getExpressionID(Row typeExpressionRow)
	{
		
		if(typeExpressionRow.getTableName().equals("Numeric_Expressions"))
		{
			return(typeExpressionRow.get("NUMERIC_EXPRESSION_ID"));			
		}
		else if(typeExpressionRow.getTableName().equals("String_Expressions"))
		{
			return(typeExpressionRow.get("STRING_EXPRESSION_ID"));			
		}
		else if(typeExpressionRow.getTableName().equals("Time_Expressions"))
		{
			return(typeExpressionRow.get("TIME_EXPRESSION_ID"));			
		}
		return(typeExpressionRow.get("BOOLEAN_EXPRESSION_ID"));
	}
	
	/**
	 * Looks up the Template_Data row in the DataObject the caller already holds, matching on the
	 * template variable's TEMPLATE_ID and VARIABLE_NAME. No database query is run, unlike
	 * getDataType.
	 */
	public static String getDataTypeFromTemplateData(DataObject dataObject,Row templateVarsRow) throws DataAccessException
	{
		Row templatesDataRow = new Row("Template_Data");
		templatesDataRow.set("TEMPLATE_ID",templateVarsRow.get("TEMPLATE_ID"));
		templatesDataRow.set("VARIABLE_NAME",templateVarsRow.get("VARIABLE_NAME"));
		Row tempDataRow = dataObject.getRow("Template_Data",templatesDataRow);
		return((String)tempDataRow.get("VARIABLE_TYPE"));
	}
	
	/**
	 * The subtype's ID column holds the parent Expressions key, as getMinusOneExpression sets it.
	 * The probe row therefore finds the parent row by EXPRESSION_ID. For an unlisted table,
	 * EXPRESSION_ID is left unset on the probe.
	 */
	public static Row getExpRow(DataObject dataObject, Row expRow) throws DataAccessException
	{
		Row newExpRow = new Row("Expressions");
		if(expRow.getTableName().equals("Numeric_Expressions"))
		{	
			newExpRow.set("EXPRESSION_ID",expRow.get("NUMERIC_EXPRESSION_ID"));
		}
		else if(expRow.getTableName().equals("String_Expressions"))
		{
			newExpRow.set("EXPRESSION_ID",expRow.get("STRING_EXPRESSION_ID"));
		}
		else if(expRow.getTableName().equals("Time_Expressions"))
		{
			
			newExpRow.set("EXPRESSION_ID",expRow.get("TIME_EXPRESSION_ID"));
		}
		else if(expRow.getTableName().equals("Boolean_Expressions"))
		{
			
			newExpRow.set("EXPRESSION_ID",expRow.get("BOOLEAN_EXPRESSION_ID"));
		}
		else if(expRow.getTableName().equals("Pattern_Expressions"))
		{
			
			newExpRow.set("EXPRESSION_ID",expRow.get("PATTERN_EXPR_ID"));
		}
		Row toReturn = dataObject.getRow("Expressions",newExpRow);
		return toReturn;
	}
	
	/**
	 * Queries the database for rows matching both TEMPLATE_ID and VARIABLE_NAME, each criterion
	 * using comparator 0, joined with AND. It returns null when no row comes back, and otherwise
	 * VARIABLE_TYPE of the first row.
	 */
	public static String getDataType(Long templateID, String variableName) throws DataAccessException
	{
		Table table = new Table("Template_Data");//NO I18N
		SelectQuery query = new SelectQueryImpl(table);
			
		Column allColumns = new Column("Template_Data","*");//NO I18N
		query.addSelectColumn(allColumns);
		
		Column templateIdColumn = new Column("Template_Data","TEMPLATE_ID");//NO I18N
		Criteria templateIdCriteria = new Criteria(templateIdColumn,templateID,0);
		
		Column variableNameColumn = new Column("Template_Data","VARIABLE_NAME");//NO I18N
		Criteria variableNameCriteria = new Criteria(variableNameColumn,variableName,0);
		
		templateIdCriteria = templateIdCriteria.and(variableNameCriteria);
		query.setCriteria(templateIdCriteria);	
		
		DataObject dataObject = DataAccess.get(query);
		String varType = null;
		
		if(dataObject.containsTable("Template_Data"))//NO I18N
		{
			Row templateDataRow = dataObject.getRow("Template_Data");//NO I18N
			varType = (String)templateDataRow.get("VARIABLE_TYPE");//NO I18N
		}
		return varType;
	}
	
	/**
	 * Compares case-insensitively with each element cast to String; a non-String element throws
	 * ClassCastException, and a null element argument throws unless the list is empty.
	 */
	public static boolean contains(List list, String element)
	{
		for(int i=0;i<list.size();i++)
		{
			if(element.equalsIgnoreCase((String) list.get(i)))
				return true;
		}
		return(false);
	}
	/**
	 * Whatever value the fresh Workflow_Unit row holds for WORKFLOW_UNIT_ID is copied into both
	 * Templates and Task_Templates, so all three rows share one key. Nothing is persisted here;
	 * callers merge the result and then call update.
	 */
	private static DataObject addTask(Object workflowTemplateID,String taskName )throws DataAccessException{
		
		Row workflowUnitRow=new Row("Workflow_Unit");
		Row templatesRow=new Row("Templates");
		templatesRow.set("NAME",taskName);
		templatesRow.set("TEMPLATE_ID",workflowUnitRow.get("WORKFLOW_UNIT_ID"));
		templatesRow.set("DESCRIPTION","No Description");
		Row taskTemplatesRow=new Row("Task_Templates");
		taskTemplatesRow.set("TASK_TEMPLATE_ID",workflowUnitRow.get("WORKFLOW_UNIT_ID"));
		taskTemplatesRow.set("WORKFLOW_TEMPLATE_ID",workflowTemplateID);
		
		DataObject dataObject =PersistenceUtil.getPersistence().constructDataObject();
		dataObject.addRow(workflowUnitRow);
		dataObject.addRow(templatesRow);
		dataObject.addRow(taskTemplatesRow);
		return dataObject;
		
	}

	
	/**
	 * Stores the parsed expression and a constant -1 expression in separate calls before the task
	 * rows exist. It then persists the task, an Update_Template_Vars row naming the variable, and
	 * an Update_Index_Vars row with sequence 0 that pairs the -1 expression as index with the
	 * parsed expression.
	 */
	public static Long addUpdateTemplateVariable(Long workflowTemplateID,String taskName,String variableName,String expressionName,String expressionValue,HashMap varMap, HashMap objMap)throws DataAccessException,WelException{
		DataObject dataObject =PersistenceUtil.getPersistence().constructDataObject();
		WEParser parser=new WEParser();
		Long expressionID=parser.polulateExpressions(expressionName,expressionValue,varMap,objMap);
		// Named from the task, so task "approve" gets an expression named "approve_minusone".
		Long minusOneExpressionID=getMinusOneExpression(taskName+"_minusone");
		dataObject.merge(addTask(workflowTemplateID,taskName));
		
		Row updateTemplateVariableRow=new Row("Update_Template_Vars");
		// The task key is read from the merged DataObject so both new rows reference the same
		// Workflow_Unit.
		updateTemplateVariableRow.set("TASK_TEMPLATE_ID",dataObject.getRow("Workflow_Unit").get("WORKFLOW_UNIT_ID"));
		updateTemplateVariableRow.set("VARIABLE_TEMPLATE_ID",workflowTemplateID);
		updateTemplateVariableRow.set("VARIABLE_NAME",variableName);
		Row updateIndexVarsRow=new Row("Update_Index_Vars");
		updateIndexVarsRow.set("TASK_TEMPLATE_ID",updateTemplateVariableRow.get("TASK_TEMPLATE_ID"));
		updateIndexVarsRow.set("VAR_INDEX",minusOneExpressionID);
		updateIndexVarsRow.set("EXPRESSION_ID",expressionID);
		updateIndexVarsRow.set("SEQUENCE_NUMBER",0);
		dataObject.addRow(updateTemplateVariableRow);		
		dataObject.addRow(updateIndexVarsRow);		
		PersistenceUtil.getPersistence().update(dataObject);
		// Read after update, so it returns the key as the persisted Workflow_Unit row holds it.
		return (Long)dataObject.getRow("Workflow_Unit").get("WORKFLOW_UNIT_ID");
	
	}
	
	/**
	 * Builds the same task rows as addUpdateTemplateVariable plus one Java_Api row holding the
	 * class name as given; the name is not checked here.
	 */
	public static Long addExternalTask(Long workflowTemplateID,String taskName,String externalClassName)throws DataAccessException{
		DataObject dataObject =PersistenceUtil.getPersistence().constructDataObject();
		dataObject.merge(addTask(workflowTemplateID,taskName));
		Row java_ApiRow=new Row("Java_Api");
		java_ApiRow.set("TASK_TEMPLATE_ID",dataObject.getRow("Workflow_Unit").get("WORKFLOW_UNIT_ID"));
		java_ApiRow.set("CLASS_NAME",externalClassName);
		java_ApiRow.set("DESCRIPTION","No Description");
		dataObject.addRow(java_ApiRow);		
		PersistenceUtil.getPersistence().update(dataObject);
		return (Long)dataObject.getRow("Workflow_Unit").get("WORKFLOW_UNIT_ID");
		
	
	}
	
	// Stores a numeric expression holding the constant -1 and returns its id
public static Long getMinusOneExpression(String expressionName)throws DataAccessException{
		
	// All three rows take the key of the new Expressions row. The constant row uses operator 51,
	// which getOperatorInt assigns to the empty operator. Persisting uses add rather than update,
	// so each call inserts a new expression even when the name repeats.
	Row expressionRow=new Row("Expressions");
	expressionRow.set("NAME",expressionName);
	Row numeric_ExpressionRow=new Row("Numeric_Expressions");
	numeric_ExpressionRow.set("NUMERIC_EXPRESSION_ID",expressionRow.get("EXPRESSION_ID"));
	Row numConstOprExprRow=new Row("Num_Const_Opr_Expr");
	numConstOprExprRow.set("NUMERIC_EXPRESSION_ID",expressionRow.get("EXPRESSION_ID"));
	numConstOprExprRow.set("OPERATOR",51);
	numConstOprExprRow.set("CONSTANT",-1);
	DataObject dataObject =PersistenceUtil.getPersistence().constructDataObject();
	dataObject.addRow(expressionRow);
	dataObject.addRow(numeric_ExpressionRow);
	dataObject.addRow(numConstOprExprRow);
	PersistenceUtil.getPersistence().add(dataObject);
	return (Long)dataObject.getRow("Expressions").get("EXPRESSION_ID");
	}
	

}
