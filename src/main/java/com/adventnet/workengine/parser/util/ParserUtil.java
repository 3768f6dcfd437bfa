/*
 * Builds binary Expression trees from operands stored in HashMaps under Integer positions.
 * Operands are folded left to right, so earlier operands end up deepest in the tree.
 */
package com.adventnet.workengine.parser.util;

import com.adventnet.workengine.parser.components.Expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParserUtil
{
	ParserUtil(){};

	/**
	 * Keys must run from 0 to n-1. With a, b and c under operator "+", the result is the
	 * Expression ((a+b)+c). A single entry is returned as it is, and an empty map gives null.
	 */
	public static Object getStringFromHashMap(HashMap hashMap, String operator)
	{
		String rightExpString = "";
		Object toReturn = null;
		Object tmpObject = hashMap.get(new Integer(0));
		if(hashMap.size()==1)
		{
			return tmpObject;
		}
		for(int z=1; z<hashMap.size(); z++)
		{
			Object expObject = hashMap.get(new Integer(z));
			tmpObject = ParserUtil.getExp(tmpObject, expObject, operator);
		}
		return tmpObject;
	}

	/**
	 * Takes the entry at key size() as the right side, removes it and puts lExpObject at key 0,
	 * which changes the caller's map. The rest is folded using list.get(z-1) between the operands
	 * at z-1 and z. For {1:b, 2:c}, a and ["+"], the result is [a+b, c].
	 */
	public static List getRightAndLeftExpressionObjects(HashMap hashMap, ArrayList list, Object lExpObject)
	{
		String rightExpString = "";
		List toReturnList = new ArrayList();
		
		//Expressions Object which involves one variable and one operation
		Object rightExpObject = hashMap.get(new Integer(hashMap.size()));
		hashMap.remove(new Integer(hashMap.size()));
		hashMap.put(new Integer(0),lExpObject);

		Object leftExpObject = null;
		//ExpressionObjects LHS which involve one variable and one operation or which is the actual variable
		if(hashMap.size()==1)
		{
			leftExpObject =hashMap.get(new Integer(0));
			toReturnList.add(leftExpObject);
			toReturnList.add(rightExpObject);
		}
		else
		{
			Object tmpRExpObject = hashMap.get(new Integer(0));
			for(int z=1; z<hashMap.size(); z++)
			{
				Object expObject = hashMap.get(new Integer(z));
				tmpRExpObject = ParserUtil.getExp(tmpRExpObject, expObject,(String)list.get(z-1));
			}
			toReturnList.add(tmpRExpObject);
			toReturnList.add(rightExpObject);
		}
	return toReturnList;
	}

	public static Expression getExp(Object lExp, Object rExp, String operator)
	{
		Expression toRetExp = new Expression();
		toRetExp.setLExpObject(lExp);
		toRetExp.setOperator(operator);
		toRetExp.setRExpObject(rExp);
		return toRetExp;
	}

	public static void main(String[] args)
	{
	}
}
