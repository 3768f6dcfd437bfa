/*
 * Moves CRM sales-entity rows from one owner id to another. The get methods build select queries
 * on CrmSalesEntity, alone or joined to contact, potential or activity tables, that pick the rows
 * to move. The update methods take the DataObject such a query returned and rewrite SMOWNERID,
 * MODIFIEDBY, MODIFIEDTIME and VERSION on each of its CrmSalesEntity rows. They then write it back
 * through the non-cache persistence handle. The owner id returned by updateEntityOwner fits the
 * old_smid parameter of the other get methods, so that only related records still held by that
 * owner are selected. Every method catches its own exceptions, prints them and carries on.
 */
package com.adventnet.crm.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeOwnerDBService{
	static Logger logger = Logger.getLogger(ChangeOwnerDBService.class.getName());

	/**
	 * Builds one SEID equality criterion per id and ORs them together, so ids {7, 9} select rows
	 * whose SEID is 7 or 9. Any exception is printed and null is returned.
	 */
	public static DataObject getEntityObject(Long[] ids){
		DataObject dataObj = null;
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr = null;
			for(int i=0; i<ids.length; i++){		
				if(i==0)
					cr = new Criteria(new Column("CrmSalesEntity","SEID"),ids[i],0);
				else
					cr = cr.or(new Criteria(new Column("CrmSalesEntity","SEID"),ids[i],0));			
			}
			sq.setCriteria(cr);			
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e){e.printStackTrace();} 
		return dataObj;
	}

	/**
	 * Selects CrmSalesEntity rows joined to CrmContactDetails whose ACCOUNTID matches any of ids.
	 * With an empty ids array cr stays null, the and() call on it throws, and the catch returns
	 * null.
	 */
	public static DataObject getAcctContObject(Long[] ids ,Long old_smid){
		DataObject dataObj = null;
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
			sq.addJoin(new Join(new Table("CrmSalesEntity"), new Table("CrmContactDetails"),
					new String[]{"SEID"}, new String[]{"CONTACTID"}, 2));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr = null;
			for(int i=0; i<ids.length; i++){		

				if(i==0){
					cr = new Criteria( new Column("CrmContactDetails","ACCOUNTID"),ids[i] ,0);
				}
				else
					cr = cr.or(new Criteria( new Column("CrmContactDetails","ACCOUNTID"),ids[i] ,0) );		
			}
			// The owner filter is ANDed onto the whole OR chain, giving (id1 OR id2 ...) AND
			// SMOWNERID = old_smid.
			Criteria cr1 = new Criteria(new Column("CrmSalesEntity","SMOWNERID"), old_smid, 0);
			cr = cr.and(cr1);
			sq.setCriteria(cr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e){e.printStackTrace();} 
		return dataObj;
	}

	/**
	 * Same shape as getAcctContObject but joined through CrmPotential. It also ANDs in a STAGE
	 * condition against "Closed*" under comparator code 3, as well as the owner filter.
	 */
	public static DataObject getAcctOppObject(Long[] ids ,Long old_smid)
	{
		DataObject dataObj = null;
		try{
			Table SALESENTITY =new Table("CrmSalesEntity");
			Table POTENTIAL = new Table("CrmPotential");

			SelectQuery sq = new SelectQueryImpl(SALESENTITY);
			sq.addJoin(new Join(SALESENTITY, POTENTIAL,
					new String[]{"SEID"}, new String[]{"POTENTIALID"}, 2));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr = null;

			for(int i=0; i<ids.length; i++){		

				if(i==0){
					cr = new Criteria( new Column("CrmPotential","ACCOUNTID"),ids[i] ,0);
				}
				else
					cr = cr.or(new Criteria( new Column("CrmPotential","ACCOUNTID"),ids[i] ,0) );		
			}
			Criteria cr2 =new Criteria( new Column("CrmPotential","STAGE"),"Closed*",3);
			Criteria cr1 =new Criteria( new Column("CrmSalesEntity","SMOWNERID"),old_smid,0);
			cr=cr.and(cr2);
			cr=cr.and(cr1);
			sq.setCriteria(cr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e){e.printStackTrace();} 
		return dataObj;
	}

	public static DataObject getTaskEventObject(Long id ,Long old_smid)
	{
		// Wraps the single id in a one-element array so both overloads share one query.
		return getTaskEventObject(new Long[] {id}, old_smid);
	}
	
	public static DataObject getTaskEventObject(Long[] ids ,Long old_smid)
	{
		DataObject dataObj = null;
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
			sq.addJoin(new Join(new Table("CrmSalesEntity"), new Table("CrmActivity"),
					new String[]{"SEID"}, new String[]{"ACTIVITYID"}, 1));
			sq.addJoin(new Join(new Table("CrmActivity"), new Table("CrmSeActivityRel"),
					new String[]{"ACTIVITYID"}, new String[]{"ACTIVITYID"}, 2));
			sq.addJoin(new Join(new Table("CrmActivity"), new Table("CrmTask"),
					new String[]{"ACTIVITYID"}, new String[]{"TASKID"}, 1));
			sq.addJoin(new Join(new Table("CrmActivity"), new Table("CrmEvent"),
					new String[]{"ACTIVITYID"}, new String[]{"EVENTID"}, 1));
			// Only CrmSalesEntity columns are selected, and updateTaskEventOwner reads only
			// CrmSalesEntity rows from the result.
			sq.addSelectColumn(new Column("CrmSalesEntity", "*"));
			Criteria cr = null;
			// The whole ids array goes into one criterion with comparator code 8 instead of an OR
			// chain, so an empty array does not leave cr null here.
			Criteria cr1 =new Criteria( new Column("CrmSeActivityRel","SEID"),ids , 8 );
			Criteria cr2 =new Criteria( new Column("CrmSalesEntity","SMOWNERID"),old_smid,0);
			Criteria cr3 =new Criteria( new Column("CrmTask","STATUS"),"Completed",3);
			Criteria cr4 = new Criteria( new Column("CrmEvent","EVENTID"),null,3);
			cr = cr1.and(cr2);
			// The task-status and event-id conditions are ORed first and then ANDed with the id
			// and owner filters, so the row must pass one of the two.
			Criteria or=cr3.or(cr4);
			cr=cr.and(or);
			sq.setCriteria(cr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e){e.printStackTrace();}
		return dataObj;
	}

	/**
	 * The principal is read outside the try, so a request without one throws to the caller.
	 * Returns the SMOWNERID of the last row visited before it was changed, or null if there were
	 * no rows. All rows share one timestamp.
	 */
	public static Long updateEntityOwner (DataObject entityInfo , Long smid,HttpServletRequest request) {
		Long old_smid=null;
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		Long userID = PersistenceCacheUtil.getUserId(loginName);
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		try{
			Row salesEntity =null;
			
			Iterator iter = entityInfo.getRows("CrmSalesEntity");
			while(iter.hasNext())
			{
				salesEntity = (Row)iter.next();
				Long slsEntVer =(Long) salesEntity.get("VERSION");
				// VERSION goes up by one, e.g. 4 becomes 5. A null VERSION throws, the catch
				// prints it, and no update call is made.
				Long newVer = new Long(slsEntVer.longValue()+1); 
				// Read before the set that follows, otherwise the new owner id would be returned.
				old_smid=(Long) salesEntity.get("SMOWNERID"); 
				salesEntity .set("SMOWNERID",smid);
				salesEntity .set("MODIFIEDBY",userID);
				salesEntity .set("MODIFIEDTIME",currentTime);
				salesEntity .set("VERSION",newVer);
				entityInfo.updateRow(salesEntity);
			}
			// One update call after the loop writes all the changed rows together.
			PersistenceCacheUtil.getNonCachePersistenceHandle().update(entityInfo);
		}catch(Exception e){e.printStackTrace();} 
		return old_smid;
	}

	/**
	 * Same row rewrite as updateEntityOwner, but it does not report the previous owner.
	 */
	public static void updateAcctContOwner (DataObject accInfo , Long smid,HttpServletRequest request) {
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		Long userID = PersistenceCacheUtil.getUserId(loginName);
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		try{
			Row row= null;
			Iterator it = accInfo.getRows("CrmSalesEntity");
			while(it.hasNext()){
				row =(Row)it.next();
				row.set("SMOWNERID",smid);
				row.set("MODIFIEDBY",userID);
				row.set("MODIFIEDTIME",currentTime);
				Long slsEntVer =(Long) row.get("VERSION");
				Long newVer = new Long(slsEntVer.longValue()+1); 
				row.set("VERSION",newVer);
				accInfo.updateRow(row);	
			}
			PersistenceCacheUtil.getNonCachePersistenceHandle().update(accInfo);
		}catch(Exception e){e.printStackTrace();} 
	}

	/**
	 * Applies the same owner, modifier, time and version changes to the CrmSalesEntity rows
	 * returned by getTaskEventObject.
	 */
	public static void updateTaskEventOwner (DataObject taskEventInfo , Long smid,HttpServletRequest request) {
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		Long userID = PersistenceCacheUtil.getUserId(loginName);
		try{
			Row row = null;
			Iterator it = taskEventInfo.getRows("CrmSalesEntity");
			while(it.hasNext())
			{
				row = (Row)it.next();
				row.set("SMOWNERID", smid);
				row.set("MODIFIEDTIME",currentTime );
				row.set("MODIFIEDBY",userID );
				Long newActVer=(Long)row.get("VERSION");
				Long newVer=new Long(newActVer.longValue()+1);
				row.set("VERSION",newVer);
				taskEventInfo.updateRow(row);
			}
			PersistenceCacheUtil.getNonCachePersistenceHandle().update(taskEventInfo);
		}catch(Exception e){e.printStackTrace();} 
	}
	
}
