/*
 * Moves CRM sales entities and their dependent child records into or out of a recycle bin by
 * switching the PRESENCE flag on CrmSalesEntity, each run inside one transaction. Deletion parses
 * the selected ids, writes a CrmRecycleBin row per entity, then doMapping walks CrmRecycleBinRules
 * recursively to gather child ids per module into one shared map, and moveToRecycleBin1 flips
 * PRESENCE for every gathered id. Restoration parses "id$module" tokens, runs the same walk with
 * no recycle-bin DataObject, sets PRESENCE back to true and deletes the matching CrmRecycleBin
 * rows. Forecasts are deleted outright instead of recycled.
 */
package com.adventnet.crm.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.naming.CannotProceedException;
import javax.transaction.TransactionManager;

/**
 * RecycleBin core implementation class
 */
public class RecycleBinUtil {
	static Logger logger = Logger.getLogger(RecycleBinUtil.class.getName());
	/**
	 * Returns the first row of tableName in doo whose columnName equals seid, or null when none
	 * matches.
	 */
	static Row getRow(DataObject doo,String tableName,String columnName,Long seid) throws Exception{
		Row searchRow = new Row(tableName);
		searchRow.set(columnName,seid);
		Iterator iter = doo.getRows(tableName,searchRow);
		if(iter.hasNext()){
			return (Row)iter.next();
		}
		return null;
        } 
	/**
	 *  Core method for finding all the child IDs and restoring them from the Crmrecycle bin
	 * @param list_of_ids  list_of_ids - selected IDS from the entity table, ";" as separators and
	 *                   "$" from separating id and module. Ex: 1$Leads;2$Leads;1001$Contacts
	 * @throws Exception
	 */	
	public static void findChildEntitiesAndRestore(String list_of_ids)
	throws Exception
	{
		TransactionManager transactionManager=null;	
			try{
				long time1 = System.currentTimeMillis();
				transactionManager = PersistenceCacheUtil.getTransactionManager();
				transactionManager.begin();

				Timestamp deleteTime = new Timestamp(System.currentTimeMillis());
				DataObject moduleInfo = CommonDBService.getModuleInfo();
				DataObject recycleBinRules = PersistenceCacheUtil.getCachePersistenceHandle().get("CrmRecycleBinRules", (Criteria)null);				

				// Groups the tokens by module, e.g. "1$Leads;2$Leads;1001$Contacts" gives Leads ->
				// {1, 2} and Contacts -> {1001}.
				HashMap moduleVsIDS = convertAsMap(list_of_ids);
				ArrayList oldModules = new ArrayList();

				// The keys are copied first because doMapping puts child modules into moduleVsIDS;
				// iterating the key set while it grows would fail, and only the originally
				// selected modules should start a walk.
				Iterator keys = moduleVsIDS.keySet().iterator();
				while(keys.hasNext()){
					oldModules.add(keys.next()); 
				}

				for(int i =0;i<oldModules.size();i++){
					String oldModule = (String) oldModules.get(i);
					// A null recycle-bin DataObject puts doMapping in restore mode:
					// populateRecyleBin does nothing and only children whose PRESENCE is false are
					// collected.
					doMapping(moduleVsIDS,moduleInfo,recycleBinRules,oldModule,null,deleteTime);
				}

				// The returned set is the union of ids from every module, so the CrmRecycleBin
				// rows of restored children are removed along with those of the selected entities.
				TreeSet seids = moveToRecycleBin1(moduleVsIDS, "restore");
				Criteria cr = new Criteria(new Column("CrmRecycleBin", "SEID"),seids.toArray(),8);
				
				PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);

				transactionManager.commit();
				long time2 = System.currentTimeMillis();	
			}
			catch(Exception e){
				e.printStackTrace();
				// Rolling back undoes both the PRESENCE update and the CrmRecycleBin deletion
				// before the exception is rethrown.
				transactionManager.rollback();
				throw e;
			}


	}

    /**
	 * Core method for finding all the child IDs and move it to the Crmrecycle bin
	 * @param module   - Module in which the topmost selected entity exists
	 * @param list_of_ids  list_of_ids - selected IDS from the entity table for a particular module
	 * @throws Exception
	 */
	public static void findChildEntitiesAndDel(String module,String list_of_ids)
	throws Exception
	{
		TransactionManager transactionManager= null;	
		try{
			transactionManager = PersistenceCacheUtil.getTransactionManager();
			transactionManager.begin();
			// Forecasts skip the recycle bin: their CrmForecast rows are deleted by FORECASTID and
			// the transaction commits at once.
			if(module.equals("Forecasts")){
				TreeSet forecastIds = convertAsList(list_of_ids);			
				Criteria delCrt =  new Criteria(new Column("CrmForecast","FORECASTID"),forecastIds.toArray(),8);
				PersistenceCacheUtil.getNonCachePersistenceHandle().delete(delCrt);
				transactionManager.commit();
				return;
			}	
			long time1 = System.currentTimeMillis();
			// Collects the CrmRecycleBin rows built during the walk; they are written by addDo
			// only after PRESENCE is updated, within the same transaction.
			DataObject recyleBinDO = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			Timestamp deleteTime = new Timestamp(System.currentTimeMillis());
			DataObject moduleInfo = CommonDBService.getModuleInfo();
			DataObject recycleBinRules = PersistenceCacheUtil.getCachePersistenceHandle().get("CrmRecycleBinRules", (Criteria)null);				
			HashMap moduleVsIDS = new HashMap();

			TreeSet convertids = convertAsList(list_of_ids);
			// The selected entities get their own bin rows here, since doMapping only records rows
			// for the children it finds.
			populateRecyleBin(recyleBinDO,convertids,module,moduleInfo,deleteTime);
			moduleVsIDS.put(module,convertids);
			doMapping(moduleVsIDS,moduleInfo,recycleBinRules,module,recyleBinDO,deleteTime);

			moveToRecycleBin1(moduleVsIDS, "delete");
			addDo(recyleBinDO);	
			transactionManager.commit();
			long time2 = System.currentTimeMillis();	
		}catch(CannotProceedException ce){
			ce.printStackTrace();
			transactionManager.rollback();
			throw ce;
		}
		catch(Exception e){
			e.printStackTrace();
			transactionManager.rollback();		
			throw e;
		}
	}

    /**
     * Builds one CrmRecycleBin row per entity of the given module: TYPE is the module, SEID the
     * base-table primary key, plus display name, deleting user and deletion time in milliseconds.
     * A null DataObject means restore mode and makes this a no-op.
     */
    static void  populateRecyleBin(DataObject recyleBinDO, TreeSet convertids,String module,
            DataObject moduleInfo,Timestamp deleteTime)
    throws Exception{
        if(recyleBinDO == null) return;
    		
		String baseTable = null;
		String displayColumn = null;
		if(module.equals("Attachments")){
			baseTable = "CrmAttachments";
			displayColumn = "NAME";
		}else if(module.equals("Notes")){
			baseTable = "CrmNotes";
			displayColumn = "TITLE";
        }else if(module.equals("Activities")){
       		baseTable = "CrmActivity";
			displayColumn = "SUBJECT";
        }else if(module.equals("Task")){
       		baseTable = "CrmActivity";
			displayColumn = "SUBJECT";
           	}else if(module.equals("Event")){
       		baseTable = "CrmActivity";
			displayColumn = "SUBJECT";
           	}else if(module.equals("Competitors")){
           	        baseTable = "CrmCompetitor";
   	        	displayColumn = "COMPETITORNAME";
		}else{
			// Other modules take their base table and display column from the module metadata.
			baseTable = CommonDBService.getBaseTable(moduleInfo, module);
			displayColumn = CommonDBService.getDisplayName(moduleInfo,baseTable);
		}
		String pkColumn = CommonDBService.getPKColumn(baseTable);
		SelectQuery sq = new SelectQueryImpl(new Table(baseTable));
		sq.addSelectColumn(new Column(null,"*"));
                	Criteria cne = new Criteria(new Column(baseTable, CommonDBService.getPKColumn(baseTable)),
                    convertids.toArray(), 8);
		sq.setCriteria(cne);
		DataObject  doo = getDo(sq);
		Iterator rows = doo.getRows(baseTable);
		while(rows.hasNext()){
			Row row = (Row) rows.next();
			Row recyclebin_row = new Row("CrmRecycleBin");
			recyclebin_row.set("TYPE", module);
			recyclebin_row.set("SEID", row.get(pkColumn));
			String displayName = (String) row.get(displayColumn);
			// Leads and Contacts show "first last", e.g. "Ann" and "Lee" give "Ann Lee"; with no
			// first name only the last name is used.
			if(module.equals("Leads")){
				String firstname = (String) row.get("FIRSTNAME");
				String lastname = (String) row.get("LASTNAME");
				String leadname = "";
				if(firstname !=null){
					leadname =firstname +" "+lastname;
				}else{
					leadname = lastname;
				}	
				displayName = leadname;
			}			
			else if(module.equals("Contacts")){
				String firstname = (String) row.get("FIRSTNAME");
				String lastname = (String) row.get("LASTNAME");
				String contactname = "";
				if(firstname !=null)
					contactname = firstname +" "+lastname;
				else
					contactname = lastname;	
				displayName = contactname;				
			}
			recyclebin_row.set("DISPLAYNAME",displayName);			
			recyclebin_row.set("DELETEDBY", AuthUtil.getUserCredential().getUserId());
			recyclebin_row.set("DELETEDTIME",new Long(deleteTime.getTime()));
			// The same entity can be reached through more than one rule, so a row already present
			// in the DataObject is not added again.
			if(recyleBinDO.findRow(recyclebin_row)==null)
				recyleBinDO.addRow(recyclebin_row);
		}		
	}

	/**
	 * A token without "$" makes substring fail, and a non-numeric id throws NumberFormatException;
	 * the TreeSet drops duplicate ids per module.
	 */
	static HashMap convertAsMap(String list_of_ids)
	throws Exception
	{
		HashMap moduleVsIDS =  new HashMap();
		StringTokenizer tokens = new StringTokenizer(list_of_ids, ";");

		while(tokens.hasMoreTokens()){	
			String idm = tokens.nextToken();
			int dollarIndex = idm.indexOf("$");
			String id = idm.substring(0,dollarIndex);
			String module = idm.substring(dollarIndex+1);
			TreeSet idList = (TreeSet)moduleVsIDS.get(module);
			if(idList==null){
				idList = new TreeSet();
				moduleVsIDS.put(module,idList);
			}             
			idList.add(new Long(id));
		}
		return moduleVsIDS;
	}
	/**
	 * Parses a ";"-separated id list into a sorted set of Longs without duplicates, e.g. "5;3;5"
	 * gives {3, 5}.
	 */
	static TreeSet convertAsList(String list_of_ids)
	throws Exception
	{
		StringTokenizer tokens = new StringTokenizer(list_of_ids, ";");
		TreeSet list = new TreeSet();

		while(tokens.hasMoreTokens()){	
			String id = tokens.nextToken();
			list.add(new Long(id));
		}

		return list;		
	}

	public static DataObject getDo(SelectQuery sq) 
	throws Exception{
		return PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
	}

	public static DataObject addDo(DataObject doo) 
	throws Exception{
		return PersistenceCacheUtil.getNonCachePersistenceHandle().add(doo);
	}
	/**
	 * For every rule with PARENTMODULE equal to module, a CHILDMODULE that differs and ACTION
	 * "delete", finds the child ids linked to the parent ids, records bin rows for them, merges
	 * them into moduleVsIDS and recurses into the child module.
	 */
	static void doMapping(HashMap moduleVsIDS,DataObject moduleInfo,DataObject recycleBinRules,String module,DataObject recyleBinDO,Timestamp deleteTime)
	throws Exception,CannotProceedException
	{
		Iterator rows = recycleBinRules.getRows("CrmRecycleBinRules");	
		while(rows.hasNext()){
			Row row = (Row) rows.next();			

			String parentModule = (String) row.get("PARENTMODULE");
			String childModule = (String) row.get("CHILDMODULE");
			String relationshipTable = (String) row.get("RELATIONSHIPTABLE");
			String joinTable = (String) row.get("PARENTJOINTABLE");
			String fkColumn = (String) row.get("CHILDCOLUMN");
			String raction = (String) row.get("ACTION");

			ForeignKeyDefinition fkd = null;

			if(!parentModule.equals(module)){
				continue;
			}
			// The parent's id set is always in the map here, because the walk starts from a key of
			// the map and recurses only into child modules it has just added.
			TreeSet ids = (TreeSet)moduleVsIDS.get(parentModule);
			if( parentModule.equals(childModule)){
				continue;
			}
			if(!raction.equals("delete")){
				continue;
			}

			List fks = MetaDataUtil.getForeignKeys(joinTable,relationshipTable);
			int fkSize = 0;
			if(fks!=null)
				fkSize = fks.size(); 
			// One foreign key is used as is and none is an error; with several, the last one whose
			// first column is not the relationship table's primary key wins, except that Notes and
			// Attachments always use the second key.
			if(fkSize == 1){
				fkd = (ForeignKeyDefinition) fks.get(0); 	
			}else if(fkSize ==0){
				throw new Exception("no fks defined between "+joinTable+"and"+relationshipTable);
			}else {
				for(int i=0;i<fkSize;i++){
					ForeignKeyDefinition lfk = (ForeignKeyDefinition) fks.get(i);
						String pkColumn= CommonDBService.getPKColumn(relationshipTable) ;
						if(!lfk.getFkColumns().get(0).equals(pkColumn))
							fkd=lfk;
					
					
				}
				if(childModule.equals("Notes") || childModule.equals("Attachments"))  
					fkd= (ForeignKeyDefinition) fks.get(1);
			}


			// A product linked through CrmPrdInventoryRel to any sales entity still present blocks
			// the walk with CannotProceedException; this check runs for restore as well as delete.
			if(parentModule.equals("Products")){
				SelectQuery productSq = new SelectQueryImpl(new Table("CrmPrdInventoryRel"));
				productSq.addJoin(new Join(new Table("CrmPrdInventoryRel"),new Table("CrmSalesEntity"),new String[]{"INVENTORYID"},new String[]{"SEID"},Join.INNER_JOIN));
				productSq.addSelectColumn(new Column(null,"*"));
				Criteria sqcr = new Criteria(new Column("CrmPrdInventoryRel", "PRODUCTID"),ids.toArray(), 8);
				sqcr = sqcr.and(new Criteria(new Column("CrmSalesEntity", "PRESENCE"),new Boolean(true),0));
				productSq.setCriteria(sqcr);

				DataObject query_dataobject = getDo(productSq);
				String flag = "";

				
				if(query_dataobject.containsTable("CrmPrdInventoryRel")){
					
					throw new CannotProceedException("Delete action cannot be proceed");
				}

			}

			// Joins the parent table to the relationship table on the chosen foreign key, then
			// joins CHILDCOLUMN to CrmSalesEntity under the alias CrmSalesEntity1 so the child's
			// PRESENCE can be filtered.
			SelectQuery sq = new SelectQueryImpl(new Table(joinTable));
			sq.addJoin(new Join(new Table(joinTable),new Table(relationshipTable),new String[]{(String) fkd.getFkRefColumns().get(0)},new String[]{(String)fkd.getFkColumns().get(0)},Join.INNER_JOIN));			
			sq.addJoin(new Join(new Table(relationshipTable),new Table("CrmSalesEntity","CrmSalesEntity1"),new String[]{fkColumn},new String[]{"SEID"},Join.INNER_JOIN));

			// This third join is the one fetched by index 2 further down to read each activity's
			// ACTIVITYTYPE.
			if(childModule.equals("Activities")){
				sq.addJoin(new Join(new Table(relationshipTable),new Table("CrmActivity"),new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.INNER_JOIN));
			}
			Criteria cr = new Criteria(new Column(joinTable,(String) fkd.getFkRefColumns().get(0)),ids.toArray(),8);
			// Restore mode picks children that are currently in the bin (PRESENCE false); delete
			// mode picks live ones (PRESENCE true).
			if(recyleBinDO == null)	
				cr = cr.and( new Criteria(new Column("CrmSalesEntity1", "PRESENCE"),new Boolean(false),0) );
			else  
				cr = cr.and( new Criteria(new Column("CrmSalesEntity1", "PRESENCE"),new Boolean(true),0) );
			sq.setCriteria(cr);
			sq.addSelectColumn(new Column(null,"*"));
			DataObject doo = getDo(sq);
			Iterator childRows = doo.getRows(relationshipTable);
			TreeSet childIds =  new TreeSet();
			// Activity children are recorded as Event or Task bin rows, yet all of them, including
			// other types, go into the Activities id set.
			if(childModule.equals("Activities")){  
				TreeSet taskIds=  new TreeSet();
				TreeSet eventIds=  new TreeSet();
				while(childRows.hasNext()){
					Row childRow = (Row) childRows.next();
					Row activityRow = doo.getRow("CrmActivity", childRow, (Join)sq.getJoins().get(2));
					String activityType = (String)(activityRow.get("ACTIVITYTYPE"));
					Long childId = (Long) childRow.get(fkColumn);
					childIds.add(childId);
					if(activityType.equals("Event"))
						eventIds.add(childId);
					else if(activityType.equals("Task"))
						taskIds.add(childId);
				}
				populateRecyleBin(recyleBinDO,eventIds,"Event",moduleInfo,deleteTime);
				populateRecyleBin(recyleBinDO,taskIds,"Task",moduleInfo,deleteTime);
			}
			else { 
				while(childRows.hasNext()){
					Row childRow = (Row) childRows.next();
					childIds.add(childRow.get(fkColumn));
				}
				populateRecyleBin(recyleBinDO,childIds,childModule,moduleInfo,deleteTime);
			}
			// Merging into an existing set keeps ids found through earlier rules and drops
			// repeats.
			if(moduleVsIDS.get(childModule) == null)
				moduleVsIDS.put(childModule,childIds);
			else			
				((TreeSet)moduleVsIDS.get(childModule)).addAll(childIds);

			// Notes and Attachments are treated as leaves, and an empty child set ends the
			// recursion for that rule.
			if(!childModule.equals("Attachments") && !childModule.equals("Notes") && ((TreeSet)moduleVsIDS.get(childModule)).size() >0)
				doMapping(moduleVsIDS, moduleInfo, recycleBinRules, childModule, recyleBinDO, deleteTime);
		}

	}

	/**
	 * Changes PRESENCE with a single update over the union of ids from all modules: false for
	 * "delete", true for "restore"; any other action throws before anything is written. Returns
	 * that union.
	 */
	public static TreeSet moveToRecycleBin1(HashMap moduleVsIDS,String action)
	throws Exception
	{
		TreeSet seids = new TreeSet();
		Iterator keys = moduleVsIDS.keySet().iterator();

		while(keys.hasNext()){
			String localmodule = (String)keys.next();
			TreeSet moduleids = (TreeSet)moduleVsIDS.get(localmodule);
			seids.addAll(moduleids);
		}

		SelectQuery sequery = new SelectQueryImpl(new Table("CrmSalesEntity"));
		sequery.addSelectColumn(new Column(null,"*"));
		UpdateQuery uq = new UpdateQueryImpl("CrmSalesEntity");

		if(action.equals("delete"))
			uq.setUpdateColumn("PRESENCE",new Boolean(false));
		else if(action.equals("restore"))
			uq.setUpdateColumn("PRESENCE",new Boolean(true));
		else throw new Exception("Invalid recyclebin action "+action);

		uq.setCriteria(new Criteria(new Column("CrmSalesEntity","SEID"),seids.toArray(),8));
		PersistenceCacheUtil.getPersistenceLiteHandle().update(uq);
		
		return seids;
	}

	/**
	 * Reads tabs joined to their modules, with a left join to module columns so modules that have
	 * no column rows are still returned.
	 */
	public static DataObject getFullModuleInfo() throws Exception{
		Table TAB = new Table("CrmTab");
		Table CM = new Table("CrmModules");
		Table CMC = new Table("CrmModuleColumns");

		String []c1 = new String[]{"TABID"};
		String []c2 = new String[]{"MODULEID"};

		SelectQuery sq = new SelectQueryImpl(TAB);
		sq.addSelectColumn(new Column(null,"*"));
		sq.addJoin(new Join(TAB,CM,c1,c1,Join.INNER_JOIN));
		sq.addJoin(new Join(CM,CMC,c2,c2,Join.LEFT_JOIN));

		DataObject moduleInfo = PersistenceCacheUtil.getPersistenceLiteHandle().get(sq);
		return moduleInfo;
	}

}
