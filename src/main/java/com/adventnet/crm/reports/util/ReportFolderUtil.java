/*
 * Reads, creates, updates and deletes report folders. Each folder is a CrmConfig row paired with a
 * CrmReportFolder row whose FOLDERID equals the CONFIGID, plus CrmAccessibility rows describing
 * who may see it. The single-folder methods load one config id with its folder and accessibility
 * rows in one query and pass the loaded DataObject to AccessibilityUtil. The listing method loads
 * every folder with its reports and filters them with AccessibilityUtil.isAccessible. All reads
 * and writes go through the non-cached persistence handle.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.security.util.AccessibilityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ReportFolderUtil{

	/**
	 * Returns {name, description, id, detail, detail, category}. AccessibilityUtil decides the
	 * type of the detail: a String goes to index 3 with index 4 null, and any other object goes to
	 * index 4 with index 3 null, so callers test which slot is set.
	 */
	public static Object[] getReportFolderDetails(Long id) throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(new Table("CrmConfig"));
		qry.addSelectColumn(new Column(null,"*"));
		Criteria crt = new Criteria(new Column("CrmConfig","CONFIGID"), id,0);
		qry.setCriteria(crt);
		Join join = new Join("CrmConfig", "CrmReportFolder",new String[]{"CONFIGID"},new String[]{"FOLDERID"},2);
		qry.addJoin(join);
		join = new Join("CrmConfig", "CrmAccessibility",new String[]{"CONFIGID"},new String[]{"CONFIGID"},2);
		qry.addJoin(join);
		DataObject folderDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row configRow = folderDo.getFirstRow("CrmConfig");
		Integer category = (Integer)configRow.get("CATEGORY");
		// Passing configRow asks for the folder row related to this config row, so name and
		// description come from the joined folder.
		Row folderRow = folderDo.getFirstRow("CrmReportFolder",configRow);
		String name = (String)folderRow.get("FOLDERNAME");
		String desc = (String)folderRow.get("DESCRIPTION");
		Object retVal = AccessibilityUtil.getAccessibilityDetails(folderDo);
		if(retVal instanceof String){
			return new Object[]{name,desc,(Object)id,retVal,null,category};
		}
		return new Object[]{name,desc,(Object)id,null,retVal,category};
	}
	
	/**
	 * Loads the folder with the same query as getReportFolderDetails and changes its name and
	 * description. AccessibilityUtil then rewrites the accessibility rows from allowedUsersStr
	 * inside the same DataObject, and everything is persisted with one update call.
	 */
	public static void updateReportFolder(Long id, String name, String desc, String allowedUsersStr) throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(new Table("CrmConfig"));
		qry.addSelectColumn(new Column(null,"*"));
		Criteria crt = new Criteria(new Column("CrmConfig","CONFIGID"), id,0);
		qry.setCriteria(crt);
		Join join = new Join("CrmConfig", "CrmReportFolder",new String[]{"CONFIGID"},new String[]{"FOLDERID"},2);
		qry.addJoin(join);
		join = new Join("CrmConfig", "CrmAccessibility",new String[]{"CONFIGID"},new String[]{"CONFIGID"},2);
		qry.addJoin(join);
		DataObject folderDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row confRow = folderDo.getFirstRow("CrmConfig");
		Row folderRow = folderDo.getFirstRow("CrmReportFolder");
		folderRow.set("FOLDERNAME",name);
		folderRow.set("DESCRIPTION",desc);
		AccessibilityUtil.updateAllowedUserDetails(folderDo,allowedUsersStr,confRow);
		// updateRow marks the edited folder row in the DataObject so that the following update
		// writes it back together with the accessibility changes.
		folderDo.updateRow(folderRow);
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(folderDo);
	}

	/**
	 * Builds a config row typed "Report" and stamped with the current user and time, a folder row
	 * in state SAVED, and the accessibility rows, then adds them all in one add call. CATEGORY is
	 * not set here.
	 */
	public static void createReportFolder(String folderName, String desc ,String allowedUsersStr) throws Exception
	{
			DataObject folderDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			Row configRow = new Row("CrmConfig");
			configRow.set("CONFIGTYPE", "Report");
			configRow.set("CREATEDBY", AuthUtil.getUserCredential().getUserId());
			configRow.set("CREATEDON", new Timestamp(System.currentTimeMillis()));
			folderDo.addRow(configRow);
			Row folderRow = new Row("CrmReportFolder");
			// The folder row takes its FOLDERID from the config row's CONFIGID before either row
			// is stored, which links the two rows as the joins in this class expect.
			folderRow.set("FOLDERID", configRow.get("CONFIGID"));
			folderRow.set("FOLDERNAME", folderName);
			folderRow.set("DESCRIPTION", desc);
			folderRow.set("STATE","SAVED");
			AccessibilityUtil.updateAllowedUserDetails(folderDo,allowedUsersStr,configRow);
			folderDo.addRow(folderRow);
			PersistenceCacheUtil.getNonCachePersistenceHandle().add(folderDo);
	}

	/**
	 * The delete criterion names only CrmReportFolder.FOLDERID equal to id.
	 */
	public static void deleteReportFolder(Long id) throws Exception
	{
		Criteria crt = new Criteria(new Column("CrmReportFolder", "FOLDERID"), id, 0);
		PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
	}
	
	/**
	 * Returns a map in folder-id order. Each key is a String[] {name, description, folder id,
	 * category}, and each value is a list of Object[] {name, description, report id, customizable,
	 * category, report type} for that folder's saved reports. Folders the current user can't
	 * access are left out. Array keys compare by identity, so entries must be reached by
	 * iterating, not by get.
	 */
	public static HashMap getAllReports() throws Exception
	{
		SelectQuery repFolderQry = new SelectQueryImpl(new Table("CrmConfig"));
		repFolderQry.addSelectColumn(new Column(null,"*"));
		// Sorting by folder id and then report id fixes both the folder order the LinkedHashMap
		// keeps and the report order inside each list.
		repFolderQry.addSortColumn(new SortColumn(new Column("CrmReportFolder", "FOLDERID"),true));
		repFolderQry.addSortColumn(new SortColumn(new Column("CrmReport", "REPORTID"),true));
		Join join = new Join("CrmConfig", "CrmReportFolder",new String[]{"CONFIGID"},new String[]{"FOLDERID"},2);
		repFolderQry.addJoin(join);
		join = new Join(new Table("CrmReportFolder"), new Table("CrmReport"), new String[]{"FOLDERID"}, new String[]{"FOLDERID"}, 1);
		repFolderQry.addJoin(join);
		join = new Join("CrmConfig", "CrmAccessibility",new String[]{"CONFIGID"},new String[]{"CONFIGID"},2);
		repFolderQry.addJoin(join);
		// The role, account and login tables are joined onto the accessibility rows so that they
		// are in the DataObject handed to isAccessible.
		join = new Join("CrmAccessibility", "AaaAuthorizedRole", new String[]{"ACCESSIBILEBY"}, new String[]{"ROLE_ID"}, 1);
		repFolderQry.addJoin(join);
		join = new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
		repFolderQry.addJoin(join);
		join = new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1);
		repFolderQry.addJoin(join);
		DataObject repFolderDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(repFolderQry);
		Iterator confRows = repFolderDO.getRows("CrmConfig");
		LinkedHashMap folderMap = new LinkedHashMap();
		while(confRows != null && confRows.hasNext()){
			Row confRow = (Row)confRows.next();
			if(!AccessibilityUtil.isAccessible(repFolderDO, confRow))
				continue;
			Row repFolder = repFolderDO.getFirstRow("CrmReportFolder", confRow);
			Object id = repFolder.get("FOLDERID");
			String folderName = (String)repFolder.get("FOLDERNAME");
			String folderDesc = (String)repFolder.get("DESCRIPTION");
			Integer category = (Integer)confRow.get("CATEGORY");
			String[] nameAndDesc = {folderName,folderDesc,id.toString(),category.toString()};
			List reports = new ArrayList();
			Iterator repRows = repFolderDO.getRows("CrmReport", repFolder);
			while(repRows != null && repRows.hasNext())
			{
				Row repRow = (Row)repRows.next();
				// Reports whose ISSAVED is false are skipped, so a folder that holds only unsaved
				// reports still appears, with an empty list.
				boolean isSaved = (Boolean)repRow.get("ISSAVED");
				if(!isSaved)
					continue;
				String repName = (String)repRow.get("REPORTNAME");
				String repDesc = (String)repRow.get("DESCRIPTION");
				Integer repCategory = (Integer)repRow.get("CATEGORY");
				Boolean customizable = (Boolean)repRow.get("CUSTOMIZABLE");
				Object repId = repRow.get("REPORTID");
				String repType = (String)repRow.get("REPORTTYPE");
				Object[] repData = {repName,repDesc,repId,customizable,repCategory,repType};
				reports.add(repData);
			}
			folderMap.put(nameAndDesc,reports);
		}
		return folderMap;
	}
}
