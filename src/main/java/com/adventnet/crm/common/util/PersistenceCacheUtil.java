/*
 * Static helpers over the persistence layer. Three getters fetch persistence beans by name, and
 * the query methods read users, logins, organisations, fields, skins, fiscal settings and
 * data-type layouts. Most readers build a SelectQuery, run it on the non-cached Persistence bean
 * and read the first matching row, turning a missing row or an exception into null or a fallback
 * instead of throwing. getSQ is shared by getUserName and getCompanyId. Apart from the logger, the
 * only shared state is the lazily filled cvTableMgr field.
 */
package com.adventnet.crm.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

public class PersistenceCacheUtil {

	static Logger logger = Logger.getLogger("com.adventnet.crm.common.util.PersistenceCacheUtil.class");

	/**
	 * Filled on the first getCVManagerForTable call and reused by every later call.
	 */
	static CustomViewManager cvTableMgr = null;

	/**
	 * The handle getters differ only in the bean name passed to BeanUtil.lookup:
	 * CachedPersistence, cast to ReadOnlyPersistence, or PersistenceLite, or Persistence.
	 */
	public static ReadOnlyPersistence getCachePersistenceHandle() throws Exception
	{
		ReadOnlyPersistence readOnlyPersistence = (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
		return readOnlyPersistence;
	}

	public static Persistence getPersistenceLiteHandle() throws Exception
	{
		Persistence persistenceLite = (Persistence) BeanUtil.lookup("PersistenceLite");
		return persistenceLite;
	}

	public static Persistence getNonCachePersistenceHandle() throws Exception {
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		return persistence;
	}
	public static TransactionManager getTransactionManager() throws Exception 
	{
       		TransactionManager transactionManager = DataAccess.getTransactionManager();
       		return transactionManager;
     }

	/**
	 * Builds the full name from FIRST_NAME and LAST_NAME. With A and B it returns "A B", with only
	 * A it returns "A " with a trailing space, with only B it returns "B", and with both null an
	 * empty string. When no AaaUser row matches or any step throws, the login name itself is
	 * returned.
	 */
	public static String getUserName(String loginName) {
		try {
			DataObject cachedObject = getNonCachePersistenceHandle().get(getSQ(loginName));
				Iterator retrievedrows = cachedObject.getRows("AaaUser");
			String userFullName = "";
			if (retrievedrows.hasNext()) 
				{
				
					String fn =  (String)cachedObject.getFirstValue("AaaUser", "FIRST_NAME");
	                                String ln =  (String)cachedObject.getFirstValue("AaaUser", "LAST_NAME");
					userFullName =((fn == null )?userFullName : (fn + " "));
					userFullName =((ln == null )?userFullName : (userFullName + ln));

				return userFullName;
			}else{
				logger.log(Level.SEVERE, "Row does not exist for the given login name. So returning the loginName as User Name");//No I18n
				return loginName;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			
		}
		return loginName;

	}
	/**
	 * Looks up USER_ID by login name without the cache. It returns null when no AaaUser table came
	 * back or any exception is thrown, so callers must check for null.
	 */
	public static Long getUserIdfromName(String loginName){
		try
			{
      	                      SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
	              	                sq.addSelectColumn(new Column(null, "*"));
	                        	sq.addJoin(new Join("AaaUser", "AaaLogin",new String[] {"USER_ID"},new String[] {"USER_ID"},2));
                    		      	Criteria cr = new Criteria(new Column("AaaLogin", "NAME"), loginName, 0);
					sq.setCriteria(cr);
					DataObject dobject = getNonCachePersistenceHandle().get(sq);
				if(!dobject.containsTable("AaaUser")) return null;//Check this so that Nullpointerexception is not raised below
				Row loginRow=dobject.getFirstRow("AaaUser");
				Long userId=(Long)loginRow.get("USER_ID");
				return userId;
			
			}
		catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
	}
		
	 /**
	  * Uses the user id of AuthUtil's current credential when one is set, and queries the database
	  * by login name only when it is not.
	  */
	 public static Long getUserId(String loginName){
        if( AuthUtil.getUserCredential() != null)
               return AuthUtil.getUserCredential().getUserId();
        else
                 return getUserIdfromName(loginName);

	}
	/**
	 * Returns null for personal accounts. The check first runs without arguments and, if that
	 * throws NullPointerException, runs again with the login name. Otherwise it returns ORG_ID
	 * from the first AaaOrgUser row, or null when no user matches or anything throws.
	 */
	public static Long getCompanyId(String loginName) {
		try {
			try
				{
					if(SecurityUtil.isPersonalAccount())	{
					return null;
					}
				}
			catch(NullPointerException npe)
				{
					if(SecurityUtil.isPersonalAccount(loginName))
						{
							return null;
						}
				}
				DataObject cachedObject = getNonCachePersistenceHandle().get(getSQ(loginName));
				Iterator retrievedrows = cachedObject.getRows("AaaUser");
			if (retrievedrows.hasNext()) {
				return (Long) cachedObject.getFirstValue("AaaOrgUser", "ORG_ID");
			}else
				{
				logger.log(Level.SEVERE, "WARNING rows does not exists for the given login name exception should be thrown insted if returning null value .......");
				return null;	
				}

		}
		catch (Exception e) {
			e.printStackTrace();
			
		}
		return null;
	}

	/**
	 * Query shared by getUserName and getCompanyId: every column of AaaUser together with its
	 * AaaLogin and AaaOrgUser rows, joined by USER_ID and filtered on AaaLogin.NAME against
	 * loginName.
	 */
	static SelectQuery getSQ(String loginName) {
		SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
		sq.addJoin(new Join(new Table("AaaUser"), new Table("AaaLogin"), new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2));

		sq.addJoin(new Join(new Table("AaaUser"), new Table("AaaOrgUser"), new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
			sq.addSelectColumn(new Column(null, "*"));

		Criteria  login_criteria = new Criteria(new Column("AaaLogin", "NAME"), loginName, 0);
		sq.setCriteria(login_criteria);
		 return sq;
	}


	  /**
	   * Despite its name, returns the COLUMNNAME of the first CrmField row whose FIELDLABEL
	   * matches labelName. It returns null when none matches or the query fails.
	   */
	  public static String getTableName(String labelName)
	  {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addSelectColumn(new Column(null, "*"));
		Criteria cr = new Criteria(new Column("CrmField", "FIELDLABEL"), labelName, 0);
			sq.setCriteria(cr);
		String tableName=null;
		 try{
 		     	DataObject cachedObject = getNonCachePersistenceHandle().get(sq);
				Iterator retrievedrows = cachedObject.getRows("CrmField");

                    	if (retrievedrows.hasNext())
			{
                        	tableName =(String)cachedObject.getFirstValue("CrmField", "COLUMNNAME");
			}
		 }
		catch(Exception e){
				e.printStackTrace();
				}
		return tableName;
	
	 }
    //to get css name for particular user.
   public static String getCssName(HttpServletRequest request){
	// Reads the stored skin through the cached handle. When there is none, it writes a CrmUserSkin
	// row with metallic through the non-cached handle and returns that name. Any exception leaves
	// cssName null.
	String cssName=null;
	try{
		 String loginname = getLoginName(request);
	       Long userid = PersistenceCacheUtil.getUserId(loginname);
	        Criteria criteria = new Criteria(new Column("CrmUserSkin", "USERID"), userid, 0);

		     DataObject dataobject = PersistenceCacheUtil.getCachePersistenceHandle().get("CrmUserSkin", criteria);
	        if(!dataobject.isEmpty())
		{
			Row row=dataobject.getFirstRow("CrmUserSkin");
			cssName=(String)row.get("CSSNAME");
		}
	     else
		{
		     // no skin stored yet, so the default skin is saved for the user
  		     DataObject userSkinDO = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		     Row skinRow = new Row("CrmUserSkin");
		     skinRow.set("USERID", userid);
		     skinRow.set("CSSNAME", "metallic");
		     userSkinDO.addRow(skinRow);
		     PersistenceCacheUtil.getNonCachePersistenceHandle().add(userSkinDO);
		     cssName=(String)skinRow.get("CSSNAME");
		}
	}
    catch(Exception e) {e.printStackTrace();}
       return cssName;
	}
	
	 /**
	  * The request must carry an authenticated principal, because getName is called on it with no
	  * null check.
	  */
	 public static String getLoginName(HttpServletRequest request){
		Principal pr = null;
		try
			{
				pr = request.getUserPrincipal();
			}
		catch(Exception e) {e.printStackTrace();}
                    return pr.getName();
			
	
	}

	  
	/**
	 * Reads FISCALMONTH from the first CrmFiscal row and returns 1 when that column is null.
	 * Unlike most helpers here, exceptions reach the caller.
	 */
	public static Long getFiscal() throws Exception
	{
		
		SelectQuery sq = new SelectQueryImpl(new Table("CrmFiscal"));
		sq.addSelectColumn(new Column(null, "*"));
		
		DataObject cachedObject = getNonCachePersistenceHandle().get(sq);
		Row row= cachedObject.getFirstRow("CrmFiscal");
		if(row.get("FISCALMONTH") != null){
			return (Long)row.get("FISCALMONTH");
		}
		else{
			return new Long(1); //No I18N
		}	
	
	}

	

	/**
	 * Loads the field layout of a data type. It takes CrmDataTypeFld rows joined through
	 * CrmDataTypeFldsMap to CrmDataType, filtered on DATATYPENAME and sorted by SEQUENCEID. It
	 * returns null when the query throws.
	 */
	public static DataObject getRenderObject(String datatype)
	{	
	    DataObject fieldsObj = null;
	    try
	    {
		SelectQuery query = new SelectQueryImpl(new Table("CrmDataTypeFld"));
		query.addSelectColumn(new Column("CrmDataType","*"));
		query.addSelectColumn(new Column("CrmDataTypeFldsMap","DATATYPEFIELDMAPID"));
		query.addSelectColumn(new Column("CrmDataTypeFldsMap","SEQUENCEID"));
		query.addSelectColumn(new Column("CrmDataTypeFld","*"));
		String[] col2 = {"DATATYPEFIELDID"};
		Join join2 = new Join("CrmDataTypeFld","CrmDataTypeFldsMap",col2,col2,1);
		query.addJoin(join2);
		String[] col1 = {"DATATYPEID"};
		Join join1 = new Join("CrmDataTypeFldsMap","CrmDataType",col1,col1,1);
		query.addJoin(join1);
		
		SortColumn sortCol = new SortColumn("CrmDataTypeFldsMap","SEQUENCEID",true);
		query.addSortColumn(sortCol);
		
		Criteria crit = new Criteria(new Column("CrmDataType","DATATYPENAME"),datatype,0);
		query.setCriteria(crit);
		fieldsObj = getNonCachePersistenceHandle().get(query);
	    } 
	    catch(Exception e)
	    {
		e.printStackTrace();
	    }
	    return fieldsObj;
	}
	/**
	 * A lookup failure is rethrown wrapped in RuntimeException, so callers need no
	 * checked-exception handling.
	 */
	public static CustomViewManager getCVManagerForTable()
	{
		try
		{
			if( cvTableMgr == null )
			{
				cvTableMgr = (CustomViewManager)( BeanUtil.lookup( "TableViewManager" ) );
			}

			return cvTableMgr;
		}
		catch( Exception ex )
		{
			throw new RuntimeException( ex );
		}
	}

	
	/**
	 * Despite the parameter name, loginId is matched against AaaLogin.USER_ID, and the login NAME
	 * of the first match is returned as the email. It returns null when no AaaLogin row matches.
	 */
	public static String getOwnerEmailId(Long loginId) throws Exception
	{

		Criteria cr = new Criteria(new Column("AaaLogin","USER_ID"), loginId, 0);
		DataObject dobj = getNonCachePersistenceHandle().get("AaaLogin",cr);

		if(dobj.containsTable("AaaLogin")) 
		{
			Row row = dobj.getFirstRow("AaaLogin");
			String email =  (String)row.get("NAME");
			return email;	
		}
		else
		{
			return null;
		}

	}
	
}
