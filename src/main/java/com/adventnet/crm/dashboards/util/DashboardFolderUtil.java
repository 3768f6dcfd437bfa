/*
 * Static helpers that create, rename, read, list and delete dashboard folders and dashboards
 * through the non-cached persistence handle; no fields are involved, so calls share no state. A
 * folder is a CrmConfig row of type Dashboard plus a CrmDashboardFolder row keyed by the config
 * id. CrmAccessibility rows, maintained through AccessibilityUtil, decide who may see the folder.
 * A dashboard is a single CrmDashboard row that points at its folder id. Reads and updates fetch a
 * DataObject with a select-all query on the id, change rows in memory, then write the whole
 * DataObject back.
 */
package com.adventnet.crm.dashboards.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.security.util.AccessibilityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DashboardFolderUtil {
	/**
	 * The folder row takes the config row's CONFIGID after the config row is in the DataObject, so
	 * both rows share one id. Allowed users are attached to that config row. A single add then
	 * persists config, accessibility and folder rows together.
	 */
	public static void createDashboardFolder(String name,String allowedUsersStr) throws Exception {
		DataObject folderDo=PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		Row configRow=new Row("CrmConfig");
		configRow.set("CONFIGTYPE","Dashboard");
		configRow.set("CREATEDBY",AuthUtil.getUserCredential().getUserId());
		configRow.set("CREATEDON",new Timestamp(System.currentTimeMillis()));
		folderDo.addRow(configRow);
		Row folderRow=new Row("CrmDashboardFolder");
		folderRow.set("DASHBOARDFOLDERID",configRow.get("CONFIGID"));
		folderRow.set("DASHBOARDFOLDERNAME",name);
		AccessibilityUtil.updateAllowedUserDetails(folderDo,allowedUsersStr,configRow);
		folderDo.addRow(folderRow);
		PersistenceCacheUtil.getNonCachePersistenceHandle().add(folderDo);
	}

	/**
	 * Loads the config row joined to its folder and accessibility rows so that renaming and
	 * rewriting the allowed users act on the same DataObject. All the changes are written back in
	 * one update.
	 */
	public static void updateDashbaordFolder(Long id,String name,String allowedUsersStr) throws Exception {
		SelectQuery qry=new SelectQueryImpl(new Table("CrmConfig"));
		qry.addSelectColumn(new Column(null,"*"));
		Criteria crt=new Criteria(new Column("CrmConfig","CONFIGID"),id,0);
		qry.setCriteria(crt);
		Join join=new Join("CrmConfig","CrmDashboardFolder",new String[] {"CONFIGID"},new String[]{"DASHBOARDFOLDERID"},2);
		qry.addJoin(join);
		join=new Join("CrmConfig","CrmAccessibility",new String[] {"CONFIGID"},new String[]{"CONFIGID"},2);
		qry.addJoin(join);
		DataObject folderDo=PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row folderRow=folderDo.getFirstRow("CrmDashboardFolder");
		folderRow.set("DASHBOARDFOLDERNAME",name);
		Row confRow=folderDo.getFirstRow("CrmConfig");
		AccessibilityUtil.updateAllowedUserDetails(folderDo,allowedUsersStr,confRow);
		folderDo.updateRow(folderRow);
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(folderDo);
	}

	/**
	 * Overwrites the name, description and folder of one dashboard; passing another folderId moves
	 * the dashboard to that folder.
	 */
	public static void updateDashbaord(Long id,String name,String desc,Long folderId) throws Exception {
		SelectQuery qry=new SelectQueryImpl(new Table("CrmDashboard"));
		qry.addSelectColumn(new Column(null,"*"));
		Criteria crt=new Criteria(new Column("CrmDashboard","DASHBOARDID"),id,0);
		qry.setCriteria(crt);
		DataObject dbDo=PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row dbRow=dbDo.getFirstRow("CrmDashboard");
		dbRow.set("DASHBOARDNAME",name);
		dbRow.set("DESCRIPTION",desc);
		dbRow.set("DASHBOARDFOLDERID",folderId);
		dbDo.updateRow(dbRow);
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(dbDo);
	}

	public static void deleteDashboardFolder(Long id) throws Exception {
		Criteria crt=new Criteria(new Column("CrmDashboardFolder","DASHBOARDFOLDERID"),id,0);
		PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
	}

	public static void deleteDashboard(Long id) throws Exception {
		Criteria crt=new Criteria(new Column("CrmDashboard","DASHBOARDID"),id,0);
		PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
	}
	
	/**
	 * Returns {name, id, accessibility-as-String, other accessibility result, category}. Whichever
	 * of the two accessibility slots does not match the result's type is null, so callers tell the
	 * cases apart by position.
	 */
	public static Object[] getDashboardFolderDetails(Long id) throws Exception {
		SelectQuery qry=new SelectQueryImpl(new Table("CrmConfig"));
		qry.addSelectColumn(new Column(null,"*"));
		Criteria crt=new Criteria(new Column("CrmConfig","CONFIGID"),id,0);
		qry.setCriteria(crt);
		Join join=new Join("CrmConfig","CrmDashboardFolder",new String[] {"CONFIGID"},new String[]{"DASHBOARDFOLDERID"},2);
		qry.addJoin(join);
		join=new Join("CrmConfig","CrmAccessibility",new String[] {"CONFIGID"},new String[]{"CONFIGID"},2);
		qry.addJoin(join);
		DataObject folderDo=PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row configRow=folderDo.getFirstRow("CrmConfig");
		Integer category=(Integer) configRow.get("CATEGORY");
		// Picks the folder row linked to this config row rather than any folder row in the
		// DataObject.
		Row folderRow=folderDo.getFirstRow("CrmDashboardFolder",configRow);
		String name=(String) folderRow.get("DASHBOARDFOLDERNAME");
		Object retVal=AccessibilityUtil.getAccessibilityDetails(folderDo);
		if(retVal instanceof String)
			return new Object[] {name,id,retVal,null,category};
		return new Object[] {name,id,null,retVal,category};
	}

	/**
	 * Returns {name, description, id, folderId, category}; the order differs from the folder
	 * details array.
	 */
	public static Object[] getDashboardDetails(Long id) throws Exception {
		SelectQuery qry=new SelectQueryImpl(new Table("CrmDashboard"));
		qry.addSelectColumn(new Column(null,"*"));
		Criteria crt=new Criteria(new Column("CrmDashboard","DASHBOARDID"),id,0);
		qry.setCriteria(crt);
		DataObject dbDo=PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row dbRow=dbDo.getFirstRow("CrmDashboard");
		String name=(String) dbRow.get("DASHBOARDNAME");
		String desc=(String) dbRow.get("DESCRIPTION");
		Integer category=(Integer) dbRow.get("CATEGORY");
		Long folderId=(Long) dbRow.get("DASHBOARDFOLDERID");
		return new Object[] {name,desc,id,folderId,category};
	}

	/**
	 * Joins each folder's config row through accessibility to roles, accounts and logins, so that
	 * isAccessible can check each folder against rows already loaded. Only folders that pass are
	 * mapped from folder id to name, in the order the DataObject yields them. If there are no
	 * rows, the map is empty.
	 */
	public static HashMap getAllDashboardFolders() throws Exception {
		SelectQuery dbListQry=new SelectQueryImpl(new Table("CrmConfig"));
		dbListQry.addSelectColumn(new Column(null,"*"));
		Join join=new Join("CrmConfig","CrmDashboardFolder",new String[] {"CONFIGID"},new String[]{"DASHBOARDFOLDERID"},2);
		dbListQry.addJoin(join);
		join=new Join("CrmConfig","CrmAccessibility",new String[] {"CONFIGID"},new String[]{"CONFIGID"},2);
		dbListQry.addJoin(join);
		join=new Join("CrmAccessibility","AaaAuthorizedRole",new String[] {"ACCESSIBILEBY"},new String[]{"ROLE_ID"},1);
		dbListQry.addJoin(join);
		join=new Join("AaaAuthorizedRole","AaaAccount",new String[] {"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},1);
		dbListQry.addJoin(join);
		join=new Join("AaaAccount","AaaLogin",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},1);
		dbListQry.addJoin(join);
		DataObject dbListDo=PersistenceCacheUtil.getNonCachePersistenceHandle().get(dbListQry);
		Iterator confRows=dbListDo.getRows("CrmConfig");
		LinkedHashMap dbListMap=new LinkedHashMap();
		// Guards against getRows returning null as well as an empty iterator.
		while(confRows!=null && confRows.hasNext())
		{
			Row confRow=(Row)confRows.next();
			if(AccessibilityUtil.isAccessible(dbListDo,confRow)) {
				Row dbListRow=dbListDo.getFirstRow("CrmDashboardFolder",confRow);
				Object id=dbListRow.get("DASHBOARDFOLDERID");
				String dbListName=(String) dbListRow.get("DASHBOARDFOLDERNAME");
				dbListMap.put(id,dbListName);
			}
		}
		return dbListMap;
	}

	/**
	 * Adds only a CrmDashboard row, with no CrmConfig or accessibility rows. folderId is stored as
	 * given, with no check that the folder exists.
	 */
	public static void createDashboard(Long folderId,String name,String desc) throws Exception {
                DataObject folderDo=PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                Row folderRow=new Row("CrmDashboard");
		folderRow.set("DASHBOARDFOLDERID",folderId);
		folderRow.set("DASHBOARDNAME",name);
		folderRow.set("DESCRIPTION",desc);
               folderDo.addRow(folderRow);
                PersistenceCacheUtil.getNonCachePersistenceHandle().add(folderDo);
 
	}
}
