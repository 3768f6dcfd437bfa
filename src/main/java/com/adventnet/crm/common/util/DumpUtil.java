/*
 * Fills CrmRoleFieldRel with one row per module field, with ACCESS set to true, for the given role
 * ids. insertDumpModulesForRole does this for one role over the modules from getAllSubMenuList.
 * dumpAdminStdUser does it for each role that has no CrmRoleFieldRel rows yet, over the modules
 * from getSubMenuList. Both collect the rows in one DataObject and write it with a single add at
 * the end, so an exception before that point writes nothing. Exceptions are printed, not rethrown.
 */
package com.adventnet.crm.common.util;

import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Vector;

/**
 * DumpUtil class to update CrmRoleFieldRel table for existing users.
 */

public class DumpUtil
{
	public DumpUtil()
	{
	}
	public static void insertDumpModulesForRole(long roleId)
	{
		try
		{
			// An empty container that gathers every new row so they can be written together.
			DataObject dumpobj=PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			DataObject moduleInfo=CommonDBService.getAllSubMenuList();
			Iterator tabRows = moduleInfo.getRows("CrmTab");
			while( tabRows.hasNext() ) {
				Row tabRow = (Row )tabRows.next();
				String module = (String)tabRow.get("NAME");
				// The CrmField rows of this module; each new row takes its TABID from the field
				// row, not from the tab row.
				DataObject dobj = CommonDBService.getFieldObject(module);
				
				for( Iterator itr = dobj.getRows("CrmField"); itr.hasNext(); ) {
					Row fieldRow = (Row )itr.next();
					Long tabid = (Long)fieldRow.get("TABID");
					Long fieldid = (Long)fieldRow.get("FIELDID");
					Row rolfiel= new Row("CrmRoleFieldRel");
					rolfiel.set("ROLEID", new Long(roleId));
					rolfiel.set("FIELDID", fieldid);
					rolfiel.set("TABID", tabid);
					rolfiel.set("ACCESS", Boolean.TRUE);
					dumpobj.addRow(rolfiel);
				}
				
			}
			 // One write for all collected rows; if it fails, the exception is printed and no
			 // error reaches the caller.
			 PersistenceCacheUtil.getNonCachePersistenceHandle().add(dumpobj);
		}
		catch(Exception e)
			{
				e.printStackTrace();
			}
	}


public static void dumpAdminStdUser()
{
	try{
		Iterator roles = SecurityUtil.getAllRoles().iterator();
                Vector iti = new Vector();
                DataObject dataobj;
                DataObject dumpobj=PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		while(roles.hasNext()) {
			Object[] role = (Object[] )roles.next();	
			// The role id is taken from the second element of each array returned by getAllRoles.
			long roleId = ((Long)role[1]).longValue();
			Criteria cr = new Criteria( new Column("CrmRoleFieldRel","ROLEID"), new Long(roleId) , 0);
        	dataobj=PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmRoleFieldRel",cr);
			// A role that already has any rows is skipped, so running again after a successful run
			// leaves those roles as they are.
			if( dataobj.isEmpty() ){     	
                             DataObject moduleInfo=CommonDBService.getSubMenuList();
				Iterator tabRows = moduleInfo.getRows("CrmTab");
				while( tabRows.hasNext() ) {
					Row tabRow = (Row )tabRows.next();
					String module = (String)tabRow.get("NAME");
					DataObject dobj = CommonDBService.getFieldObject(module);
					for( Iterator itr = dobj.getRows("CrmField"); itr.hasNext(); ) {
						Row fieldRow = (Row )itr.next();
						Long tabid = (Long)fieldRow.get("TABID");
						Long fieldid = (Long)fieldRow.get("FIELDID");
						Row rolfiel= new Row("CrmRoleFieldRel");
						rolfiel.set("ROLEID", new Long(roleId));
						rolfiel.set("FIELDID", fieldid);
						rolfiel.set("TABID", tabid);
						rolfiel.set("ACCESS", Boolean.TRUE);
						dumpobj.addRow(rolfiel);
					}
				}
                        }
        	}
		// Rows for all unfilled roles are written together here, after the loop over roles.
		PersistenceCacheUtil.getNonCachePersistenceHandle().add(dumpobj);
		}
	catch(Exception e)
	{
		e.printStackTrace();
	}
}
}
