package com.adventnet.crm.common.util;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

public class CommonDBService {
	
	/**
	 * Builds one query over CrmSalesEntity that selects every column listed by getRBRelatedList,
	 * restricted to the given ";"-separated SEIDs. Each map key is a column array whose first
	 * entry is that table's join column, and each value is the table name.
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
			// AaaUser is matched on the record's MODIFIEDBY rather than SEID, so the user who last
			// modified the record is the one selected.
			if(table_name.equals("AaaUser")){
				join = new Join("CrmSalesEntity" , table_name, new String[] {"MODIFIEDBY"}, new String[] {column_list[0]}, 1);
				squery.addJoin(join);
			}
			else if(!table_name.equals("CrmSalesEntity")){
				join = new Join("CrmSalesEntity" , table_name, new String[] {"SEID"}, new String[] {column_list[0]}, 1);
				squery.addJoin(join);
			}
			for(int i=0;i<column_list.length;i++){
				// Leads and contacts both have a LASTNAME column, so each gets its own alias to
				// keep the two apart in the result.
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
		// Example: "11;12" gives SEID 11 OR SEID 12. If there are no tokens, cr stays null and no
		// criteria is set.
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
	 * Takes tokens of the form id$module separated by ";", for example "33$Leads;20$Contacts", and
	 * returns a ";"-joined id list. Every token must contain '$', otherwise substring(0, -1)
	 * throws.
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
			// If an id appears twice, the module from the later token replaces the earlier one.
			id_module.put(id, module);
		}
		Enumeration en = id_module.keys();
		String key=null;
		// Groups ids by module. For example, "5$Leads;6$Leads" becomes Leads -> "6;5" or "5;6",
		// because Hashtable iteration order is not fixed.
		while(en.hasMoreElements()){
			key = (String)en.nextElement();
			module = (String)id_module.get(key);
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
			// Only recyclable modules go through moveEntToRecycleBin. Ids for other modules are
			// passed through unchanged. An empty idlist returns "".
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
	 * Writes one CrmRecycleBin row for each record found. Every record must have a CrmSalesEntity
	 * row and an AaaUser row, because getFirstRow is read on both without a check.
	 */
	private static void dumpRecycleBinTable(String list_of_ids) throws Exception{
		Hashtable module_ids = new Hashtable();
		SelectQuery sq = getRecycleBinList(list_of_ids);
		DataObject list_dobject = (DataObject)PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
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
			// The deletion time is taken from the record's last modification time, stored as epoch
			// milliseconds.
			recyclebin_row.set("DELETEDTIME",new Long(((Timestamp)salesentity_row.get("MODIFIEDTIME")).getTime()));
			// The order of these checks matters: the first known table found in the record decides
			// its SEID and display name.
			if(subdata.containsTable("CrmLeadDetails")){
				Row leadRow = subdata.getFirstRow("CrmLeadDetails");
				recyclebin_row.set("SEID",leadRow.get("LEADID"));
				String firstname = (String)leadRow.get("FIRSTNAME");
				String lastname = (String)leadRow.get("LASTNAME");
				String leadname = "";
				// Example: "Jane" and "Smith" give "Jane Smith". A null first name gives just the
				// last name.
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
				flag=false;
				// For modules not listed above, the module table is scanned. If several base
				// tables match, the last one wins. If none match, flag stays false and no row is
				// written.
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
				Row aaauser_row = subdata.getFirstRow("AaaUser");
				recyclebin_row.set("DELETEDBY", aaauser_row.get("USER_ID"));
				recyclebin_dataobject.addRow(recyclebin_row);
			}
		}
		// All collected rows are added in a single call after the loop.
		PersistenceCacheUtil.getNonCachePersistenceHandle().add(recyclebin_dataobject);

	}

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
		// An empty idlist builds no criteria, so nothing is deleted.
		if(cr!=null) PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);
	}


	/**
	 * Returns A to Z in alphabetical order, each mapped to "true" when at least one matching
	 * record's name starts with that letter, otherwise "false".
	 */
	public static LinkedHashMap getAlphabeticalHash(SelectQuery alphadetails, String table, String[] column) throws Exception{

		String[] alphabets = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
		LinkedHashMap alpha_hash = new LinkedHashMap();
		
		for(int i=0;i<alphabets.length;i++) 
			alpha_hash.put(alphabets[i],"false");

		String nameCol = null;
		if(table.equals("CrmLeadDetails"))	{
			// Identifiers are quoted with backticks so that convertSQLToPostGresSpecific can turn
			// them into double quotes for Postgres.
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
	
		
		// Reuses the caller's joins and criteria but replaces the select list with COUNT(*), so
		// the query yields one row per first character.
		SelectQuery qry = new SelectQueryImpl(new Table("CrmSalesEntity"));
		List joins = alphadetails.getJoins();
		for (int i=0; i<joins.size(); i++) {
			qry.addJoin((Join)joins.get(i));
		}
		qry.setCriteria(alphadetails.getCriteria());
		Column selCol = new Column (null, "*");
		qry.addSelectColumn(selCol.count());
		
		String qryStr = RelationalAPI.getInstance().getSelectSQL(qry);
		// Puts the first-character expression at the front of the generated select list. The group
		// by then refers to it through the alias firstchar.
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
					alpha_hash.put(firstChar.toUpperCase(),"true");
				}
			}
		}
		finally {
			// Closes the result set, the statement and then the connection, in reverse order of
			// opening, even when the query throws.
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
	
	public static String convertSQLToPostGresSpecific(String sqlString) throws Exception{
		// The DBName comparison ignores case. Postgres quotes identifiers with double quotes,
		// while the generated SQL uses backticks.
		if(PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("postgres")) {
			return sqlString.replaceAll("`", "\"");
		}
		return sqlString;
	}
	
	
	
	public static void setDefaultCVName (String module, Long userid) throws Exception {
		
		DataObject default_cv_object = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		Long cvid= null;
		SelectQuery squery = new SelectQueryImpl(new Table("CrmCustomView"));
		squery.addSelectColumn( new Column (null, "*") );
		Criteria cr = new Criteria(new Column("CrmCustomView","SYSTEMCVNAME"),"ALLVIEWS", 0, false);
		cr=  cr.and(new Criteria(new Column("CrmCustomView","CVMODULE"),module, 0, false));
		squery.setCriteria(cr);
		DataObject qobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(squery);
		
		// If the module has no ALLVIEWS custom view, no default row is added.
		if( qobject.containsTable( "CrmCustomView" ) ) {
				Row rowUpdate = (Row) qobject.getFirstRow( "CrmCustomView" );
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
	 * Returns true only when cvid is already this user's default view for the module.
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
	
	
	public static DataObject getDefaultCVObject(String module) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("CrmCustomView"));
		sq.addSelectColumn(new Column(null,"*"));
		Criteria cr = new Criteria(new Column("CrmCustomView","CVMODULE"),module,0,false);
		cr= cr.and(new Criteria(new Column("CrmCustomView","SYSTEMCVNAME"),"ALLVIEWS",0,false));
		sq.setCriteria(cr);
		DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		return dobject;
	}
	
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
	 * Returns null when the user has no default view for the module.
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
	
	public static Long getDefaultCVID(String module) throws Exception {
		Long cvid = null;
		DataObject dobject = getDefaultCVObject(module);
		if (!dobject.isEmpty()) {
			Row cvRow = dobject.getFirstRow("CrmCustomView");
			cvid = (Long)cvRow.get("CVID");
		}
		return cvid;
	}
	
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
	 * Returns null when the user has no CrmDefaultCV row for the module.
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

	public static void deleteDefaultCVName(String module,Long userid) throws Exception{
		Criteria cr = new Criteria(new Column("CrmDefaultCV","MODULE"),module, 0, false);
		cr = cr.and(new Criteria(new Column("CrmDefaultCV","USERID"),userid, 0));
		PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);		
	}
	
	
	/**
	 * Converts a text value to the Java type that matches the column data type name.
	 */
	public static Object convertIntoType(String val, String dataType ) throws Exception {
		if(dataType.equals("BIGINT")) {
			// Parsing through Double accepts decimals and exponents. Example: "12.7" gives 12 and
			// "1e3" gives 1000, since the fraction is truncated toward zero.
			return new Long( ((Double.valueOf(val)).longValue()));
		}
		else if(dataType.equals("INTEGER")) {
			// A value beyond the int range saturates to Integer.MAX_VALUE or Integer.MIN_VALUE.
			return new Integer( (Double.valueOf(val)).intValue() );
		}
		else if(dataType.equals("FLOAT")) {
			return Float.valueOf(val);
		}
		else if(dataType.equals("BOOLEAN")) {
			// Any text other than "true", ignoring case, gives false.
			return Boolean.valueOf(val);
		}
		else if(dataType.equals("DOUBLE")) {
			return Double.valueOf(val);
		}
		else if(dataType.equals("DATE")) {
			// The date is parsed in the current user's locale using the SHORT style, so the
			// accepted format depends on that locale.
			Date dt = DateFormat.getDateInstance(DateFormat.SHORT, AuthUtil.getUserCredential().getUserLocale()).parse(val);
			return new java.sql.Date(dt.getTime());
		}		
		else {
			try{
				// Numeric text is normalized to a whole number, for example "3.0" becomes "3".
				// Non-numeric text, or a null value, is returned unchanged.
				val = (Double.valueOf(val).longValue()) + "";
			}catch(Exception e){}
			return val ;
		}
		
	}
	
	/**
	 * Takes the next CrmUVTable.UNIQUEID value inside its own transaction.
	 */
	public static Long getUniqueId() throws Exception{
		try {
			PersistenceCacheUtil.getTransactionManager().begin();
			SequenceGenerator seqGen = SequenceGeneratorRepository.get("CrmUVTable.UNIQUEID");
			// The generator is created on first use from the table definition, then looked up
			// again.
			if(seqGen == null){
				SequenceGeneratorRepository.initGeneratorValues(MetaDataUtil.getTableDefinitionByName("CrmUVTable"));
				seqGen = SequenceGeneratorRepository.get("CrmUVTable.UNIQUEID");
			}		
			Long id = (Long)seqGen.nextValue();
			PersistenceCacheUtil.getTransactionManager().commit();
			return id;
		}
		catch (Exception e) {
			// On any failure the transaction is rolled back, and the original exception is passed
			// on as the cause.
			PersistenceCacheUtil.getTransactionManager().rollback();
			throw new Exception (e);
		}	
	}   
}
