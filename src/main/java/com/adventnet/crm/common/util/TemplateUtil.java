package com.adventnet.crm.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.security.util.AccessibilityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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

/**
 * Static helpers for email template folders and templates. A folder is a CrmConfig row whose
 * CONFIGID equals the FOLDERID of a CrmTemplateFolder row, and its access list lives in
 * CrmAccessibility. All reads and writes go through the non-cached persistence handle.
 */
public class TemplateUtil {
	
	
	/**
	 * This method is used to get the details of an EmailTemplateFolder informations.
	 * @param id-FOLDERID of the folder whose informations needs to be fetched from the db.
	 * @return Details of the folder.
	 * @throws Exception
	 */
	
	public static Object[] getEmailTemplateFolderDetails(Long id) throws Exception
	{
		
		SelectQuery qry = new SelectQueryImpl(new Table("CrmConfig"));
		qry.addSelectColumn(new Column(null,"*"));
		Criteria crt = new Criteria(new Column("CrmConfig","CONFIGID"),id, QueryConstants.EQUAL);
		qry.setCriteria(crt);
		// Both joins are inner, so a folder is found only if it has at least one CrmAccessibility
		// row.
		Join join = new Join("CrmConfig","CrmTemplateFolder",new String[]{"CONFIGID"}, new String[]{"FOLDERID"}, Join.INNER_JOIN);
		qry.addJoin(join);
		join = new Join("CrmConfig","CrmAccessibility",new String[]{"CONFIGID"}, new String[]{"CONFIGID"}, Join.INNER_JOIN);
		qry.addJoin(join);
		
		DataObject folderDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row configRow = folderDo.getFirstRow("CrmConfig");
		Integer category = (Integer) configRow.get("CATEGORY");
		Row folderRow = folderDo.getFirstRow("CrmTemplateFolder", configRow);
		
		String name = (String)folderRow.get("FOLDERNAME");
		String desc = (String)folderRow.get("DESCRIPTION");
		
		Object retVal = AccessibilityUtil.getAccessibilityDetails(folderDo);
		
		// The access details go in slot 3 when they are a String and in slot 4 otherwise; the
		// other slot stays null. Category is always last.
		if(retVal instanceof String)
		{
			return new Object[]{name, desc, id, retVal, null, category};
		}
		else
		{
			return new Object[]{name, desc, id, null, retVal, category};
		}
	}
	
	/**
	 * This method is used to creae a new EmailTemplateFolder in the persistence layer.
	 * @param folderName-To get the name of the new folder.
	 * @param desc - Description of folder.
	 * @param allowedUsersStr- Details of the users who has accessibilty to the new Folder.
	 * @throws Exception
	 */	
	
	public static void createEmailTemplateFolder(String folderName,String desc,String allowedUsersStr) throws Exception
	{
		DataObject folderDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		
		Row configRow = new Row("CrmConfig");
		configRow.set("CONFIGTYPE","Template");
		configRow.set("CREATEDBY",AuthUtil.getUserCredential().getUserId());
		configRow.set("CREATEDON",new Timestamp(System.currentTimeMillis()));
		folderDo.addRow(configRow);
		
		Row folderRow = new Row("CrmTemplateFolder");
		// The folder row takes the config row's CONFIGID, so the two rows join on CONFIGID =
		// FOLDERID.
		folderRow.set("FOLDERID", configRow.get("CONFIGID"));
		folderRow.set("FOLDERNAME",folderName);
		folderRow.set("DESCRIPTION",desc);
		
		// Access rows are attached to the config row in the same data object, so the single add
		// below writes all three tables together.
		AccessibilityUtil.updateAllowedUserDetails(folderDo,allowedUsersStr, configRow);
		
		folderDo.addRow(folderRow);				
		PersistenceCacheUtil.getNonCachePersistenceHandle().add(folderDo);
	}
	
	/**
	 * This method is used to update the details of an EmailTemplateFolder informations in the persistence layer.
	 * @param id-FOLDERID of the folder whose informations needs to be updated to the persistence layer.
	 * @param name-Name of the folder.
	 * @param desc - Description of the folder.
	 * @param allowedUsersStr- Details of the users who has accessibilty to the Folder.
	 * @throws Exception
	 */	
	
