package com.adventnet.crm.common.util;

import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Looks up CRM records and module details from the database.
 */
public class CommonDBService
{
    
    

  private static final java.lang.String UV_GENERATOR_NAME = "CrmUVTable.UNIQUEID";

  public static final String USER_FILESTORE_CONFIG = "UserSpace";

    private static final int RECENTITEMS_COUNT = 5;
    
    private static final String[] aaauser = {"USER_ID","FIRST_NAME","LAST_NAME"};
    private static final String[] salesentity1 = {"SEID","SETYPE"};
    private static final String[] salesentity2 = {"SEID","MODIFIEDTIME"};
    private static final String[] leads = {"LEADID","FIRSTNAME","LASTNAME"};
    private static final String[] accounts = {"ACCOUNTID","ACCOUNTNAME"};
    private static final String[] campaigns = {"CAMPAIGNID","CAMPAIGNNAME"};
    private static final String[] contacts = {"CONTACTID","FIRSTNAME","LASTNAME"};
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

	static final int INTEGER = 100;
	static final int BOOLEAN = 101;
	static final int DATE = 102;
	static final int BIGINT = 103;
	static final int VARCHAR = 104;
	static final int FLOAT = 105;
	static final int DOUBLE = 106;
	static final int DATETIME = 107;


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

    // When a user has several contact rows, only the first row's EMAILID is returned.
    Row aaaContactInfo = dataObj.getFirstRow("AaaContactInfo") ;
     SalesManEmail = (java.lang.String)aaaContactInfo.get("EMAILID");

    }catch (Exception e){
      e.printStackTrace();
    }

      return SalesManEmail;
  }
  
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
      // Gives "First Last". With only a first name the result keeps a trailing space. With neither
      // name it is an empty string.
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

  public static java.lang.String getCompanyName(java.lang.Long companyid){
    java.lang.String companyName = null;

    try{
	// Personal accounts return null before any query is made.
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
			// Takes everything after the first dot, so "a.tar.gz" gives "tar.gz", which is not a
			// known type and becomes "file".
			pos = fileName.indexOf('.');
			if( len != 0 && pos > -1 )
			{
				extn = fileName.substring((pos+1),len);
				extn=extn.toLowerCase();	
				// Matching is case-insensitive after lowering, so "Report.XLS" gives "excel".
				// Names in the listed set pass through unchanged, like "pdf".
				if(extn.equals("xls"))	extn="excel";
				else if(extn.equals("htm")||extn.equals("html"))	extn="html";
				else if(extn.equals("doc"))	extn="word";
				else if(extn.equals("jpg")||extn.equals("jpeg"))	extn="jpg";
				else if(extn.equals("ppt")||extn.equals("pps"))	extn="ppt";
				else if(!(extn.equals("bmp") || extn.equals("csv") || extn.equals("exe") ||extn.equals("gif") ||extn.equals("pdf") || extn.equals("png") ||extn.equals("txt")))
					extn="file";
			}
		}
		// No name, no dot, or an empty string all give "file".
		if( extn == null )
			extn = "file";
		return extn;
	}
	
