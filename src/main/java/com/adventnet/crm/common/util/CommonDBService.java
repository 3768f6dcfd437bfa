/*
 * Runs the CRM's database work through the persistence layer. Methods build a SelectQuery from
 * Table, Column, Criteria and Join objects and run it through PersistenceCacheUtil's non-cached
 * handle; a few use the cached handle, DataAccess or plain JDBC instead. The CrmTab and CrmModules
 * metadata links built-in and custom modules: getModuleInfo, getBaseTable, getDisplayName and
 * getPKColumn let the recent items, entity name and recycle bin code treat custom module tables
 * like the fixed ones. Deleting and restoring is a chain: moveToRecycleBin flips PRESENCE and then
 * fills or clears CrmRecycleBin, restoreDeleted and moveEntToRecycleBin gather related ids, and
 * deleteFromRecycleBin and emptyRecycleBin remove rows and stored files. Many methods catch
 * exceptions, print them and return null or a partial result, so callers must check what comes
 * back.
 */
package com.adventnet.crm.common.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.actions.CreateEntityForm;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import java.io.InputStream;
import java.security.Principal;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Looks up CRM records and module details from the database: static helpers that build and run the
 * queries for tabs, custom and module fields, attachments, audit trail entries, column access and data
 * types, the viewed time of sales entities, field validation and mail settings, plus small utilities
 * for names, times and HTML output.
 */
public class CommonDBService
{
    
    

  /**
   * Name of the sequence generator that getUniqueId draws from; getUniqueId writes the same name
   * out as a literal, so a change to the generator name has to be made in both places.
   */
  private static final java.lang.String UV_GENERATOR_NAME = "CrmUVTable.UNIQUEID";

  /**
   * Store configuration name for per-user file stores; dumpAttachmentFiles passes the same text
   * "UserSpace" as a literal when it creates a store for a user.
   */
  public static final String USER_FILESTORE_CONFIG = "UserSpace";

    /**
     * Row limit that getRecentItems sets on its query; the rows are sorted by access time
     * descending, so the limit keeps the most recently accessed entities.
     */
    private static final int RECENTITEMS_COUNT = 5;
    
    /**
     * Each array below pairs a table's key column with the columns shown or matched for it.
     * getRBRelatedList uses several as map keys, and getRelatedList hands the related_* ones to
     * getListOfIds as {related id column, column holding the parent id} pairs.
     */
    private static final String[] aaauser = {"USER_ID","FIRST_NAME","LAST_NAME"};
    /**
     * Two arrays for the same table; Java arrays compare by identity, so both stay as separate
     * keys in getRBRelatedList's map and both sets of columns get selected.
     */
    private static final String[] salesentity1 = {"SEID","SETYPE"};
    private static final String[] salesentity2 = {"SEID","MODIFIEDTIME"};
    private static final String[] leads = {"LEADID","FIRSTNAME","LASTNAME"};
    private static final String[] accounts = {"ACCOUNTID","ACCOUNTNAME"};
    private static final String[] campaigns = {"CAMPAIGNID","CAMPAIGNNAME"};
    private static final String[] contacts = {"CONTACTID","FIRSTNAME","LASTNAME"};
    /**
     * Used by moveEntToRecycleBin to find contacts whose ACCOUNTID is one of the accounts being
     * moved; related_potentials below does the same for potentials.
     */
    private static final String[] related_contacts = {"CONTACTID","ACCOUNTID"};
    private static final String[] potentials = {"POTENTIALID","POTENTIALNAME"};
    private static final String[] related_potentials = {"POTENTIALID","ACCOUNTID"};
    
    private static final String[] related_notes = {"NOTESID","SEID"};
    private static final String[] notes = {"NOTESID","TITLE"};
    private static final String[] related_attachments = {"ATTACHMENTSID","SEID"};
    private static final String[] attachments = {"ATTACHMENTSID","NAME"};
    private static final String[] related_activities = {"ACTIVITYID","SEID"};
    private static final String[] activities = {"ACTIVITYID","SUBJECT"};
    

    private static final String[] related_competitor = {"COMPETITORID","POTENTIALID"};
    private static final String[] competitor = {"COMPETITORID","COMPETITORNAME"};
    
  static Logger logger = Logger.getLogger(CommonDBService.class.getName());

	/**
	 * Codes returned by getDataType and getDataTypeForCustomField; those methods return the bare
	 * numbers, so these constants and the returned literals must stay equal.
	 */
	static final int INTEGER = 100;
	static final int BOOLEAN = 101;
	static final int DATE = 102;
	static final int BIGINT = 103;
	static final int VARCHAR = 104;
	static final int FLOAT = 105;
	static final int DOUBLE = 106;
	static final int DATETIME = 107;


