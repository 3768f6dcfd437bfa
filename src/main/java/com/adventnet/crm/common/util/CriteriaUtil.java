/*
 * Translates between three forms of a search filter: numbered form fields or stored String[] rows,
 * a map of parallel column, comparator and value lists, and Criteria trees. getCriteriaInput reads
 * the request form and convertCriteria reads the rows. Both parse values by field type and map
 * condition text through getSearchText and getQueryConstants, and both produce the same map.
 * convertIntoCriteria folds that map into Criteria chains joined by AND or OR. getCriteriaDetails
 * flattens a Criteria tree back into the rows convertCriteria reads, and getCriteriaToString
 * renders a tree as readable text, converting stored yyyy-MM-dd dates to the user's pattern.
 */
package com.adventnet.crm.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.crm.reports.util.ReportUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class CriteriaUtil
{
	/**
	 * Builds the criteria-details map from numbered form fields. The row count is the number of
	 * parameter names starting with searchfieldtype, and rows are read with suffixes 1 to that
	 * count. For example, searchfieldtype1 and searchfieldtype2 give two rows, read as
	 * searchfield1, searchtext1 and so on. The map holds SearchColumns, SearchConditions and
	 * SearchValues as parallel lists with one entry per kept row, plus MatchOption.
	 */
	public static HashMap getCriteriaInput(HttpServletRequest request) throws Exception
	{
		int criteriaCount=0;
		Enumeration params = request.getParameterNames();
		while(params.hasMoreElements())
		{
			String param = (String)params.nextElement();
			if(param.startsWith("searchfieldtype"))
			{
				criteriaCount++;
			}
		}

		List searchCols = new ArrayList();
		List searchConditions = new ArrayList();
		List searchValues = new ArrayList();

		String actualdata=null, actualcondition=null;
		Integer constant=null;
		Object value=null;

		String operator = request.getParameter("booleanoperator");
		// MatchOption is true only for exactly "and"; any other value makes convertIntoCriteria
		// join the rows with OR.
		boolean matchAll = operator.equals("and");

        Long userID = AuthUtil.getUserCredential().getUserId();
        // The pattern belongs to the signed-in user, so D rows must be typed in that user's date
        // format.
        String dtPtn = DateTimeUtils.getUserDatePattern(userID);

		for(int i=1; i<=criteriaCount; i++)
		{
			String searchField = request.getParameter("searchfield"+i); // will be in the form tableAlias:columnname:columnAlias
			String searchFieldType = request.getParameter("searchfieldtype"+i);

			// Get the Field to be searched
			Column colValue = convertIntoColumn(searchField);
			if(colValue == null)
			{
				continue;
			}

			// Get the value to be searched
			if(searchFieldType.equals("T"))
			{
				value = request.getParameter("searchtext"+i).trim();
				if(value!=null && ((String)value).trim().equals(""))
				{
					value = null;
					continue;
				}
				actualcondition = request.getParameter("textcondition"+i);
				value = getSearchText(((String)value), actualcondition);
			}
			else if(searchFieldType.equals("N"))
			{
				actualdata = request.getParameter("searchnum"+i).trim();
				if(actualdata == null || actualdata.trim().equals(""))
				{
					value = null;
					continue;
				}
                try
                {
                    TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(colValue.getTableAlias());
                    ColumnDefinition colDef = tDef.getColumnDefinitionByName(colValue.getColumnName());
                    String dataType = colDef.getDataType();
                    // Numeric input is converted to the Java type of the column's declared data
                    // type, looked up in schema metadata by table alias and column name; input
                    // that fails number parsing becomes Integer 0 instead of failing the request.
                    value = CommonDBService.convertIntoType(actualdata, dataType);
                }
                catch(NumberFormatException e)
                {
                    value = new Integer(0);
                }
                actualcondition = request.getParameter("numcondition"+i);
            }
			else if(searchFieldType.equals("D"))
            {
				actualdata = request.getParameter("searchdate"+i).trim();
				if(actualdata == null || actualdata.trim().equals(""))
				{
					value = null;
					continue;
				}
                SimpleDateFormat df = new SimpleDateFormat(dtPtn);
                // Dates are parsed with the user's pattern and stored as java.sql.Date; a parse
                // failure propagates out of this method as an exception.
                value = new java.sql.Date(( df.parse(actualdata)).getTime());
				actualcondition = request.getParameter("datecondition"+i);
			}

			// Rows with condition None, field none, or a null or empty value are dropped, so only
			// surviving rows reach the lists.
			if(actualcondition.equalsIgnoreCase("None") || searchField.equalsIgnoreCase("none") || value == null || value.equals("") )
			{
				continue;
			}

			// Get the comparator to search
			constant = getQueryConstants(actualcondition);

			// Index i of each list describes the same row; convertIntoCriteria depends on this
			// alignment.
			searchCols.add(colValue);
			searchConditions.add(constant);
			searchValues.add(value);
		}
		HashMap crtDetails = new HashMap();
		crtDetails.put("SearchColumns", searchCols);
		crtDetails.put("SearchConditions", searchConditions);
		crtDetails.put("SearchValues", searchValues);
		crtDetails.put("MatchOption", new Boolean(matchAll));
		return crtDetails;
	}

	/**
	 * Adds * wildcards by condition text, ignoring case: starts with turns acme into acme*, ends
	 * with gives *acme, and any condition containing "contain", including doesn't contain, gives
	 * *acme*. Any other condition leaves the text unchanged.
	 */
	private static String getSearchText( String text, String cdn )
	{
		String condition = cdn.toLowerCase();
		if( condition.startsWith("starts") )
		{
			return text + "*" ;
		}
		if( condition.startsWith("ends") )
		{
			return "*" + text ;
		}
		if( condition.indexOf("contain") != -1 )
		{
			return "*" + text + "*" ;
		}
		return text;
	}

	/**
	 * Parses tableAlias:columnName:columnAlias; for example, CrmAccount:ACCOUNTNAME:Name gives a
	 * Column with those three parts. The literal none, in any case, yields null, which callers
	 * treat as a row to skip. The input needs at least three colon-separated parts.
	 */
	public static Column convertIntoColumn(String searchFieldStr) throws Exception
	{
		if(searchFieldStr.equalsIgnoreCase("none"))
		{
			return null;
		}
		List values = ReportCustomizationUtil.parseString(searchFieldStr, ":");
		Column col = new Column(((String)values.get(0)), ((String)values.get(1)), ((String)values.get(2)));
		return col;
	}

	/**
	 * Gets the value,comparator and the corresponding column name for the given Criteria
	 * @param crt Criteria objects for which the values to be extracted
	 * @param criterias List of criteria details, which are represented in a String[] { columnName, comparatorValue, value, dataType}
	 * @param crtDetails Information on the Criteria. for eg "logical_operator" is available, if the criteria is having a child nodes.
	 * @throws Exception
	 */
	public static void getCriteriaDetails(Criteria crt, List criterias, HashMap crtDetails) throws Exception
	{
		DataObject fieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField", (Criteria)null);

        Long userID = AuthUtil.getUserCredential().getUserId();
        String dtPtn = DateTimeUtils.getUserDatePattern(userID);

		Criteria leftCrt	=	crt.getLeftCriteria();
		Criteria rightCrt	=	crt.getRightCriteria();

		// A node with no children is a leaf condition. It becomes one String[] row in the order
		// convertCriteria reads: field string, comparator text, value text and data type.
		if ( leftCrt==null && rightCrt==null )
		{
			Column selCol	=	crt.getColumn();
			String dType	=	FieldUtil.getFieldDataType(fieldDo,ReportUtil.validateTableAlias(selCol.getTableAlias()),selCol.getColumnName());
			String selectedField	=	selCol.getTableAlias() + ":" + selCol.getColumnName() + ":" + selCol.getColumnAlias();

            String val = null;
            if( crt.getValue() != null )
            {
                val  = crt.getValue()+"";
            }
            if(dType.equals("D"))
            {
            	// Date values arrive as yyyy-MM-dd and are re-rendered in the user's pattern, so
            	// they read like typed input when fed back through convertCriteria.
            	val=new SimpleDateFormat(dtPtn).format(new SimpleDateFormat("yyyy-MM-dd").parse(val));
            }
            int comparator	=	crt.getComparator();
			String comparatorStr = CustomViewUtil.getComparatorString(val, comparator,dType);
			String valStr	=	null;
			if ( val!=null )
			{
				valStr = CustomViewUtil.getColumnValue(val);
			}
			else
			{
				valStr	=	"";
			}
			criterias.add(new String[] { selectedField, comparatorStr, valStr,dType});
		}
		// Children are visited left before right, so rows are added in left-to-right leaf order.
		if ( leftCrt!=null )
		{
			getCriteriaDetails(leftCrt, criterias, crtDetails);
		}
		if ( rightCrt!=null )
		{
			// There is a single logical_operator slot and each branch overwrites it, so in a
			// nested tree the last branch visited decides the stored operator.
			crtDetails.put("logical_operator",crt.getOperator());
			getCriteriaDetails(rightCrt, criterias, crtDetails);
		}
	}

	/**
	 * Folds the parallel lists into two Criteria chains and returns them in a Vector. Element 0
	 * uses display columns: some ID columns are swapped for a name column, and owner, creator and
	 * modifier aliases match on first or last name. Element 1 keeps the original columns. Rows
	 * join left to right with AND when MatchOption is true, otherwise with OR. With empty lists,
	 * both elements are null.
	 */
	public static Vector convertIntoCriteria(HashMap crtDetails)
	{
		List searchCols = (List)crtDetails.get("SearchColumns");
		List searchConditions = (List)crtDetails.get("SearchConditions");
		List searchValues = (List)crtDetails.get("SearchValues");
		Boolean matchOption = (Boolean)crtDetails.get("MatchOption");

		Criteria criteria = null;
		Criteria criteria1 = null;

		Criteria ownerCriteria=null;

		Vector crtVector = new Vector();
		for(int i=0; i<searchCols.size(); i++)
		{
			Column col = (Column)searchCols.get(i);
			// The clone keeps the untouched column for the second chain, because col may be
			// replaced below.
			Column col1 = (Column)col.clone();
			Integer cdn = (Integer)searchConditions.get(i);
			Object value = searchValues.get(i);

			// Foreign-key ID columns are searched through a readable column; for example,
			// CrmPotential ACCOUNTID becomes CrmAccount ACCOUNTNAME, so the typed value matches
			// against names.
			if( (col.getTableAlias().equals("CrmContactDetails") || col.getTableAlias().equals("CrmPotential") || col.getTableAlias().equals("CrmSalesOrder") || col.getTableAlias().equals("CrmQuote") || col.getTableAlias().equals("CrmInvoice")) && col.getColumnName().equals("ACCOUNTID") )
			{
				col = new Column("CrmAccount", "ACCOUNTNAME");
			}
			else if(col.getTableAlias().equals("CrmAccount") && col.getColumnName().equals("PARENTACCOUNTID"))
			{
				col = new Column("parentaccount", "ACCOUNTNAME");
			}
			else if( (col.getTableAlias().equals("CrmLeadDetails") && col.getColumnName().equals("CAMPAIGNID")) || (col.getTableAlias().equals("CrmPotential") && col.getColumnName().equals("CAMPAIGNID")) )
			{
				col = new Column("CrmCampaign", "CAMPAIGNNAME");
			}
			else if( (col.getTableAlias().equals("CrmSolution") || col.getTableAlias().equals("CrmCase")) && col.getColumnName().equals("PRODUCTID") )
			{
				col = new Column("CrmProducts", "PRODUCTNAME");
			}
			else if( (col.getTableAlias().equals("CrmProducts") || col.getTableAlias().equals("CrmPurchaseOrder")) && col.getColumnName().equals("VENDORID") )
			{
				col = new Column("CrmVendors", "VENDORNAME");
			}
			else if( (col.getTableAlias().equals("CrmPurchaseOrder") || col.getTableAlias().equals("CrmQuote") || col.getTableAlias().equals("CrmSalesOrder")) && col.getColumnName().equals("CONTACTID") )
			{
				col = new Column("CrmContactDetails", "FULLNAME");
			}
			else if( (col.getTableAlias().equals("CrmQuote") || col.getTableAlias().equals("CrmSalesOrder")) && col.getColumnName().equals("POTENTIALID") )
			{
				col = new Column("CrmPotential", "POTENTIALNAME");
			}
			else if(col.getTableAlias().equals("CrmSalesOrder") && col.getColumnName().equals("QUOTEID"))
			{
				col = new Column("CrmQuote","QUOTESUBJECT");
			}
			else if(col.getTableAlias().equals("CrmInvoice") && col.getColumnName().equals("INVOICEID"))
			{
				col = new Column("CrmSalesOrder","SALESORDERSUBJECT");
			}

			else if(col.getTableAlias().equals("SMOWNER"))
			{
				// A person-alias row matches when either FIRST_NAME or LAST_NAME meets the
				// comparator for the same value.
				ownerCriteria = new Criteria(new Column("SMOWNER","FIRST_NAME"),value,cdn.intValue(),false);
				ownerCriteria = ownerCriteria.or(new Criteria(new Column("SMOWNER", "LAST_NAME"),value,cdn.intValue(),false));

			}
			else if(col.getTableAlias().equals("SMCREATOR"))
			{
				ownerCriteria = new Criteria(new Column("SMCREATOR","FIRST_NAME"),value,cdn.intValue(),false);
				ownerCriteria = ownerCriteria.or(new Criteria(new Column("SMCREATOR", "LAST_NAME"),value,cdn.intValue(),false));

			}
			else if(col.getTableAlias().equals("MODIFIEDBY"))
			{
				ownerCriteria = new Criteria(new Column("MODIFIEDBY","FIRST_NAME"),value,cdn.intValue(),false);
				ownerCriteria = ownerCriteria.or(new Criteria(new Column("MODIFIEDBY", "LAST_NAME"),value,cdn.intValue(),false));
			}

			// The first kept row starts both chains, and later rows are appended to them.
			if(criteria == null && criteria1 == null)
			{
				criteria1 = new Criteria(col1, value, cdn.intValue(), false );
				if(col.getTableAlias().equals("MODIFIEDBY") || col.getTableAlias().equals("SMCREATOR") || col.getTableAlias().equals("SMOWNER"))
				{
					criteria = ownerCriteria;
				}
				else
				{
					criteria = new Criteria(col, value, cdn.intValue(), false );
				}
			}
			else if( matchOption )
			{
				criteria1 = criteria1.and(new Criteria(col1, value, cdn.intValue(), false ));
				if(col.getTableAlias().equals("MODIFIEDBY") || col.getTableAlias().equals("SMCREATOR") || col.getTableAlias().equals("SMOWNER"))
				{
					criteria = criteria.and(ownerCriteria);
				}
				else
				{
					criteria = criteria.and(new Criteria(col, value, cdn.intValue(), false ));
				}
			}
			else
			{
				criteria1 = criteria1.or(new Criteria(col1, value, cdn.intValue(), false ));
				if(col.getTableAlias().equals("MODIFIEDBY") || col.getTableAlias().equals("SMCREATOR") || col.getTableAlias().equals("SMOWNER"))
				{
					criteria = criteria.or(ownerCriteria);
				}
				else
				{
					criteria = criteria.or(new Criteria(col, value, cdn.intValue(), false ));
				}
			}
		}
		crtVector.addElement(criteria);
		crtVector.addElement(criteria1);

		return crtVector;
   }

	public static String criteriaToString(Criteria crt) throws Exception
	{
		return getCriteriaToString(crt, null);
	}

    public static String criteriaToString(Criteria crt, Long orgUserId) throws Exception
    {
        return getCriteriaToString(crt, orgUserId);
    }

	/**
	 * Renders a Criteria tree as text. A leaf becomes the field label, comparator text and value,
	 * separated by spaces. A branch becomes "( ", the left text, the lowercased operator, the
	 * right text and " )", joined directly. A null tree gives an empty string.
	 */
	public static String getCriteriaToString(Criteria crt, Long orgUserId) throws Exception
	{
		DataObject fieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField", (Criteria)null);
		// A signed-in user's id replaces the passed orgUserId, so the argument matters only when
		// no credential is present.
		if(AuthUtil.getUserCredential() != null)
		{
			orgUserId = AuthUtil.getUserCredential().getUserId();
		}
		String dtPtn = DateTimeUtils.getUserDatePattern(orgUserId);
		String result="";
		if ( crt==null )
		{
			return result;
		}
		Criteria leftCrt	=	crt.getLeftCriteria();
		Criteria rightCrt	=	crt.getRightCriteria();
		if ( leftCrt==null && rightCrt==null )
		{
			Column col	=	crt.getColumn();
			int comp	=	crt.getComparator();
			String val  = crt.getValue()+"";
			val  = removeMetaChars(val);
			String dataType = FieldUtil.getFieldDataType(fieldDo, col.getTableAlias(), col.getColumnName());
			// Stored yyyy-MM-dd dates are shown in the user's pattern before the comparator text
			// is chosen.
			if(dataType.equals("D"))
			{
				val=new SimpleDateFormat(dtPtn).format(new SimpleDateFormat("yyyy-MM-dd").parse(val));
			}
			String compStr = CustomViewUtil.getComparatorString(val,comp,dataType);
			result	+=	( CommonDBService.getFieldLabel(col) + " " + compStr + " " + val );
		}
		if ( leftCrt!=null )
		{
			// Branch nodes are wrapped in "( " and " )". The recursive calls pass orgUserId on
			// to the children.
			result	+=	( "( " );
			result	+=	( criteriaToString(leftCrt, orgUserId) );
		}
		if ( rightCrt!=null )
		{
			String op	= crt.getOperator();
			result	+=	( op.toLowerCase() );
			result	+=	( criteriaToString(rightCrt, orgUserId) );
			result	+=	( " )" );
		}
		return result;
	}

    private static String removeMetaChars(String val)
    {
		String valStr = null;
		if( val != null)
		{
			valStr = CustomViewUtil.getColumnValue(val);
		}
		else
		{
			valStr = "";
		}
        return valStr;
    }

    /**
     * Maps condition text to the integer comparator code passed to Criteria, and symbols share
     * codes with their wording; for example, "is" and "=" both give 0. Contains, starts with and
     * ends with all give 2, because the wildcards from getSearchText carry the difference.
     * Unmatched text returns null.
     */
    public static Integer getQueryConstants(String comparator)
    {
		Integer constant=null;


		if(comparator.equals("is") || comparator.equals("="))
        {
            constant = new Integer(0);
        }
        else if(comparator.equals("isn't") || comparator.equals("<>"))
        {
            constant = new Integer(1);
        }
        else if(comparator.equals("contains") || comparator.equals("starts with") || comparator.equals("ends with"))
        {
            constant = new Integer(2);
        }
        else if(comparator.equals("doesn't contain"))
        {
            constant = new Integer(3);
        }
		else if(comparator.equals("<") || comparator.equals("is before"))
        {
            constant = new Integer(7);
        }
		else if(comparator.equals(">") || comparator.equals("is after"))
        {
            constant = new Integer(5);
        }

		else if(comparator.equals("<="))
        {
            constant = new Integer(6);
        }
		else if(comparator.equals(">="))
        {
            constant = new Integer(4);
        }

		return constant;
	}

    /**
     * Parses the same way as getCriteriaInput, but rows come from the "criterias" list of String[]
     * {field, condition, value, type} that getCriteriaDetails produces. The operator comes from
     * logical_operator, trimmed and in any case, and dates use the given user's pattern.
     */
    public static HashMap convertCriteria(HashMap criteria, Long userID) throws Exception // converts a criterion list into criteria details
    {
        List criterias  =   (List)criteria.get("criterias");
        int criteriaCount   =   criterias.size();

        List searchCols = new ArrayList();
        List searchConditions = new ArrayList();
        List searchValues = new ArrayList();

        String actualdata=null, actualcondition=null;
        Integer constant=null;
        Object value=null;
        String operator = (String)criteria.get("logical_operator");
        boolean matchAll = operator.toLowerCase().trim().equals("and");
        String dtPtn = DateTimeUtils.getUserDatePattern(userID);

        for(int i=0; i<criteriaCount; i++)
        {
            String[] cr = (String[])criterias.get(i);
            String searchField = cr[0]; // will be in the form tableAlias:columnname:columnAlias
            String searchFieldType = cr[3];

            // Get the Field to be searched
            Column colValue = convertIntoColumn(searchField);
            if(colValue == null)
            {
                continue;
            }

            // Get the value to be searched
            if(searchFieldType.equals("T"))
            {
                value = cr[2];
                if(value!=null && ((String)value).trim().equals(""))
                {
                    value = null;
                    continue;
                }
                actualcondition = cr[1];
                value = getSearchText(((String)value), actualcondition);
            }
            else if(searchFieldType.equals("N"))
            {
                actualdata = cr[2];
                if(actualdata == null || actualdata.trim().equals(""))
                {
                    value = null;
                    continue;
                }
                try
                {
                    TableDefinition tDef = MetaDataUtil.getTableDefinitionByName(colValue.getTableAlias());
                    ColumnDefinition colDef = tDef.getColumnDefinitionByName(colValue.getColumnName());
                    String dataType = colDef.getDataType();
                    value = CommonDBService.convertIntoType(actualdata, dataType);
                }
                catch(NumberFormatException e)
                {
                    value = new Integer(0);
                }
                actualcondition = cr[1];
            }
            else if(searchFieldType.equals("D"))
            {
                actualdata = cr[2];
                if(actualdata == null || actualdata.trim().equals(""))
                {
                    value = null;
                    continue;
                }
                SimpleDateFormat df = new SimpleDateFormat(dtPtn);
                value = new java.sql.Date(( df.parse(actualdata)).getTime());
                actualcondition = cr[1];
            }

            if(actualcondition.equalsIgnoreCase("None") || searchField.equalsIgnoreCase("none") || value == null || value.equals("") )
            {
                continue;
            }

            // Get the comparator to search
            constant = getQueryConstants(actualcondition);

            searchCols.add(colValue);
            searchConditions.add(constant);
            searchValues.add(value);
        }
        HashMap crtDetails = new HashMap();
        crtDetails.put("SearchColumns", searchCols);
        crtDetails.put("SearchConditions", searchConditions);
        crtDetails.put("SearchValues", searchValues);
        crtDetails.put("MatchOption", new Boolean(matchAll));
        return crtDetails ;
   }

}