	public static void updateEmailTemplateFolder(Long id, String name, String desc, String allowedUsersStr) throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(new Table("CrmConfig"));
		qry.addSelectColumn(new Column(null,"*"));
		Criteria crt = new Criteria(new Column("CrmConfig","CONFIGID"),id, QueryConstants.EQUAL);
		qry.setCriteria(crt);
		Join join = new Join("CrmConfig","CrmTemplateFolder",new String[]{"CONFIGID"}, new String[]{"FOLDERID"}, Join.INNER_JOIN);
		qry.addJoin(join);
		join = new Join("CrmConfig","CrmAccessibility",new String[]{"CONFIGID"}, new String[]{"CONFIGID"}, Join.INNER_JOIN);
		qry.addJoin(join);
		
		DataObject folderDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		
		Row confRow = folderDo.getFirstRow("CrmConfig");
		// This row is not scoped to confRow; the query matches one CONFIGID, so the first folder
		// row is the one that belongs to it.
		Row folderRow = folderDo.getFirstRow("CrmTemplateFolder");
		folderRow.set("FOLDERNAME",name);
		folderRow.set("DESCRIPTION",desc);
		
		// The access list is rebuilt from allowedUsersStr in the same data object, so the rename
		// and the access change are saved by one update.
		AccessibilityUtil.updateAllowedUserDetails(folderDo,allowedUsersStr, confRow);
		