  /**
   * Finds a user's e-mail by joining contact info to the user-contact link on CONTACTINFO_ID and
   * filtering on USER_ID. Only the first AaaContactInfo row is read. Any exception is printed and
   * null is returned.
   */
  public static java.lang.String getSalesManEmail(java.lang.Long user_id){
    java.lang.String SalesManEmail = null;

    try{
      SelectQuery sq = new SelectQueryImpl(new Table("AaaContactInfo"));
      sq.addJoin(new Join(new Table("AaaContactInfo"), new Table("AaaUserContactInfo"), new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
      Column c = null;
      c = new Column(null,"*");

      sq.addSelectColumn(c);

      Criteria cr = new Criteria(new Column("AaaUserContactInfo","USER_ID"),user_id,0);
      sq.setCriteria(cr);
      DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

    Row aaaContactInfo = dataObj.getFirstRow("AaaContactInfo") ;
     SalesManEmail = (java.lang.String)aaaContactInfo.get("EMAILID");

    }catch (Exception e){
      e.printStackTrace();
    }

      return SalesManEmail;
  }
  
  /**
   * Builds "First Last" from the user's AaaUser row. A null first name is left out together with
   * its space; a null last name leaves the first name with a trailing space. Errors are printed
   * and give null.
   */
  public static java.lang.String getSalesManName(java.lang.Long userId){
    java.lang.String salesManName = null;

    try{
      SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
		Column c = null;
      c = new Column(null,"*");

      sq.addSelectColumn(c);

      Criteria cr = new Criteria(new Column("AaaUser","USER_ID"),userId,0);
      sq.setCriteria(cr);
      DataObject smNameObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

      Row slsName = smNameObj.getFirstRow("AaaUser") ;
      StringBuffer nameSb = new StringBuffer();
      if( slsName.get("FIRST_NAME") != null )
      {
	   nameSb.append(slsName.get("FIRST_NAME"));
		nameSb.append(" ");
      }
	 if( slsName.get("LAST_NAME") != null )
      {
	  	 nameSb.append(slsName.get("LAST_NAME"));
      }
      salesManName = nameSb.toString();

    }catch (Exception e){
      e.printStackTrace();
    }

      return salesManName;
  }

  /**
   * Returns null at once for personal accounts, before any query runs, so callers get null both in
   * that case and after a printed lookup error.
   */
  public static java.lang.String getCompanyName(java.lang.Long companyid){
    java.lang.String companyName = null;

    try{
	if( SecurityUtil.isPersonalAccount() )
	       return null;
	
      SelectQuery sq = new SelectQueryImpl(new Table("AaaOrganization"));
    	Column c = null;
      c = new Column(null,"*");

      sq.addSelectColumn(c);

      Criteria cr = new Criteria(new Column("AaaOrganization","ORG_ID"),companyid,0);
      sq.setCriteria(cr);
      DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

    Row aaaOrg = dataObj.getFirstRow("AaaOrganization") ;
     companyName = (java.lang.String)aaaOrg.get("NAME");

    }catch (Exception e){
      e.printStackTrace();
    }

      return companyName;
  }

	public static String getExtn(String fileName)
	{
		int len = 0,pos = 0;
		String extn = null;
		if( fileName != null )
		{
			len = fileName.length();
			// indexOf takes the first dot, so everything after it counts as the extension:
			// "Report.XLS" gives "excel", while "data.tar.gz" gives "tar.gz", which matches
			// nothing and becomes "file".
			pos = fileName.indexOf('.');
			if( len != 0 && pos > -1 )
			{
				extn = fileName.substring((pos+1),len);
				extn=extn.toLowerCase();	
				if(extn.equals("xls"))	extn="excel";
				else if(extn.equals("htm")||extn.equals("html"))	extn="html";
				else if(extn.equals("doc"))	extn="word";
				else if(extn.equals("jpg")||extn.equals("jpeg"))	extn="jpg";
				else if(extn.equals("ppt")||extn.equals("pps"))	extn="ppt";
				else if(!(extn.equals("bmp") || extn.equals("csv") || extn.equals("exe") ||extn.equals("gif") ||extn.equals("pdf") || extn.equals("png") ||extn.equals("txt")))
					extn="file";
			}
		}
		// Reached for null input and for a name without any dot.
		if( extn == null )
			extn = "file";
		return extn;
	}
	
/**
* Records a CRM Entity accessed by the user as a recent item
*/ 

  public static void insertRecentEntity(java.lang.Long userId,java.lang.Long id,java.lang.String type) throws java.lang.Exception{
  	  	// Loads all of the user's recent items sorted by ACCESSEDTIME ascending, so getFirstRow
  	  	// later yields the oldest entry. The whole list is edited in memory and written back with
  	  	// a single update.
  	  	SelectQuery qry  = new SelectQueryImpl(new Table("CrmRecentItems"));
		Column c = new Column("CrmRecentItems","*");
		qry.addSelectColumn(c);
		SortColumn sort1 = new SortColumn("CrmRecentItems","ACCESSEDTIME",true);
		qry.addSortColumn(sort1);
		Criteria crt = new Criteria(new Column("CrmRecentItems","USER_ID"),userId,0);
                qry.setCriteria(crt);
  		DataObject checkDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		// crt is reused to pick, among the rows already loaded, the one for this SEID; no second
		// query runs.
		crt = new Criteria(new Column("CrmRecentItems","SEID"),id,0);
                Iterator matches = checkDo.getRows("CrmRecentItems",crt);

                // An entity already in the list only gets its access time refreshed, so no
                // duplicate row is made for it and the count does not grow.
                if((matches != null) && (matches.hasNext()) ){
                   Row updateRow = (Row) matches.next();
                   updateRow.set("ACCESSEDTIME",new Long(System.currentTimeMillis()));
                   checkDo.updateRow(updateRow);
                   PersistenceCacheUtil.getNonCachePersistenceHandle().update(checkDo);
                }else{
                   // Counts the loaded rows by walking the iterator, since the count decides
                   // whether the oldest row must go before the insert.
                   int rowCount = 0;
		   Iterator rows = checkDo.getRows("CrmRecentItems");

		   while(rows.hasNext()){
			rows.next();
			rowCount++;

		   } 
		   // keep at most 10 stored items; the oldest one is dropped
		   if(rowCount>=10){
			// Relies on the ascending sort of the query. Deleting before addRow keeps the stored
			// count at ten once the new row is in.
			Row oldRow = checkDo.getFirstRow("CrmRecentItems");
			checkDo.deleteRow(oldRow);
		   }
		   // The access time is the server clock in milliseconds, the same unit the refresh branch
		   // above stores.
		   Row row = new Row("CrmRecentItems");
		   row.set("USER_ID",userId);
		   row.set("SEID",id);
		   row.set("ACCESSEDTIME",new Long(System.currentTimeMillis()));

		   checkDo.addRow(row);
		   PersistenceCacheUtil.getNonCachePersistenceHandle().update(checkDo);
 	
		}

  }


/**
*
*Gets the "RECENTITEMS_COUNT" recently accessed entities 
*by the user
*/ 
  
  public static java.lang.String[][] getRecentItems(java.lang.Long userId) throws java.lang.Exception{

  	// Returns one {entity name, module name, SEID text} triple per recent item, newest first, at
  	// most RECENTITEMS_COUNT rows. The item's SEID is joined to every built-in entity table and to
  	// every custom module table shown in the menu, and getPersonalityRow later finds which table
  	// matched.
  	java.lang.String[][] items = null;
        Criteria crt = new Criteria(new Column("CrmRecentItems","USER_ID"),userId,0);
        // Items whose sales entity has PRESENCE false are left out; the condition names
        // CrmSalesEntity, which is reachable through the first join added below.
        crt = crt.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0));
	java.lang.String[] baseColumns = new java.lang.String[]{"SEID"};

	SelectQuery sq = new SelectQueryImpl(new Table("CrmRecentItems"));
	sq.addSelectColumn(new Column("CrmRecentItems", "ACCESSEDTIME"));
	sq.addSelectColumn(new Column("CrmRecentItems", "RECENTITEMID"));
	sq.addSelectColumn(new Column("CrmRecentItems", "SEID"));
	sq.addSelectColumn(new Column("CrmRecentItems", "USER_ID"));

	sq.addSelectColumn(new Column("CrmSalesEntity", "SEID"));
	
	sq.addSelectColumn(new Column("CrmLeadDetails", "LEADID"));
	sq.addSelectColumn(new Column("CrmLeadDetails", "FIRSTNAME"));
	sq.addSelectColumn(new Column("CrmLeadDetails", "LASTNAME"));

	sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTID"));
	sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME"));

	sq.addSelectColumn(new Column("CrmContactDetails", "CONTACTID"));
	sq.addSelectColumn(new Column("CrmContactDetails", "FIRSTNAME"));
	sq.addSelectColumn(new Column("CrmContactDetails", "LASTNAME"));

	sq.addSelectColumn(new Column("CrmPotential", "POTENTIALID"));
	sq.addSelectColumn(new Column("CrmPotential", "POTENTIALNAME"));

	sq.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNID"));
	sq.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNNAME"));

	sq.addSelectColumn(new Column("CrmActivity", "ACTIVITYID"));
	sq.addSelectColumn(new Column("CrmActivity", "SUBJECT"));
	sq.addSelectColumn(new Column("CrmActivity", "ACTIVITYTYPE"));

	// Tab and module metadata is read once here. It supplies the custom module columns and joins,
	// and later, through getDisplayName and getModuleName, the names for custom entities.
	DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new java.lang.String[]{"CrmTab", "CrmModules"}), (Criteria)null);
        java.util.Iterator moduleRows = moduleInfo.getRows("CrmModules");
	
	while(moduleRows.hasNext())
	{
		Row moduleRow = (Row)moduleRows.next();
		java.lang.String baseTable = (java.lang.String) moduleRow.get("BASETABLE");
		if( moduleRow.get("SHOWMENU").equals(Boolean.FALSE) )
			continue;
		java.lang.String displayColumn = (java.lang.String) moduleRow.get("DISPLAYCOLUMN");
		// getPKColumn reads table metadata, so every menu-shown custom module must have a defined
		// base table; otherwise it throws and the whole call fails.
		java.lang.String pkColumn = getPKColumn(baseTable);
		sq.addSelectColumn(new Column(baseTable, pkColumn));
		sq.addSelectColumn(new Column(baseTable, displayColumn));
	}
	
        // Each join links CrmRecentItems.SEID to the key column of one entity table, so a single
        // query brings back the name columns of whichever table holds that id.
        sq.addJoin(new Join("CrmRecentItems", "CrmSalesEntity", baseColumns, new java.lang.String[]{"SEID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmLeadDetails", baseColumns, new java.lang.String[]{"LEADID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmAccount", baseColumns, new java.lang.String[]{"ACCOUNTID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmContactDetails", baseColumns, new java.lang.String[]{"CONTACTID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmPotential", baseColumns, new java.lang.String[]{"POTENTIALID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmCampaign", baseColumns, new java.lang.String[]{"CAMPAIGNID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmActivity", baseColumns, new java.lang.String[]{"ACTIVITYID"}, 1));
	// The first loop used up the iterator, so it is fetched again for the join loop.
	moduleRows = moduleInfo.getRows("CrmModules");

	while(moduleRows.hasNext())
	{
		Row moduleRow = (Row)moduleRows.next();
		// As with the columns above, only modules whose SHOWMENU is not FALSE get a join, so
		// hidden modules cannot supply a name row. Each module row needs SHOWMENU set.
		if( moduleRow.get("SHOWMENU").equals(Boolean.FALSE) )
			continue;
		java.lang.String baseTable = (java.lang.String) moduleRow.get("BASETABLE");
		java.lang.String pkColumn = getPKColumn(baseTable);
		sq.addJoin(new Join("CrmRecentItems", baseTable, baseColumns, new java.lang.String[]{pkColumn}, 1));
	}

	SortColumn sort1 = new SortColumn("CrmRecentItems","ACCESSEDTIME",false);
	sq.addSortColumn(sort1);

        Range r = new Range(1,RECENTITEMS_COUNT);
	sq.setRange(r);
	

	sq.setCriteria(crt);
	DataObject doo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        java.util.Iterator rows = doo.getRows("CrmRecentItems");
	// The array is sized from the rows that came back, which can be fewer than RECENTITEMS_COUNT,
	// so it has no empty slots.
	int count = getCount(doo);
  	items = new java.lang.String[count][3];

  	int i=0;
  	while(rows.hasNext())
        {

        	Row crmRecentItem = (Row)(rows.next());
        	// Finds which joined table holds this SEID; built-in tables are tried before custom
        	// ones.
        	Row personalityRow = getPersonalityRow(doo, crmRecentItem);
		java.lang.String entityName = null;
		java.lang.String moduleName = null;
		java.lang.Long id = (java.lang.Long)(crmRecentItem.get("SEID"));
		// An item with no matching table is still listed, with placeholder text in both slots, so
		// it keeps its place in the result.
		if(personalityRow == null)
		{
			logger.warning("Cannot handle this seid");
			moduleName = "Unknown Entity";
			entityName = "Unknown Entity";
		}
        	else 
		{
			java.lang.String tableName = personalityRow.getTableName();
			if (tableName.equals("CrmLeadDetails"))
			{
				// For leads, and contacts below, a null first name is dropped with its space,
				// giving only the last name.
				StringBuffer leSb = new StringBuffer();
				if( personalityRow.get("FIRSTNAME") != null )
				{
				   leSb.append(personalityRow.get("FIRSTNAME"));
				   leSb.append(" ");				
				}
				leSb.append(personalityRow.get("LASTNAME"));	
                                entityName = leSb.toString();
                        	moduleName = "Leads";		
			}else if (tableName.equals("CrmAccount"))
			{
                                entityName = (java.lang.String)personalityRow.get("ACCOUNTNAME");
				moduleName = "Accounts";	                        	
			}else if (tableName.equals("CrmContactDetails"))
			{
                                StringBuffer cntSb = new StringBuffer();
                                if( personalityRow.get("FIRSTNAME") != null ) 
                                {
                                   cntSb.append(personalityRow.get("FIRSTNAME"));
                                   cntSb.append(" ");
                                }
                               	cntSb.append(personalityRow.get("LASTNAME"));
                                entityName = cntSb.toString();
				moduleName = "Contacts";
			}else if (tableName.equals("CrmPotential"))
			{
				entityName = (java.lang.String)personalityRow.get("POTENTIALNAME");
				moduleName = "Potentials";
			}else if (tableName.equals("CrmCampaign"))
			{
                                entityName = (java.lang.String)personalityRow.get("CAMPAIGNNAME");
				moduleName = "Campaigns";
			}else if (tableName.equals("CrmActivity"))
			{
                                // Activities report their ACTIVITYTYPE as the module name instead
                                // of a fixed label.
                                entityName = (java.lang.String)personalityRow.get("SUBJECT");
				moduleName = (java.lang.String)personalityRow.get("ACTIVITYTYPE");
			}else {
				// Custom modules take their display column and module name from the metadata
				// loaded above; on failure the error is printed and both values stay null in the
				// triple.
				try{
	        			java.lang.String displayColumn = getDisplayName(moduleInfo, tableName);
					entityName = (java.lang.String)(personalityRow.get(displayColumn));
                                        moduleName = getModuleName(moduleInfo, tableName);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}

		}

		// The SEID is turned into text here, so every recent item row must have one.
		items[i] = new java.lang.String[]{entityName, moduleName, id.toString()};
		i++;
	}
	return items;
  }


  /**
   * Looks for the row keyed by the item's SEID among the joined rows: leads, potentials, accounts,
   * contacts, campaigns and activities in that order, then each custom module base table. The
   * first hit is returned, or null when no table holds the id.
   */
  static Row getPersonalityRow(DataObject doo, Row crmRecentItem) throws Exception
  {
	java.lang.Long seid = (java.lang.Long)crmRecentItem.get("SEID");

	Row ld = getRow(doo, "CrmLeadDetails", "LEADID", seid);
	if(ld != null)
		return ld;

	Row pt = getRow(doo, "CrmPotential", "POTENTIALID", seid);
	if(pt != null)
		return pt;

	Row ac = getRow(doo, "CrmAccount", "ACCOUNTID", seid);
	if(ac != null)
		return ac;
	
	Row cc = getRow(doo, "CrmContactDetails", "CONTACTID", seid);
	if(cc != null)
		return cc;

	Row camp = getRow(doo, "CrmCampaign", "CAMPAIGNID", seid);
	if(camp != null)
		return camp;	

	Row actRow = getRow(doo, "CrmActivity", "ACTIVITYID", seid);
	if(actRow != null)
		return actRow;
	
	// Module metadata is fetched again on each call that gets this far. This loop covers every
	// module row, including those with SHOWMENU FALSE.
	DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new java.lang.String[]{"CrmTab", "CrmModules"}), (Criteria)null);
        java.util.Iterator moduleRows = moduleInfo.getRows("CrmModules");
	while(moduleRows.hasNext())
	{
		Row moduleRow = (Row)moduleRows.next();
		java.lang.String baseTable = (java.lang.String) moduleRow.get("BASETABLE");
		java.lang.String pkColumn = getPKColumn(baseTable);
		camp = getRow(doo, baseTable, pkColumn, seid);
		if( camp != null )
			return camp;
	}

	return null;
  }

  /**
   * Builds a Row with only the key column set and uses it as a match template for getRows,
   * returning the first matching row or null. The search runs over rows already held in doo; no
   * query is sent.
   */
  static Row getRow(DataObject doo, java.lang.String tableName, java.lang.String columnName, java.lang.Long seid) throws Exception
  {
	Row se = new Row(tableName);
	se.set(columnName, seid);
	java.util.Iterator iter =  doo.getRows(tableName, se);
	if( iter.hasNext() )
		return (Row)iter.next();
	else		
		return null;
  }

  /**
   * Counts CrmRecentItems rows in doo by walking them; getRecentItems uses the count to size its
   * result array.
   */
  static int getCount(DataObject doo) throws java.lang.Exception{
    int count = 0;
    Iterator rows = doo.getRows("CrmRecentItems");
    while(rows.hasNext()){
    	Row row = (Row)(rows.next());
	count = count + 1;
    }

    return count;

  }
  
  
	/**
	* Returns the Entity Name built from its name columns, such as first Name and Last Name
	*/

	public static java.lang.String getEntityName(java.lang.Long entityId, java.lang.String entityType) throws java.lang.Exception{
		// Resolves the table, name columns and key column for entityType, reads the row with that
		// id and joins the name columns with spaces. trim drops the final space, so FIRSTNAME and
		// LASTNAME give "First Last". Returns null when no row matches the id.
		java.lang.String table = getEntityTableName(entityType);
		java.lang.String[] selectColumns = CommonDBService.getSelectColumnsFor(entityType);
	        java.lang.String pk = CommonDBService.getPrimaryKeyFor(entityType);
		SelectQuery qry = new SelectQueryImpl(new Table(table));
		for( int i=0; i < selectColumns.length;i++)
			qry.addSelectColumn(new Column(table,selectColumns[i]));
		qry.addSelectColumn(new Column(table,pk));

		Criteria crt = new Criteria(new Column(table,pk),entityId,0);
		qry.setCriteria(crt);
		DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		
		Iterator iter = dObj.getRows(table);
		java.lang.String val = null;
		if(iter.hasNext()){
			Row row = dObj.getFirstRow(table);
		        int colcount = row.getColumns().size();
			for(int j=0; j < selectColumns.length;j++){
				if(val == null)
					val = (java.lang.String)row.get(selectColumns[j])+ " ";
				else
					val = val + (java.lang.String)row.get(selectColumns[j])+ " ";
			}
		}
		
		return val == null ? null : val.trim();
	}

	/**
	 * Name columns for the six built-in types. Any other type is taken as a custom module name and
	 * gets its DISPLAYCOLUMN through the module's base table. A lookup error is printed and gives
	 * null, so callers that loop over the result must check for it.
	 */
	public static java.lang.String[] getSelectColumnsFor(java.lang.String entityType){
		if(entityType.equals("Accounts"))
			return new java.lang.String[]{"ACCOUNTNAME"};
		else if(entityType.equals("Leads"))
			return new java.lang.String[]{"FIRSTNAME","LASTNAME"};
		else if(entityType.equals("Contacts"))
			return new java.lang.String[]{"FIRSTNAME","LASTNAME"};
		else if(entityType.equals("Potentials"))
			return new java.lang.String[]{"POTENTIALNAME"};
		else if(entityType.equals("Campaigns"))
			return new java.lang.String[]{"CAMPAIGNNAME"};
		else if(entityType.equals("Activities"))
			return new java.lang.String[]{"SUBJECT"};
                else {
                        try{

			
	                        DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new java.lang.String[]{"CrmTab", "CrmModules"}), (Criteria)null);
        	                java.lang.String baseTable = CommonDBService.getBaseTable(moduleInfo, entityType);
                	        java.lang.String pkColumn = CommonDBService.getPKColumn(baseTable);
				return new java.lang.String[]{CommonDBService.getDisplayName(moduleInfo, baseTable)};
                        }catch(Exception e)
                        {
                                e.printStackTrace();
                        }

                }
		return null;
	}

	/**
	 * Fixed key column for ten types, including Users, Notes, Tasks and Events, which
	 * getSelectColumnsFor does not list. Other types fall back to the first primary key column of
	 * the module's base table, or to null after a printed error.
	 */
	public static java.lang.String getPrimaryKeyFor(java.lang.String entityType){
		if(entityType.equals("Accounts"))
			return "ACCOUNTID";
		else if(entityType.equals("Leads"))
			return "LEADID";
		else if(entityType.equals("Contacts"))
			return "CONTACTID";
		else if(entityType.equals("Potentials"))
			return "POTENTIALID";
		else if(entityType.equals("Users"))
			return "USER_ID";
		else if(entityType.equals("Notes"))
			return "NOTESID";
		else if(entityType.equals("Tasks"))
			return "TASKID";
		else if(entityType.equals("Events"))
			return "EVENTID";
		else if(entityType.equals("Campaigns"))
			return "CAMPAIGNID";
		else if(entityType.equals("Activities"))
			return "ACTIVITYID";
		else {
			try{


                      	        DataObject moduleInfo = CommonDBService.getModuleInfo();
                      	        java.lang.String baseTable = CommonDBService.getBaseTable(moduleInfo, entityType);
                       	        java.lang.String pkColumn = CommonDBService.getPKColumn(baseTable);
                                return pkColumn;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same types as getPrimaryKeyFor, mapped to table names. Any other type returns the custom
	 * module's BASETABLE. Matching is exact, so "accounts" is not "Accounts" and goes to the
	 * module lookup.
	 */
	public static java.lang.String getEntityTableName(java.lang.String entityType){
		if(entityType.equals("Accounts"))
			return "CrmAccount";
		else if (entityType.equals("Leads"))
			return "CrmLeadDetails";
		else if (entityType.equals("Contacts"))
			return "CrmContactDetails";
		else if (entityType.equals("Tasks"))
			return "CrmTask";
		else if (entityType.equals("Events"))
			return "CrmEvent";
		else if (entityType.equals("Potentials"))
			return "CrmPotential";
		else if (entityType.equals("Users"))
			return "AaaUser";
		else if(entityType.equals("Notes"))
			return "CrmNotes";
		else if(entityType.equals("Campaigns"))
			return "CrmCampaign";
		else if(entityType.equals("Activities"))
			return "CrmActivity";
		else {
			try{


                      	        DataObject moduleInfo = CommonDBService.getModuleInfo();
                      	        java.lang.String baseTable = CommonDBService.getBaseTable(moduleInfo, entityType);
                       	        return baseTable;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		} 
		return null;

	}
	


	// get the tab id for a specified module
	public static Long getpcId(String module)
	{
		// Returns the TABID of the first tab whose NAME matches module; errors are printed and
		// give null.
		Long pcId=null;
		DataObject dataObj = null;
		Row tab;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr =  new Criteria(new Column("CrmTab","NAME"), module, 0);
			sq.setCriteria(cr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
			tab = dataObj.getFirstRow("CrmTab");
			pcId = (Long)tab.get("TABID");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return pcId;
	}
	
	// get the tab details as table navigator model
	public static TableNavigatorModel getTabList()
	{
		// Builds the tab list as a temporary custom view, so the caller gets a table model rather
		// than rows. Tabs are joined to AaaUser on MODIFIEDBY to show who last changed each one.
		// NAME is compared with "Home" and PRESENCE with -1, both with comparison code 1.
		TableNavigatorModel tablenavigmodel=null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
			sq.addJoin(new Join("CrmTab", "AaaUser", new String[]{"MODIFIEDBY"}, new String[]{"USER_ID"}, 1));
			sq.addSelectColumn(new Column("CrmTab", "TABID"));
			sq.addSelectColumn(new Column("CrmTab", "NAME"));
			sq.addSelectColumn(new Column("CrmTab", "TABLABEL"));
			sq.addSelectColumn(new Column("CrmTab", "CUSTOMIZED"));
			sq.addSelectColumn(new Column("CrmTab", "MODIFIEDBY"));
			sq.addSelectColumn(new Column("CrmTab", "MODIFIEDTIME"));
			sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
			sq.addSelectColumn(new Column("AaaUser", "LAST_NAME"));
			Criteria cr = new Criteria(new Column("CrmTab","NAME"), "Home", 1);
			cr = cr.and(new Criteria(new Column("CrmTab","PRESENCE"), new Long(-1), 1));
			sq.setCriteria(cr);
			sq.setRange(new Range(0,-1));
			CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
			custviewrequest.setSelectQuery(sq);
			ViewData viewtablist = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewtablist.getModel();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return tablenavigmodel;
	}
	
	// get the tab details as data object
	public static DataObject getTabObject()
	{
		// Same PRESENCE condition as getTabList but returns the raw CrmTab rows as a DataObject;
		// null after a printed error.
		DataObject dataObj=null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria crt = new Criteria(new Column("CrmTab","PRESENCE"), new Long(-1),1);
			sq.setCriteria(crt);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	// get the present tabs as data object, ordered by tab sequence
	public static DataObject getSelTabObject()
	{
		DataObject dataObj=null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr = new Criteria(new Column("CrmTab", "PRESENCE"), new Long(1), 0);
			sq.setCriteria(cr);
			// Ascending TABSEQUENCE gives the order in which tabs are shown, and
			// getLinkedHashTabMap keeps that order.
			SortColumn sc = new SortColumn(new Column("CrmTab", "TABSEQUENCE"), true);
			sq.addSortColumn(sc);
			dataObj=PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;

	}

	// get the tab object specified by the tab id
	public static DataObject getSpecifiedTabObject(Long tabid)
	{
		// Reads the tab with this TABID; null only after a printed error.
		DataObject dataObj =null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr = new Criteria(new Column("CrmTab", "TABID"), tabid, 0);
			sq.setCriteria(cr);
			dataObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	// get the tab ids and tab labels as linked hash map object, it keeps the order of the rows
	public static LinkedHashMap getLinkedHashTabMap(DataObject TabObj)
	{
		// Keys are TABID and values TABLABEL, in the row order of TabObj. A repeated TABID keeps
		// its first position and its last label. A null TabObj throws inside the try, is printed,
		// and an empty map is returned.
		LinkedHashMap tabMap = new LinkedHashMap();
		try
		{
			Iterator it = TabObj.getRows("CrmTab");
			Row tab = null;
			Long tabid = null;
			String tabname = null;
			while((it!=null) && it.hasNext())
			{
				tab = (Row)it.next();
				tabid = (Long)tab.get("TABID");
				tabname = (String)tab.get("TABLABEL");
				tabMap.put(tabid , tabname);
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return tabMap;
	}
	
	//update the tab sequence numbers in tab object 
	public static void updateTabSequence(DataObject tabObj, Row row, int sequence)
	{
		// Marks the tab present and sets its position. Only the in-memory DataObject changes;
		// nothing is written until the caller passes tabObj to an update.
		try
		{
			row.set("PRESENCE", new Long(1));
			row.set("TABSEQUENCE", new Integer(sequence));
			tabObj.updateRow(row);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//update the tab presence in the data object
	public static void updateTabPresence(DataObject tabdataObj, Row rowtab)
	{
		// Counterpart of updateTabSequence: marks the tab absent and clears its position, so once
		// written it drops out of getSelTabObject's result. This too changes memory only.
		try
		{
			rowtab.set("PRESENCE", new Long(0));
			rowtab.set("TABSEQUENCE", null);
			tabdataObj.updateRow(rowtab);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Get the custom fields details and fields details as table navigator model
	public static TableNavigatorModel getCustomFields(String module)
	{
		// Lists only fields with GENERATEDTYPE "2" for the module, a subset of what
		// getModuleFields returns. The result comes through the custom view manager as a table
		// model, or null after a printed error.
		TableNavigatorModel tablenavigmodel =null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addJoin(new Join("CrmField", "CrmTab", new String[]{"TABID"}, new String[]{"TABID"}, 2));
			sq.addSelectColumn(new Column("CrmField", "TABID"));
			sq.addSelectColumn(new Column("CrmField", "SECTIONID"));
			sq.addSelectColumn(new Column("CrmField", "FIELDID"));
			sq.addSelectColumn(new Column("CrmField", "FIELDLABEL"));
			sq.addSelectColumn(new Column("CrmField", "UITYPE"));
			Criteria  cr = new Criteria(new Column("CrmTab", "NAME"), module, 0);
			Criteria  cr1 = new Criteria(new Column("CrmField", "GENERATEDTYPE"), "2", 0);
			cr = cr.and(cr1);
			sq.setCriteria(cr);
			sq.setRange(new Range(1,0));
			CustomViewRequest custviewrequest = new CustomViewRequest(sq);
			ViewData viewcustlist = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewcustlist.getModel();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return tablenavigmodel;
	}

	// Get the module Fields details from database as table navigator model
	public static TableNavigatorModel getModuleFields(String module)
	{
		TableNavigatorModel tablenavigmodel =null;
		try
		{
			// Returns every field of the module, sorted by label, with the columns needed to
			// locate and check it: table name, column name, UI type, generated type and maximum
			// length.
			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addJoin(new Join("CrmField", "CrmTab", new String[]{"TABID"}, new String[]{"TABID"}, 2));
			sq.addSelectColumn(new Column("CrmField", "TABID"));
			sq.addSelectColumn(new Column("CrmField", "SECTIONID"));
			sq.addSelectColumn(new Column("CrmField", "FIELDID"));
			sq.addSelectColumn(new Column("CrmField", "COLUMNNAME"));
			sq.addSelectColumn(new Column("CrmField", "FIELDLABEL"));
			sq.addSelectColumn(new Column("CrmField", "UITYPE"));
			sq.addSelectColumn(new Column("CrmField", "GENERATEDTYPE"));
			sq.addSelectColumn(new Column("CrmField", "TABLENAME"));
			sq.addSelectColumn(new Column("CrmField", "MAXIMUMLEN"));
			sq.addSortColumn(new SortColumn(new Column("CrmField", "FIELDLABEL"), true));
			Criteria cr = new Criteria(new Column("CrmTab", "NAME"), module, 0);
			sq.setCriteria(cr);
			sq.setRange(new Range(1,0));
			CustomViewRequest custviewrequest = new CustomViewRequest(sq);
			ViewData viewcustlist = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewcustlist.getModel();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return tablenavigmodel;
	}

	// check the field name whether exist in the table or not
	public static DataObject checkNameField(String name)
	{
	    // No tab filter is applied, so the match spans the fields of all modules.
	    DataObject dataObj=null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr = new Criteria(new Column("CrmField", "COLUMNNAME"), name, 0);
			sq.setCriteria(cr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	// check the field label whether exist in the table or not
	public static DataObject checkLabelField(String label , String module)
	{
	    // Unlike checkNameField, the label check is limited to one module through the join to
	    // CrmTab. The label condition passes false as its last argument, while the module
	    // condition uses the three-argument form.
	    DataObject dataObj=null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addSelectColumn(new Column(null, "*"));
			sq.addJoin(new Join("CrmField", "CrmTab", new String[]{"TABID"}, new String[]{"TABID"}, 2));
			Criteria cr = new Criteria(new Column("CrmField", "FIELDLABEL"), label, 0,false);
			cr = cr.and(new Criteria(new Column("CrmTab", "NAME"), module, 0));
			sq.setCriteria(cr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Lists attachments linked to an entity through CrmSeAttachmentsRel by the entity's SEID; the
	 * id is matched only as an SEID, whatever kind of entity it belongs to. The model is built as
	 * a temporary custom view, or is null after a printed error.
	 */
	public static TableNavigatorModel getAttachmentTableModel(Long accountid)
	{
		TableNavigatorModel tablenavigmodel=null;
		SelectQuery showattachment =new SelectQueryImpl(new Table("CrmAttachments"));
		showattachment.addJoin(new Join(new Table("CrmAttachments"),new Table("CrmSeAttachmentsRel"),new String[]{"ATTACHMENTSID"},new String[]{"ATTACHMENTSID"},2));
		Criteria criteria=new Criteria(new Column("CrmSeAttachmentsRel","SEID"),accountid,0);
		showattachment.setCriteria(criteria);
		showattachment.addSelectColumn(new Column("CrmAttachments","ATTACHMENTSID"));
		showattachment.addSelectColumn(new Column("CrmAttachments","NAME"));
		showattachment.addSelectColumn(new Column("CrmAttachments","ATTACHMENTSIZE"));
		try
		{
			PersistenceCacheUtil.getNonCachePersistenceHandle().get(showattachment);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
			custviewrequest.setSelectQuery(showattachment);
			ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel=(TableNavigatorModel)viewaccountdata.getModel();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return tablenavigmodel;
	}
	
	
	 /**
	  * Lists API audit entries joined to the acting user and the audited sales entity. The sort
	  * key is one of the display aliases "User", "Description", "Action" or "Audit Date", each
	  * mapped to its column, and "User" sorts by first name only. Any other or empty key adds no
	  * sort.
	  */
	 public static TableNavigatorModel getAuditList(String sortColumnString,boolean sortColumnOrder)
     {
             TableNavigatorModel tablenavigmodel=null;
             try
             {
                     SelectQuery sq = new SelectQueryImpl(new Table("CrmApiAuditTrail"));
                     sq.addJoin(new Join("CrmApiAuditTrail","AaaUser", new String []{"USER_ID"}, new String []{"USER_ID"}, 2));
                     sq.addJoin(new Join("CrmApiAuditTrail","CrmSalesEntity", new String[] {"SEID"}, new String[] {"SEID"}, 2));
                     sq.addSelectColumn(new Column("CrmApiAuditTrail", "AUDITID"));
                     sq.addSelectColumn(new Column("CrmApiAuditTrail", "AUDITDATE","Audit Date"));
                     sq.addSelectColumn(new Column("AaaUser","FIRST_NAME", "User"));
                     sq.addSelectColumn(new Column("AaaUser","LAST_NAME"));
                     sq.addSelectColumn(new Column("CrmApiAuditTrail", "AUDITACTION", "Action"));

                     sq.addSelectColumn(new Column("CrmSalesEntity", "DESCRIPTION","Description"));

                     if(sortColumnString!=null && sortColumnString.length()!=0)
                     {

                             if(sortColumnString.equals("User"))
                             {

                                     sq.addSortColumn(new SortColumn(new Column("AaaUser", "FIRST_NAME"), sortColumnOrder));

                             }
                             else if(sortColumnString.equals("Description"))
                             {
                                     sq.addSortColumn(new SortColumn(new Column("CrmSalesEntity", "DESCRIPTION"), sortColumnOrder));
                             }
                             else if(sortColumnString.equals("Action"))
                             {
                                     sq.addSortColumn(new SortColumn(new Column("CrmApiAuditTrail", "AUDITACTION"), sortColumnOrder));
                             }
                             else if(sortColumnString.equals("Audit Date"))
                             {
                                     sq.addSortColumn(new SortColumn(new Column("CrmApiAuditTrail","AUDITDATE"), sortColumnOrder));
                             }

                     }
                    

                     CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
                     custviewrequest.setSelectQuery(sq);
                     ViewData viewtablist = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
                     tablenavigmodel = (TableNavigatorModel)viewtablist.getModel();
             }catch(Exception e)
             {
                     e.printStackTrace();
             }
             return tablenavigmodel;
     }
	
	public static DataObject getColumnObject(String module)
	{
		// Returns the module's fields that the current user's role may see. They are joined to the
		// role-field link on both TABID and FIELDID and limited to ACCESS true.
		// insertCreateEntityForm walks these rows to decide which values to copy to the form.
		DataObject dataObj=null;
		try
		{
			Long roleId=getCurrentRoleId();
			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
	    	sq.addJoin(new Join("CrmField", "CrmTab", new String[]{"TABID"}, new String[]{"TABID"}, 2));
	    	sq.addJoin(new Join("CrmField", "CrmRoleFieldRel", new String[]{"TABID","FIELDID"}, new String[]{"TABID","FIELDID"}, 2));
	    	sq.addSelectColumn(new Column(null, "*"));
	    	Criteria cr = new Criteria(new Column("CrmTab", "NAME"), module, 0);
	    	cr = cr.and(new Criteria(new Column("CrmRoleFieldRel", "ROLEID"), roleId, 0));
	    	cr = cr.and(new Criteria(new Column("CrmRoleFieldRel", "ACCESS"), new Boolean(true), 0));
	    	sq.setCriteria(cr);
	    	dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	
   // maps the column's database type to the application's own data type code
   public static int getDataType(String tableName, String columnName) throws Exception
   {
      // Reads the column's type from table metadata and maps it to the codes above. Any type not
      // listed, such as a character type, falls back to 104, the VARCHAR code. A missing column
      // throws at once with the table and column named.
      TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(tableName);
      ColumnDefinition cdef = tdef.getColumnDefinitionByName(columnName);
      if(cdef == null) {
         throw new RuntimeException("ColumnDefinition is null for table "+tableName + " and column---> "+columnName);
      }
      String dataType = cdef.getDataType();
      if(dataType.equals("INTEGER")){
         return 100;
      }else if(dataType.equals("BOOLEAN")){
         return 101;
      }else if(dataType.equals("DATE")){
         return 102;
      }else if(dataType.equals("BIGINT")){
         return 103;
      }else if(dataType.equals("FLOAT")){
         return 105;
      }else if(dataType.equals("DOUBLE")){
         return 106;
      }else if(dataType.equals("DATETIME")){
         return 107;
      }
      return 104;
   }
   
   // maps a custom field's UI type to the same data type codes as getDataType
   public static int getDataTypeForCustomField(final int uiType) throws Exception
   {
      // UI type 32 maps to the INTEGER code, 34 and 36 to DOUBLE, 23 and 24 to DATE, 30 to
      // DATETIME, and every other UI type to VARCHAR. No BOOLEAN, BIGINT or FLOAT code comes out
      // of this method.
      if((uiType ==32)){
         return 100;
      }else if((uiType == 34)||(uiType ==36)){
         return 106;
      }else if((uiType ==23)||(uiType ==24)){
         return 102;
      }else if((uiType ==30)){
         return 107;
      }
      return 104;
   }
   
   	public static void updateViewedTime(Long userId, Long id, String module) throws Exception{
		// Stamps VIEWEDTIME and adds "viewed" to STATUS, but only for the sales entity whose SEID
		// and SETYPE both match; when no row matches, nothing changes.
		SelectQuery qry = new SelectQueryImpl(new Table("CrmSalesEntity"));
		qry.addSelectColumn(new Column("CrmSalesEntity", "*"));
		Criteria crt = new Criteria(new Column("CrmSalesEntity", "SEID"), id, 0);
		crt = crt.and(new Criteria(new Column("CrmSalesEntity", "SETYPE"), module, 0));
		qry.setCriteria(crt);
		DataObject checkDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		if(!checkDo.isEmpty()){
			Row updateRow = checkDo.getFirstRow("CrmSalesEntity");
			updateRow.set("VIEWEDTIME", new Timestamp(System.currentTimeMillis()));
			
			String status = (String)updateRow.get("STATUS");
			// Any status containing "modified" becomes "created_modified_viewed" and any other
			// becomes "created_viewed". So "created_modified" gives "created_modified_viewed", and
			// a status that already says viewed stays as it is.
			if(status.indexOf("modified")>=0){
				updateRow.set("STATUS", "created_modified_viewed");
			}else{
				updateRow.set("STATUS", "created_viewed");
			}
			checkDo.updateRow(updateRow);
			PersistenceCacheUtil.getNonCachePersistenceHandle().update(checkDo);
		} 
	}  
   


	/**
	 * Returns null for null. Otherwise it walks the text one character at a time and replaces <,
	 * >, &, the double quote and the single quote with entities. insertCreateEntityForm uses it
	 * before putting comment text and authors into HTML.
	 */
	private static String escapeHtml(String text) {
		if(text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// Every other character is copied unchanged, so output length varies. For example,
				// "a<b & c" becomes "a&lt;b &amp; c".
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

    
	/**
	 * method to set values to CreateEntityForm
	 * fields would be filled inside CrmEntity tab for the particular entity.
	 * @param createform
	 * @param module
	 * @param seid
	 * @param salesEntObj
	 * @param request
	 * @param operation
	 * @throws Exception
	 */
    public static void insertCreateEntityForm(CreateEntityForm createform, String module, Long seid, DataObject salesEntObj, HttpServletRequest request, String operation) throws Exception {
			// The user's date pattern is fetched before the try, so a request without a principal
			// ends in an exception for the caller, while every error inside the try is only
			// printed.
			Principal pr=request.getUserPrincipal();
			String loginName=pr.getName();
			Long userId = PersistenceCacheUtil.getUserId(loginName);
			String datePatternStr =  DateTimeUtils.getUserDatePattern(userId);
		
			try{

				// Only fields the current role can access are filled; the rest never reach the
				// form.
				DataObject seFieldObj = getColumnObject(module);
				Iterator it = seFieldObj.getRows("CrmField");
				Row fielddb = null;String tableName = null;
				String columnName = null;
				String label = null;

				while(it!=null && it.hasNext())
				{
					fielddb = (Row)it.next();
					tableName = (String)fielddb.get("TABLENAME");
					
					columnName = (String)fielddb.get("COLUMNNAME");
					int uitype = (Integer)fielddb.get("UITYPE");
				
					label = (String)fielddb.get("FIELDLABEL");
					Row row = null;
					// Each field reads the first row of its own table in salesEntObj. The same
					// iterator is used again below by the COMMENTCONTENTS branch to pick up the
					// remaining rows.
					Iterator iter = salesEntObj.getRows(tableName);
					if(iter.hasNext()){
						row = (Row)iter.next();
						
					
					Object value =null;
					// Branch order matters: the owner and audit columns, then the two time
					// columns, are matched by name before any UI type test, so their UI type is
					// never looked at.
					if(columnName.equals("SMCREATORID") || columnName.equals("SMOWNERID") || columnName.equals("MODIFIEDBY")) {
						
						// The user id is kept on the form under the column name itself, while the
						// readable name becomes the value stored under the label-derived name
						// below. SMOWNERID is also copied to "ownerId".
						Long lvalue = (Long)row.get(columnName);
						value = getSalesManName(lvalue);
							
						createform.setProperty(columnName,lvalue);
						createform.getProperty(columnName);
						if(columnName.equals("SMOWNERID")) {
								
								createform.setProperty("ownerId",lvalue);
							}
					} 
					
					else if(columnName.equals("CREATEDTIME") || columnName.equals("MODIFIEDTIME")) {
						// Created and modified times use the JVM's default date-time format, not
						// the user's date pattern that UI types 23, 24 and 30 use.
						Timestamp lvalue = (Timestamp)row.get(columnName);
						
						value = DateFormat.getDateTimeInstance().format(new Date(lvalue.getTime()));
					}
					else if(uitype ==4 && label.equals("Account Name")) {
						 // UI type 4 covers two lookups told apart by label. For "Account Name"
						 // the present account's name replaces the stored id as the value, and the
						 // id goes into "actName:" plus the label. An id without a present account
						 // leaves the value null.
						 value = row.get(columnName);
						 if(value != null) {
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
						
						 	sq.addJoin(new Join("CrmSalesEntity", "CrmAccount", new String[] {"SEID"},new String[] {"ACCOUNTID"}, 2));
															
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmAccount", "ACCOUNTID"),value,0));		
						
							sq.setCriteria(crt);

				
						   DataObject  campObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
						
							
						  	Iterator rows = campObj.getRows("CrmAccount");
							if(rows != null && rows.hasNext()) {
								Row campRow = (Row)rows.next();
								String campName = (String)campRow.get("ACCOUNTNAME");
								createform.setProperty("actName:" + label, campRow.get("ACCOUNTID"));
								value = campName;
							}
							else {
								value = null;
							}
						}
							
						

					}

					else if(uitype ==4 && label.equals("Parent Account")) {
						 value = row.get(columnName);
						 // The parent account is read from the CrmAccount row tied to this row in
						 // salesEntObj, not from the field's own value. Without a parent id the
						 // value stays the raw column value.
						 Row accRow = salesEntObj.getFirstRow("CrmAccount",row);
						 if(accRow.get("PARENTACCOUNTID") != null) {
							Criteria crt = new Criteria(new Column("CrmAccount", "ACCOUNTID"),accRow.get("PARENTACCOUNTID"),0);
							DataObject parentAccObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmAccount",crt);
							Iterator rows= parentAccObj.getRows("CrmAccount",crt);
							Row parentAccRow=(Row)rows.next();
							String accname=(String)parentAccRow.get("ACCOUNTNAME");
						
							createform.setProperty("actName:" + label, parentAccRow.get("ACCOUNTID"));
			
							value = accname;	
						
						}
					}
					
					else if(uitype ==5) {
						
						// UI types 5, 6, 7, 9, 10, 12, 13 and 15 all work one way. The stored id
						// is looked up in its entity table joined to CrmSalesEntity with PRESENCE
						// true. The id goes into a fixed "prefix:Label" property, and the entity's
						// name becomes the value. A missing or deleted entity gives a null value.
						value = row.get(columnName);
						 if(value != null) {
						
								SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
						
						 		sq.addJoin(new Join("CrmSalesEntity", "CrmCampaign", new String[] {"SEID"},new String[] {"CAMPAIGNID"}, 2));
															
								sq.addSelectColumn(new Column(null, "*"));
							
								Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
								crt = crt.and(new Criteria(new Column("CrmCampaign", "CAMPAIGNID"),value,0));		
						
								sq.setCriteria(crt);

				
						   DataObject campObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
						
						 Iterator rows = campObj.getRows("CrmCampaign");
						 if(rows != null &&rows.hasNext()) {
							Row campRow = (Row)rows.next();
							String campName = (String)campRow.get("CAMPAIGNNAME");
							createform.setProperty("campName:Campaign Source", campRow.get("CAMPAIGNID"));
							value = campName;	
						}
						 else {
							value = null;
						}
					}	
					
					}
					else if(uitype ==6) {
							value = row.get(columnName);
						
							 if(value != null) {
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
						
						 	sq.addJoin(new Join("CrmSalesEntity", "CrmProducts", new String[] {"SEID"},new String[] {"PRODUCTID"}, 2));
															
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmProducts", "PRODUCTID"),value,0));		
						
							sq.setCriteria(crt);

				
						   DataObject campObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
						
							
						  	Iterator rows = campObj.getRows("CrmProducts");
							if( rows != null && rows.hasNext()) {
								Row campRow = (Row)rows.next();
								String campName = (String)campRow.get("PRODUCTNAME");
								createform.setProperty("prodName:Product Name", campRow.get("PRODUCTID"));
								value = campName;
							}
							else {
								value = null;
							}
						}
							
						 

					}
					else if(uitype ==7) {
						 value = row.get(columnName);
						
							 if(value != null) {
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
						
						 	sq.addJoin(new Join("CrmSalesEntity", "CrmContactDetails", new String[] {"SEID"},new String[] {"CONTACTID"}, 2));
															
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmContactDetails", "CONTACTID"),value,0));		
						
							sq.setCriteria(crt);

				
						   DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
						
							
						  	Iterator rows = contObj.getRows("CrmContactDetails");
						  	if(rows != null && rows.hasNext()) {
								Row contRow = (Row)rows.next();
								String firstname=(String)contRow.get("FIRSTNAME");
								String lastname=(String)contRow.get("LASTNAME");
								createform.setProperty("whoName:Related To", contRow.get("CONTACTID"));
								// A null or empty first name gives only the last name; otherwise
								// the value is "First Last".
								if(firstname != null && !firstname.equals("")) {
									value = firstname + " " + lastname;	
								}
								else {
									value = lastname;
								}
							}
							else {
								value = null;
							}
						}
						
					}
					else if(uitype ==9) {
						 value = row.get(columnName);
						
							 if(value != null) {
							
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
							sq.addJoin(new Join("CrmSalesEntity", "CrmVendors", new String[] {"SEID"},new String[] {"VENDORID"}, 2));
												
							sq.addSelectColumn(new Column(null, "*"));
								
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmVendors", "VENDORID"),value,0));		
							
							sq.setCriteria(crt);

					
							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
							
								
							Iterator rows = contObj.getRows("CrmVendors");
							if(rows != null && rows.hasNext()) {
								Row contRow = (Row)rows.next();
								String vendorname=(String)contRow.get("VENDORNAME");
								createform.setProperty("vendorName:Vendor Name", contRow.get("VENDORID"));
								value = vendorname;
							}
							else {
								value = null;
							}
						}
					}

					else if(uitype ==10) {
						 value = row.get(columnName);
						
							 if(value != null) {
							 
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
							sq.addJoin(new Join("CrmSalesEntity", "CrmPotential", new String[] {"SEID"},new String[] {"POTENTIALID"}, 2));
							sq.addSelectColumn(new Column(null, "*"));
		
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmPotential", "POTENTIALID"),value,0));		
							sq.setCriteria(crt);

							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
								
							Iterator rows = contObj.getRows("CrmPotential");
							if(rows != null && rows.hasNext()) {
								Row contRow = (Row)rows.next();
								String potentialname=(String)contRow.get("POTENTIALNAME");
								createform.setProperty("potentialName:Potential Name", contRow.get("POTENTIALID"));
								value = potentialname;	
							}
							else {
								value = null;
							}
						}
					}

					else if(uitype ==12) {
						 value = row.get(columnName);
						
							 if(value != null) {

							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
							sq.addJoin(new Join("CrmSalesEntity", "CrmSalesOrder", new String[] {"SEID"},new String[] {"SALESORDERID"}, 2));
													
							sq.addSelectColumn(new Column(null, "*"));
								
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmSalesOrder", "SALESORDERID"),value,0));		
														
							sq.setCriteria(crt);

							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
								
							Iterator rows = contObj.getRows("CrmSalesOrder");
							if(rows != null && rows.hasNext()) {
								Row contRow = (Row)rows.next();
								String salesorder=(String)contRow.get("SALESORDERSUBJECT");
								createform.setProperty("salesorder:Sales Order",contRow.get("SALESORDERID"));
								value = salesorder;	
							}
							else {
									value = null;
							}
						}
					}

					else if(uitype ==13) {
						 value = row.get(columnName);
						
							 if(value != null) {

							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
							sq.addJoin(new Join("CrmSalesEntity", "CrmContactDetails", new String[] {"SEID"},new String[] {"CONTACTID"}, 2));
														
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmContactDetails", "CONTACTID"),value,0));		
							
							sq.setCriteria(crt);

							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
								
							Iterator rows = contObj.getRows("CrmContactDetails");
							if(rows != null && rows.hasNext()) {
									Row contRow = (Row)rows.next();
									String firstname=(String)contRow.get("FIRSTNAME");
									String lastname=(String)contRow.get("LASTNAME");
									createform.setProperty("contactName:Contact Name", contRow.get("CONTACTID"));
									if(firstname != null && !firstname.equals("")) {
										value = firstname + " " + lastname;	
									}
									else {
										value = lastname;
									}
							}
							else {
								value = null;
							}
						}
						 

					}

					else if(uitype ==15) {
						 value = row.get(columnName);
						 if(value != null) {
							SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
							sq.addJoin(new Join("CrmSalesEntity", "CrmQuote", new String[] {"SEID"},new String[] {"QUOTEID"}, 2));
														
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true), 0);
							crt = crt.and(new Criteria(new Column("CrmQuote", "QUOTEID"),value,0));		
							
							sq.setCriteria(crt);

							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
								
							Iterator rows = contObj.getRows("CrmQuote");
							if(rows != null && rows.hasNext()) {
								Row contRow = (Row)rows.next();
								String quotename=(String)contRow.get("QUOTESUBJECT");
								createform.setProperty("quoteName:Quote Name", contRow.get("QUOTEID"));
								value = quotename;	
							}
							else {
								value = null;
							}
							 
						}
							
					}



					else if(uitype ==55) {
						
						 // UI type 55 resolves a user id from AaaUser the same way, with the id
						 // under "ownerName:Handler" and "First Last" as the value.
						 value = row.get(columnName);

						  if(value != null) {
							
							SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
													
							sq.addSelectColumn(new Column(null, "*"));
							
							Criteria crt = new Criteria(new Column("AaaUser", "USER_ID"),value,0);		
							
							sq.setCriteria(crt);

							DataObject contObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
								
							Iterator rows = contObj.getRows("AaaUser");
							if(rows != null && rows.hasNext()) {
									Row contRow = (Row)rows.next();
									String firstname=(String)contRow.get("FIRST_NAME");
									String lastname=(String)contRow.get("LAST_NAME");
									createform.setProperty("ownerName:Handler", contRow.get("USER_ID"));
									if(firstname != null && !firstname.equals("")) {
										value = firstname + " " + lastname;	
									}
									else {
										value = lastname;
									}
							}
							else {
								value = null;
							}
						}

					}
					else if(uitype ==50) {
						// UI type 50 copies every product row and every inventory row of
						// salesEntObj into numbered properties starting at 1, such as
						// "hdnProductId1" and "txtQty1". The two lists are numbered separately and
						// paired only by position.
						Iterator prodIter=salesEntObj.getRows("CrmProducts");
						int counter=0;
						while(prodIter.hasNext()){
						counter++;
						Row prodRow=(Row)prodIter.next();
						createform.setProperty("hdnProductId"+counter,prodRow.get("PRODUCTID"));
						createform.setProperty("hdnProductName"+counter,prodRow.get("PRODUCTNAME"));
						createform.setProperty("hdnUnitPrice"+counter,prodRow.get("UNITPRICE"));
						createform.setProperty("hdnQtyStock"+counter,prodRow.get("QUANTITY_IN_STOCK"));
						createform.setProperty("hdnProductCode"+counter,prodRow.get("PRODUCTCODE"));
						}
						counter=0;
						Iterator inventoryIter=salesEntObj.getRows("CrmPrdInventoryRel");
						while(inventoryIter.hasNext()){
						counter++;
						Row inventoryRow=(Row)inventoryIter.next();
						createform.setProperty("txtQty"+counter,inventoryRow.get("QUANTITY"));
						createform.setProperty("txtListPrice"+counter,inventoryRow.get("LISTPRICE"));
						createform.setProperty("hdnTotal"+counter,inventoryRow.get("TOTAL"));
						}

						// totalProductCount is the number of inventory rows, because counter was
						// reset before that loop. value stays null here, so the label-derived
						// property is set to null.
						createform.setProperty("totalProductCount",String.valueOf(counter));

					}
					else if(uitype ==27 && label.equals("First Name")) {
							// For the "First Name" field the salutation is copied too; the stored
							// text "None" is shown as empty.
							value = row.get(columnName);
							
							Object saltName =(String)row.get("SALUTATION");
						if(saltName != null && saltName.equals("None")) {
							createform.setProperty("saltName", "");
						}
						else{
							createform.setProperty("saltName", saltName);
						}
						
							

					}
					
					else if(uitype ==26 &&  label.equals("Stage") && module.equals("Potentials") )
					{
					 	// Stage values become "probability:stage"; a stage with probability 10
					 	// gives "10:" followed by the stage text. An empty or null stage is looked
					 	// up as "-None-", and a stage missing from the map gets 0.
					 	String stageVal = (String)row.get(columnName);
						String replacement="";
						if(stageVal==null || stageVal.length() == 0)
							replacement = "-None-";
						else
						 replacement=stageVal;
						// Opportunity_Stage keeps the raw stage, set before the probability prefix
						// is added.
						createform.setProperty("Opportunity_Stage",stageVal);
						HashMap oppStageMap = getOppStagePropMap();
						Integer prob = (Integer)oppStageMap.get(replacement);
						if(prob==null)
							prob = new Integer(0);
		
						stageVal = prob.toString()+":"+stageVal;
						 	value = stageVal;
					}
					
					else if((uitype == 23) || (uitype == 24) ) 
					{
						 // Date values arrive either as java.sql.Date or as yyyy-MM-dd text; both
						 // are formatted with the user's date pattern read at the start.
						 value = row.get(columnName);
						
						if(value != null) {
							if(value instanceof java.sql.Date){
							value = new SimpleDateFormat(datePatternStr ).format(new Date(((java.sql.Date)value).getTime()));
							}
							else{
							value = new SimpleDateFormat(datePatternStr ).format( new SimpleDateFormat("yyyy-MM-dd").parse((String)value) );
							}
						}
						
						
					}

					else if(uitype == 30) {
						value = row.get(columnName);
						if(value != null) {
							// Date-time fields use the user's date pattern followed by hours and
							// minutes on a 24-hour clock.
							value = new SimpleDateFormat(datePatternStr + " HH:mm").format(new Date(((Date)value).getTime()));
						}					
						
					}
					
					else if(columnName.equals("COMMENTCONTENTS"))
					{

						// The first comment comes from row and every remaining row of the same
						// table is appended from iter, so all comments end up in one HTML value.
						// Text and author are escaped; COMMENTEDTIME is read as milliseconds and
						// printed with Date.toString.
						String comments=escapeHtml((String)row.get(columnName));
						String commentedBy=escapeHtml((String)row.get("COMMENTEDBY"));
						Date commentedTime=new Date(((Long)row.get("COMMENTEDTIME")).longValue());
						StringBuffer sbuffer=new StringBuffer();
						sbuffer.append("<div class=\"bodyText bold\" align=\"left\"><pre>"+comments+"</pre></div><div class=\"label\" align=\"right\"> Commented By : "+commentedBy+" on " +commentedTime+"</div>");		
						while(iter.hasNext())
						{
							Row commentRow=(Row)iter.next();
							comments=escapeHtml((String)commentRow.get(columnName));
							commentedBy=escapeHtml((String)commentRow.get("COMMENTEDBY"));
							commentedTime=new Date(((Long)commentRow.get("COMMENTEDTIME")).longValue());
							sbuffer.append("<div class=\"bodyText bold\" align=\"left\"><pre>"+comments+"</pre></div><div class=\"label\" align=\"right\"> Commented By : "+commentedBy+" on " +commentedTime+"</div>");					
						}
						value=sbuffer.toString();
							
					}


					else{
						value=row.get(columnName);
					}
					// The form property name is the field label with ".", "(" and ")" replaced by runs of underscores
					String appender = "";
					String token = "";
					// The tokenizer returns the dots as tokens, so each dot becomes three
					// underscores; then "(" becomes four and ")" five. For example "Amt. (USD)"
					// becomes "Amt___ ____USD_____".
					StringTokenizer stk = new StringTokenizer(label, ".", true);
					while(stk.hasMoreTokens()) {
					 token = stk.nextToken();
					 if(token.equals(".")) {
						appender += "___";
					}
					else {
						appender += token;
					}
				}
				if(appender.indexOf("(") > -1) 
					appender = appender.replace("(","____");
				if(appender.indexOf(")") > -1)
					appender = appender.replace(")","_____");
					
					if(value != null){
					createform.setProperty(appender,value);
					}else{
					createform.setProperty(appender,null);
					}
					} 
					else{
						// A table with no row in salesEntObj sets the raw label, not the converted
						// name, to null.
						createform.setProperty(label,null);
					}
									
				}

				// The sales entity id goes into "id" unless the operation is "FILLOPERATION";
				// leads also get their CONVERTED flag.
				Row serow=salesEntObj.getFirstRow("CrmSalesEntity");
				Long sid=(Long)serow.get("SEID");
				if(!operation.equals("FILLOPERATION")) {
					createform.setProperty("id", sid);
				}
				if(module.equals("Leads")) {
					Row leaddetrow= salesEntObj.getFirstRow("CrmLeadDetails");
					Boolean converted=(Boolean)leaddetrow.get("CONVERTED");
					createform.setProperty("converted", converted);
					createform.getProperty("converted");
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}	
		}



    /**
     * Reads ACCOUNTNAME for one account id without looking at PRESENCE, so accounts in the recycle
     * bin still resolve; null after a printed error.
     */
    public static String getAccountName(Long accountid){

        String accountName = null;

        try{
        SelectQuery sq = new SelectQueryImpl(new Table("CrmAccount"));
        sq.addSelectColumn(new Column(null,"*"));

        Criteria cr = new Criteria(new Column("CrmAccount","ACCOUNTID"), accountid, 0);
        sq.setCriteria(cr);

		DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Row acct = dataObj.getFirstRow("CrmAccount");

        accountName = (String)acct.get("ACCOUNTNAME");

        }catch(Exception e){
        e.printStackTrace();
        }

        return accountName;
    }

    /**
     * Returns the month given by monthValue, counted from 1 for January, and the next two,
     * wrapping past December. For example 4 gives April, May, June and 11 gives November,
     * December, January. A value outside 1 to 12 makes the array index fail.
     */
    public static String[] getQuarterMonths(Long monthValue) throws Exception{
        String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        String[] quarter = new String[3];

        int tempMonth = (int)monthValue.longValue();

        if(monthValue.longValue() == 12){
            quarter[0] = "December";
            quarter[1] = "January";
            quarter[2] = "February";
        }
        else if(monthValue.longValue() == 11){
            quarter[0] = "November";
            quarter[1] = "December";
            quarter[2] = "January";
        }
        else if(monthValue.longValue() == 10){
            quarter[0] = "October";
            quarter[1] = "November";
            quarter[2] = "December";
        }
        else{
            for(int i=0; i<3; i++){
                quarter[i] = monthNames[tempMonth-1];
                tempMonth++;
            }
        }
        return quarter;
    }

    /**
     * FOLDERNAME of every CrmFolders row, in the order the query returns them; no sort is applied.
     */
    public static Vector getFolderNames()throws Exception{
        Vector vec = new Vector();
        SelectQuery sq = new SelectQueryImpl(new Table("CrmFolders"));
        sq.addSelectColumn(new Column(null, "*"));

        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Iterator iterator = dataObj.getRows("CrmFolders");

        while(iterator.hasNext()){
            Row tempRow = (Row) iterator.next();
            String folder_name = (String)tempRow.get("FOLDERNAME");
            vec.addElement(folder_name);
        }

        return vec;
    }

    /**
     * YEAR of every CrmYear row as Long values, in query order with no sort.
     */
    public static Vector getYears()throws Exception {
        Vector vec = new Vector();
        SelectQuery sq = new SelectQueryImpl(new Table("CrmYear"));
        sq.addSelectColumn(new Column(null, "*"));

        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Iterator iterator = dataObj.getRows("CrmYear");

        while(iterator.hasNext()){
            Row tempRow = (Row) iterator.next();
            Long year = (Long)tempRow.get("YEAR");
            vec.addElement(year);
        }

        return vec;
    }

    /**
     * Maps each STAGE to its PROBABILITY in SORTORDERID order. insertCreateEntityForm looks stage
     * probabilities up here. Null is returned when the query fails.
     */
    public static LinkedHashMap getOppStagePropMap () {

        LinkedHashMap stageMap = null;
        try {
            SelectQuery sq = new SelectQueryImpl ( new Table ("CrmOpportunityStage") );
            sq.addSelectColumn ( new Column (null , "*") );
            sq.addSortColumn(new SortColumn(new Column("CrmOpportunityStage", "SORTORDERID"), true));

            DataObject potStageObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get ( sq );
            stageMap = new LinkedHashMap ();
            String stage = null;
            Integer prob = null;

            Iterator it = potStageObj.getRows ("CrmOpportunityStage");
            Row oppStageRow = null;

            while ( it != null && it.hasNext () ) {

                oppStageRow = ( Row ) it.next ();
                stage = (String) oppStageRow.get ("STAGE");
                prob = (Integer) oppStageRow.get ("PROBABILITY");
                stageMap.put ( stage, prob );
            }
        } catch ( Exception e) { e.printStackTrace();}

        return stageMap;
    }

    /**
     * Lists login sessions with login name, hosts and open and close times, joining session to
     * account to login. The sort key is a column name: an empty key sorts newest OPENTIME first,
     * and an unknown key adds no sort. The range set before the request limits the rows.
     */
    public static com.adventnet.idioms.tablenavigator.TableNavigatorModel getLoginHistory(String sortColumnString, boolean sortColumnOrder)
    {
        com.adventnet.idioms.tablenavigator.TableNavigatorModel tablenavigmodel = null;
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("AaaAccSession"));
            sq.addJoin(new Join(new Table("AaaAccSession"), new Table("AaaAccount"), new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2));
            sq.addJoin(new Join(new Table("AaaAccount"), new Table("AaaLogin"), new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2));
            sq.addSelectColumn(new Column("AaaLogin", "NAME"));
            sq.addSelectColumn(new Column("AaaAccSession", "OPENTIME"));
            sq.addSelectColumn(new Column("AaaAccSession", "USER_HOST"));
            sq.addSelectColumn(new Column("AaaAccSession", "CLOSETIME"));
            sq.addSelectColumn(new Column("AaaAccSession", "APPLICATION_HOST"));

            if(sortColumnString == null || sortColumnString.length() == 0)
                sq.addSortColumn(new SortColumn(new Column("AaaAccSession", "OPENTIME"), false));
            else
            if(sortColumnString.equals("NAME"))
                sq.addSortColumn(new SortColumn(new Column("AaaLogin", "NAME"), sortColumnOrder));
            else
            if(sortColumnString.equals("OPENTIME"))
                sq.addSortColumn(new SortColumn(new Column("AaaAccSession", "OPENTIME"), sortColumnOrder));
            else
            if(sortColumnString.equals("USER_HOST"))
                sq.addSortColumn(new SortColumn(new Column("AaaAccSession", "USER_HOST"), sortColumnOrder));
            else
            if(sortColumnString.equals("CLOSETIME"))
                sq.addSortColumn(new SortColumn(new Column("AaaAccSession", "CLOSETIME"), sortColumnOrder));
            else
            if(sortColumnString.equals("APPLICATION_HOST"))
                sq.addSortColumn(new SortColumn(new Column("AaaAccSession", "APPLICATION_HOST"), sortColumnOrder));
            com.adventnet.customview.CustomViewRequest custviewrequest = new com.adventnet.customview.CustomViewRequest("TEMPORARY");
            sq.setRange(new Range(1, 20));
            custviewrequest.setSelectQuery(sq);
            com.adventnet.customview.ViewData viewtablist = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
            tablenavigmodel = (com.adventnet.idioms.tablenavigator.TableNavigatorModel)viewtablist.getModel();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return tablenavigmodel;
    }

    /**
     * Splits on ";" and parses each part. "12;;34" gives {12, 34}, since StringTokenizer skips
     * empty parts, and "" gives an empty array. A part that is not a number throws
     * NumberFormatException.
     */
    public static Long[] convertStringToLongArray(String list_of_ids){
        java.util.StringTokenizer stkzr = new java.util.StringTokenizer(list_of_ids, ";");
        Long[] ids = new Long[stkzr.countTokens()];
        Long x = null;
        int i = 0;
        while(stkzr.hasMoreTokens())
        {
            x = new Long(stkzr.nextToken());
            ids[i] = x;
            i++;
        }
        return ids;
    }

    /**
     * Both overloads delegate to getTabModuleMap; only the type "TabModules" narrows the tabs to
     * those with PRESENCE 1.
     */
    public static LinkedHashMap[] getModuleHashMap(String type){
        return getTabModuleMap(type);
    }

    public static LinkedHashMap[] getModuleHashMap(){
        return getTabModuleMap(null);
    }

    // Index 0 maps tab names to their labels, index 1 to the singular form of the labels.
    public static LinkedHashMap[] getTabModuleMap(String type){
        // Reads tabs through the cached handle sorted by TABSEQUENCE, so both maps follow tab
        // order. If a row fails, for instance with a null label, the error is printed and both
        // maps hold only the tabs read before it.
        LinkedHashMap[] modulemap = new LinkedHashMap[2];

        try{
            Table TAB=new Table("CrmTab");
            modulemap[0]=new LinkedHashMap();
            modulemap[1]=new LinkedHashMap();
            SelectQuery sq= new SelectQueryImpl(TAB);
            sq.addSelectColumn(new Column(null,"*"));
            if(type != null && type.equals("TabModules")){
                Criteria cr = new Criteria(new Column("CrmTab", "PRESENCE"), new Long(1), 0);
                sq.setCriteria(cr);
            }

            SortColumn sc = new SortColumn(new Column("CrmTab","TABSEQUENCE"),true);
            sq.addSortColumn(sc);
            DataObject dataObj=PersistenceCacheUtil.getCachePersistenceHandle().get(sq);

            Iterator it=dataObj.getRows("CrmTab");

            Row tab = null;
            String tablabel = null, singular_tablabel = null, tabkeylabel = null;

            while(it != null && it.hasNext()){
                tab=(Row)it.next();
                tablabel = (String)tab.get("TABLABEL");
                tabkeylabel = (String)tab.get("NAME");
                // A label longer than three characters that ends in "ies" in any case swaps that
                // ending for "Y" when it is exactly "IES" and for "y" otherwise, so "ACTIVITIES"
                // gives "ACTIVITY" and "Activities" gives "Activity". Otherwise a trailing s or S
                // is dropped ("Leads" gives "Lead"), and any other label is kept.
                if(tablabel.length() > 3 && tablabel.substring(tablabel.length() - 3).toUpperCase().equals("IES")){
                    if(tablabel.substring(tablabel.length() - 3).equals("IES")){
                        singular_tablabel = tablabel.substring(0, tablabel.length() - 3) + "Y";
                    }
                    else if(tablabel.substring(tablabel.length() - 3).toLowerCase().equals("ies")){
                        singular_tablabel = tablabel.substring(0, tablabel.length() - 3) + "y";
                    }
                }
                else if(tablabel.length() > 1 && tablabel.substring(tablabel.length() - 1).toUpperCase().equals("S")){
                    singular_tablabel = tablabel.substring(0, tablabel.length() - 1);
                }
                else{
                    singular_tablabel = tablabel;
                }
                modulemap[0].put(tabkeylabel, tablabel);
                modulemap[1].put(tabkeylabel, singular_tablabel);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return modulemap;
    }

    /**
     * Same singular rule as in getTabModuleMap, applied to one label; null input throws.
     */
    public static String getSingularModule(String tablabel){
        String singular_tablabel = null;
        if(tablabel.length() > 3 && tablabel.substring(tablabel.length() - 3).toUpperCase().equals("IES")){
            if(tablabel.substring(tablabel.length() - 3).equals("IES")){
                singular_tablabel = tablabel.substring(0, tablabel.length() - 3) + "Y";
            }
            else if(tablabel.substring(tablabel.length() - 3).toLowerCase().equals("ies")){
                singular_tablabel = tablabel.substring(0, tablabel.length() - 3) + "y";
            }
        }
        else if(tablabel.length() > 1 && tablabel.substring(tablabel.length() - 1).toUpperCase().equals("S")){
            singular_tablabel = tablabel.substring(0, tablabel.length() - 1);
        }
        else{
            singular_tablabel = tablabel;
        }
        return singular_tablabel;
    }

    /**
     * Resolves an account name to an id and creates the account when asked. With an id in val,
     * that id is returned only if it belongs to a present account with exactly this name. With no
     * id, the first present account of that name wins. Otherwise a new account is made when
     * createNew is set; if not, the result is null.
     */
    public static Object validateAccount(Long userId, String accName, boolean createNew, Object val, HttpServletRequest request) throws Exception{
        if(accName != null && accName.length() != 0){
            // When val holds an id whose name differs, no search by name follows; control goes
            // straight to the createNew step.
            if(val != null && !val.equals("")){
                // val must be a String holding a number; any other type or text throws.
                Long acctId = Long.valueOf((String)val);
                SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
                sq.addJoin(new Join("CrmSalesEntity", "CrmAccount", new String[]{"SEID"}, new String[]{"ACCOUNTID"}, 2));
                sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTID"));
                sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME"));

                Criteria cr1 = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0);
                Criteria cr2 = new Criteria(new Column("CrmAccount", "ACCOUNTID"), acctId, 0);
                cr1 = cr1.and(cr2);
                sq.setCriteria(cr1);

                DataObject acctDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                if (acctDO.containsTable("CrmAccount")){
                    Row matchedRow = acctDO.getFirstRow("CrmAccount");
                    String accountName = (String) matchedRow.get("ACCOUNTNAME");
                    if (accountName.equals(accName)){
                        return matchedRow.get("ACCOUNTID");
                    }
                }
            }
            else{
                SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
                sq.addJoin(new Join("CrmSalesEntity", "CrmAccount", new String[]{"SEID"}, new String[]{"ACCOUNTID"}, 2));
                sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTID"));
                sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME"));

                Criteria cr1 = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0);
                Criteria cr2 = new Criteria(new Column("CrmAccount", "ACCOUNTNAME"), accName, 0);
                cr1 = cr1.and(cr2);
                sq.setCriteria(cr1);

                DataObject accDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                if (accDo.containsTable("CrmAccount")){
                    Row matchedRow = accDo.getFirstRow("CrmAccount");
                    return matchedRow.get("ACCOUNTID");
                }
            }
            if(createNew){
                // The role check runs only when a request is given.
                if(request != null && !request.isUserInRole("Crm_Implied_Create_Accounts")){
                    throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }

                // A new account is a sales entity row with SETYPE "Accounts", version 1 and status
                // "created", plus account, billing address and shipping address rows. All three
                // take the SEID read from that sales entity row, and all four rows are added in
                // one call.
                DataObject newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                Row seRow = new Row("CrmSalesEntity");

                java.sql.Timestamp curTime = new java.sql.Timestamp(System.currentTimeMillis());

                seRow.set("CREATEDTIME", curTime);
                seRow.set("SETYPE", "Accounts");
                seRow.set("SMCREATORID", userId);
                seRow.set("SMOWNERID", userId);
                seRow.set("MODIFIEDBY", userId);
                seRow.set("MODIFIEDTIME", curTime);
                seRow.set("VERSION", new Long(1));
                seRow.set("STATUS","created");

                newAccDo.addRow(seRow);

                Row newAcc = new Row("CrmAccount");
                newAcc.set("ACCOUNTNAME", accName);
                newAcc.set("ACCOUNTID", seRow.get("SEID"));

                newAccDo.addRow(newAcc);
                Row newAccBilling = new Row("CrmAccountBillAds");
                newAccBilling.set("ACCOUNTADDRESSID", seRow.get("SEID"));
                newAccDo.addRow(newAccBilling);
                Row newAccShipping = new Row("CrmAccountShipAds");
                newAccShipping.set("ACCOUNTADDRESSID", seRow.get("SEID"));
                newAccDo.addRow(newAccShipping);

                newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().add(newAccDo);
                Row accRow = newAccDo.getFirstRow("CrmAccount");
                // The id is read from the DataObject returned by add, not from the rows built
                // above.
                return accRow.get("ACCOUNTID");
            }
        }
        return null;
    }

   /**
    * Works like validateAccount, but the name is trimmed first and there is no search by name.
    * With no id, or with an id whose name differs, a product is created when createNew is set.
    * Numbers are parsed with the default locale's NumberFormat, so "1,250" gives 1250 in an
    * English locale and a quantity of "12.7" is stored as 12.
    */
   public static Object validateProduct(Long userId, String productName, boolean createNew, Object val, Object qty, Object unitprice, Object productCode, Object vendorId, HttpServletRequest request) throws Exception{
       if(productName != null){
           productName = productName.trim();
       }
       if(productName != null && productName.length() != 0){
           if(val != null && !val.equals("")){
               Long productId = Long.valueOf((String)val);
               SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
               sq.addJoin(new Join("CrmSalesEntity", "CrmProducts", new String[]{"SEID"}, new String[]{"PRODUCTID"}, 2));
               sq.addSelectColumn(new Column("CrmProducts", "PRODUCTID"));
               sq.addSelectColumn(new Column("CrmProducts", "PRODUCTNAME"));

               Criteria cr1 = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0);
               Criteria cr2 = new Criteria(new Column("CrmProducts", "PRODUCTID"), productId, 0);
               cr1 = cr1.and(cr2);
               sq.setCriteria(cr1);

               DataObject productDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
               if (productDO.containsTable("CrmProducts")){
                   Row matchedRow = productDO.getFirstRow("CrmProducts");
                   String product = (String) matchedRow.get("PRODUCTNAME");
                   if (product.equals(productName)){
                       return matchedRow.get("PRODUCTID");
                   }
               }
           }
           if(createNew){
               if(!request.isUserInRole("Crm_Implied_Create_Products")){
                   throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
               }
               String tempValue = null;
               java.lang.Number num = null;
               DataObject newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
               Row seRow = new Row("CrmSalesEntity");

               java.sql.Timestamp curTime = new java.sql.Timestamp(System.currentTimeMillis());

               seRow.set("CREATEDTIME", curTime);
               seRow.set("SETYPE", "Products");
               seRow.set("SMCREATORID", userId);
               seRow.set("SMOWNERID", userId);
               seRow.set("MODIFIEDBY", userId);
               seRow.set("MODIFIEDTIME", curTime);
               seRow.set("VERSION", new Long(1));
               seRow.set("STATUS","created");

               newAccDo.addRow(seRow);

               Row newAcc = new Row("CrmProducts");
               newAcc.set("PRODUCTNAME", productName);
               newAcc.set("PRODUCTID", seRow.get("SEID"));
               newAcc.set("HANDLER", userId);

               if(qty != null && !(qty.equals(""))){
                   tempValue = qty.toString().trim();
                   num = NumberFormat.getNumberInstance().parse(tempValue);
                   newAcc.set("QUANTITY_IN_STOCK", new Integer(num.intValue()));
               }
               if(unitprice != null && !(unitprice.equals(""))){
                   tempValue = unitprice.toString().trim();
                   num = NumberFormat.getNumberInstance().parse(tempValue);
                   newAcc.set("UNITPRICE", new Double(num.doubleValue()));
               }
               if(productCode != null && !(productCode.equals(""))){
                   tempValue = productCode.toString().trim();
                   newAcc.set("PRODUCTCODE", tempValue);
               }
               // vendorId must be a String holding a number.
               if(vendorId != null){newAcc.set("VENDORID", Long.valueOf((String)vendorId));}

               newAccDo.addRow(newAcc);

               // An empty custom field row keyed by the new product id is added along with it.
               Row cfRow = new Row("CrmProductsNewCF");
               cfRow.set("PRODUCTID", seRow.get("SEID"));
               newAccDo.addRow(cfRow);

               newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().add(newAccDo);
               Row accRow = newAccDo.getFirstRow("CrmProducts");
               return accRow.get("PRODUCTID");
           }
       }
       return null;
   }


    /**
     * Same flow as validateAccount, for vendors: returns null at once for an empty name, checks an
     * id against the name, else searches by name, else creates. The role check reads request
     * without a null test, so creation needs a request. A new vendor also gets an empty custom
     * field row.
     */
    public static Object validateVendor(Long userId,String vendorName,boolean createNew,Object val,HttpServletRequest request)throws Exception{
        if(vendorName == null || vendorName.length() == 0)
            return null;
        if(val != null && !val.equals("")){
            Long vendorId = Long.valueOf((String) val);
            SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
            sq.addJoin(new Join("CrmSalesEntity","CrmVendors",new String[]{"SEID"},new String[]{"VENDORID"},2));
            sq.addSelectColumn(new Column("CrmVendors","VENDORID"));
            sq.addSelectColumn(new Column("CrmVendors","VENDORNAME"));
            Criteria cr1 = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0);
            Criteria cr2 = new Criteria(new Column("CrmVendors","VENDORID"),vendorId,0);
        	cr1 = cr1.and(cr2);
    		sq.setCriteria(cr1);
            DataObject vendorDO  = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);            
            if(vendorDO.containsTable("CrmVendors")){
            Row matchedRow = vendorDO.getFirstRow("CrmVendors");
            String vendor = (String) matchedRow.get("VENDORNAME");
                if(vendor.equals(vendorName)) return matchedRow.get("VENDORID");               
            }
        }
        else{
            SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
            sq.addJoin(new Join("CrmSalesEntity","CrmVendors",new String[]{"SEID"},new String[]{"VENDORID"},2));
            sq.addSelectColumn(new Column("CrmVendors","VENDORID"));
            sq.addSelectColumn(new Column("CrmVendors","VENDORNAME"));
            Criteria cr1 = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0);
            Criteria cr2 = new Criteria(new Column("CrmVendors","VENDORNAME"),vendorName,0);
            cr1 = cr1.and(cr2);
    		sq.setCriteria(cr1);
            DataObject vendorDo  = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            if(vendorDo.containsTable("CrmVendors")){
                Row matchedRow = vendorDo.getFirstRow("CrmVendors");
                return matchedRow.get("VENDORID");
            }
        }
        if(createNew){
        	if(!request.isUserInRole("Crm_Implied_Create_Vendors"))
        		throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            DataObject newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
            Row seRow = new Row("CrmSalesEntity");
            java.sql.Timestamp curTime = new java.sql.Timestamp(System.currentTimeMillis());
            seRow.set("CREATEDTIME",curTime);
            seRow.set("SETYPE","Vendors");
            seRow.set("SMCREATORID",userId);
            seRow.set("SMOWNERID", userId);
            seRow.set("MODIFIEDBY",userId);
            seRow.set("MODIFIEDTIME",curTime);
            seRow.set("VERSION",new Long(1));
            seRow.set("STATUS","created");
            newAccDo.addRow(seRow);
            Row newAcc = new Row("CrmVendors");
            newAcc.set("VENDORNAME",vendorName);
            newAcc.set("VENDORID",seRow.get("SEID"));
            newAccDo.addRow(newAcc);
            Row cfRow =new Row("CrmVendorsNewCF");
            cfRow.set("VENDORID",seRow.get("SEID"));
            newAccDo.addRow(cfRow);
            newAccDo = PersistenceCacheUtil.getNonCachePersistenceHandle().add(newAccDo);
            Row accRow = newAccDo.getFirstRow("CrmVendors");
            return accRow.get("VENDORID");
        }
        return null;
    }
        /**
         * Returns the CONTACTID of the first contact with exactly this EMAIL, or null. PRESENCE is
         * not checked, so contacts in the recycle bin also match.
         */
        public static Object validateContact(String email)throws Exception
        {
            Criteria cr = new Criteria(new Column("CrmContactDetails","EMAIL"),email,0);
            DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmContactDetails",cr);
            if(dObj.containsTable("CrmContactDetails"))
            {
                return dObj.getFirstValue("CrmContactDetails","CONTACTID");
            }
            else
            {
                return null;
            }
        }
        
        /**
         * For the user aliases SMOWNER, SMCREATOR and MODIFIEDBY, the first and last name columns
         * map to the fixed labels "Owner First Name" and "Owner Last Name", whichever of the three
         * aliases is used. Other columns are looked up in CrmField by table alias and column name,
         * and a missing field throws.
         */
        public static String getFieldLabel(Column col)throws  Exception
        {   
        	if(col.getTableAlias().equals("SMOWNER") || col.getTableAlias().equals("SMCREATOR") || col.getTableAlias().equals("MODIFIEDBY"))
        	{
        		if(col.getColumnName().equals("FIRST_NAME"))
        		 return "Owner First Name";
        		if(col.getColumnName().equals("LAST_NAME"))
            	return "Owner Last Name";
            }
            Criteria crt = new Criteria(new Column("CrmField","TABLENAME"),col.getTableAlias(),0);
            crt = crt.and(new Criteria(new Column("CrmField","COLUMNNAME"),col.getColumnName(),0));
            DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField",crt);
            if(dObj.containsTable("CrmField")){
            Row field = dObj.getFirstRow("CrmField");
            return (String) field.get("FIELDLABEL");
            }else{
            	throw new Exception("Field Label Not found for "+col);
            }
        }
        
        /**
         * In-memory form: scans the CrmField rows already in moduleInfo and returns null instead
         * of throwing when none matches. It has no special case for the user aliases.
         */
        public static String getFieldLabel(Column col,DataObject moduleInfo)throws  Exception
        {   
            Criteria crt = new Criteria(new Column("CrmField","TABLENAME"),col.getTableAlias(),0);
            crt = crt.and(new Criteria(new Column("CrmField","COLUMNNAME"),col.getColumnName(),0));
            for(Iterator rows=moduleInfo.getRows("CrmField");rows.hasNext();){
            	Row field = (Row)rows.next();
            	String columnName = (String) field.get("COLUMNNAME");
            	String tableName = (String) field.get("TABLENAME");
            	if(columnName.equals(col.getColumnName()) && tableName.equals(col.getTableAlias()))
            		return (String)field.get("FIELDLABEL");
            }      
            return null;
        }
        /**
         * Deletes the listed ids first, stored files included. Then it deletes every sales entity
         * row with PRESENCE false, or only the current user's such rows when a non-admin is logged
         * in under data-level security.
         */
        public static void emptyRecycleBin(String idlist,HttpServletRequest request)throws Exception
        {       
            Criteria cr = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(false),0);
            if(idlist != null && !idlist.equals("")){
                deleteFromRecycleBin(idlist, request);
            }
            if(!SecurityUtil.isAdminLogin() && SecurityUtil.isDataLevelSecurityEnabled())
            {
                cr = cr.and(new Criteria(new Column("CrmSalesEntity","SMOWNERID"),AuthUtil.getUserCredential().getUserId(),0));
            }
            PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);                
        }       
        
        /**
         * Loads the listed sales entities, deletes their stored files and then removes their rows.
         * Attachment entities are passed to deleteListOfStores by their own id; other entities go
         * to deleteSeIdStores, which finds the attachments linked to them.
         */
        public static void deleteFromRecycleBin(String list_of_ids,HttpServletRequest request)throws Exception
        {      
            
            Long seid = null;
            int count = 0;
            Criteria cr =null;
            Principal pr = request.getUserPrincipal();
            String loginName = pr.getName();
            PersistenceCacheUtil.getUserId(loginName);
            StringTokenizer id_Separator = new StringTokenizer(list_of_ids,";");
            while(id_Separator.hasMoreTokens()) {
                seid = new Long(id_Separator.nextToken());
                count++;
                // The ids are ORed into one condition; an empty list leaves cr null.
                if(cr == null){
                    cr = new Criteria(new Column("CrmSalesEntity","SEID"),seid,0);
                }else{
                    cr = cr.or(new Criteria(new Column("CrmSalesEntity","SEID"),seid,0));
                }   
            }
            SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
            sq.addSelectColumn(new Column(null,"*"));
            sq.setCriteria(cr);
            DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            List attachmentIds = new ArrayList();
            List seAttachmentIds = new ArrayList();
            if(!dobj.isEmpty()) {
                for(Iterator iterator=dobj.getRows("CrmSalesEntity");iterator.hasNext(); ) {
                    Row row = (Row) iterator.next();
                    Long seId = (Long)row.get("SEID");
                    String seType = (String)row.get("SETYPE");
                    if(seType.equals("Attachments")) {
                        attachmentIds.add(seId);
                    }
                    else {
                        seAttachmentIds.add(seId);
                    }
                    // Each row is removed from dobj through its iterator once its id and type have
                    // been taken, before dobj is passed to update below.
                    iterator.remove();
                }
                // Files are deleted before the rows are written, so a failure in the file step
                // throws before any row change is written.
                if(attachmentIds.size()>0) {
                    CommonDBService.deleteListOfStores(attachmentIds);
                }
                if(seAttachmentIds.size()>0) {
                    CommonDBService.deleteSeIdStores(seAttachmentIds);
                }   
            PersistenceCacheUtil.getNonCachePersistenceHandle().update(dobj);
            }
        }
    
        
       /**
        * Soft-deletes or restores sales entities. Each row gets VERSION plus one, a new
        * MODIFIEDTIME, and PRESENCE false for "delete" or true for any other action. Deleting
        * accounts first clears PARENTACCOUNTID on their child accounts.
        */
       public static void moveToRecycleBin(String module,String list_of_ids,String action)throws Exception{            
            if(module != null && module.equals("Accounts") && action.equals("delete")){
                CommonDBService.removeParentAssn(list_of_ids);
            }
            SelectQuery sequery = new SelectQueryImpl(new Table("CrmSalesEntity"));
            sequery.addSelectColumn(new Column(null, "*"));
            Long seid = null;
            int count = 0;
            Criteria cr =null;
            StringTokenizer id_Separator = new StringTokenizer(list_of_ids,";");
            while(id_Separator.hasMoreTokens()) {
                seid = new Long(id_Separator.nextToken());
                count++;
                if(count == 1){
                    cr = new Criteria(new Column("CrmSalesEntity","SEID"),seid,0);
                }else{
                    cr = cr.or(new Criteria(new Column("CrmSalesEntity","SEID"),seid,0));
                }          
            }            
            // With no ids there is nothing to change.
            if(cr == null)
                return;
            sequery.setCriteria(cr);
            DataObject SalesEntityDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sequery);
            Iterator rowIterator = SalesEntityDO.getRows("CrmSalesEntity");
            Row seRow = null;
            while(rowIterator.hasNext()) {
                seRow = (Row)rowIterator.next();
                // VERSION is unboxed here, so every row must have one.
                seRow.set("VERSION",new Long (((Long)seRow.get("VERSION")).longValue()+1));
                seRow.set("MODIFIEDTIME",new java.sql.Timestamp(System.currentTimeMillis()));	
                if(action.equals("delete"))
                    seRow.set("PRESENCE",new Boolean(false));
                else
                     seRow.set("PRESENCE",new Boolean(true));
                SalesEntityDO.updateRow(seRow);
            }		
                PersistenceCacheUtil.getNonCachePersistenceHandle().update(SalesEntityDO);
            // Runs after the update because dumpRecycleBinTable records the new MODIFIEDTIME as
            // the deletion time. Any action other than "delete" removes the matching recycle bin
            // rows instead.
            if(action.equals("delete"))
                CommonDBService.dumpRecycleBinTable(list_of_ids);
            else
                CommonDBService.deleteRBTable(list_of_ids);
        }
        
        /**
         * Maps a module to the link tables whose rows belong with it, each with a {related id
         * column, parent id column} pair for getListOfIds. Products also include their price-book
         * link. Modules not listed get an empty table.
         */
        private static Hashtable getRelatedList(String    module)
        {
            Hashtable relatedList = new Hashtable();
            if(module.equals("Accounts"))
            {                   
                relatedList.put("CrmSalesEntityNotes", related_notes);                    
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);                    
            }
            else if(module.equals("Leads"))
            {
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);
            }
            else if(module.equals("Contacts"))
            {
                relatedList.put("CrmSalesEntityNotes", related_notes);
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);
            }
            else if(module.equals("Potentials"))
            {
                relatedList.put("CrmSalesEntityNotes", related_notes);
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);
                relatedList.put("CrmPotCompetitorRel", related_competitor);
            }
            else if(module.equals("Campaigns"))
            {
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);
            }
            else if(module.equals("Products"))
            {
                relatedList.put("CrmSeAttachmentsRel", related_attachments);
                relatedList.put("CrmSeActivityRel", related_activities);                  
                relatedList.put("CrmPrdPriceBkRel",new String[] {"BOOKID","PRODUCTID"} );                    
            }
            else if(module.equals("Notes"))
            {
                relatedList.put("CrmSalesEntityNotes", related_notes);
            }
            else if(module.equals("Attachments"))
            {
                relatedList.put("CrmSeAttachmentsRel", related_attachments);                    
            }
            else if(module.equals("Competitors"))
            {
                relatedList.put("CrmPotCompetitorRel", related_competitor);
            }
            else if(module.equals("Activities"))
            {
                relatedList.put("CrmSeActivityRel", related_activities);
            }
            return relatedList;    
        }
        
        /**
         * Ordered map from a column array to its table, used by getRecycleBinList to add one join
         * and its columns per entry. The built-in entity tables come first, then the custom
         * modules shown in the menu, then notes, competitors, activities, attachments, the sales
         * entity and the user. A metadata error is printed and the rest of the map is still built.
         */
        public static LinkedHashMap getRBRelatedList()
        { 
            LinkedHashMap relatedList = new LinkedHashMap();
            relatedList.put(leads, "CrmLeadDetails");
            relatedList.put(contacts, "CrmContactDetails");
            relatedList.put(accounts, "CrmAccount");
            relatedList.put(potentials, "CrmPotential");
            relatedList.put(campaigns, "CrmCampaign");  
            try {
            DataObject moduleInfo = getModuleInfo();
            for(Iterator moduleRows =moduleInfo.getRows("CrmModules");moduleRows.hasNext();)
            {
                Row moduleRow = (Row)moduleRows.next();
               //The module for which the menu is not there 
                if(moduleRow.get("SHOWMENU").equals(Boolean.FALSE))
                {
                  continue;
                }
                String baseTable = (String) moduleRow.get("BASETABLE");
                String displayColumn = (String) moduleRow.get("DISPLAYCOLUMN");
                String pkColumn = getPKColumn(baseTable);
                relatedList.put(new String[] {pkColumn, displayColumn}, baseTable);
            }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            relatedList.put(notes, "CrmNotes");
            relatedList.put(competitor, "CrmCompetitor");
            relatedList.put(activities, "CrmActivity");
            relatedList.put(attachments, "CrmAttachments"); 
            relatedList.put(salesentity1, "CrmSalesEntity");
            relatedList.put(aaauser, "AaaUser");
            relatedList.put(salesentity2, "CrmSalesEntity");
            return relatedList;
        }
        
        /**
         * Returns the given ids plus the ids of entities tied to them through the module's link
         * tables, as ";"-separated text. For accounts it also adds their contacts and potentials
         * and the entities tied to those. Because of the PRESENCE test in getListOfIds, "delete"
         * only collects present entities and "restore" only deleted ones.
         */
        public static String moveEntToRecycleBin(String module,String list_of_entity_ids,String action)throws Exception
        {
            Hashtable relatedList = new Hashtable();
            String list_of_contact_ids = list_of_entity_ids;
            String list_of_potential_ids =list_of_entity_ids;   
            relatedList = getRelatedList(module);
            list_of_entity_ids = getRelatedIds(relatedList, list_of_entity_ids,action);            
            if(module.equals("Accounts"))
            {                
                relatedList = getRelatedList("Contacts");
                // With match_id_alone true, the result holds only the contact ids found for these
                // accounts, not the account ids.
                list_of_contact_ids = getListOfIds("CrmContactDetails",related_contacts,list_of_contact_ids,true,action);
                if(list_of_contact_ids.length() != 0)
                {
                    list_of_contact_ids  = getRelatedIds(relatedList,list_of_contact_ids,action);        
                }
                relatedList = getRelatedList("Potentials");
                list_of_potential_ids = getListOfIds("CrmPotential",related_potentials,list_of_potential_ids,true,action);
                if(list_of_potential_ids.length() != 0)
                {    
                    list_of_potential_ids = getRelatedIds(relatedList,list_of_potential_ids,action);
                }             
                // getRelatedIds ends each non-empty list with ";", so plain concatenation keeps
                // the separators; an empty contact or potential list adds nothing.
                list_of_entity_ids += list_of_contact_ids + list_of_potential_ids;    
            }  
            return list_of_entity_ids;
        }        
        /**
         * Runs getListOfIds once per link table, passing each call the list grown by the one
         * before, so ids found in one table are also searched in the next. Hashtable order decides
         * which table goes first. For example, ids "5" with a note 9 linked to 5 give "9;5", and
         * then ";" is appended to make "9;5;".
         */
        private static String getRelatedIds(Hashtable relatedList,String list_of_ids,String action)throws Exception
        {
            Enumeration listeenum = relatedList.keys();
            String table = null;
            String [] column = null;
            while(listeenum.hasMoreElements())
            {
                table = (String)listeenum.nextElement();
                column = (String [])relatedList.get(table);            
                list_of_ids = getListOfIds(table,column,list_of_ids,false,action);
            }
            // An empty list gets no ";", since lastIndexOf gives -1, which equals length minus
            // one.
            if(list_of_ids != null && (list_of_ids.lastIndexOf(";") != list_of_ids.length()-1))
                list_of_ids += ";";
            return list_of_ids;
        }
        /**
         * Finds rows of table whose column[1] equals one of the given ids. For each row it keeps
         * column[0]'s id if that sales entity exists with the PRESENCE the action asks for: true
         * for "delete", false for "restore", and no test otherwise. Kept ids are put in front of
         * the list, and one sales entity query runs per row found.
         */
        private static String getListOfIds(String table,String[] column,String list_of_ids,boolean match_id_alone,String action)throws Exception
        {            
            StringTokenizer stkz = new StringTokenizer(list_of_ids,";");
            Criteria criteria = null;
            String tempid = null;
            while(stkz.hasMoreTokens())
            {
                tempid = stkz.nextToken();
                if(criteria == null)
                {
                    criteria = new Criteria(new Column(table,column[1]),tempid,0);
                }
                else
                {
                    criteria = criteria.or(new Criteria(new Column(table,column[1]),tempid,0));
                }
            }
            SelectQuery query = new SelectQueryImpl(new Table(table));
            query.addSelectColumn(new Column(null,"*"));
            query.setCriteria(criteria);
            DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(query);            
            Iterator iterator = dobj.getRows(table);
            // match_id_alone drops the input ids, so only the found ids come back.
            if(match_id_alone)
                list_of_ids = "";
            while(iterator.hasNext())
            {
                Row row = (Row)iterator.next();   
                {
                    SelectQuery se_query = new SelectQueryImpl(new Table("CrmSalesEntity"));
                    Criteria se_cr = new Criteria(new Column("CrmSalesEntity","SEID"),row.get(column[0]),0);
                    if(action.equals("delete"))
                        se_cr = se_cr.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0));
                    else if(action.equals("restore"))
                        se_cr = se_cr.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(false),0));
                    se_query.setCriteria(se_cr);
                    se_query.addSelectColumn(new Column(null,"*"));
                    DataObject se_obj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(se_query);
                    if(!se_obj.isEmpty())
                        list_of_ids = ((Long)row.get((column[0]))).toString() + ";" + list_of_ids; 
                }
            }   
        return list_of_ids;   
    }
    
    

	
	/**
	 * Builds the query that dumpRecycleBinTable runs, without running it. CrmSalesEntity is joined
	 * on SEID to each table from getRBRelatedList and to AaaUser on MODIFIEDBY, with each table's
	 * listed columns selected. The ids become ORed SEID conditions.
	 */
	public static SelectQuery getRecycleBinList(String list_of_ids){
		String[] column_list = null;
		LinkedHashMap recyclebin_hash = getRBRelatedList();  
		Iterator iter = recyclebin_hash.keySet().iterator();
		String table_name = null;
		Join join = null;
		SelectQuery squery = new SelectQueryImpl(new Table("CrmSalesEntity"));
		while( iter.hasNext()) {
			column_list = (String[]) iter.next();
			table_name = (String)recyclebin_hash.get(column_list);
			if(table_name.equals("AaaUser")){
				join = new Join("CrmSalesEntity" , table_name, new String[] {"MODIFIEDBY"}, new String[] {column_list[0]}, 1);
				squery.addJoin(join);
			}
			else if(!table_name.equals("CrmSalesEntity")){
				join = new Join("CrmSalesEntity" , table_name, new String[] {"SEID"}, new String[] {column_list[0]}, 1);
				squery.addJoin(join);
			}
			for(int i=0;i<column_list.length;i++){
				// The LASTNAME columns of leads and contacts get aliases so the two same-named
				// columns can be told apart.
				if(table_name.equals("CrmLeadDetails") && column_list[i].equals("LASTNAME")){
					squery.addSelectColumn(new Column(table_name, column_list[i],"Lead Name"));
			    }
				else if(table_name.equals("CrmContactDetails") && column_list[i].equals("LASTNAME")){
					squery.addSelectColumn(new Column(table_name, column_list[i], "Contact Name"));
				}
				else
				 squery.addSelectColumn(new Column(table_name, column_list[i]));
			}
		}
		squery.addSelectColumn(new Column("CrmSalesEntity", "MODIFIEDBY"));
		StringTokenizer stk = new StringTokenizer(list_of_ids,";");
		Criteria cr = null;
		while(stk.hasMoreTokens()){
			if(cr != null)
			 cr = cr.or(new Criteria(new Column("CrmSalesEntity","SEID"), stk.nextToken(), 0));
			else
			 cr = new Criteria(new Column("CrmSalesEntity","SEID"), stk.nextToken(), 0);
		}
		squery.setCriteria(cr);
		return squery;	
	}
	
	/**
	 * Takes "id$Module" tokens separated by ";" and groups the ids by module. Each group is
	 * expanded with related ids through moveEntToRecycleBin for the built-in modules and for
	 * modules whose MOVETORECYCLE is set; other groups pass through unchanged. A token without "$"
	 * throws from substring.
	 */
	public static String restoreDeleted(String idlist,String action) throws Exception{
		Hashtable module_id = new Hashtable();
		Hashtable id_module = new Hashtable();
		//Strings are in the form  id$entity :33;20$Contacts			
		StringTokenizer stk = new StringTokenizer(idlist,";");	
        String id=null;
		String module=null;
		while(stk.hasMoreTokens()){
			id = stk.nextToken();
			module = id.substring(id.indexOf("$")+1);
			id = id.substring(0,id.indexOf("$"));
			// Keyed by id, so an id given twice keeps only the last module named for it.
			id_module.put(id, module);
		}
		Enumeration en = id_module.keys();
		String key=null;
		while(en.hasMoreElements()){
			key = (String)en.nextElement();
			module = (String)id_module.get(key);
			// Ids of one module are joined with ";", so "33$Contacts;20$Contacts" gives Contacts
			// mapped to "20;33" or "33;20", depending on Hashtable order.
			if(module_id.containsKey(module))
			 key = key + ";" + (String)module_id.get(module);
			module_id.put(module, key);
		}
		en = module_id.keys();		
		String value = "";
		String list_of_ids = "";
		while(en.hasMoreElements()){
			module = (String)en.nextElement();
			value = (String)module_id.get(module);
			// Groups are joined with ";". Groups from moveEntToRecycleBin already end in ";",
			// which can leave empty parts, and StringTokenizer skips those where the text is split
			// later.
			if(module.equals("Leads") || module.equals("Contacts") || module.equals("Potentials") || module.equals("Accounts") || module.equals("Campaigns") || canMoveToRecyle(module))
			{
				if(list_of_ids.length()==0){
					list_of_ids = moveEntToRecycleBin(module,value,action);
				}
				else{
					list_of_ids += ";"+ moveEntToRecycleBin(module,value,action);
				}
			}
			else
			{
				if(list_of_ids.length()==0){
					list_of_ids = value;
				}
				else{
					list_of_ids += ";"+ value;
				}
			}
		}
		return list_of_ids;
	}	

	/**
	 * Writes one CrmRecycleBin row for each deleted entity the getRecycleBinList query finds, with
	 * its type, deletion time, id, display name and the user who last modified it. Each element of
	 * getDataObjects is handled as one entity's rows.
	 */
	private static void dumpRecycleBinTable(String list_of_ids) throws Exception{
		Hashtable module_ids = new Hashtable();
		SelectQuery sq = getRecycleBinList(list_of_ids);
		DataObject list_dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		String seid = null;
		DataObject moduleInfo = null;
		DataObject recyclebin_dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		List dataObjects = ((WritableDataObject)list_dobject).getDataObjects();
		moduleInfo = getModuleInfo();
		for (int i = 0; i < dataObjects.size(); i++) {
			DataObject subdata = (DataObject) dataObjects.get(i);
			boolean flag=true;
			Row salesentity_row = subdata.getFirstRow("CrmSalesEntity");
			Row recyclebin_row = new Row("CrmRecycleBin");
			recyclebin_row.set("TYPE",salesentity_row.get("SETYPE"));
			// DELETEDTIME is MODIFIEDTIME in milliseconds, which moveToRecycleBin has just set.
			recyclebin_row.set("DELETEDTIME",new Long(((Timestamp)salesentity_row.get("MODIFIEDTIME")).getTime()));
			// Built-in tables are tested in a fixed order and the first one present supplies the
			// id and name. Leads and contacts show "First Last", or only the last name when the
			// first name is null.
			if(subdata.containsTable("CrmLeadDetails")){
				Row leadRow = subdata.getFirstRow("CrmLeadDetails");
				recyclebin_row.set("SEID",leadRow.get("LEADID"));
				String firstname = (String)leadRow.get("FIRSTNAME");
				String lastname = (String)leadRow.get("LASTNAME");
				String leadname = "";
				if(firstname != null)
					leadname =  firstname + " " + lastname;
				else
					leadname = lastname;
				recyclebin_row.set("DISPLAYNAME",leadname);	
			}	
			else if(subdata.containsTable("CrmAccount")){
				Row accountRow = subdata.getFirstRow("CrmAccount");
				recyclebin_row.set("SEID",accountRow.get("ACCOUNTID"));
				recyclebin_row.set("DISPLAYNAME",accountRow.get("ACCOUNTNAME"));
			}	
			else if(subdata.containsTable("CrmContactDetails")){
				Row contactRow = subdata.getFirstRow("CrmContactDetails");
				recyclebin_row.set("SEID", contactRow.get("CONTACTID"));
				String firstname = (String)contactRow.get("FIRSTNAME");
				String lastname = (String)contactRow.get("LASTNAME");
				String contactname = "";
				if(firstname != null)
					contactname =  firstname + " " + lastname;
				else
					contactname = lastname;
				recyclebin_row.set("DISPLAYNAME",contactname);
			}	
			else if(subdata.containsTable("CrmPotential")){
				Row potentialRow = subdata.getFirstRow("CrmPotential");
				recyclebin_row.set("SEID",potentialRow.get("POTENTIALID"));
				recyclebin_row.set("DISPLAYNAME", potentialRow.get("POTENTIALNAME"));
			}	
			else if(subdata.containsTable("CrmCampaign")){
				Row campaignRow = subdata.getFirstRow("CrmCampaign");
				recyclebin_row.set("SEID", campaignRow.get("CAMPAIGNID"));
				recyclebin_row.set("DISPLAYNAME", campaignRow.get("CAMPAIGNNAME"));
			}	
			else if(subdata.containsTable("CrmNotes")){
				Row notesRow = subdata.getFirstRow("CrmNotes");
				recyclebin_row.set("SEID", notesRow.get("NOTESID"));
				recyclebin_row.set("DISPLAYNAME", notesRow.get("TITLE"));
			}	
			else if(subdata.containsTable("CrmAttachments")){
				Row attachmentsRow = subdata.getFirstRow("CrmAttachments");
				recyclebin_row.set("SEID", attachmentsRow.get("ATTACHMENTSID"));
				recyclebin_row.set("DISPLAYNAME", attachmentsRow.get("NAME"));
			}	
			else if(subdata.containsTable("CrmCompetitor")){
				Row competitorRow = subdata.getFirstRow("CrmCompetitor");
				recyclebin_row.set("SEID", competitorRow.get("COMPETITORID"));
				recyclebin_row.set("DISPLAYNAME", competitorRow.get("COMPETITORNAME"));	
			}
			else if(subdata.containsTable("CrmActivity")){
				Row activityRow = subdata.getFirstRow("CrmActivity");
				recyclebin_row.set("SEID", activityRow.get("ACTIVITYID"));
				recyclebin_row.set("DISPLAYNAME", activityRow.get("SUBJECT"));	
			}	
			else{
				// For any other entity each module base table is checked. When several are present
				// the last one wins; when none is, flag stays false and no row is written for the
				// entity.
				flag=false;
				Iterator moduleRows = moduleInfo.getRows("CrmModules");	
				while(moduleRows.hasNext()){
					Row moduleRow  = (Row)moduleRows.next();
					String baseTable = (String)moduleRow.get("BASETABLE");
					String displayColumn = (String)moduleRow.get("DISPLAYCOLUMN");
					String pkColumn = getPKColumn(baseTable);
					if(subdata.containsTable(baseTable))
					{
						flag=true;
					    Row instance = subdata.getFirstRow(baseTable);
					    recyclebin_row.set("SEID", instance.get(pkColumn));
				        recyclebin_row.set("DISPLAYNAME", instance.get(displayColumn));
					}
				}
			}
			if(flag){
				// DELETEDBY comes from the AaaUser row joined on MODIFIEDBY.
				Row aaauser_row = subdata.getFirstRow("AaaUser");
				recyclebin_row.set("DELETEDBY", aaauser_row.get("USER_ID"));
				recyclebin_dataobject.addRow(recyclebin_row);
			}
		}
		// All rows collected in the loop are added in one call.
		PersistenceCacheUtil.getNonCachePersistenceHandle().add(recyclebin_dataobject);

	}

	/**
	 * Deletes recycle bin rows whose SEID is in the ";"-separated list; an empty list deletes
	 * nothing.
	 */
	private static void deleteRBTable(String idlist) throws Exception{
		//Strings are in the form  SEID
		StringTokenizer stk = new StringTokenizer(idlist,";");	
		Criteria cr = null;
	
		while(stk.hasMoreTokens()){
		   if(cr==null)
			 cr = new Criteria(new Column("CrmRecycleBin", "SEID"), stk.nextToken(),0);	
		   else
    		 cr = cr.or(new Criteria(new Column("CrmRecycleBin", "SEID"), stk.nextToken(),0));
		}
		if(cr!=null) PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);
	}


	/**
	 * Finds which letters A to Z begin at least one name among the entities matched by
	 * alphadetails. Every letter starts as "false" and becomes "true" when its group has rows.
	 * Only the joins and criteria of alphadetails are copied; the count query is turned into SQL
	 * and edited as text.
	 */
	public static LinkedHashMap getAlphabeticalHash(SelectQuery alphadetails, String table, String[] column) throws Exception{

		String[] alphabets = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
		LinkedHashMap alpha_hash = new LinkedHashMap();
		
		for(int i=0;i<alphabets.length;i++) 
			alpha_hash.put(alphabets[i],"false");

		// The name column is written with backtick quotes for the SQL text; custom modules use
		// their DISPLAYCOLUMN.
		String nameCol = null;
		if(table.equals("CrmLeadDetails"))	{
			nameCol = "`CrmLeadDetails`.`FULLNAME`";
		}
		else if(table.equals("CrmContactDetails")) {
			nameCol = "`CrmContactDetails`.`FULLNAME`";
		}
		else if(table.equals("CrmAccount")) {
			nameCol = "`CrmAccount`.`ACCOUNTNAME`";
		}	
		else if(table.equals("CrmPotential")) {
			nameCol = "`CrmPotential`.`POTENTIALNAME`";
			}	
		else if(table.equals("CrmCampaign")) {
			nameCol = "`CrmCampaign`.`CAMPAIGNNAME`";
		}
		else if(table.equals("CrmActivity")) {
				nameCol = "`CrmActivity`.`SUBJECT`";
			}
		else{
			try {
				DataObject moduleInfo = CommonDBService.getModuleInfo();
				nameCol = "`" + table + "`.`"+ CommonDBService.getDisplayName(moduleInfo,table) + "`";
			}
			catch (Exception e) {
				e.printStackTrace();
			}	
		}		
	
		
		SelectQuery qry = new SelectQueryImpl(new Table("CrmSalesEntity"));
		List joins = alphadetails.getJoins();
		for (int i=0; i<joins.size(); i++) {
			qry.addJoin((Join)joins.get(i));
		}
		qry.setCriteria(alphadetails.getCriteria());
		Column selCol = new Column (null, "*");
		qry.addSelectColumn(selCol.count());
		
		String qryStr = RelationalAPI.getInstance().getSelectSQL(qry);
		// The generated SQL is edited as text: a first-character column goes in front of the count
		// and the rows are grouped by it, so names "Acme" and "apex" both fall under A. Every
		// SELECT in the text gets this insert.
		qryStr = qryStr.replaceAll("SELECT","SELECT substring("+nameCol+", 1,1 ) as firstchar, ");
		qryStr = qryStr +" group by firstchar";
		qryStr = convertSQLToPostGresSpecific(qryStr);
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(qryStr);
			while(rs.next()) {
				String firstChar = rs.getString(1);
				long count = rs.getLong(2);
				// rows whose name is null form a group with a null first character
				if(firstChar != null && alpha_hash.get(firstChar.toUpperCase())!= null ) {
					// Characters that are not letters A to Z, such as digits, are not keys in the
					// map and are skipped.
					alpha_hash.put(firstChar.toUpperCase(),"true");
				}
			}
		}
		finally {
			// The result set, statement and connection are closed in that order, even after a
			// failed query.
			if( rs != null ) {
				rs.close();
			}
			if( stmt != null ) {
				stmt.close();
			}
			if(con != null){
				con.close();
			}
		}
		return  alpha_hash;
	}
	
	/**
	 * When the configured DBName is "postgres" in any case, every backtick becomes a double quote,
	 * so `CrmAccount`.`ACCOUNTNAME` turns into "CrmAccount"."ACCOUNTNAME". Other databases get the
	 * text unchanged.
	 */
	public static String convertSQLToPostGresSpecific(String sqlString) throws Exception{
		if(PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("postgres")) {
			return sqlString.replaceAll("`", "\"");
		}
		return sqlString;
	}
	
	
	
	/**
	 * Makes the module's "ALLVIEWS" system view the user's default by adding a CrmDefaultCV row;
	 * when no such view exists, nothing is added. There is no test for an existing default here,
	 * so populateModules checks before calling.
	 */
	public static void setDefaultCVName (String module, Long userid) throws Exception {
		
		DataObject default_cv_object = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		Long cvid= null;
		SelectQuery squery = new SelectQueryImpl(new Table("CrmCustomView"));
		squery.addSelectColumn( new Column (null, "*") );
		Criteria cr = new Criteria(new Column("CrmCustomView","SYSTEMCVNAME"),"ALLVIEWS", 0, false);
		cr=  cr.and(new Criteria(new Column("CrmCustomView","CVMODULE"),module, 0, false));
		squery.setCriteria(cr);
		DataObject qobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(squery);
		
		if( qobject.containsTable( "CrmCustomView" ) ) {
				Row rowUpdate = qobject.getFirstRow( "CrmCustomView" );
				cvid = (Long)rowUpdate.get("CVID");
				Row defaultRow = new Row("CrmDefaultCV");
				defaultRow.set("CVID",cvid);
				defaultRow.set("MODULE",module);
				defaultRow.set("USERID",userid);
				default_cv_object.addRow(defaultRow);
				PersistenceCacheUtil.getNonCachePersistenceHandle().add(default_cv_object);
			}
	}
	
	
	/**
	 * True when this view is the user's default for the module, found through the join to
	 * CrmDefaultCV.
	 */
	public static boolean getCVStatus(Long cvid, String module, Long userid) throws Exception{
		boolean default_cv_status = false;
		SelectQuery squery = new SelectQueryImpl(new Table("CrmCustomView"));
		squery.addJoin(new Join(new Table("CrmCustomView"), new Table("CrmDefaultCV"), new String[] {"CVID"} , new String[] {"CVID"}, 2));
		squery.addSelectColumn( new Column (null, "*") );
		Criteria cr = new Criteria(new Column("CrmCustomView","CVID"),cvid, 0);
		cr=  cr.and(new Criteria(new Column("CrmDefaultCV","MODULE"),module, 0, false));
		cr=  cr.and(new Criteria(new Column("CrmDefaultCV","USERID"),userid, 0));
		squery.setCriteria(cr);
		DataObject qobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(squery);
		if( qobject.containsTable( "CrmDefaultCV" ) ) {
			default_cv_status = true;
		}
		return default_cv_status;
	}
	
	
	/**
	 * The module's "ALLVIEWS" system view, the same for every user.
	 */
	public static DataObject getDefaultCVObject(String module) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmCustomView"));
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cr = new Criteria(new Column("CrmCustomView","CVMODULE"),module,0,false);
		cr= cr.and(new Criteria(new Column("CrmCustomView","SYSTEMCVNAME"),"ALLVIEWS",0,false));
		sq.setCriteria(cr);
		DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		return dobject;
	}
	
	/**
	 * The user's default view for the module, joined so that both the CrmCustomView and the
	 * CrmDefaultCV rows are present.
	 */
	public static DataObject getDefaultCVObject(String module, Long userid) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmCustomView"));
		sq.addJoin(new Join(new Table("CrmCustomView"), new Table("CrmDefaultCV"), new String[] {"CVID"} , new String[] {"CVID"}, 2));
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cr = new Criteria(new Column("CrmDefaultCV","MODULE"),module,0,false);
		cr = cr.and(new Criteria(new Column("CrmDefaultCV","USERID"),userid,0));
		sq.setCriteria(cr);
		DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		return dobject;
	}

	/**
	 * CVID of the user's default view, or null when the user has none for the module.
	 */
	public static Long getDefaultCVID(String module, Long userid) throws Exception {
		Long cvid = null;
		DataObject dobject = getDefaultCVObject(module, userid);
		if (!dobject.isEmpty()) {
			Row cvRow = dobject.getFirstRow("CrmCustomView");
			cvid = (Long)cvRow.get("CVID");
		}
		return cvid;
	}
	
	/**
	 * CVID of the module's ALLVIEWS view, or null when it has none.
	 */
	public static Long getDefaultCVID(String module) throws Exception {
		Long cvid = null;
		DataObject dobject = getDefaultCVObject(module);
		if (!dobject.isEmpty()) {
			Row cvRow = dobject.getFirstRow("CrmCustomView");
			cvid = (Long)cvRow.get("CVID");
		}
		return cvid;
	}
	
	/**
	 * DISPLAYNAME of the user's default view, or null when there is none.
	 */
	public static String getDefaultCVName(String module, Long userid) throws Exception {
		DataObject dobject = getDefaultCVObject(module, userid);
		String display_cust_view_name = null;
		if (!dobject.isEmpty()) {
			Row cvRow = dobject.getFirstRow("CrmCustomView");
			display_cust_view_name = (String)cvRow.get("DISPLAYNAME");
		}
		return display_cust_view_name;
	}
	
	/**
	 * RANGE_VALUE from the user's default view row, or null when there is no row or the column is
	 * empty.
	 */
	public static Integer getDefaultRangeValue(String module, Long userid) throws Exception {
		Integer rangeValue = null; 
		SelectQuery sq = new SelectQueryImpl(new Table("CrmDefaultCV"));
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cr = new Criteria(new Column("CrmDefaultCV","MODULE"),module,0,false);
		cr = cr.and(new Criteria(new Column("CrmDefaultCV","USERID"),userid,0));
		sq.setCriteria(cr);
		DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		if(!dobject.isEmpty())
		{
			Row rangeRow = dobject.getFirstRow("CrmDefaultCV");
			rangeValue = (Integer)rangeRow.get("RANGE_VALUE");
		}
		return rangeValue;

	}

	/**
	 * Removes every default view row of the user for the module.
	 */
	public static void deleteDefaultCVName(String module,Long userid) throws Exception{
		Criteria cr = new Criteria(new Column("CrmDefaultCV","MODULE"),module, 0, false);
		cr = cr.and(new Criteria(new Column("CrmDefaultCV","USERID"),userid, 0));
		PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);		
	}
	
	
	/**
	 * Converts text to the Java type for a column type name. Whole-number types go through Double,
	 * so "12.7" gives 12 for BIGINT and INTEGER. DATE uses the short date style of the user's
	 * locale. Other types keep text, but numeric text is normalized: "42.0" and "042" both become
	 * "42", while "abc" stays as it is.
	 */
	public static Object convertIntoType(String val, String dataType ) throws Exception {
		if(dataType.equals("BIGINT")) {
			return new Long( ((Double.valueOf(val)).longValue()));
		}
		else if(dataType.equals("INTEGER")) {
			return new Integer( (Double.valueOf(val)).intValue() );
		}
		else if(dataType.equals("FLOAT")) {
			return Float.valueOf(val);
		}
		else if(dataType.equals("BOOLEAN")) {
			return Boolean.valueOf(val);
		}
		else if(dataType.equals("DOUBLE")) {
			return Double.valueOf(val);
		}
		else if(dataType.equals("DATE")) {
			Date dt = DateFormat.getDateInstance(DateFormat.SHORT, AuthUtil.getUserCredential().getUserLocale()).parse(val);
			return new java.sql.Date(dt.getTime());
		}		
		else {
			try{
				val = (Double.valueOf(val).longValue()) + "";
			}catch(Exception e){}
			return val ;
		}
		
	}
	
	/**
	 * Draws the next id from the CrmUVTable.UNIQUEID sequence inside its own transaction. When the
	 * generator is missing it is first initialized from the table's metadata. Any failure rolls
	 * back and is rethrown wrapped in a plain Exception.
	 */
	public static Long getUniqueId() throws Exception{
		try {
			PersistenceCacheUtil.getTransactionManager().begin();
			SequenceGenerator seqGen = SequenceGeneratorRepository.get("CrmUVTable.UNIQUEID");
			if(seqGen == null){
				SequenceGeneratorRepository.initGeneratorValues(MetaDataUtil.getTableDefinitionByName("CrmUVTable"));
				seqGen = SequenceGeneratorRepository.get("CrmUVTable.UNIQUEID");
			}		
			Long id = (Long)seqGen.nextValue();
			PersistenceCacheUtil.getTransactionManager().commit();
			return id;
		}
		catch (Exception e) {
			PersistenceCacheUtil.getTransactionManager().rollback();
			throw new Exception (e);
		}	
	}   

       
	/**
	 * Builds three comma-separated strings for field validation of a module: quoted property
	 * names, quoted labels and quoted type notations, in FIELDSEQUENCE order. Read-only fields,
	 * the "Product Details" field and optional text fields (notation "V~O") are left out. A slot
	 * stays null when no field qualifies.
	 */
	public static String[] getValidationParameters(String module) throws Exception
	{
			String[] validationParameter = new String[3] ;
			Long roleId = null;
			
			roleId = getCurrentRoleId();
			//exclude the read only typed fields from 
			// the validation tag.

			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addJoin(new Join("CrmField","CrmTab",new String[]{"TABID"},new String[]{"TABID"},2));
			sq.addSelectColumn(new Column(null,"*"));
			sq.addSortColumn(new SortColumn("CrmField","FIELDSEQUENCE", true));
			Criteria cr = new Criteria(new Column("CrmTab","NAME"),module,0);
			cr  = cr.and(new Criteria(new Column("CrmField","READONLYTYPE"),new Boolean(false),0));
			cr  = cr.and(new Criteria(new Column("CrmField","PRESENCE"),new Integer(0),1));
			sq.setCriteria(cr);
			DataObject dobj  = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
			if( !dobj.isEmpty() ){
				StringBuffer fieldname = new StringBuffer();
				StringBuffer fieldlabel = new StringBuffer();
				StringBuffer fielddatatype = new StringBuffer();
				Iterator ir = dobj.getRows("CrmField");

				int count = 0;
				String datatype = null;
				String startdatevalue = null;
				String startdatelabel = null;
				while(ir.hasNext()){
					Row row = (Row)ir.next();

					String value = (String)row.get("FIELDLABEL");
					int uitype = ((Integer)row.get("UITYPE")).intValue();
					long presence = ((Long)row.get("PRESENCE")).longValue();
					datatype = getDataTypeNotation(uitype,presence);
				
					// For example a mandatory text field "Last Name" adds "'property(Last Name)'",
					// "'Last Name'" and "'V~M'".
					if( (!value.equals("Product Details"))&& (datatype.indexOf("V~O") < 0))
					{
						fieldname.append("'property("+value+")',");

						fieldlabel.append("'"+value+"',");
						// The start date is remembered so that the matching end date, which must
						// come later in FIELDSEQUENCE order, gets a comparison suffix. For a
						// Campaigns End Date of UI type 24 this gives "'D~O~OTH~GE~property(Start
						// Date)~Start Date'".
						if((module.equals("Campaigns") && value.equals("Start Date") ||(module.equals("Products") && value.equals("Sales Start Date") )))
						{
							startdatevalue = "property("+value+")";
							startdatelabel = value;
						}
						if((module.equals("Campaigns") && value.equals("End Date")) && (startdatelabel!=null) ||(module.equals("Products") && value.equals("Sales End Date")) && (startdatelabel!=null))//Start Date must not be null for datecomp
						{
							fielddatatype.append("'"+datatype+"~OTH~GE~"+startdatevalue+"~"+startdatelabel+"',");
						}
						else
						{
							fielddatatype.append("'"+datatype+"',");
						}
					}										
				}
				// Cutting at the last comma removes the trailing separator.
				if(fieldname.length() != 0)
					validationParameter[0] = fieldname.toString().substring(0,fieldname.toString().lastIndexOf(","));
				if(fieldlabel.length() != 0)
					validationParameter[1] = fieldlabel.toString().substring(0,fieldlabel.toString().lastIndexOf(","));
				if(fielddatatype.length() != 0)
					validationParameter[2] = fielddatatype.toString().substring(0,fielddatatype.toString().lastIndexOf(","));
				
			}
			return validationParameter;
	}
	
	/**
	 * Type letter from the UI type, then "M" for PRESENCE 2 or "O" for anything else. So (24, 2)
	 * gives "D~M", (32, 1) gives "I~O", and an unlisted UI type gives "V~" plus the letter.
	 */
	public static String getDataTypeNotation(int uitype, long presence)
	{
		StringBuffer dataTypeNotation = new StringBuffer();
		if(uitype == 24)
			dataTypeNotation.append("D~");
		else if(uitype == 32)
			dataTypeNotation.append("I~");
		else if((uitype == 36) || (uitype == 34))
			dataTypeNotation.append("N~");
		else if(uitype == 25)
			dataTypeNotation.append("E~");
		else
			dataTypeNotation.append("V~");

		if(presence==2)
			dataTypeNotation.append("M");
		else
			dataTypeNotation.append("O");

		return dataTypeNotation.toString();
	}
	
	/**
	 * Builds a 25-letter word from the 52 ASCII letters using SecureRandom. Each step takes the
	 * absolute value of a random int, subtracts the step number when the value is larger, and uses
	 * the remainder by 52 as the letter index.
	 */
	public static String generateWord()
	{
		Random random=new SecureRandom();   
		String ran="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		String ranWord="";
		for(int count=0;count<25;count++)
		{
			int i=random.nextInt();         
			Integer val=new Integer(i);
			val=new Integer(Math.abs(val.intValue()));

			int dummy=val;
			if(dummy>count)   dummy-=count;

			dummy%=52;
			ranWord+=ran.charAt(dummy);
		}
		return ranWord;
	}
    
    /**
     * The mail.server system property, or "smtp" when it is not set.
     */
    public static String getSmtpServerName()
    {
        String smtp = System.getProperty("mail.server");
        smtp = (smtp==null)?"smtp" : smtp;

        return smtp;
    }
    
    /**
     * Returns the settings from the first CrmMailServerConfig row for type "smtp" or "pop".
     * serverName defaults to "smtp" and is replaced only by a non-empty configured name. portNo,
     * isAuthenticated, userName and password are copied as stored. Other types, no config row or
     * an error leave only the default.
     */
    public static LinkedHashMap getMailServerSetting(String type)
    {
        LinkedHashMap serverMap = new LinkedHashMap();
        serverMap.put("serverName", "smtp");
        String serverName = null;
        try{
            DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmMailServerConfig",(Criteria)null);
            if(!dobj.isEmpty())
            {
                Row row = dobj.getFirstRow("CrmMailServerConfig");
                if(type !=null && type.equals("smtp"))
                {
                    serverName = (String)row.get("SMTP_SERVERNAME");
                    if(serverName !=null && !serverName.equals(""))
                    {
                        serverMap.put("serverName", serverName);
                    }
                    serverMap.put("portNo", row.get("SMTP_PORTNO"));
                    serverMap.put("isAuthenticated", row.get("ISSMTPAUTHENTICATED"));
                    serverMap.put("userName", row.get("SMTP_USERNAME"));
                    serverMap.put("password", row.get("SMTP_PASSWORD"));
                }
                else if(type !=null && type.equals("pop"))
                {
                     serverName = (String)row.get("POP_SERVERNAME");
                     if(serverName !=null && !serverName.equals(""))
                     {
                         serverMap.put("serverName", serverName);
                     }
                     serverMap.put("portNo", row.get("POP_PORTNO"));
                     serverMap.put("isAuthenticated", row.get("ISPOPAUTHENTICATED"));
                     serverMap.put("userName", row.get("POP_USERNAME"));
                     serverMap.put("password", row.get("POP_PASSWORD"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return serverMap;
    }
    
    /**
     * Adds the hours and minutes to the given Calendar itself and returns it, so the caller's
     * object changes. Calendar carries over into days: 23:30 plus 1 hour 45 minutes gives 01:15 on
     * the next day.
     */
    public static Calendar getEndTime(Calendar cal, int hours, int mins) throws java.lang.NumberFormatException,Exception
    {
        cal.add(Calendar.HOUR, (hours));
        cal.add(Calendar.MINUTE, (mins));
        return cal;
    }
    
    /**
     * Sets hour of day and minute from "HH:mm" text such as "09:30" on the given Calendar, leaving
     * the date and seconds as they were. Text without ":" or with non-numeric parts throws.
     */
    public static Calendar getStartTime(Calendar cal, String starttime) throws java.lang.NumberFormatException, Exception
    {
        int starthrs = Integer.parseInt(starttime.substring(0,starttime.indexOf(":")));
        int startmins = Integer.parseInt(starttime.substring(starttime.indexOf(":")+1));
        cal.set(Calendar.HOUR_OF_DAY, starthrs);
        cal.set(Calendar.MINUTE, startmins);
        return cal;
    }

	/**
	 * Returns the forecast category id of a stage from CrmOpportunityStage, matched with
	 * comparison code 2. When no stage row matches, the id of the "Pipeline" category is used.
	 * Null after a printed error.
	 */
	public static Long getFcCategoryForStage(String stage)
    {
        Long fccId = null;
        try{
            SelectQuery sq = null;
            sq = new SelectQueryImpl(new Table("CrmOpportunityStage"));
            sq.addSelectColumn(new Column(null, "*"));
            Criteria cr = new Criteria(new Column("CrmOpportunityStage", "STAGE"), stage, 2);
            sq.setCriteria(cr);
                
            DataObject fccDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            if(fccDO.isEmpty()){
                sq = new SelectQueryImpl(new Table("CrmForecastCategory"));
                sq.addSelectColumn(new Column(null, "*"));
                cr = new Criteria(new Column("CrmForecastCategory", "FORECASTCATEGORY"), "Pipeline", 0);
                    sq.setCriteria(cr);
                fccDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                fccId = (Long) fccDO.getFirstValue("CrmForecastCategory", "FORECASTCATEGORYID");
            }
            else{
                Row fccRow = fccDO.getFirstRow("CrmOpportunityStage");
                fccId = (Long) fccRow.get("FORECASTCATEGORY");
            }        
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return fccId;
    }

	/**
	 * First column of the table's primary key from metadata; for a composite key the other columns
	 * are ignored. An unknown table throws with its name.
	 */
	public static String getPKColumn(String baseTable) throws Exception{
		TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(baseTable);
		if(tdef == null)
		{
			throw new Exception("table "+baseTable+" definition not found");
		}
		return (String)MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0);
	}

    /**
     * MOVETORECYCLE of the module's CrmModules row; false when the module has no such row.
     */
    public static boolean canMoveToRecyle(String module) throws Exception
    {                
        DataObject moduleInfo = 
            getModuleInfo(module);
        
        Iterator moduleRows = moduleInfo.getRows("CrmModules");
        if(moduleRows.hasNext()) {
            Row moduleRow = (Row)moduleRows.next();
            Boolean canMoveToRecyle = (Boolean)moduleRow.get("MOVETORECYCLE");
            return canMoveToRecyle.booleanValue();
        }
        return false;
    }
    
    /**
     * In-memory lookup of the CrmModules rows in moduleInfo by BASETABLE. It throws when none
     * matches, so moduleInfo must hold CrmModules, as getModuleInfo() provides.
     */
    public static String getDisplayName(DataObject moduleInfo,String tableName) throws Exception
    {        
        Criteria cr = new Criteria(new Column("CrmModules","BASETABLE"),tableName,0);
        
        Iterator rows = moduleInfo.getRows("CrmModules", cr);
        
        if(rows.hasNext()) {
            Row moduleRow = (Row)rows.next();
            return (String)moduleRow.get("DISPLAYCOLUMN");
        }
        else {
            throw new Exception("CRMMODULES entry does not exists for the base table " + tableName);
        }
    }    
    
    /**
     * Finds the module row by BASETABLE and returns the NAME of the CrmTab row related to it
     * within moduleInfo, so both tables must be loaded.
     */
    public static String getModuleName(DataObject moduleInfo,String tableName) throws Exception
    {        
        Criteria cr = new Criteria(new Column("CrmModules","BASETABLE"),tableName,0);
        
        Iterator rows = moduleInfo.getRows("CrmModules", cr);
        
        if(rows.hasNext()) {
            Row moduleRow = (Row)rows.next();
            Row crmTab = moduleInfo.getFirstRow("CrmTab",moduleRow);
            return (String)crmTab.get("NAME");
        }
        else {
            throw new Exception("CRMMODULES entry does not exists for the base table " + tableName);
        }
    }    
    
    /**
     * Reverse of getModuleName: from tab NAME to the BASETABLE of the related module row; throws
     * when the module is unknown.
     */
    public static String getBaseTable(DataObject moduleInfo,String moduleName) throws Exception
    {        
        Criteria cr = new Criteria(new Column("CrmTab","NAME"),moduleName,0);
        
        Iterator rows = moduleInfo.getRows("CrmTab", cr);
        
        if(rows.hasNext()) {
            Row tabRow = (Row)rows.next();
            Row moduleRow = moduleInfo.getFirstRow("CrmModules",tabRow);
            return (String)moduleRow.get("BASETABLE");
        }
        else {
            throw new Exception("CRMMODULES entry does not exists for the module " + moduleName);
        }
    }    
    
    /**
     * Same lookup as getBaseTable, returning the module's CFTABLE instead.
     */
    public static String getCFTable(DataObject moduleInfo,String moduleName) throws Exception
    {        
        Criteria cr = new Criteria(new Column("CrmTab","NAME"),moduleName,0);
        
        Iterator rows = moduleInfo.getRows("CrmTab", cr);
        
        if(rows.hasNext()) {
            Row tabRow = (Row)rows.next();
            Row moduleRow = moduleInfo.getFirstRow("CrmModules",tabRow);
            return (String)moduleRow.get("CFTABLE");
        }
        else {
            throw new Exception("CRMMODULES entry does not exists for the module " + moduleName);
        }
    }
    
    /**
     * Tabs with SHOWSUBMENU true whose PRESENCE compares to 0 under comparison code 1;
     * getAllSubMenuList drops the PRESENCE condition.
     */
    public static DataObject getSubMenuList() throws Exception
    {
        Criteria cr = new Criteria(new Column("CrmTab", "SHOWSUBMENU"),Boolean.TRUE,0);
        cr= cr.and(new Criteria(new Column("CrmTab", "PRESENCE"),new Long(0),1));
        
        DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new String[]{"CrmTab"}),cr);
        return moduleInfo;        
    }
    
    public static DataObject getAllSubMenuList() throws Exception
    {
        Criteria cr = new Criteria(new Column("CrmTab", "SHOWSUBMENU"),Boolean.TRUE,0);
        DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new String[]{"CrmTab"}),cr);
        return moduleInfo;        
    }
	
	/**
	 * Tabs with PRESENCE 1 and SHOWSUBMENU compared to 1, read through the cached handle rather
	 * than the non-cached one the other tab queries use.
	 */
	public static DataObject getAllModules() throws Exception
	{
		SelectQuery sq= new SelectQueryImpl(new Table("CrmTab"));
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cr = new Criteria(new Column("CrmTab","PRESENCE"),new Long(1),0);
		cr = cr.and(new Criteria(new Column("CrmTab","SHOWSUBMENU"),new Long(1),0));
       	sq.setCriteria(cr);
		DataObject obj = PersistenceCacheUtil.getCachePersistenceHandle().get(sq);
		return obj;
	}

	/**
	 * All CrmTab and CrmModules rows in one DataObject, the input that getDisplayName,
	 * getModuleName, getBaseTable and getCFTable expect.
	 */
	public static DataObject getModuleInfo() throws Exception
    {
        DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new String[]{"CrmTab","CrmModules"}),(Criteria)null);
        return moduleInfo;        
    }
    
    /**
     * One module's tab row, its module row joined on TABID and its column rows joined on MODULEID.
     * getDisplayColumns, getSearchColumns, canMoveToRecyle and getModulePKColumn read from this.
     */
    public static DataObject getModuleInfo(String module) throws Exception
	{
		Table TAB	= new Table("CrmTab");
		Table CM	= new Table("CrmModules");
		Table CMC	= new Table("CrmModuleColumns");

		String[] c1 = {"TABID"};
		String[] c2 = {"MODULEID"};

		SelectQuery sq = new SelectQueryImpl(TAB);
		sq.addSelectColumn(new Column(null,"*"));
		sq.addJoin(new Join(TAB,CM,c1,c1,2));
		sq.addJoin(new Join(CM,CMC,c2,c2,1));

		Criteria cr = new Criteria(new Column("CrmTab","NAME"),module,0);
		sq.setCriteria(cr);

		DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

		return moduleInfo;
	}
    
    /**
     * Quick-create fields of the module that the current role may access, with PRESENCE and
     * READONLYTYPE compared under comparison code 1. If getpcId returns null, the TABID condition
     * is built with null.
     */
    public static DataObject getQuickCreateFields(String module) throws Exception
    {
    	Long roleId = getCurrentRoleId();
		Long tabId = getpcId(module);  
		SelectQuery sq = new SelectQueryImpl(new Table("CrmField")); 
		sq.addJoin(new Join("CrmField","CrmRoleFieldRel",new String[]{"TABID","FIELDID"},new String[]{"TABID","FIELDID"},2));
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cr1 = new Criteria(new Column("CrmField","TABID"),tabId,0);
		Criteria cr2 = new Criteria(new Column("CrmField","ISQUICKCREATE"),Boolean.TRUE,0);
		Criteria cr3 = new Criteria(new Column("CrmField","PRESENCE"),new Long(0),1);
		Criteria cr4 = new Criteria(new Column("CrmField","READONLYTYPE"),new Long(1),1);
		cr1 = cr1.and(cr2);
		cr1 = cr1.and(cr3);
		cr1 = cr1.and(cr4);
		cr1 = cr1.and(new Criteria(new Column("CrmRoleFieldRel","ROLEID"),roleId,0));
		cr1 = cr1.and(new Criteria(new Column("CrmRoleFieldRel","ACCESS"),new Boolean(true),0));
		sq.setCriteria(cr1); 
		DataObject quickcreateObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        return quickcreateObj;
    }
    
    /**
     * The module's tab row together with all of its CrmField rows.
     */
    public static DataObject getFieldObject(String module) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
        sq.addSelectColumn(new Column(null,"*"));
        String[] joinColumns = {"TABID"};
        sq.addJoin(new Join(new Table("CrmTab"), new Table("CrmField"), joinColumns, joinColumns, 2));
        sq.setCriteria(new Criteria(new Column("CrmTab", "NAME"), module, 0));
        DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        return dobj;
    }
    
    /**
     * Returns {base table, column, label} triples for the module columns flagged ISDISPLAY, in the
     * order the rows come back; each triple uses the first base table of the module.
     */
    public static String[][] getDisplayColumns(String module) throws Exception
    {
        DataObject moduleInfo = getModuleInfo(module);
        
        String baseTable = (String)moduleInfo.getFirstValue("CrmModules", "BASETABLE");
        
        Iterator columnRows = moduleInfo.getRows("CrmModuleColumns");        
        List columns = new ArrayList();
        
        while(columnRows.hasNext()) {
            Row columnRow = (Row)columnRows.next();
            String columnName =(String) columnRow.get("COLUMNNAME");
			String colNameAlias = (String)columnRow.get("FIELDLABEL");
            if((Boolean)columnRow.get("ISDISPLAY")) {
                String[] displayColumn = {baseTable,columnName,colNameAlias};
                columns.add(displayColumn);
            }
        }
        String[][] displayColumns = new String[columns.size()][];
        displayColumns = (String[][])columns.toArray(displayColumns);
        
        return displayColumns;        
    }
    
    /**
     * Same as getDisplayColumns for ISSEARCH columns, but the column name also fills the third
     * slot.
     */
    public static String[][] getSearchColumns(String module) throws Exception
    {
        DataObject moduleInfo = getModuleInfo(module);
        
        String baseTable = (String)moduleInfo.getFirstValue("CrmModules", "BASETABLE");
        
        Iterator columnRows = moduleInfo.getRows("CrmModuleColumns");        
        List columns = new ArrayList();
        
        while(columnRows.hasNext()) {
            Row columnRow = (Row)columnRows.next();
            String columnName =(String) columnRow.get("COLUMNNAME");
            if((Boolean)columnRow.get("ISSEARCH")) {
                String[] searchColumn = {baseTable,columnName,columnName};
                columns.add(searchColumn);
            }
        }
        String[][] searchColumns = new String[columns.size()][];
        searchColumns = (String[][])columns.toArray(searchColumns);
        
        return searchColumns;        
    }
 
    /**
     * Converts a module name given in singular or plural to the label held by getModuleHashMap.
     * Singular input is made plural and looked up in the singular map; plural input is looked up
     * in the label map. For example "Lead" is read as singular, becomes "Leads" and maps to that
     * tab's singular label.
     */
    public static String getConvertedModule(String module) throws Exception
	{
		boolean isSingular = isSingular(module);
		LinkedHashMap[] moduleMap = getModuleHashMap();
		if(isSingular)
		{
			String key = getPlural(module);
			return (String)moduleMap[1].get(key);
		}
		else
		{
			return (String)moduleMap[0].get(module);
		}
	}

	/**
	 * Any word ending in "s" in any case counts as plural, and "ies" endings end in "s" too. So
	 * "Activity" is singular and "Status" is plural.
	 */
	public static boolean isSingular(String module)
	{
		if(module.toLowerCase().endsWith("s") || module.toLowerCase().endsWith("ies"))
			return false;
		else
			return true;
	}

	/**
	 * Words ending in s but not in ies are returned as they are. A final y becomes "ies"
	 * ("Activity" gives "Activities"), and anything else gets "s" ("Lead" gives "Leads").
	 */
	public static String getPlural(String module)
	{
		if(module.toLowerCase().endsWith("s") && !module.toLowerCase().endsWith("ies"))
			return module;

		if(module.toLowerCase().endsWith("y"))
			return module.substring(0,module.length()-1)+"ies";

		return module+"s";
	}

	/**
	 * Reads the multi-relation attributes between two modules in either direction, with their
	 * attribute and pseudo-column rows joined on ATTRIBUTEID.
	 */
	public static DataObject getInfo(String fromModule,String toModule) throws Exception
	{
		Criteria cr =  new Criteria(new Column("CrmMultiRelAttribute", "FROMMODULE"),fromModule,0);
		cr = cr.and(new Criteria(new Column("CrmMultiRelAttribute", "TOMODULE"),toModule,0));

		Criteria cr1 =  new Criteria(new Column("CrmMultiRelAttribute", "FROMMODULE"),toModule,0);
		cr1 = cr1.and(new Criteria(new Column("CrmMultiRelAttribute", "TOMODULE"),fromModule,0));
		
		cr = cr.or(cr1);

		Table CML			= new Table("CrmMultiRelAttribute");
		Table CA			= new Table("CrmAttributes");
		Table CPS			= new Table("CrmPsuedoColumns");

		String[] joinColumns = {"ATTRIBUTEID"};
		
		SelectQuery sq = new SelectQueryImpl(CML);
		sq.addSelectColumn(new Column(null,"*"));		
		sq.addJoin(new Join(CML, CA, joinColumns, joinColumns, 1));		
		sq.addJoin(new Join(CML, CPS, joinColumns, joinColumns, 1));
		sq.setCriteria(cr);
		
		return PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
	}

	/**
	 * First primary key column of the module's base table.
	 */
	public static String getModulePKColumn(String module) throws Exception
	{
		DataObject moduleInfo = getModuleInfo(module);
		return getPKColumn((String)moduleInfo.getFirstValue("CrmModules", "BASETABLE"));
	}

	/**
	 * Wraps header, greeting name, body and footer in a fixed HTML mail layout; the four strings
	 * are inserted as given, so any HTML in them is kept. The logo is referenced by content id
	 * loginlogo.gif, so the mail that carries this body needs an inline part with that id.
	 */
	public static String getHtmlMesg(String header,String fromName,String body,String footer)
	{
		String htmlMesg = "<html><head>"+
							 "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">"+
							 "<meta name=\"GENERATOR\" content=\"Microsoft FrontPage 4.0\">"+
							 "<meta name=\"ProgId\" content=\"FrontPage.Editor.Document\">"+
							 "<title>Zoho CRM</title>"+
							 "</head>"+
							 "<body>"+
							 "<table style=\"width: 700px;\">"+
								"<tbody>"+
								   "<tr>"+
								   "<td style=\"vertical-align: top; text-align: left; height: 200px;\"><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" color=\"#C6314D\" size=\"2\">"+
									 "<table width='700' border='0' align=\"center\" cellpadding='0' cellspacing='0' style=\"border-bottom: 4px solid #C6314D; background-color: rgb(255, 255, 255); height: 70px;\">"+
										 "<tbody>"+
										   "<tr>"+
										 "<td nowrap><h3>"+header+"</h3></td>"+
										 "<td width='179' align=\"right\"><img src=\"cid:loginlogo.gif\" border='0'></td>"+
										   "</tr>"+
										 "</tbody>"+
									 "</table><br>";
			htmlMesg +=     "<strong>" + "Dear " + fromName + ",</strong></font><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" color=\"#C6314D\" size='2'><strong><font color=\"#C6314D\"></font></strong></font><br>";
			htmlMesg +=     "<font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" size='2'>"+
							"<br>"+
							body+
							"<br>"+
							  "</font><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" size='2'>"+
							"</font><font face=\"Arial,Geneva,Helvetica,Swiss,SunSans-Regular\" size='2'>"+
							"<br><font color=\"#C6314D\"><strong>Regards,<br>"+footer+"</strong></font>"+
							  "</font></td>"+
								  "</tr>"+
								"</tbody>"+
							 "</table>"+
							 "</body></html>";
		return htmlMesg;
	}
  
    
	/**
	 * Tab NAME of the module whose PERSONALITY matches, or null.
	 */
	public static String getModuleName(String personalityName) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("CrmModules"));
		sq.addJoin(new Join(new Table("CrmModules"),new Table("CrmTab"),
				new String[]{"TABID"}, new String[]{"TABID"},Join.INNER_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		sq.setCriteria(new Criteria(new Column("CrmModules", "PERSONALITY"), personalityName, QueryConstants.EQUAL));
		DataObject doo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		if(doo.containsTable("CrmTab"))
			return (String)doo.getFirstValue("CrmTab","NAME");
		return null;
	}
    /**
     * method used for removing parent association assigned
     *  when trying to delete those accounts
     *
     *  @param list_of_acctIds list of semicolon or space separated account IDs that are to be deleted
     */    
    private static void removeParentAssn(String list_of_acctIds) {
        
        // Ids may be separated by ";" or spaces. Each account gets its own query and update, and
        // an error for one account is printed while the next one is still handled.
        StringTokenizer tokenizer = new StringTokenizer( list_of_acctIds,"; " );
        
        while( tokenizer.hasMoreTokens() ) {
            Long accountId = new Long(tokenizer.nextToken()) ;
            
            SelectQuery sq = new SelectQueryImpl( new Table("CrmAccount") );
            sq.addSelectColumn( new Column("CrmAccount", "ACCOUNTID") );
            sq.addSelectColumn( new Column("CrmAccount", "PARENTACCOUNTID") );
            Criteria cr;
            cr = new Criteria( new Column("CrmAccount","PARENTACCOUNTID"), accountId, QueryConstants.EQUAL );
            sq.setCriteria( cr );
            try {
                
                DataObject childAcctDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get( sq );
                Iterator childAcctItr;
                Row childAcctRow;
                Long childAcctId = null;
                
                // if the given account has sub accounts
                if( !childAcctDO.isEmpty() ) {
                    childAcctItr = childAcctDO.getRows("CrmAccount");
                    
                    // loop through all the sub accounts available and nullify their parent accounts
                    while( childAcctItr.hasNext() ) {
                        childAcctRow  = (Row) childAcctItr.next();
                        childAcctId   = (Long) childAcctRow.get("ACCOUNTID");
                        childAcctRow.set( "PARENTACCOUNTID", null );
                        childAcctDO.updateRow( childAcctRow );
                    }
                    
                }
                
                // update runs even when no child account was found.
                PersistenceCacheUtil.getNonCachePersistenceHandle().update( childAcctDO );
                
            } catch( Exception e ) {
                e.printStackTrace();
            }
            
            
        }
        
    }
    /**
     * USER_ID of the first user row in the organization, or null when it has none.
     */
    public static Long getUserFromOrg(Long orgId) throws Exception {

		Criteria cr = new Criteria(new Column("AaaOrgUser","ORG_ID"),orgId,QueryConstants.EQUAL);
		DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("AaaOrgUser",cr);
		if(!dobj.isEmpty()){
		    Row orgUserRow = dobj.getFirstRow("AaaOrgUser");
		    return (Long)orgUserRow.get("USER_ID");
		}
		return null;
	}
    /**
     * Role of the logged-in user, reached through login, account and authorized role; only one
     * AaaRole row is read. Null without a credential or after a printed error.
     */
    public static Long getCurrentRoleId() {
        long roleId = 0l;
        Long userId = new Long(0L);   
        Long role = null;
        com.adventnet.persistence.Row firstrow = null;
        try{
            Credential credential = AuthUtil.getUserCredential();
            
            if(credential == null) {
                return null;
            }
            userId = credential.getUserId();
            SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
            sq.addJoin(new Join(new Table("AaaUser"),new Table("AaaLogin"),
                new String[]{"USER_ID"}, new String[]{"USER_ID"},Join.INNER_JOIN));
            sq.addJoin(new Join(new Table("AaaLogin"),new Table("AaaAccount"),
                        new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"},Join.INNER_JOIN));
            sq.addJoin(new Join(new Table("AaaAccount"),new Table("AaaAuthorizedRole"),
                new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"},Join.INNER_JOIN));
            sq.addJoin(new Join(new Table("AaaAuthorizedRole"),new Table("AaaRole"),
                new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},Join.INNER_JOIN));
            
            sq.addSelectColumn(new Column(null, "*"));
            Criteria cr = new Criteria(new Column("AaaUser", "USER_ID"), userId,QueryConstants.EQUAL);
            sq.setCriteria(cr);
            com.adventnet.persistence.DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            firstrow = dobj.getRow("AaaRole");
            role = (Long)firstrow.get("ROLE_ID");  
            return role;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * CONTACTID of the first contact with this EMAIL as a Long, or null; like validateContact, it
     * ignores PRESENCE.
     */
    public static Long checkContactMail(String mailId) throws Exception  {
         SelectQuery sq = new SelectQueryImpl(new Table("CrmContactDetails"));
         sq.addSelectColumn(new Column(null, "*"));
         Criteria cr = new Criteria(new Column("CrmContactDetails","EMAIL"),mailId,QueryConstants.EQUAL);
         sq.setCriteria(cr);
         Long seid = null;
         DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
         if (dobj.containsTable("CrmContactDetails")){
             Row drow = dobj.getFirstRow("CrmContactDetails");
              seid = (Long)drow.get("CONTACTID");
         }
         return seid;
    }
    /**
     * {TABLENAME, COLUMNNAME} of the field, or null when no field has that id or the id is not a
     * number.
     */
    public static String[] getTableNameByFieldId(String fieldId){
        String names[] = null;
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
            sq.addSelectColumn(new Column(null, "*"));
            Criteria cr = new Criteria(new Column("CrmField","FIELDID"),new Long(fieldId),QueryConstants.EQUAL);
            sq.setCriteria(cr);
            DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            if (dobj.containsTable("CrmField")){
                Row row = dobj.getFirstRow("CrmField");
                String tableName = (String)row.get("TABLENAME");
                String lableName= (String)row.get("COLUMNNAME");
                names = new String[]{tableName,lableName};
            }
            return names;
        }
        catch(Exception e){

            e.printStackTrace();
            return null;
        }
    }

    /**
     * NAME of each list relation of the module, filtered on PRESENCE with comparison code 5. Any
     * error gives null without printing.
     */
    public static java.util.List getPersonalityList( String module){
        ArrayList personalityList = new ArrayList();
        try{
            com.adventnet.ds.query.SelectQuery selectQ = null;
            com.adventnet.ds.query.Criteria personality_cr = null;
            selectQ = new SelectQueryImpl(
                new com.adventnet.ds.query.Table("CrmListsRelation"));
            selectQ.addJoin(new Join(new Table("CrmListsRelation"),
                    new Table("CrmTab"),
                    new String[]{"TABID"}, new String[]{"TABID"},
                    Join.INNER_JOIN));

            personality_cr = new com.adventnet.ds.query.Criteria( new com.adventnet.ds.query.Column( "CrmTab", "NAME" ), module, com.adventnet.ds.query.QueryConstants.EQUAL);
            personality_cr = (personality_cr).and(new com.adventnet.ds.query.Criteria( new com.adventnet.ds.query.Column( "CrmListsRelation", "PRESENCE" ), new Long(0), 5));
            selectQ.setCriteria(personality_cr);
            selectQ.addSelectColumn(new com.adventnet.ds.query.Column(null,"*"));
            DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectQ);
        Iterator iter =  dataObj.getRows("CrmListsRelation");
        while(iter !=null && iter.hasNext()){
                Row row = (Row) iter.next();
                personalityList.add(row.get("NAME"));
            }
        return personalityList;
        }catch(Exception e){
            return null;
        }
    }
    /**
     * populateModules() sets the default custom view for every module that has none for the given user.
     *
     */
    public static void populateModules(Long userID, HttpServletRequest request){
        // The fixed built-in module names are followed by every tab name, so a name can appear
        // twice; each name is checked with its own query. Errors are printed and stop the
        // remaining modules.
        try{
           DumpUtil.dumpAdminStdUser();
           PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
           com.adventnet.persistence.DataObject object;
           
            String[] module1 = {  "Accounts",   "Leads",  "Contacts",
                                  "Potentials", "Campaigns", "Activities",
                                  "Products",   "Cases",   "Vendors",
                                  "Quotes", "SalesOrders", "PurchaseOrders",
                                  "Invoices"};

            List modules = new ArrayList(Arrays.asList(module1));
            
            DataObject moduleInfo = getModuleInfo();
            Iterator tabRows = moduleInfo.getRows("CrmTab");
            while(tabRows.hasNext()){
                Row tabRow = (Row)tabRows.next();
                modules.add(tabRow.get("NAME"));
                
            }
            String[] module = new String[modules.size()];
            module = (String[])modules.toArray(module);
            SelectQuery customview_query = new SelectQueryImpl(new Table("CrmCustomView"));
            customview_query.addJoin(new Join(new Table("CrmCustomView"),new Table("CrmDefaultCV"),new String[]{"CVID"},new String[]{"CVID"},Join.LEFT_JOIN));

            customview_query.addSelectColumn(new Column(null,"*"));

            for(int i=0;i<module.length;i++){
                Criteria crit = new Criteria(new Column("CrmDefaultCV","USERID"),userID,QueryConstants.EQUAL);
                crit = crit.and(new Criteria(new Column("CrmDefaultCV","MODULE"),module[i],QueryConstants.EQUAL));
                customview_query.setCriteria(crit);
                object = PersistenceCacheUtil.getNonCachePersistenceHandle().get(customview_query);
            
                // A default is added only when the user has no CrmDefaultCV row for that module.
                if(!object.containsTable("CrmDefaultCV")){
                    setDefaultCVName(module[i],userID);
                }
            }
          }catch(Exception e){e.printStackTrace();}
    }
    /**
     * Checks whether the user mapping exists
     * @return boolean status of usermapping
     * @throws Exception
     */
    public static boolean userMappingExists(Long userId) throws Exception{
    	// True when at least one CrmUserMappings row has this USER_ID.
    	Criteria cr = new Criteria(new Column("CrmUserMappings","USER_ID"),userId,QueryConstants.EQUAL);
    	DataObject userMapDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmUserMappings",cr);
    	if(userMapDo.containsTable("CrmUserMappings")){
    		return true;
    	}
    	return false;
    }

	/**
	 * Method to create File Store. File store maximum size is set as 100 Mb.
	 */
	public static void createFileStore(String storeConfig) throws Exception{
		// Adds a file store configuration with the given name only when none exists, with
		// automatic directory creation on. Both the read and the write go through DataAccess.
		SelectQuery fileStoreQuery = new SelectQueryImpl(new Table("FileStoreConfig"));
		fileStoreQuery.addSelectColumn(new Column(null, "*"));
		Criteria fileStoreCr = new Criteria(new Column("FileStoreConfig","NAME"),storeConfig,QueryConstants.EQUAL);
		fileStoreQuery.setCriteria(fileStoreCr);
		DataObject confObj = DataAccess.get(fileStoreQuery);
		Row fileStoreRow = new Row("FileStoreConfig");
		if(confObj.isEmpty()){
			fileStoreRow.set("NAME",storeConfig);
			fileStoreRow.set("MAXSIZE",new Long("104857600"));
			fileStoreRow.set("AUTOCREATEDIRS",new Boolean(true));
			com.adventnet.persistence.DataObject fileStoreObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			fileStoreObj.addRow(fileStoreRow);
            DataAccess.add(fileStoreObj);
		}
	}

	/**
	 * Method for dumping the zip entry named by identifier into the user's file store. 
	 */
	 public static void dumpAttachmentFiles(org.apache.struts.upload.FormFile attachment,Long parentId,Long userID,String identifier,String fileName) throws Exception{
		// Reads the upload as a zip and writes the first entry whose name equals identifier to
		// "/parentId/fileName" in the store named by the user id, creating that store under the
		// "UserSpace" configuration when it is missing. If no entry matches, nothing is written.
		// Errors are printed and rethrown.
		ZipEntry entry = null;
        ZipInputStream zipStream = null;
		InputStream stream = null;
		try{
			String fileStoreName = userID.toString();
			stream = attachment.getInputStream();
			zipStream = new ZipInputStream(stream);
			boolean storeExist = com.adventnet.fs.StoreManager.doesExist(fileStoreName);
			if(!storeExist) 
				com.adventnet.fs.StoreManager.addFileStore(fileStoreName,"UserSpace");
			com.adventnet.fs.FileStore fhandle = com.adventnet.fs.FileStore.getStore(fileStoreName);
			while((entry = zipStream.getNextEntry())!=null){
				String entryFile = entry.getName();
				if(entryFile.equals(identifier)){
					// checkStoreFileName rejects a name with a ".." part before the path is built.
					java.io.OutputStream out = fhandle.write("/"+(parentId.toString())+"/"+checkStoreFileName(fileName));
					createFile(out,zipStream);
					break;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}finally{
			// Closing in finally covers the found, the not-found and the failing case alike.
			if(zipStream != null)
				zipStream.close();
			if(stream != null)
				stream.close(); 
		}
	}

	/**
	 * Splits on forward and back slashes and throws IllegalArgumentException when any part is
	 * exactly "..". So "a/../b.txt" fails while "..b.txt" passes. Null is returned unchanged.
	 */
	private static String checkStoreFileName(String fileName) {
		if(fileName != null) {
			String[] parts = fileName.split("[/\\\\]");
			for(int i=0;i<parts.length;i++) {
				if("..".equals(parts[i])) {
					throw new IllegalArgumentException("Invalid file name: "+fileName);
				}
			}
		}
		return fileName;
	}

	/**
	 * Copies the rest of the current zip entry to out and then closes out; the zip stream stays
	 * open for the caller to close.
	 */
	private static void createFile(java.io.OutputStream out,ZipInputStream in) throws Exception{
		byte[] array = new byte[1024*4];
	    int bytesRead;

	    // Read from the zip stream 4096 bytes at a time,
	    // until there are no more bytes left
	    // Write the bytes to the file
	    while( (bytesRead = in.read(array,0,array.length)) > 0 ) {
	        out.write(array,0,bytesRead);
	    }  // while more to read
	    out.flush();
	    out.close();
	}

	/**
	 * Checks whether a file of the given size fits within the storage limit. 
	 */

	public static HashMap isStorageSpaceAvail(long fileSize) throws Exception{
		// Sums the leading number of every ATTACHMENTSIZE text, so "120 KB" adds 120 whatever unit
		// follows. Then it compares the total plus fileSize with STORAGE from the first
		// CrmStorageLimit row. Returns a map holding "result" and "maxsize".
		boolean result = true;	
		Long totsize;
		HashMap message = new HashMap();	
		long initsize = 0l;
		Long sumsize = null;
		Long curfilsize = new Long(fileSize);
		try{
		SelectQuery sqr = new SelectQueryImpl(new Table("CrmAttachments"));
		sqr.addSelectColumn(new Column(null,"*"));
		DataObject dataObject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqr);
		Iterator itr = dataObject.getRows("CrmAttachments");
		while(itr.hasNext()){
			Row rw = (Row) itr.next();
			String siz = (String) rw.get("ATTACHMENTSIZE");
			String [] siz1 = siz.split(" ");
			initsize = initsize + (new Long(siz1[0])).longValue();
		}
		sumsize = new Long(initsize);
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			// If summing failed, sumsize stays null and only the new file's size is compared with
			// the limit.
			if (sumsize != null)
				totsize = sumsize;
			else
				totsize = new Long(0);
		}
		
		SelectQuery sqstlt = new SelectQueryImpl(new Table("CrmStorageLimit"));
		sqstlt.addSelectColumn(new Column(null,"*"));
		DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sqstlt);
		Row stltrow = dataObj.getFirstRow("CrmStorageLimit");
		long maxsize = ((Long)stltrow.get("STORAGE")).longValue();	
		
		if(sumsize != null){
			totsize = totsize + curfilsize;
			if(totsize > maxsize){
					result = false;
			}
		}else if(curfilsize > maxsize){
		        result = false;
		}

		message.put("result",new Boolean(result));		
		message.put("maxsize", new Long(maxsize));		
		return message;				
		
	} 
	/**
	 * Method used for getting ownerID from salesentity table.
	 */
	
	public static Long getEntityOwnerId(Long entid) throws Exception {
		// SMOWNERID of the sales entity with this SEID.
		SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cr = new Criteria(new Column("CrmSalesEntity","SEID"),entid,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		Row rw = dataObj.getFirstRow("CrmSalesEntity");
		Long ownerId = (Long)rw.get("SMOWNERID");
		return ownerId;
	}
	
	/**
	 * This method returns the Terms and conditions configured for the given module
	 */
	public static String getTCValue(String module) throws Exception {
		// Only Invoices, Quotes, SalesOrders and PurchaseOrders have a terms table. Other modules
		// and empty tables give "", not null.
		String tcValue = "";
		String tableName = null;
		if (module.equals("Invoices")) {
			tableName = "CrmInvoiceTC";
		} else if (module.equals("Quotes")) {
			tableName = "CrmQuoteTC";
		} else if (module.equals("SalesOrders")) {
			tableName = "CrmSOTC";
		} else if (module.equals("PurchaseOrders")) {
			tableName = "CrmPOTC";
		}
		if(tableName != null) {
			SelectQuery sq = new SelectQueryImpl(new Table(tableName));
			sq.addSelectColumn(new Column(null, "*"));
			DataObject dobj = PersistenceCacheUtil
					.getNonCachePersistenceHandle().get(sq);
			if (!dobj.isEmpty()) {
				Row tcRow = dobj.getFirstRow(tableName);
				tcValue = (String) tcRow.get("TERMSANDCONDITIONS");
			}
		}
		return tcValue;
	}
	
	/**
	 * True when the module has a field with this label and UI type 2.
	 */
	public static boolean isPickListColumn(String module,String fieldLabel) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
		sq.addJoin(new Join(new Table("CrmField"),new Table("CrmTab"),
				new String[]{"TABID"},new String[]{"TABID"},Join.INNER_JOIN));
		sq.addSelectColumn(new Column(null, "*"));
		Criteria cr = new Criteria(new Column("CrmTab", "NAME"), module, QueryConstants.EQUAL);
		cr = cr.and(new Criteria(new Column("CrmField", "FIELDLABEL"),fieldLabel,QueryConstants.EQUAL));
		Criteria uiTypeCr = new Criteria(new Column("CrmField","UITYPE"),new Integer(2),QueryConstants.EQUAL);
		cr = cr.and(uiTypeCr);
		sq.setCriteria(cr);
		DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		if(!dobj.isEmpty()) {
			Integer uiType = (Integer)dobj.getFirstValue("CrmField","UITYPE");
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes "/entid/filename" from the store named by the first id. Callers pass the creator's
	 * user id, the same kind of name dumpAttachmentFiles gives a store.
	 */
	public static void deleteFileStore(Long seid,Long entid,String filename)throws Exception {
		com.adventnet.fs.FileStore fhandle = com.adventnet.fs.FileStore.getStore(seid.toString());
		fhandle.delete("/"+entid.toString()+"/"+checkStoreFileName(filename));
	}
	
	/**
	 * Deletes the stored files of every attachment linked to the given entity ids. Each
	 * attachment's name, its linked SEID and its creator give the store path.
	 */
	public static void deleteSeIdStores(List seIds)throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmAttachments"));
		sq.addJoin(new Join(new Table("CrmAttachments"),new Table("CrmSeAttachmentsRel"),
				new String[]{"ATTACHMENTSID"},new String[]{"ATTACHMENTSID"},Join.INNER_JOIN));
		sq.addJoin(new Join(new Table("CrmAttachments"),new Table("CrmSalesEntity"),
				new String[]{"ATTACHMENTSID"},new String[]{"SEID"},Join.INNER_JOIN));
		Criteria crt = null;
		for(int i=0;i<seIds.size();i++) {
			if(crt == null) {
			    crt = new Criteria( new Column("CrmSeAttachmentsRel","SEID"),(Long)seIds.get(i),QueryConstants.EQUAL);
			} else {
			    crt = crt.or( new Criteria( new Column("CrmSeAttachmentsRel","SEID"),(Long)seIds.get(i),QueryConstants.EQUAL));
			}
		}
		// without any id the query would match every attachment
		if(crt == null) {
			return;
		}
		sq.setCriteria(crt);
		sq.addSelectColumn(new Column(null, "*"));
		DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		Iterator iter =  dobj.getRows("CrmAttachments");
		while(iter !=null && iter.hasNext()){
			Row attachmentsRow = (Row) iter.next();
			String filename = (String)attachmentsRow.get("NAME");
			// The link row and sales entity row for this attachment are picked from dobj by their
			// relation to the attachment row.
			Row seAttRelRow = dobj.getRow("CrmSeAttachmentsRel",attachmentsRow);
			Long entId = (Long)seAttRelRow.get("SEID");
			Row seRow = dobj.getRow("CrmSalesEntity",attachmentsRow);
			Long creatorId = (Long)seRow.get("SMCREATORID");
			deleteFileStore(creatorId,entId,filename);
		}
	}
	
	/**
	 * Same file deletion for attachment entities given by their own ids; the path is built from
	 * the creator, the linked SEID and the file name.
	 */
	public static void deleteListOfStores(List attachmentIds)throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
		sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmSeAttachmentsRel"),
				new String[]{"SEID"},new String[]{"SEID"},Join.INNER_JOIN));
		sq.addJoin(new Join(new Table("CrmSeAttachmentsRel"),new Table("CrmAttachments"),
				new String[]{"ATTACHMENTSID"},new String[]{"ATTACHMENTSID"},Join.INNER_JOIN));
		Criteria crt = null;
		for(int i=0;i<attachmentIds.size();i++) {
			if(crt == null) {
			    crt = new Criteria( new Column("CrmAttachments","ATTACHMENTSID"),(Long)attachmentIds.get(i),QueryConstants.EQUAL);
			}
			else {
			    crt = crt.or( new Criteria( new Column("CrmAttachments","ATTACHMENTSID"),(Long)attachmentIds.get(i),QueryConstants.EQUAL));
			}
		}
		// without any id the query would match every attachment
		if(crt == null) {
			return;
		}
		sq.setCriteria(crt);
		sq.addSelectColumn(new Column(null, "*"));
		DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		Iterator iter =  dobj.getRows("CrmSalesEntity");
		while(iter !=null && iter.hasNext()){
			Row seRow = (Row) iter.next();
			Long creatorId = (Long)seRow.get("SMCREATORID");
		    Row seAttRelRow = dobj.getRow("CrmSeAttachmentsRel",seRow);
			Long entId = (Long)seAttRelRow.get("SEID");
			Row attachRow = dobj.getRow("CrmAttachments",seAttRelRow);
			String filename = (String)attachRow.get("NAME");
			deleteFileStore(creatorId,entId,filename);
		}
	}
}