/**
* Records a CRM Entity accessed by the user as a recent item
*/ 

  public static void insertRecentEntity(java.lang.Long userId,java.lang.Long id,java.lang.String type) throws java.lang.Exception{
  	  	SelectQuery qry  = new SelectQueryImpl(new Table("CrmRecentItems"));
		Column c = new Column("CrmRecentItems","*");
		qry.addSelectColumn(c);
		// Ascending order by ACCESSEDTIME puts the oldest entry first, which the getFirstRow call
		// in the eviction branch relies on to drop the oldest item.
		SortColumn sort1 = new SortColumn("CrmRecentItems","ACCESSEDTIME",true);
		qry.addSortColumn(sort1);
		Criteria crt = new Criteria(new Column("CrmRecentItems","USER_ID"),userId,0);
                qry.setCriteria(crt);
  		DataObject checkDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		// The SEID match runs only over the rows already fetched for this user, so the same entity
		// recorded for another user is never touched.
		crt = new Criteria(new Column("CrmRecentItems","SEID"),id,0);
                Iterator matches = checkDo.getRows("CrmRecentItems",crt);

                // A repeat visit only refreshes ACCESSEDTIME, so a user keeps at most one row per
                // SEID.
                if((matches != null) && (matches.hasNext()) ){
                   Row updateRow = (Row) matches.next();
                   updateRow.set("ACCESSEDTIME",new Long(System.currentTimeMillis()));
                   checkDo.updateRow(updateRow);
                   PersistenceCacheUtil.getNonCachePersistenceHandle().update(checkDo);
                }else{
                   // With 10 rows stored, one is deleted and one added in the same update, so the
                   // count stays at 10.
                   int rowCount = 0;
		   Iterator rows = checkDo.getRows("CrmRecentItems");

		   while(rows.hasNext()){
			rows.next();
			rowCount++;

		   } 
		   // keep at most 10 stored items; the oldest one is dropped
		   if(rowCount>=10){
			Row oldRow = checkDo.getFirstRow("CrmRecentItems");
			checkDo.deleteRow(oldRow);
		   }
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

  	java.lang.String[][] items = null;
        Criteria crt = new Criteria(new Column("CrmRecentItems","USER_ID"),userId,0);
        // Only entities whose CrmSalesEntity row has PRESENCE true are listed.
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

	// Loads all CrmTab and CrmModules rows with no criteria. Each module's BASETABLE and
	// DISPLAYCOLUMN drive the extra columns and joins.
	DataObject moduleInfo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new java.lang.String[]{"CrmTab", "CrmModules"}), (Criteria)null);
        java.util.Iterator moduleRows = moduleInfo.getRows("CrmModules");
	
	while(moduleRows.hasNext())
	{
		Row moduleRow = (Row)moduleRows.next();
		java.lang.String baseTable = (java.lang.String) moduleRow.get("BASETABLE");
		java.lang.String displayColumn = (java.lang.String) moduleRow.get("DISPLAYCOLUMN");
		java.lang.String pkColumn = getPKColumn(baseTable);
		sq.addSelectColumn(new Column(baseTable, pkColumn));
		sq.addSelectColumn(new Column(baseTable, displayColumn));
	}
	
        sq.addJoin(new Join("CrmRecentItems", "CrmSalesEntity", baseColumns, new java.lang.String[]{"SEID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmLeadDetails", baseColumns, new java.lang.String[]{"LEADID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmAccount", baseColumns, new java.lang.String[]{"ACCOUNTID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmContactDetails", baseColumns, new java.lang.String[]{"CONTACTID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmPotential", baseColumns, new java.lang.String[]{"POTENTIALID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmCampaign", baseColumns, new java.lang.String[]{"CAMPAIGNID"}, 1));
        sq.addJoin(new Join("CrmRecentItems", "CrmActivity", baseColumns, new java.lang.String[]{"ACTIVITYID"}, 1));
	// The first iterator is used up by the column loop, so a fresh one is needed for the join
	// loop.
	moduleRows = moduleInfo.getRows("CrmModules");

	while(moduleRows.hasNext())
	{
		Row moduleRow = (Row)moduleRows.next();
		// Columns were added for every module, but only modules whose SHOWMENU is not FALSE get a
		// join, so hidden modules cannot supply a name row. Each module row needs SHOWMENU set.
		if( moduleRow.get("SHOWMENU").equals(Boolean.FALSE) )
			continue;
		java.lang.String baseTable = (java.lang.String) moduleRow.get("BASETABLE");
		java.lang.String pkColumn = getPKColumn(baseTable);
		sq.addJoin(new Join("CrmRecentItems", baseTable, baseColumns, new java.lang.String[]{pkColumn}, 1));
	}

	// Newest first, so the range below keeps the most recently accessed entries.
	SortColumn sort1 = new SortColumn("CrmRecentItems","ACCESSEDTIME",false);
	sq.addSortColumn(sort1);

        // Caps the result at RECENTITEMS_COUNT (5) rows.
        Range r = new Range(1,RECENTITEMS_COUNT);
	sq.setRange(r);
	

	sq.setCriteria(crt);
	DataObject doo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        java.util.Iterator rows = doo.getRows("CrmRecentItems");
	// The array is sized from the same CrmRecentItems rows the loop walks, so every slot is
	// filled. An empty result gives a zero-length array.
	int count = getCount(doo);
  	items = new java.lang.String[count][3];

  	int i=0;
  	while(rows.hasNext())
        {

        	Row crmRecentItem = (Row)(rows.next());
        	Row personalityRow = getPersonalityRow(doo, crmRecentItem);
		java.lang.String entityName = null;
		java.lang.String moduleName = null;
		java.lang.Long id = (java.lang.Long)(crmRecentItem.get("SEID"));
		if(personalityRow == null)
		{
			// The SEID has no row in any joined table, so both labels fall back to "Unknown
			// Entity".
			logger.warning("Cannot handle this seid");
			moduleName = "Unknown Entity";
			entityName = "Unknown Entity";
		}
        	else 
		{
			java.lang.String tableName = personalityRow.getTableName();
			if (tableName.equals("CrmLeadDetails"))
			{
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
                                entityName = (java.lang.String)personalityRow.get("SUBJECT");
				// For activities the module label is the row's own ACTIVITYTYPE, not a fixed name.
				moduleName = (java.lang.String)personalityRow.get("ACTIVITYTYPE");
			}else {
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

		// Each entry is {display name, module name, SEID as text}.
		items[i] = new java.lang.String[]{entityName, moduleName, id.toString()};
		i++;
	}
	return items;
  }


  /**
   * Finds the row that gives a recent item its name by checking the fixed tables in this order,
   * then every configured module table. The first table with a row keyed by the SEID wins. Returns
   * null if none matches.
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
	
	// Module info is loaded again on every call, so once per recent item that matches no fixed
	// table.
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
   * The Row holds only the key column and serves as a match pattern. Only the first matching row
   * is returned, or null when none match.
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
		java.lang.String table = getEntityTableName(entityType);
		// The table, column and key lookups must agree on each entityType. For module-defined
		// types they all resolve through CrmModules.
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
			// Name columns are joined by single spaces and trimmed, so a lead with FIRSTNAME "Ann"
			// and LASTNAME "Lee" gives "Ann Lee".
			for(int j=0; j < selectColumns.length;j++){
				if(val == null)
					val = (java.lang.String)row.get(selectColumns[j])+ " ";
				else
					val = val + (java.lang.String)row.get(selectColumns[j])+ " ";
			}
		}
		
		return val.trim();
	}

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
				return new java.lang.String[]{pkColumn};
                        }catch(Exception e)
                        {
                                e.printStackTrace();
                        }

                }
		return null;
	}

	/**
	 * Covers Users, Notes, Tasks and Events, which getSelectColumnsFor does not handle by name.
	 * Any other type is resolved through the module's base table.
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
	 * Known types map to fixed tables. Any other type is looked up as a module's base table, and
	 * null is returned if that lookup throws.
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
	
}