		folderDo.updateRow(folderRow);						
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(folderDo);
	}
	
	/**
	 * This method is used to delete the details of an EmailTemplateFolder informations from the persistence layer.
	 * @param id-FOLDERID of the folder whose informations needs to be deleted from the persistence layer.
	 * @throws Exception
	 */	
	
	public static void deleteEmailTemplateFolder(Long id) throws Exception
	{
		Criteria crt = new Criteria(new Column("CrmTemplateFolder","FOLDERID"), id, QueryConstants.EQUAL);
		PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
	}
	
	/**
	 * This method is used to update the details of an EmailTemplate informations in the persistence layer.
	 * @param id-EMAILTEMPLATEID of the email template whose informations needs to be updated to the persistence layer.
	 * @param templateDetails - Details of the Email Template.
	 * @throws Exception
	 */		
	
	public static void updateEmailTemplate(Long id,TemplateDetails templateDetails) throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(new Table("CrmEmailTemplate"));
		qry.addSelectColumn(new Column(null,"*"));
		Criteria crt = new Criteria(new Column("CrmEmailTemplate","EMAILTEMPLATEID"),id, QueryConstants.EQUAL);
		qry.setCriteria(crt);
		
		DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Row templateRow = dObj.getFirstRow("CrmEmailTemplate");
		
		templateRow.set("NAME", templateDetails.getName());
		templateRow.set("SUBJECT", templateDetails.getSubject());
		// The folder id arrives as a String. A null or non-numeric value throws
		// NumberFormatException here, before anything is written.
		templateRow.set("FOLDERID", Long.valueOf(templateDetails.getFolderId()));
		templateRow.set("RECORDTYPE",templateDetails.getRecordType());
		templateRow.set("FROMID",templateDetails.getFromId());
		String text = templateDetails.getBody();
		
		// A null body leaves the stored BODY unchanged. A longer body is cut to its first 32000
		// characters, so a 32500-character body keeps 32000.
		if(text != null)
		{
			if(text.length() >32000)
			{
				text = text.substring(0,32000);
			}
			
			templateRow.set("BODY",text);
		}
		
		dObj.updateRow(templateRow);
		
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(dObj);
	}
	
	/**
	 * This method is used to get the details of an EmailTemplate informations.
	 * @param id-EMAILTEMPLATEID of the template whose informations needs to be fetched from the persistance layer.
	 * @return details - Details about the email template.
	 * @throws Exception
	 */	
	
	public static TemplateDetails getTemplateDetails(Long id) throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(new Table("CrmEmailTemplate"));
		qry.addSelectColumn(new Column(null,"*"));
		Criteria crt = new Criteria(new Column("CrmEmailTemplate","EMAILTEMPLATEID"),id, QueryConstants.EQUAL);
		qry.setCriteria(crt);
		
		Join join = new Join("CrmEmailTemplate","CrmTemplateFolder",new String[]{"FOLDERID"}, new String[]{"FOLDERID"}, Join.INNER_JOIN);
		qry.addJoin(join);
		
		
		DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		
		TemplateDetails details = new TemplateDetails();
		
		
		Row tempRow = dObj.getFirstRow("CrmEmailTemplate");
		
		// Ids are handed out as strings, built by concatenation.
		details.setTemplateId(tempRow.get("EMAILTEMPLATEID")+"");
		details.setName((String)tempRow.get("NAME"));
		details.setFolderId(""+tempRow.get("FOLDERID"));
		details.setSubject((String)tempRow.get("SUBJECT"));
		details.setCategory((Integer)tempRow.get("CATEGORY"));
		details.setRecordType((String)tempRow.get("RECORDTYPE"));
		details.setFromId((String)tempRow.get("FROMID"));
		String text = (String)tempRow.get("BODY");
		details.setBody(text);
		
		// The folder is looked up through the template row's FOLDERID.
		Row folderRow = dObj.getFirstRow("CrmTemplateFolder", tempRow);
		details.setFolderName((String)folderRow.get("FOLDERNAME"));
		
		return details;
	}
	
	/**
	 * This method is used to delete the details of an EmailTemplate from the persistence layer.
	 * @param id-EMAILTEMPLATEID of the email template whose informations needs to be deleted from the persistence layer.
	 * @throws Exception
	 */	
	
	public static void deleteEmailTemplate(Long id) throws Exception
	{
		Criteria crt = new Criteria(new Column("CrmEmailTemplate","EMAILTEMPLATEID"), id, QueryConstants.EQUAL);
		PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
	}
	
	/**
	 * This method is used to create an EmailTemplate in the persistence layer.
	 * @param templateDetails- Info to be saved in the template in the form of TemplateDetails object, including the FOLDERID of its folder.
	 * @throws Exception
	 */		
	
	public static void createEmailTemplate(TemplateDetails templateDetails) throws Exception
	{
		
		DataObject templateDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		
		Row templateRow = new Row("CrmEmailTemplate");
		
		templateRow.set("NAME",templateDetails.getName());
		templateRow.set("SUBJECT",templateDetails.getSubject());
		// As in the update, a null or non-numeric folder id throws before the add.
		templateRow.set("FOLDERID",new Long(templateDetails.getFolderId()));
		templateRow.set("RECORDTYPE",templateDetails.getRecordType());
		
		
		templateRow.set("FROMID",templateDetails.getFromId());
		
		String text = templateDetails.getBody();
		
		// With a null body, BODY is never set on the new row.
		if(text != null)
		{
			if(text.length() >32000)
			{
				text = text.substring(0,32000);
			}
			
			templateRow.set("BODY",text);
		}
		
		templateDo.addRow(templateRow);
		
		PersistenceCacheUtil.getNonCachePersistenceHandle().add(templateDo);
	}
	
	/**
	 * Retrieve and return all the template folders, ordered by folder id.
	 * @return List of folders to populate the select box.
	 * 
	 */
	public static List getAllFolders() throws Exception
	{

		List foldersList = new ArrayList();
		
		SelectQuery qry = new SelectQueryImpl(new Table("CrmTemplateFolder"));		
		qry.addSelectColumn(new Column("CrmTemplateFolder","*"));
		qry.addSortColumn(new SortColumn(new Column("CrmTemplateFolder","FOLDERID"),true));
		
		DataObject folderDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Iterator folders = folderDo.getRows("CrmTemplateFolder");
		
		// When no rows come back, the result is an empty list; each entry is {name, id}.
		for(;folders!=null && folders.hasNext();)
		{
		   Row folder = (Row) folders.next();
		   
		   String name = (String) folder.get("FOLDERNAME");
		   Long id = (Long) folder.get("FOLDERID");
		   
		   foldersList.add(new Object[]{name,id});
		}
		
		return foldersList;
	}
	
	/**
	 * Retrieves all the templates ordered by folder and template id and classifies them according to the accessible folders in which those templates belong. 
	 * @return All the templates that belongs to their respected folder.
	 * 
	 */	
	
	public static HashMap getAllTemplates() throws Exception 
	{
		
		SelectQuery templateFolderQry = new SelectQueryImpl(new Table("CrmConfig"));
		templateFolderQry.addSelectColumn(new Column(null, "*"));
		// Rows are sorted by folder id and then by template id. Because the LinkedHashMap keeps
		// insertion order, folders come out in id order and each folder's templates do too.
		templateFolderQry.addSortColumn(new SortColumn(new Column("CrmTemplateFolder","FOLDERID"),true));
		templateFolderQry.addSortColumn(new SortColumn(new Column("CrmEmailTemplate","EMAILTEMPLATEID"),true));
		
		Join join = new Join(new Table("CrmConfig"), new Table("CrmTemplateFolder"),  new String[]{"CONFIGID"}, new String[]{"FOLDERID"}, Join.INNER_JOIN);	
		templateFolderQry.addJoin(join);
		
		// A left join keeps folders that have no templates; such a folder maps to an empty list.
		join =  new Join(new Table ("CrmTemplateFolder"), new Table ("CrmEmailTemplate"), new String [] {"FOLDERID"}, new String[] {"FOLDERID"},Join.LEFT_JOIN);
		templateFolderQry.addJoin(join);
		
		join = new Join("CrmConfig","CrmAccessibility",new String[]{"CONFIGID"}, new String[]{"CONFIGID"}, Join.INNER_JOIN);
		templateFolderQry.addJoin(join);
		// Left joins bring in role, account and login rows for the access check without dropping
		// accessibility rows that have no match.
		join = new Join("CrmAccessibility","AaaAuthorizedRole",new String[]{"ACCESSIBILEBY"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN);
		templateFolderQry.addJoin(join);
		join = new Join("AaaAuthorizedRole","AaaAccount",new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN);
		templateFolderQry.addJoin(join);
		join = new Join("AaaAccount","AaaLogin",new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN);
		templateFolderQry.addJoin(join);
		
		DataObject templateFolderDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(templateFolderQry);
		
		Iterator confRows = templateFolderDO.getRows("CrmConfig");
		LinkedHashMap folderMap = new LinkedHashMap();
		
		for(;confRows!=null && confRows.hasNext();)
		{
			Row confRow = (Row) confRows.next();
			Integer category = (Integer) confRow.get("CATEGORY");
			
			// Folders the access check rejects are left out of the result entirely, together with
			// their templates.
			if(AccessibilityUtil.isAccessible(templateFolderDO, confRow))
			{
				Row templateFolderRow = templateFolderDO.getFirstRow("CrmTemplateFolder", confRow);
				
				
				String folderName = (String) templateFolderRow.get("FOLDERNAME");
				String folderDesc = (String) templateFolderRow.get("DESCRIPTION");
				// The map key is a String[], and arrays compare by identity. A newly built array
				// never finds an entry, so callers can only iterate the map. The key layout is
				// {name, description, folderId, category}.
				String[] nameAndDesc = new String[]{folderName, folderDesc, ""+templateFolderRow.get("FOLDERID"), category.toString()};
				
				List templates = new ArrayList();
				
				Iterator templateRows = templateFolderDO.getRows("CrmEmailTemplate", templateFolderRow);	
				
				for(;templateRows!=null && templateRows.hasNext();)
				{
					Row templateRow = (Row) templateRows.next();
					
					
					String name = (String) templateRow.get("NAME");
					Integer tempCategory = (Integer) templateRow.get("CATEGORY");
					String body = (String) templateRow.get("BODY");
					String subject = (String) templateRow.get("SUBJECT");
					Object templateId = templateRow.get("EMAILTEMPLATEID");
					
					// Each template entry has the layout {name, id, category, body, subject}.
					Object[] templateData = new Object[] {name, templateId, tempCategory, body, subject};
					
					templates.add(templateData);
				}
				
				folderMap.put(nameAndDesc, templates);
			}
		}
		
		return folderMap;
	}
	
}
