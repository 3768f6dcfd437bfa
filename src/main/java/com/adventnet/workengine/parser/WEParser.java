/*
 * Turns an expression string into a stored expression record. The text is parsed into an object
 * tree, and that tree and the two variable maps are passed to UpdateExpressionsTable to fill a
 * fresh DataObject. The resulting Expressions row is then named and written back in one
 * persistence update. Both kinds of parse failure surface as WelException, so callers handle one
 * checked type.
 */
package com.adventnet.workengine.parser;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.parser.exception.WelException;
import com.adventnet.workengine.parser.expression.ExpressionParser;
import com.adventnet.workengine.parser.expression.ParseException;
import com.adventnet.workengine.parser.expression.TokenMgrError;
import com.adventnet.workengine.parser.util.WELUtil;
import com.adventnet.workengine.parser.wflow.UpdateExpressionsTable;
import com.adventnet.workengine.util.PersistenceUtil;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;

public class WEParser{

	public static void main(String[] args) throws ParseException
	{
	}	

	public Long polulateExpressions(String expressionName, String expression,HashMap templateVarsHash, HashMap objVarsHash) throws DataAccessException, WelException
	{
			StringReader sreader = new StringReader(expression);
			Reader reader = new BufferedReader(sreader);
			ExpressionParser parser = null;

			parser = new ExpressionParser(reader);	

			Object expObj = null;

			
			// Both ParseException and TokenMgrError become a WelException that keeps the parser's
			// message. TokenMgrError is an Error, so without its own catch it would escape the
			// declared exceptions.
			try
			{
				expObj = parser.getExpression();
			}
			catch(ParseException e)
			{
				throw new WelException("Unable to parse expression string. Reason: "+e.getMessage());
			}
			catch(TokenMgrError error)
			{
				throw new WelException("Unable to parse expression string. Reason: "+error.getMessage());
			}

			Persistence persistence = PersistenceUtil.getPersistence();
			DataObject dataObject = persistence.constructDataObject();
			UpdateExpressionsTable upd = new UpdateExpressionsTable(dataObject,expObj,templateVarsHash,objVarsHash );
			Row expRow1 = upd.updateExpressions();
			// The row from updateExpressions only supplies the id. A criteria row with that
			// EXPRESSION_ID fetches the matching row held in dataObject, so NAME is set on the
			// instance that the final update sends.
			Row expRow = new Row("Expressions");
			expRow.set("EXPRESSION_ID",WELUtil.getExpressionID(expRow1));
			expRow = dataObject.getRow("Expressions",expRow);
			expRow.set("NAME",expressionName);
			persistence.update(dataObject);
			return (Long)expRow.get("EXPRESSION_ID");
	}

	
}
