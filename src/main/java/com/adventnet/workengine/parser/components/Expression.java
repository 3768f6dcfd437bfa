/*
 * Node of a parsed expression tree. Each node holds a left and a right operand, each either
 * another Expression or a String, with an operator between them and an optional function name that
 * wraps the pair. toString walks the tree recursively to render it as text, and expandExpression
 * walks it the same way while passing a depth counter down.
 */
package com.adventnet.workengine.parser.components;

import java.util.ArrayList;

public class Expression
{
	String name = "";
	Object rExpObject = null;
	Object lExpObject = null;
	ArrayList exprList = new ArrayList();
	String operator = "";
	int id = 0;
	int leftExpID = 0;
	int rightExpID = 0;	
	int lineno = 0;
	String functionName = "";

	public void setLineNumber(int lineno)
	{
		this.lineno = lineno;
	}

	public int getLineNumber(){ return this.lineno;}
	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
	
	public void setRExpObject(Object rExpObject)
	{
		this.rExpObject = rExpObject;
	}

	public Object getRExpObject()
	{
		return rExpObject;
	}

	public void setLExpObject(Object lExpObject)
	{
		this.lExpObject = lExpObject;
	}

	public Object getLExpObject()
	{
		return lExpObject;
	}

	public void setOperator(String operator)
	{
		this.operator = operator;
	}

	public void addToList(Object addToList)
	{
		exprList.add(addToList);
	}

	public ArrayList getExprList()
	{
		return exprList;
	}
	
	public String getOperator()
	{
		return operator;
	}

	public void setFunctionName(String functionName)
	{
		this.functionName = functionName;
	}

	public String getFunctionName()
	{
		return functionName;
	}

	/**
	 * Depth-first walk that visits the left subtree before the right and hands each child i+1;
	 * String operands end the recursion.
	 */
	public void expandExpression(int i)
	{
		Object lExpObject = this.getLExpObject();
		Object rExpObject = this.getRExpObject();

		if(lExpObject instanceof Expression)
		{
			((Expression)lExpObject).expandExpression((i+1));
		}
		if(rExpObject instanceof Expression)
		{
			((Expression)rExpObject).expandExpression((i+1));
		}
	}

	/**
	 * Joins left, operator and right with no spaces or added brackets. A null operand renders as
	 * empty, and a non-Expression operand must be a String or the cast throws ClassCastException.
	 * Left "a", operator "+", right "b" and functionName "f" give "f(a+b)"; with an empty
	 * functionName the result is "a+b".
	 */
	public String toString()
	{
		String lExpString = "";
		String rExpString = "";
		if(rExpObject != null)
		{
			if(rExpObject instanceof Expression)
			{
				rExpString = ((Expression)rExpObject).toString();
			}
			else
			{
				rExpString = (String)rExpObject;
			}
		}
		if(lExpObject != null)
		{
			if(lExpObject instanceof Expression)
			{
				lExpString = ((Expression)lExpObject).toString();
			}
			else
			{
				lExpString = lExpString +(String)lExpObject;
			}
		}
		String toReturn = lExpString+this.operator+rExpString;
		if(!functionName.equals(""))
		{
			toReturn = functionName+"("+toReturn+")";
		}

		return toReturn;
	}

	public static void main(String[] args)
	{

	}
}
