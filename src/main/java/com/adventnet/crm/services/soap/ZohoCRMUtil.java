package com.adventnet.crm.services.soap;

import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.table.TableModelCoreServiceProvider;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.table.TableModel;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Static helpers for the SOAP service: building the contact query, running a query into a table
 * model, converting models to rows and serializing DOM documents.
 */
public class ZohoCRMUtil
{
	static Logger logger = Logger.getLogger(ZohoCRMUtil.class.getName());

	/**
	* This method is used for converting the given table model to Vector HashMap values
	* @return Vector having the HashMap values after conversion
	*
	*/
	static Vector getResultSet(TableModel tbModel) throws Exception
	{	
		// Each row becomes one HashMap keyed by column name. If two columns share a name, the
		// later column's value wins. An empty model gives an empty Vector.
		Vector vResult = new Vector();
		try
		{
			for(int i=0; i< tbModel.getRowCount(); i++)
			{
				HashMap hmResult = new HashMap();
				for(int j=0; j< tbModel.getColumnCount(); j++)
				{
					hmResult.put(tbModel.getColumnName(j),tbModel.getValueAt(i,j));
				}
				vResult.add(hmResult);
			}
			return vResult;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * This method is used for getting the value of the first text child of a given node.
	 * @return  textvalue- string value of the child node
	 *
	 */
	static String getElementValue(Node elem) {
		Node kid = null;
		if (elem != null) {
			if (elem.hasChildNodes()) {
				// Only a TEXT_NODE child counts. Element or CDATA children are skipped, and a null
				// node or one without text gives "" rather than null.
				for (kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
					if (kid.getNodeType() == Node.TEXT_NODE) {
						return kid.getNodeValue();
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * This method is used for returning the SelectQuery object
	 * for the get contact API
	 * @param mail - Email id or name based on which the contact details are to be returned
	 * @return SelectQuery object 
	 * 
	 **/
	
	static SelectQuery getSelectQueryForContact(String mail)
	{
		if(mail.charAt(0) == '\'')
		{
			mail = mail.substring(1,mail.length());
		}
		if(mail.charAt(mail.length()-1) == '\'')
		{
			mail = mail.substring(0,mail.length()-1);
		}
		Table CONTACTDETAILS = new Table("CrmContactDetails");
		Table ACCOUNT = new Table("CrmAccount");
		SelectQuery sq = new SelectQueryImpl(CONTACTDETAILS);		
		sq.addSelectColumn(new Column("CrmContactDetails","CONTACTID"));
		sq.addSelectColumn(new Column("CrmContactDetails","FIRSTNAME"));
		sq.addSelectColumn(new Column("CrmContactDetails","LASTNAME"));
		sq.addSelectColumn(new Column("CrmContactDetails","EMAIL"));
		sq.addSelectColumn(new Column("CrmAccount","ACCOUNTNAME"));
		sq.addSelectColumn(new Column("CrmAccount","ACCOUNTID"));
		sq.addJoin(new Join(CONTACTDETAILS,ACCOUNT,new String[]{"ACCOUNTID"},new String[]{"ACCOUNTID"},1));
		Criteria cr = null;
		// Any "@" limits the match to EMAIL. Otherwise the term is tried against first name, last
		// name or email. The term is wrapped in "*" on both sides.
		if (mail.indexOf("@") != -1) {
			cr = new Criteria(new Column("CrmContactDetails","EMAIL"), "*"+mail+"*", 2);
		}
		else
		{	
			cr = new Criteria(new Column("CrmContactDetails","FIRSTNAME"), "*"+mail+"*", 2);
			cr = cr.or(new Criteria(new Column("CrmContactDetails","LASTNAME"), "*"+mail+"*", 2));
			cr = cr.or(new Criteria(new Column("CrmContactDetails","EMAIL"), "*"+mail+"*", 2));
		}
		sq.setCriteria(cr);
		// Only the first matching row is requested.
		sq.setRange(new Range(0, 1));
		return sq;
	}
	/**
	 * This method is used to return the table model for a given SelectQuery
	 * @param sq SelectQuery object for which the Model is to be got
	 * @return Table Model object
	 *
	 */
	static CVTableModelImpl getModel(SelectQuery sq) throws Exception {
		// The provider is created on first use and kept in the static field for later calls.
		if (provider == null) {
			provider = new TableModelCoreServiceProvider();
		}
		// This replaces whatever range the caller set, including the Range(0, 1) from
		// getSelectQueryForContact.
		sq.setRange(new Range(1, 0));
		CustomViewRequest request = new CustomViewRequest(sq);
		ViewData viewData = provider.process(request);
		return (CVTableModelImpl) viewData.getModel();
	}

	/**
	 * This method is used for getting String value for a given DOM Object
	 *
	 * @param doc - DOM Object
	 *
	 * @return xml string
	 *
	 */
	static String writeXML(Document doc) throws Exception {
		Transformer trans = TransformerFactory.newInstance().newTransformer();

		//set the output keys

		trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		trans.setOutputProperty(OutputKeys.INDENT, "yes");

		//perform the transformation from doc to a byte stream.

		DOMSource source = new DOMSource(doc);
		ByteArrayOutputStream destResult = new ByteArrayOutputStream();
		trans.transform(source, new StreamResult(destResult));
		// The output is decoded as UTF-8 to match the ENCODING property set above.
		String destStr = destResult.toString("UTF-8");
		// Removes the line breaks that INDENT adds, leaving the XML on a single line.
		destStr = removeAllCarriageReturns(destStr.getBytes("UTF-8"));
		destStr = destStr.replace("'","\\'");
		// Every "&" is replaced, including those already in entities, so "&lt;" becomes
		// "&amp;lt;".
		destStr = destStr.replaceAll("&","&amp;");
		return destStr;
	}

	/**
	 * This method inserts the escape string before each occurrence of the
	 * given delimiter in the target string.
	 *
	 * @return The escaped string
	 *
	 */
	static String addEscapeCharacters(String targetString,String escapeStr,String stringToBeEscaped) {
		// StringTokenizer splits on each character of stringToBeEscaped and drops empty tokens.
		// Leading, trailing and repeated delimiters are therefore lost: ("a,,b,", "\\", ",") gives
		// "a\,b".
		StringTokenizer stTok = new StringTokenizer(targetString, stringToBeEscaped);
		StringBuffer stBuf = new StringBuffer();
		while (stTok.hasMoreElements()) {
			stBuf.append(stTok.nextElement());
			if (stTok.hasMoreElements()) {
				stBuf.append(escapeStr);
				stBuf.append(stringToBeEscaped);
			} else {
				break;
			}
		}
		return stBuf.toString();
	}

	/**
	 * Drops every byte equal to '\r' or '\n'. In UTF-8 these byte values never occur inside a
	 * multi-byte character, so other characters survive intact.
	 */
	static String removeAllCarriageReturns(byte srcByteArr[])
	{		
		byte tempByteArr[] = new byte[srcByteArr.length];
		int j = 0;
		for(int i = 0; i < srcByteArr.length; i++)
		{
			if((char)srcByteArr[i] != '\r' && (char)srcByteArr[i] != '\n')
			{				
				tempByteArr[j] = srcByteArr[i];
				j = j + 1;
			}
		}
		// Copies into an array of exactly j bytes, so the decoded string has no trailing zero
		// bytes.
		byte destByteArr[] = new byte[j];
		for(int i = 0; i < j; i++)
		{
			destByteArr[i] = tempByteArr[i];
		}
		return new String(destByteArr, Charset.forName("UTF-8"));		
	}

	static TableModelCoreServiceProvider provider = null;
}
