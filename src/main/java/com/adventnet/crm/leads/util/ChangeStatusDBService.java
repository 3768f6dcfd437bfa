package com.adventnet.crm.leads.util;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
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

/**
 * Class containing database-related services to mass change the Status of Leads.
 */
public class ChangeStatusDBService
{
	static Logger logger =  Logger.getLogger(ChangeStatusDBService.class.getName());

	/**
	    * Gets a <code>DataObject</code> from database considering the passed array of Lead Ids.
	    * @param ids A <code>Long Array</code> consisting of Lead Ids.
	    * @return The <code>DataObject</code> containing the result of querying the database.
	    */
	public static DataObject getLeadObject(Long[] ids) 
	{  
		DataObject dataObj = null;
		try 
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity")); 
			sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmLeadDetails"),new String[] {"SEID"},new String[]{"LEADID"},2));
			sq.addSelectColumn(new Column(null,"*"));
	
			Criteria cr = null;
			// Builds an OR of equality criteria, one per id; for ids {5, 9} this is LEADID = 5 OR
			// LEADID = 9. An empty array leaves the criteria null.
			for(int i=0;i<ids.length;i++)
			{   
				if(i==0){
					cr = new Criteria(new Column("CrmLeadDetails","LEADID"),ids[i],0);
				}
				else{
					cr = cr.or(new Criteria(new Column("CrmLeadDetails","LEADID"),ids[i],0));
				}
			}
			sq.setCriteria(cr);
			
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return  dataObj;
	 }
	
	/**
	  * Changes the Status of an Lead as per the argument value.
	  * @param entityInfo The <code>Dataobject</code> for updating.
	  * @param new_lead_status A <code>String</code> object consisting of the New Lead Status.
	  */
	public static void updateLeadStatus( DataObject entityInfo , String new_lead_status,HttpServletRequest request )
	{      
		  // Throws NullPointerException when the request has no authenticated principal, before
		  // the try block.
		  Principal pr = request.getUserPrincipal();
		  String loginName = pr.getName();
		  Long userID = PersistenceCacheUtil.getUserId(loginName);
		  Timestamp currentTime = new Timestamp(System.currentTimeMillis()); 
		  
		  try 
		  { 
			  
			  Row SEr = null;
			  Long slsEntVer=null;
			  Long newVer = null; 
			  Iterator iter = entityInfo.getRows("CrmSalesEntity");
			  while(iter.hasNext())
			  {
				  SEr = (Row) iter.next();
				  
				  // Each sales entity row is paired with its lead details row through the join in
				  // getLeadObject.
				  Row LEr = entityInfo.getFirstRow("CrmLeadDetails",SEr);
				  
					  slsEntVer = (Long)SEr.get("VERSION");
					  // VERSION goes up by one on every status change, e.g. 3 becomes 4; a null
					  // VERSION throws and aborts the whole batch.
					  newVer =  new Long(slsEntVer.longValue() + 1 );
					  
					  SEr.set("MODIFIEDBY",userID) ;   
					  SEr.set("MODIFIEDTIME",currentTime);
					  SEr.set("VERSION",newVer);
					  
					  LEr.set("STATUS" ,new_lead_status );
					  entityInfo.updateRow(SEr);
					  entityInfo.updateRow(LEr);  
			  }    
			 
			  // All rows are written in one update after the loop, so a failure inside the loop
			  // persists none of them.
			  PersistenceCacheUtil.getNonCachePersistenceHandle().update(entityInfo);
		  } 
		  catch( Exception e ) 
		  {
				e.printStackTrace();
				throw new RuntimeException(e);
		  }
    }
}
