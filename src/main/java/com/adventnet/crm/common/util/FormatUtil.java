/*
 * Formatting helpers for CRM values: the currency locale and symbol for the logged-in user, and a
 * lookup of UI type codes for query columns from CrmField. getCurrencySymbol depends on
 * getCurrencyLocale. getCurrencyLocale reads the organisation's country from CrmCurrencyLocale
 * through AaaUser and AaaOrgUser and falls back toward Locale.US. getFieldTypes stands alone and
 * returns a map keyed by table and column.
 */
package com.adventnet.crm.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FormatUtil
{
  public static final Integer TYPE_CURRENCY = new Integer(36);
  public static final Integer TYPE_DATE = new Integer(24);
  public static final Integer TYPE_DATETIME = new Integer(200);
  public static final Integer TYPE_GRANDTOTAL = new Integer(77);
  
	private static Logger logger = Logger.getLogger(FormatUtil.class.getName());
  
	public static String getCurrencySymbol() throws Exception
	{
		Locale locale = getCurrencyLocale();
		// The symbol is taken as shown in that same locale; Currency.getInstance throws for a
		// locale whose country has no supported currency.
		String symbol = Currency.getInstance(locale).getSymbol(locale);
		return symbol;
	}

	public static Locale getCurrencyLocale() throws Exception
	{
      // Starting from US means a failure before the query returns US.
      Locale currLocale = Locale.US;
    Long userId = new Long(-1);

    try
    {
      userId = AuthUtil.getUserCredential().getUserId();
			//Get ORG_ID and COUNTRY_CODE for this User.
			SelectQuery qry = new SelectQueryImpl(new Table("AaaUser"));
			qry.addSelectColumn(new Column(null, "*"));
			Criteria crt = new Criteria(new Column("AaaUser", "USER_ID"), userId, 0);
			qry.setCriteria(crt);
			Join join = new Join("AaaUser", "AaaOrgUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
			qry.addJoin(join);
			join = new Join("AaaOrgUser", "CrmCurrencyLocale", new String[]{"ORG_ID"}, new String[]{"COMPANYID"}, 1);
			qry.addJoin(join);
			Locale userLocale = AuthUtil.getUserCredential().getUserLocale();
			// Set before the query so that, if the currency lookup below throws, the user's
			// language is kept with country US; e.g. a French-language user then gets fr_US.
			currLocale = new Locale(userLocale.getLanguage(),"US");
			DataObject curLocaleDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
			Row currLocaleRow = curLocaleDo.getFirstRow("CrmCurrencyLocale");
			String country = (String) currLocaleRow.get("COUNTRY_CODE");
			currLocale = new Locale(userLocale.getLanguage(),country);
    }
    catch (NullPointerException e)
    {
      // Any NullPointerException in the block lands here, not only a missing credential, and the
      // locale built so far is returned.
      logger.log(Level.FINER, "Credentials not obtained. Returning default currency locale as US.");
    }
    catch (Exception e)
    {
      logger.log(Level.FINER,"Currency Locale not set for user: {0}",userId);
    }

		return currLocale;
	}

  /**
   * Queries CrmField once, with an OR of COLUMNNAME-and-TABLENAME pairs for the columns whose
   * table alias starts with Crm. Each row is mapped as "TABLENAME:COLUMNNAME" to its UITYPE. Other
   * columns are ignored, and a null alias throws.
   */
  public static HashMap getFieldTypes(List columns) throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(new Table("CrmField"));
		qry.addSelectColumn(new Column("CrmField", "*"));

    Criteria crt = null;
		for(int i=0;i<columns.size();i++)
		{
			Column col = (Column) columns.get(i);
			String tableName = col.getTableAlias();
			if(tableName.startsWith("Crm"))
			{
				// Aliases starting with CrmSalesEntity are matched against the CrmSalesEntity
				// table; e.g. alias CrmSalesEntity2 with column NAME is looked up and keyed as
				// CrmSalesEntity:NAME.
				if(tableName.startsWith("CrmSalesEntity"))
				{
					tableName = "CrmSalesEntity";
				}
				if(crt == null)
				{
					Criteria crt1 = new Criteria(new Column("CrmField", "COLUMNNAME"), col.getColumnName(), 0);
          crt1 = crt1.and(new Criteria(new Column("CrmField","TABLENAME"),tableName,0));
					crt = crt1;
				}
				else
				{
					Criteria crt1 = new Criteria(new Column("CrmField", "COLUMNNAME"), col.getColumnName(), 0);
          crt1 = crt1.and(new Criteria(new Column("CrmField","TABLENAME"),tableName,0));
					crt = crt.or(crt1);
				}
			}
    }
    qry.setCriteria(crt);
    HashMap fieldTypes = new HashMap();
		// With no Crm columns no query is run and the map is empty.
		if(crt == null)
		{
			return fieldTypes;
		}
    DataObject fieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Iterator fieldRows = fieldDo.getRows("CrmField");
		while(fieldRows != null && fieldRows.hasNext())
		{
			Row fieldRow = (Row) fieldRows.next();
			String col = (String) fieldRow.get("COLUMNNAME");
			String table = (String) fieldRow.get("TABLENAME");
			Integer uiType = (Integer) fieldRow.get("UITYPE");
			// Keys use the stored TABLENAME, so callers must look up the collapsed table name; a
			// repeated key keeps the last row.
			fieldTypes.put(table+":"+col, uiType);
		}
    return fieldTypes;
	}
	
}
