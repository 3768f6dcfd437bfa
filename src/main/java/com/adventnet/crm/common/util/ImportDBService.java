/*
 * Static helpers for importing source-data rows into CRM module tables and for reporting on or
 * undoing an import. Column mappings are saved and reloaded per user, module and data source type,
 * and parseEntityMapString and getSections describe which table columns each module offers. For
 * one record, getRowMap builds a set of linked empty rows filled with picklist defaults, and
 * getEnumFieldId with addValuesToPickListTable adds unseen picklist values at increasing sort
 * orders. After an import, convertIntoTextMessage turns the log DataObject into text,
 * updateHistoryTable sets ISIMPORTED so getImportHistory lists the import, and rollBackImport
 * deletes its rows by import id.
 */
package com.adventnet.crm.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.crm.reports.util.ReportDBUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Holds only static members, so every method reads and writes the database directly through
 * PersistenceCacheUtil handles rather than through shared instance state.
 */
public class ImportDBService
{
	private static Logger logger = Logger.getLogger(ImportDBService.class.getName());
	
	/**
	 * IMPORTACTION values stored in the import log; getMessageFor and getRowNumberString filter
	 * log rows by these exact strings.
	 */
	public static final String IGNORED="IGNORED", FAILED="FAILED", UPDATED="UPDATED", ADDED="ADDED",DUPLICATE = "DUPLICATE",INVALID_OWNER = "INVALID_OWNER";
	/**
	 * Sentinel field id: getEnumFieldId returns -1 for the potential STAGE column, and
	 * addValuesToPickListTable switches to CrmOpportunityStage when it sees this value.
	 */
	public static final Long PICKLIST_STAGE = new Long(-1);
	/**
	 * Date patterns for parsing imported values: month/day/year, the same with 24-hour time, and
	 * an ISO-like year-first pattern with seconds.
	 */
	public static final String IMPORT_DATE_FORMAT="MM/dd/yyyy",IMPORT_DATETIME_FORMAT="MM/dd/yyyy HH:mm",IMPORT_DATETIME_FORMAT_DATAMIGRATION="yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Replaces the saved mapping for this user, module and data source type with a new one built
	 * from entityMapString ("table:column:index;..."). The returned IMPORTSETTINGSID is read from
	 * the settings row after the add, and getColumnMappings reads the saved rows back.
	 */
	public static Object dumpMappingsToDB( String importDataTable, String entityMapString, Long userID, String module,String dataSrcType) throws Exception
	{
		Criteria criteria = new Criteria(new Column("CrmImportSettings","USER_ID"),userID,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("CrmImportSettings","SETYPE"),module,QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(new Column("CrmImportSettings","DATASOURCETYPE"),dataSrcType,QueryConstants.EQUAL));
		// The old settings row for the same three keys is deleted first, so each user keeps at
		// most one mapping per module and data source.
		PersistenceCacheUtil.getNonCachePersistenceHandle().delete(criteria);
		DataObject mapDO = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		
		Row seColMapSettingsRow = new Row("CrmImportSettings");
		seColMapSettingsRow.set("USER_ID", userID);
		seColMapSettingsRow.set("SETYPE", module);
		seColMapSettingsRow.set("DATASOURCETYPE", dataSrcType);
		
		mapDO.addRow(seColMapSettingsRow);
			
		// Each ';' token must have three ':' parts, or nextToken throws NoSuchElementException; a
		// non-"none" index that is not a number makes parseInt throw.
		StringTokenizer tokenizer = new StringTokenizer( entityMapString, ";" );
		while( tokenizer.hasMoreTokens() )
		{
			String token = tokenizer.nextToken();
		    StringTokenizer parser = new StringTokenizer( token, ":" );
			String destTable = parser.nextToken();
			String destCol = parser.nextToken();
			String mappedCol = parser.nextToken();
			if(mappedCol.equals("none"))
			{
			    continue;
			}
			// The index is a column position in importDataTable; it is turned into that column's
			// header name, so the saved mapping refers to headers, not positions. Example:
			// "CrmLeadDetails:LASTNAME:2" stores the header of column 2.
			int mappedColIndex = Integer.parseInt(mappedCol);
			mappedCol = ExcelParser.getHeaderName(importDataTable, mappedColIndex);
			// A column with an empty header cannot be matched later by name, so it is left out of
			// the mapping.
			if(mappedCol.length() == 0)
			    continue;
			
			Row colMappingsRow = new Row("CrmImportMappings");
			// Copying the settings row's id ties every mapping row to the settings row that goes
			// into the same DataObject, so both are added in one call.
			colMappingsRow.set("IMPORTMAPPINGSID", seColMapSettingsRow.get("IMPORTSETTINGSID"));
			colMappingsRow.set("DESTINATION_TABLE", destTable);
			colMappingsRow.set("DESTINATION_COLUMN", destCol);
			colMappingsRow.set("SRCCOLUMN", mappedCol);
			
			mapDO.addRow(colMappingsRow);
		}
		
		PersistenceCacheUtil.getNonCachePersistenceHandle().add(mapDO);
		return seColMapSettingsRow.get("IMPORTSETTINGSID");
	}
	
	/**
	 * Reloads what dumpMappingsToDB saved: a map from "TABLE:COLUMN" to the source header name,
	 * e.g. "CrmLeadDetails:LASTNAME" -> "Last Name". Returns null when no settings row matches or
	 * it has no IMPORTSETTINGSID; if two mapping rows share a key, the later one read wins.
	 */
	public static HashMap getColumnMappings(Long userID, String seType, String dataSrcType) throws Exception
	{
	          SelectQuery sQry = new SelectQueryImpl(new Table("CrmImportSettings"));
	          sQry.addSelectColumn(new Column("CrmImportSettings","*"));
	        
	          Criteria crt = new Criteria(new Column("CrmImportSettings","USER_ID"),userID,QueryConstants.EQUAL);
	          crt = crt.and(new Column("CrmImportSettings","SETYPE"),seType,QueryConstants.EQUAL);
	          crt = crt.and(new Column("CrmImportSettings","DATASOURCETYPE"),dataSrcType,QueryConstants.EQUAL);
	          sQry.setCriteria(crt);
	              
	          DataObject matchDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sQry);
	          Iterator iter = matchDO.getRows("CrmImportSettings");
	          if(iter.hasNext())
	          {
	          Row matchRow = matchDO.getFirstRow("CrmImportSettings") ;
	          if(matchRow != null)
		  {
	          Object id = matchRow.get("IMPORTSETTINGSID");
	          
	          if(id != null)
	          {
	            // Fetches the CrmImportMappings rows linked to the settings row.
	            DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmImportMappings", matchRow);
	            Iterator rows = dObj.getRows("CrmImportMappings");
	            HashMap mappings = new HashMap();
	            while(rows.hasNext())
	            {
	              Row row = (Row) rows.next();
	              String table = (String) row.get("DESTINATION_TABLE");
	              String col = (String) row.get("DESTINATION_COLUMN");
	              String src = (String) row.get("SRCCOLUMN");
	             
	              mappings.put(table+":"+col, src);
	            }
	            return mappings;
	          }
		}
	      }
          return null;
	}
	
	/**
	 * Builds the report lines shown after an import. For each module in order: three summary lines
	 * (added, updated, skipped), then a three-line block listing ignored rows if any exist, then a
	 * null entry that separates modules. An empty log gives the single line "No rows to import.".
	 */
	public static List convertIntoTextMessage(DataObject logDO, List moduleList) throws Exception
	{
		List msges = new ArrayList();
		
		if(logDO.isEmpty())
		{
			msges.add("No rows to import.");
			return msges;
		}
		for(int i=0; i < moduleList.size(); i++)
		{
			String module = (String)moduleList.get(i);
			msges.add(getMessageFor(logDO, ADDED, module));
			msges.add(getMessageFor(logDO, UPDATED, module));
			msges.add(getMessageFor(logDO, DUPLICATE, module));
	
			String rowNoList = getRowNumberString(logDO, IGNORED, module);
			if(rowNoList != null)
			{
				msges.add("Following "+ module +" are IGNORED.");
				msges.add("Reason: Some of the Mandatory field values are null.");
				msges.add("Row Numbers: "+ rowNoList);
			}
			// The null entry is a deliberate separator between module blocks; callers that print
			// the list must handle null items.
			msges.add(null);
		}		
		return msges;
	}
	
	/**
	 *Returns the summary line for the given action,
	 *e.g. '7 Leads Added.' or '3 Leads Updated.'.
	 */
	private static String getMessageFor(DataObject logDO, String action, String module) throws Exception
	{
		String table = (String)logDO.getTableNames().get(0);
		Criteria crt = new Criteria(new Column(table, "IMPORTACTION"), action, QueryConstants.EQUAL);
		Iterator iter = logDO.getRows(table, crt);
		List rowNos = getRowNumbers(iter);
		if(action.equals(UPDATED))
			return rowNos.size()+ " "+ module  +" Updated.";
		else if(action.equals(DUPLICATE))
			return rowNos.size()+ " "+ module  +" Skipped.";
		else
			return rowNos.size()+ " " + module  +" Added.";		
	}
	
	
	/**
	 * Joins the one-based row numbers for the action with ", ", e.g. stored rows 2, 4 and 8 give
	 * "3, 5, 9". Returns null rather than an empty string when nothing matches, which
	 * convertIntoTextMessage uses to leave out the IGNORED block.
	 */
	private static String getRowNumberString(DataObject logDO, String action, String module) throws Exception
	{
		String table = (String)logDO.getTableNames().get(0);
		Criteria crt = new Criteria(new Column(table, "IMPORTACTION"), action, QueryConstants.EQUAL);
		Iterator iter = logDO.getRows(table, crt);
		List rowNos = getRowNumbers(iter);
		if(rowNos.size() > 0)
		{
			String rowNoList = null;
			for(int i=0; i < rowNos.size(); i++)
			{
				if(rowNoList != null)
					rowNoList += ", "+ rowNos.get(i);
				else
					rowNoList = rowNos.get(i).toString();
			}
			return rowNoList;
		}
		else 
			return null;
	}
	
	/**
	 * Keeps first-seen order and lists each row number once, so a source row logged more than once
	 * is counted a single time. ROWNUMBER must be a non-null Long, or the cast or unboxing fails.
	 */
	private static List getRowNumbers(Iterator iter)
	{
		List rowNos = new ArrayList();
		int rowCount = 0;
		while(iter.hasNext())
		{
			Row row = (Row)iter.next();
			Long no = (Long)row.get("ROWNUMBER");
			//Stored row numbers are zero based; shift by one for display.
			no = new Long(no.longValue()+1); 
			// The membership test is a linear scan, so the cost grows with the square of the
			// number of log rows.
			if(!rowNos.contains(no))
			    rowNos.add(no);
		}
		return rowNos;
	}

	/**
	 * Creates a new Row for each table of the module and puts it into the rowMap keyed by table name.
	 * For example Leads gets CrmSalesEntity, CrmIdMappings, CrmLeadDetails and the related tables.
	 * Combo box fields are populated with their default picklist values.
	 */
	public static HashMap getRowMap(DataObject fieldDo, String module, Long userID, Long importId) throws Exception
	{
	          HashMap rowMap = new HashMap();

           	Row slsEnt = new Row("CrmSalesEntity");

		  	// Users rows take CREATEDTIME as a Long of epoch milliseconds, while CrmSalesEntity
		  	// takes a Timestamp, so both forms are created.
		  	Long currentTime = new Long(System.currentTimeMillis());
		  	Timestamp curTime = new Timestamp(System.currentTimeMillis());
		  	
		  	// The sales entity row is only added to the map for non-user modules, but slsEnt is
		  	// still created so its SEID can be read in the branches below.
		  	if(!module.equals("Users"))
		  	{
		  		slsEnt.set("SMCREATORID", userID);
		  		slsEnt.set("SMOWNERID", userID);
		  		slsEnt.set("CREATEDTIME", curTime);
          			slsEnt.set("MODIFIEDTIME", curTime);
          			slsEnt.set("VIEWEDTIME", curTime);
          			slsEnt.set("MODIFIEDBY", userID);
          			slsEnt.set("STATUS", "created");
          			slsEnt.set("SETYPE", module);
          			slsEnt.set("VERSION", new Long(1));
          			
          			rowMap.put("CrmSalesEntity", slsEnt);
          			
          			Row idMapRow = new Row("CrmIdMappings");
          			idMapRow.set("SEID", slsEnt.get("SEID"));
          			idMapRow.set("SETYPE", module);
          			// The import id on the mapping row is what rollBackImport later uses to find
          			// and delete this record.
          			idMapRow.set("IMPORTID", importId);
          			
          			rowMap.put("CrmIdMappings", idMapRow);
			}
		    if(module.equals("Leads"))
		    {
		        	Row leadDet = new Row("CrmLeadDetails");
		        	leadDet.set("LEADID", slsEnt.get("SEID"));
		        
		        	rowMap.put("CrmLeadDetails", leadDet);
		        
		        	Row leadAds = new Row("CrmLeadAddress");
		        	leadAds.set("LEADADDRESSID", leadDet.get("LEADID"));

		        	rowMap.put("CrmLeadAddress", leadAds);

		        	Row leadSubDET = new Row("CrmLeadSubDetails");
		        	leadSubDET.set("LEADSUBSCRIPTIONID", leadDet.get("LEADID"));

		        	rowMap.put("CrmLeadSubDetails", leadSubDET);
		        	
		        	Row leadCustom = new Row("CrmLeadsNewCF");
		        	leadCustom.set("LEADID", leadDet.get("LEADID"));
		        	
		        	rowMap.put("CrmLeadsNewCF",leadCustom);
		        	
		  }
		  else if(module.equals("Accounts"))
		  {
		        Row accountRow = new Row("CrmAccount");
		        accountRow.set("ACCOUNTID", slsEnt.get("SEID"));
		        
		        rowMap.put("CrmAccount", accountRow);
		        
		        Row accBillAddrRow = new Row("CrmAccountBillAds");
		        accBillAddrRow.set("ACCOUNTADDRESSID", accountRow.get("ACCOUNTID"));
		       
		        rowMap.put("CrmAccountBillAds", accBillAddrRow);
		        
		        Row accShipAddrRow = new Row("CrmAccountShipAds");
		        accShipAddrRow.set("ACCOUNTADDRESSID", accountRow.get("ACCOUNTID"));
		        
		        rowMap.put("CrmAccountShipAds", accShipAddrRow);
		        
        		Row accCustom = new Row("CrmAccountsNewCF");	
			accCustom.set("ACCOUNTID", accountRow.get("ACCOUNTID"));
			
			rowMap.put("CrmAccountsNewCF",accCustom);
		        
   		  }
		  else if(module.equals("Contacts"))
		  {
		     			Row contRow = new Row("CrmContactDetails");
		    		contRow.set("CONTACTID", slsEnt.get("SEID"));

		    		rowMap.put("CrmContactDetails", contRow);

		    		Row contAddrRow = new Row("CrmContactAddress");
		   		contAddrRow.set("CONTACTADDRESSID", contRow.get("CONTACTID"));

		    		rowMap.put("CrmContactAddress", contAddrRow);

		    		Row contSubDetRow = new Row("CrmContactSubDetails");
		    		contSubDetRow.set("CONTACTSUBSCRIPTIONID", contRow.get("CONTACTID"));

		    		rowMap.put("CrmContactSubDetails", contSubDetRow);
		    		
		    		Row contactsCustom = new Row("CrmContactsNewCF");
		    		contactsCustom.set("CONTACTID", contRow.get("CONTACTID"));
		    		
		    		rowMap.put("CrmContactsNewCF",contactsCustom);
		    }
		    else if(module.equals("Potentials"))
		    {
		    		Row potRow = new Row("CrmPotential");
		    		potRow.set("POTENTIALID", slsEnt.get("SEID"));

		    		rowMap.put("CrmPotential", potRow);
		    		
		    		Row potCustom = new Row("CrmPotentialsNewCF");
	    			potCustom.set("POTENTIALID",potRow.get("POTENTIALID"));
		    		
		    		rowMap.put("CrmPotentialsNewCF",potCustom);
		    }
		    else if(module.equals("Campaigns"))
		    {
		    		Row campRow = new Row("CrmCampaign");
		    		campRow.set("CAMPAIGNID", slsEnt.get("SEID"));
		    		
		    		rowMap.put("CrmCampaign", campRow);
		    		
		    		Row campCustom = new Row("CrmCampaignsNewCF");
					campCustom.set("CAMPAIGNID",campRow.get("CAMPAIGNID"));
		    		
		    		rowMap.put("CrmCampaignsNewCF",campCustom);
		    }
		    else if(module.equals("Products"))
		    {
		    		Row prodRow = new Row("CrmProducts");
		    		prodRow.set("PRODUCTID", slsEnt.get("SEID"));
		    		
		    		rowMap.put("CrmProducts", prodRow);
		    		
		    		Row prodCustom = new Row("CrmProductsNewCF");
				prodCustom.set("PRODUCTID",prodRow.get("PRODUCTID"));
		    		
		    		rowMap.put("CrmProductsNewCF",prodCustom);
		    }
		    else if(module.equals("Cases"))
		    {
		    		Row caseRow = new Row("CrmCase");
		    		caseRow.set("CASEID", slsEnt.get("SEID"));
		    		
		    		rowMap.put("CrmCase", caseRow);
		    		
		    		Row caseCustom = new Row("CrmCasesNewCF");
				caseCustom.set("CASEID",caseRow.get("CASEID"));
		    		
		    		rowMap.put("CrmCasesNewCF",caseCustom);
		    }
		    else if(module.equals("Solutions"))
		    {
		    		Row solutionRow = new Row("CrmSolution");
		    		solutionRow.set("SOLUTIONID", slsEnt.get("SEID"));
		    		
		    		rowMap.put("CrmSolution", solutionRow);
		    		
		    		Row solutionCustom = new Row("CrmSolutionsNewCF");
				solutionCustom.set("SOLUTIONID",solutionRow.get("SOLUTIONID"));
		    		
		    		rowMap.put("CrmSolutionsNewCF",solutionCustom);
		    }
		    else if(module.equals("Vendors"))
		    {
		    		Row vendorRow = new Row("CrmVendors");
		    		vendorRow.set("VENDORID", slsEnt.get("SEID"));
		    		rowMap.put("CrmVendors", vendorRow);
		    		
		    		Row vendorCustom = new Row("CrmVendorsNewCF");
				vendorCustom.set("VENDORID",vendorRow.get("VENDORID"));
		    		
		    		rowMap.put("CrmVendorsNewCF",vendorCustom);
		    }
		    else if(module.equals("PriceBooks"))
		    {
		    		Row pricebookRow = new Row("CrmPriceBooks");
		    		pricebookRow.set("BOOKID", slsEnt.get("SEID"));
		    		rowMap.put("CrmPriceBooks", pricebookRow);
		    		
		    		Row pricebookCustom = new Row("CrmPriceBooksNewCF");
		    		pricebookCustom.set("BOOKID",pricebookRow.get("BOOKID"));
		    		rowMap.put("CrmPriceBooksNewCF",pricebookCustom);
		    }
		    else if(module.equals("Attachments"))
	     		{
	     			Row attachmentRow=new Row("CrmAttachments");
				attachmentRow.set("ATTACHMENTSID", slsEnt.get("SEID"));
				rowMap.put("CrmAttachments", attachmentRow);
				
				Row relRow=new Row("CrmSeAttachmentsRel");
				relRow.set("ATTACHMENTSID", slsEnt.get("SEID"));
				rowMap.put("CrmSeAttachmentsRel", relRow);
	     		}
	     		else if(module.equals("Notes"))
	     		{
	     			Row noteRow = new Row("CrmNotes");
				noteRow.set("NOTESID", slsEnt.get("SEID"));
				rowMap.put("CrmNotes", noteRow);
				
				Row relRow = new Row("CrmSalesEntityNotes");
				relRow.set("NOTESID", noteRow.get("NOTESID"));
				rowMap.put("CrmSalesEntityNotes", relRow);
	     		}
	     		else if(module.equals("Events"))
	     		{
	     			Row actRow = new Row("CrmActivity");
				actRow.set("ACTIVITYID", slsEnt.get("SEID"));
				// Imported events and tasks get the same fixed SEMODULE value and differ only in
				// ACTIVITYTYPE.
				actRow.set("SEMODULE", "Home");
				actRow.set("ACTIVITYTYPE", "Event");	
				rowMap.put("CrmActivity", actRow);
	
				Row eventRow = new Row("CrmEvent");
				eventRow.set("EVENTID", actRow.get("ACTIVITYID"));
				// Duration starts at zero hours and zero minutes, so an event without mapped
				// duration columns still has both values set.
				eventRow.set("DURATIONHRS", new Integer(0));
				eventRow.set("DURATIONMINS", new Integer(0));
				rowMap.put("CrmEvent", eventRow);
	
				Row seRelRow = new Row("CrmSeActivityRel");
				seRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));			
				rowMap.put("CrmSeActivityRel", seRelRow);
	
				Row cntRelRow = new Row("CrmCntActivityRel");
				cntRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));			
				rowMap.put("CrmCntActivityRel", cntRelRow);
	     		}
	     		else if(module.equals("Competitors"))
	     		{
	     			
	     			Row compRow = new Row("CrmCompetitor");
				compRow.set("COMPETITORID", slsEnt.get("SEID"));
				rowMap.put("CrmCompetitor", compRow);
				
				Row relRow = new Row("CrmPotCompetitorRel");
				relRow.set("COMPETITORID", compRow.get("COMPETITORID"));
				rowMap.put("CrmPotCompetitorRel",relRow);
	     		}
	     		else if(module.equals("Attachments"))
	     		{
	     			 Row attachmentRow = new Row("CrmAttachments");
	     			 attachmentRow.set("ATTACHMENTSID",slsEnt.get("SEID"));
	     			 
	     			 rowMap.put("CrmAttachments",attachmentRow);
	     			 
	     			 Row attachRelRow = new Row("CrmSeAttachmentsRel");
	     			 attachRelRow.set("ATTACHMENTSID",attachmentRow.get("ATTACHMENTSID"));
	     			 rowMap.put("CrmSeAttachmentsRel", attachRelRow);
	     		}
	     		else if(module.equals("Tasks"))
	     		{
	     			 Row actRow = new Row("CrmActivity");
	     			 actRow.set("ACTIVITYID", slsEnt.get("SEID"));
	     			 actRow.set("SEMODULE", "Home");
	     			 actRow.set("ACTIVITYTYPE", "Task");
	     			 rowMap.put("CrmActivity", actRow);
	     			 
				Row taskRow = new Row("CrmTask");
				taskRow.set("TASKID", actRow.get("ACTIVITYID"));
				taskRow.set("PRIORITY", "Normal");
				taskRow.set("STATUS", "Not Started");
	
				rowMap.put("CrmTask", taskRow);
	
				Row seRelRow = new Row("CrmSeActivityRel");
	
				seRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));
				rowMap.put("CrmSeActivityRel", seRelRow);
	
				Row cntRelRow = new Row("CrmCntActivityRel");
			
				cntRelRow.set("ACTIVITYID", actRow.get("ACTIVITYID"));
				rowMap.put("CrmCntActivityRel", cntRelRow);
	     		}
	     		else if(module.equals("Users"))
	     		{
	     			  Row ghRow=new Row("AaaGenderHonorific");
	    			   /* this is for being not null*/
				  ghRow.set("GENDER", "Male");
				  ghRow.set("HONORIFIC", "Mr");
				  rowMap.put("AaaGenderHonorific",ghRow);
				   
				  Row userRow = new Row("AaaUser");
				  userRow.set("CREATEDTIME",currentTime);
				  rowMap.put("AaaUser", userRow);
				  
				  Row userMapRow = new Row("CrmUserMappings");
				  userMapRow.set("USER_ID", userRow.get("USER_ID"));
				  userMapRow.set("IMPORTID", importId);
				  rowMap.put("CrmUserMappings", userMapRow);
				  
				  // The organisation id is looked up from the login name of the user running the
				  // import, so imported users join that user's organisation.
				  Long orgId = PersistenceCacheUtil.getCompanyId(AuthUtil.getUserCredential().getLoginName());
				  Row aaaOrgUser = new Row("AaaOrgUser");
				  aaaOrgUser.set("USER_ID", userRow.get("USER_ID"));
				  aaaOrgUser.set("ORG_ID", orgId);
				  rowMap.put("AaaOrgUser", aaaOrgUser);
				  
				  Row addrRow = new Row("AaaPostalAddress");
				  rowMap.put("AaaPostalAddress", addrRow);
				  
				  Row userAddrRow = new Row("AaaUserPostalAddr");
				  userAddrRow.set("USER_ID", userRow.get("USER_ID"));
				  userAddrRow.set("POSTALADDR_ID", addrRow.get("POSTALADDR_ID"));
				  rowMap.put("AaaUserPostalAddr", userAddrRow);
				  
				  Row contRow = new Row("AaaContactInfo");
				  rowMap.put("AaaContactInfo", contRow);
				  
				  Row userContRow = new Row("AaaUserContactInfo");
				  userContRow.set("USER_ID", userRow.get("USER_ID"));
				  userContRow.set("CONTACTINFO_ID", contRow.get("CONTACTINFO_ID"));
				  rowMap.put("AaaUserContactInfo", userContRow);
				  
				  Row profRow = new Row("AaaUserProfile");
				  profRow.set("USER_ID", userRow.get("USER_ID"));
				  profRow.set("GH_ID", ghRow.get("GH_ID"));
				  rowMap.put("AaaUserProfile", profRow);
				  
				  Row loginRow = new Row("AaaLogin");
				  loginRow.set("USER_ID", userRow.get("USER_ID"));
				  rowMap.put("AaaLogin", loginRow);
				  
				  Row accRow = new Row("AaaAccount");
				  accRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
				  // Service, account profile, password profile and role ids are looked up by fixed
				  // names through AuthUtil, so every imported user gets the same account setup.
				  accRow.set("SERVICE_ID", AuthUtil.getServiceId("AdventNetCRMSFA"));
				  accRow.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId("Profile 2"));
				  accRow.set("CREATEDTIME",currentTime);
				  rowMap.put("AaaAccount", accRow);
				  
				  Row passwordRow = new Row("AaaPassword");
				  passwordRow.set("PASSWDPROFILE_ID",AuthUtil.getPasswordProfileId("Profile 2"));
				  // Each imported user gets its own random initial password value.
				  passwordRow.set("PASSWORD",generateInitialPassword());
				  rowMap.put("AaaPassword",passwordRow);
				  
				  Row accPassRow = new Row("AaaAccPassword");
				  accPassRow.set("ACCOUNT_ID",accRow.get("ACCOUNT_ID"));
				  accPassRow.set("PASSWORD_ID",passwordRow.get("PASSWORD_ID"));
				  rowMap.put("AaaAccPassword",accPassRow);
				  
				  Row authRole = new Row("AaaAuthorizedRole");
				  authRole.set("ROLE_ID",AuthUtil.getRoleId("CrmStdUser"));
				  authRole.set("ACCOUNT_ID",accRow.get("ACCOUNT_ID"));
				  rowMap.put("AaaAuthorizedRole",authRole);
				  
				  Row accOwnerProf = new Row("AaaAccOwnerProfile");
				  accOwnerProf.set("ACCOUNT_ID",accRow.get("ACCOUNT_ID"));
				  // ALLOWED_SUBACCOUNT is set to -1 on the account owner profile row for every
				  // imported user.
				  accOwnerProf.set("ALLOWED_SUBACCOUNT",new Long(-1));
				  rowMap.put("AaaAccOwnerProfile",accOwnerProf);
	     		}

		    // For each field of UI type 2 in fieldDo, the default picklist value is written into
		    // the row keyed by the field's TABLENAME. Every such field's table must be a key in
		    // rowMap, or row is null and set throws; a field with no default value receives null.
		    Iterator fields = fieldDo.getRows("CrmField");
		    while(fields != null && fields.hasNext())
		    {
		        Row field = (Row)fields.next();
		        Integer uiType = (Integer)field.get("UITYPE");
		        if(uiType.intValue() == 2)
		        {
		            Object defVal = getDefaultValue((Long)field.get("FIELDID"));
		            String table = (String)field.get("TABLENAME");
		            String col = (String)field.get("COLUMNNAME");
		            Row row = (Row)rowMap.get(table);
		            row.set(col, defVal);
		        }
		    }
		    
		    // Task STATUS and PRIORITY are set again after the default loop, because a picklist
		    // default for either column would otherwise replace these values.
		    if(module.equals("Tasks")){
		     Row taskRow = (Row)rowMap.get("CrmTask");
		     taskRow.set("STATUS", "Not Started");
		     taskRow.set("PRIORITY", "Normal");
		    }
		    return rowMap;
	}

	/**
	 * Returns the FIELDID of the first field in fieldDo matching table and column with UI type 2
	 * or 26, or null when none matches. Potential STAGE short-circuits to -1, the same value as
	 * PICKLIST_STAGE, which sends addValuesToPickListTable to the stage table.
	 */
	public static Long getEnumFieldId(DataObject fieldDo, String table, String column) throws Exception
	{
	   if(table.equals("CrmPotential") && column.equals("STAGE"))
	   {
	       return new Long(-1);
	   }
	    Criteria crt = new Criteria(new Column("CrmField", "TABLENAME"), table, QueryConstants.EQUAL);
	    crt = crt.and(new Criteria(new Column("CrmField", "COLUMNNAME"), column, QueryConstants.EQUAL));
	    Criteria uiTypeCrt = new Criteria(new Column("CrmField", "UITYPE"), new Integer(2), QueryConstants.EQUAL);
	    uiTypeCrt = uiTypeCrt.or(new Criteria(new Column("CrmField", "UITYPE"), new Integer(26), QueryConstants.EQUAL));
	    crt = crt.and(uiTypeCrt);
	    Iterator enumFields = fieldDo.getRows("CrmField", crt);
	    if(enumFields != null && enumFields.hasNext())
	    {
	        Row enumField = (Row)enumFields.next();
	        return (Long)enumField.get("FIELDID");
	    }
	    return null;
	}
	
	/**
	 * Returns the VALUE of the first picklist row for the field whose ISDEFAULT is true, or null
	 * when no row is marked. Reads through the cached handle, unlike most queries here.
	 */
	public static Object getDefaultValue(Long fieldId) throws Exception
	{
	    Criteria crt = new Criteria(new Column("CrmPickListValues", "FIELDID"), fieldId, QueryConstants.EQUAL);
	    DataObject dObj = PersistenceCacheUtil.getCachePersistenceHandle().get("CrmPickListValues", crt);
	    Iterator rows = dObj.getRows("CrmPickListValues");
	    while(rows != null && rows.hasNext())
	    {
	        Row row = (Row)rows.next();
	        Boolean bool = (Boolean)row.get("ISDEFAULT");
	        if(bool != null && bool.booleanValue() == true)
	        {
	            return row.get("VALUE");
	        }
	    }
	    return null;
	}
	
	/**
	 * Parses val as a Long for "BIGINT" or as an Integer for "INTEGER"; any other type gives null.
	 * A value that does not parse, including null, becomes zero of the requested type, e.g.
	 * ("12a", "BIGINT") gives 0L and ("42", "INTEGER") gives 42.
	 */
	public static Object convertIntoNumber(String val, String type)
	{
		Object result = null;
		try
		{
		    if(type.equals("BIGINT"))
		    {
		        result = Long.valueOf(val);
		    }
		    else if(type.equals("INTEGER"))
		    {
		        result = Integer.valueOf(val);
		    }
		}
		catch(Exception e)
		{
		    if(type.equals("BIGINT"))
		    {
		        return new Long(0);
		    }
		    else if(type.equals("INTEGER"))
		    {
		        return new Integer(0);
		    }
		}
		return result;
	}
		
		/**
		 * Returns the mandatory fields of the module, except those of UI type 4,
		 * as an array of "TABLENAME:COLUMNNAME" strings.
		 */
		
	public static String[] getUniqueColumns(String module) throws Exception
	{
	    // Looks up the module's tab id, then selects its fields with PRESENCE 2 and UI type other
	    // than 4; a module with no such fields gives an empty array.
	    Long tabId = CommonDBService.getpcId(module);
	    Criteria crt = new Criteria(new Column("CrmField", "TABID"), tabId, QueryConstants.EQUAL);
	    crt = crt.and(new Criteria(new Column("CrmField", "PRESENCE"), new Long(2), QueryConstants.EQUAL));
	    crt = crt.and(new Criteria(new Column("CrmField", "UITYPE"), new Integer(4), QueryConstants.NOT_EQUAL));
	    ArrayList fieldList = new ArrayList();
	    DataObject mandatoryFieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField", crt);
	    Iterator fields = mandatoryFieldDo.getRows("CrmField");
	    while(fields != null && fields.hasNext())
	    {
	        Row field = (Row)fields.next();
	        fieldList.add(field.get("TABLENAME") + ":" + field.get("COLUMNNAME"));
	    }
	    String[] mandatoryFields =(String[]) fieldList.toArray(new String[0]);
	    return mandatoryFields;
	    
	}
		
		
		/**
	         * @param entityMapString
	         * @return map of module name to its list of {table, column, mapped index} arrays
	         * 
	         * ems-string desciption
	         * <module1>=<entity1>:<column1>:<index1>; <entity2>:<column2>:<index2> | <module2>=<entity3>:<column3>:<index3>; <entity2>:<column2>:<index2>
	         * ems - single quoted string with multiple tokens separated by '|'
	         * each token contains a <module>=<ems> desciption
	         * module - string feild to identify the module
	         * ems type - multi quoted string
	         */
		public static HashMap parseEntityMapString( String  entityMapString )
		{
			HashMap moduleVsEMS = new HashMap();
			StringTokenizer tokenizer = new StringTokenizer( entityMapString, "|" );
			while( tokenizer.hasMoreTokens() )
			{
				String token = tokenizer.nextToken();
			    //token will have the format <module>=<ems> desciption
				String module = token.substring( 0, token.indexOf('=') );
				String ems = token.substring(token.indexOf('=') +1, token.length());
				List colMaps = new ArrayList();
				StringTokenizer emsTokenizer = new StringTokenizer( ems, ";" );
				while(emsTokenizer.hasMoreTokens())
				{
					String emsToken = emsTokenizer.nextToken();
					StringTokenizer parser = new StringTokenizer( emsToken, ":" );
					String destTable = parser.nextToken();
					String destCol   = parser.nextToken();
					String mappedCol = parser.nextToken();
					colMaps.add(new String[]{destTable, destCol, mappedCol} );
				}
				// If a module appears twice, the later token's list replaces the earlier one.
				moduleVsEMS.put(module, colMaps);
			}
			return moduleVsEMS;
		}

		/**
		 * Returns the lead source picklist values ordered by SORTORDERID ascending, leaving out
		 * the "-None-" entry. The CrmLeadDetails LEADSOURCE field row must exist; otherwise field
		 * is null and reading FIELDID throws.
		 */
		public static List getLeadSourceTypes() throws Exception
		{
		    Criteria crt = new Criteria(new Column("CrmField", "TABLENAME"), "CrmLeadDetails", QueryConstants.EQUAL);
		    crt = crt.and(new Criteria(new Column("CrmField", "COLUMNNAME"), "LEADSOURCE", QueryConstants.EQUAL));
		    DataObject fieldDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField", crt);
		    Row field = fieldDo.getFirstRow("CrmField");
		    Object fieldId = field.get("FIELDID");
		    SelectQuery qry = new SelectQueryImpl(new Table("CrmPickListValues"));
		    qry.addSelectColumn(new Column("CrmPickListValues", "*"));
		    qry.addSortColumn(new SortColumn(new Column("CrmPickListValues", "SORTORDERID"), true));
		    crt = new Criteria(new Column("CrmPickListValues", "FIELDID"), fieldId, QueryConstants.EQUAL);
		    qry.setCriteria(crt);
		    DataObject leadSourceDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		    List leadSourceList = new ArrayList();
		    Iterator leadSources = leadSourceDo.getRows("CrmPickListValues");
		    while(leadSources.hasNext())
		    {
		        Row leadSource = (Row)leadSources.next();
		        String ls = (String)leadSource.get("VALUE");
		        if(!ls.equals("-None-") )
		        {
		            leadSourceList.add(ls);
		        }
		    }
		    return leadSourceList;
		}
		/**
		 * Turns a ':'-separated string of row numbers into Longs, e.g. "3:7:12" -> [3, 7, 12]. An
		 * empty string gives an empty list, and a non-numeric token throws NumberFormatException.
		 */
		public static List parseNonOverWritableDataString( String  overWritableDataString )
		{
			List rowNos = new ArrayList();
			StringTokenizer tokenizer = new StringTokenizer( overWritableDataString, ":" );
			while( tokenizer.hasMoreTokens() )
			{
				String token = tokenizer.nextToken();
				rowNos.add(Long.valueOf(token));
			}
			return rowNos;
		}

		/**
		 * Returns a LinkedHashMap from section name to a LinkedHashMap of label ->
		 * {"TABLE:COLUMN", Boolean mandatory}, built from ReportDBUtil's section data for one
		 * module. With withIdFields, the first section starts with an id entry; without it, owner,
		 * creator, modifier and time columns of CrmSalesEntity are left out.
		 */
		public static HashMap getSections( String module, boolean withIdFields) throws Exception
		{
			ArrayList modules = new ArrayList();
			modules.add(module);
		    	HashMap moduleSections = ReportDBUtil.getSections(modules);
		    	HashMap sectionDetails = (HashMap)moduleSections.get(module);
		    	HashMap sections = new LinkedHashMap();
		    	// The entity label drops the module name's last character, e.g. "Leads" -> "Lead",
		    	// which gives the label "Lead Id".
		    	String entity = module.substring(0,module.length()-1);
		    	Object[] sectionNames = sectionDetails.keySet().toArray();
		    	
		    	for(int j=0;j<sectionNames.length;j++)
		    	{
		    	    // Section keys are arrays whose first element is the section name.
		    	    Object[] names = (Object[])sectionNames[j];
		    	    String secName = (String)names[0];
		    	    HashMap fields = new LinkedHashMap();
		    	    HashMap sectionFields = (HashMap)sectionDetails.get(sectionNames[j]);
		    	    // Only the first section gets the id field, so it appears once per module;
		    	    // Competitors never gets one, and Users map to CrmUserMappings instead of
		    	    // CrmIdMappings.
		    	    if(j == 0 && withIdFields && !module.equals("Competitors"))
		    	    {
		    	        if(module.equals("Users"))
		    	        {
		    	            fields.put(entity+" Id", new Object[]{"CrmUserMappings:IDENTIFIER",Boolean.TRUE});
		    	        }
		    	        else
		    	        {
		    	            fields.put(entity+" Id", new Object[]{"CrmIdMappings:IDENTIFIER",Boolean.TRUE});
		    	        }
		    	    }
		    	    
		    	    String fieldLabels[] = (String[])sectionFields.keySet().toArray(new String[0]);
		    	    for(int k=0;k<fieldLabels.length;k++)
		    	    {
		    	        String fieldDetail = (String)sectionFields.get(fieldLabels[k]);
		    	        // Each field detail is "table:column:label:mandatory"; the fourth part
		    	        // must be present, or the mandatory flag computed below throws.
		    	        List fieldDetailList = ReportCustomizationUtil.parseString(fieldDetail,":");
		    	        String table = (String)fieldDetailList.get(0);
		    	        String column = (String)fieldDetailList.get(1);
		    	        String label = (String)fieldDetailList.get(2);
		    	        String mandatory = (String)fieldDetailList.get(3);
		    	        if(!withIdFields && table.equals("CrmSalesEntity") && (column.endsWith("SMOWNERID") || column.equals("MODIFIEDBY") || column.equals("SMCREATORID") || column.equals("CREATEDTIME") || column.equals("MODIFIEDTIME")))
		    	        {
		    	            continue;
		    	        }
		    	        String value = new String(table+":"+column);
		    	        if(column != null && table != null && label != null)
		    	        {
		    	            boolean displayField = true;
		    	            // Any owner column ending in SMOWNERID is always hidden, even when
		    	            // withIdFields keeps it past the earlier filter.
		    	            if(column.endsWith("SMOWNERID"))
		    	            {
		    	                displayField =  false;
		    	            }
		    	            //hide lead-source in lead-import
		    	            else if(module.equals("Leads") && column.equals("LEADSOURCE"))
		    	            {
		    	                displayField = false;
		    	            }
		    	            if(table.equals("CrmPotCompetitorRel") && column.equals("POTENTIALID")){
		    	             // The potential link on the competitor relation is always marked
		    	             // mandatory, whatever the section data says.
		    	             mandatory= "2";
		    	            }
		    	            
		    	            if(displayField)
		    	                fields.put(label,new Object[]{value,new Boolean(mandatory.equals("2"))});
		    	        }
		    	    }
		    	    sections.put(secName,fields);
		    	}
		    	return sections;
		}
		
		
		/**
		 * Builds, but does not save, a DataObject of rows for values not already stored; the
		 * caller must add it. Null values returns null. New rows get sort orders after the current
		 * maximum: with a maximum of 4 and values ["Web", "Trade Show"] where "Web" exists, only
		 * "Trade Show" is added, with SORTORDERID 5.
		 */
		public static DataObject addValuesToPickListTable(Long fieldId, List values) throws Exception
		{
			if(values == null) return null;
			if(fieldId.equals(PICKLIST_STAGE))
			{
			    SelectQuery qry = new SelectQueryImpl(new Table("CrmOpportunityStage"));
			    Column col = new Column("CrmOpportunityStage", "*");
			    qry.addSelectColumn(col);
			    // The stage query has no criteria, so the maximum is taken over every stage row;
			    // with no rows it is -1, and the first new stage gets 0.
			    long maxVal = ImportDBService.getMaxSortOrderId(qry);
			    Criteria crt = new Criteria(new Column("CrmOpportunityStage", "STAGE"), values.toArray(), QueryConstants.IN, false);
			    DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmOpportunityStage", crt);
			    DataObject newValuesDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			    for(int i=0; i < values.size(); i++)
			    {
				crt = new Criteria(new Column("CrmOpportunityStage", "STAGE"), ImportDBService.replaceSingleQuote((String)values.get(i)), QueryConstants.EQUAL, false);
			        Iterator iter = dObj.getRows("CrmOpportunityStage", crt);
			        if(iter == null || !iter.hasNext())
			        {
					Row row = new Row("CrmOpportunityStage");
					// Stages created by import start with probability 0 and forecast type "Open",
					// and take the forecast category that CommonDBService gives for the stage
					// name.
					row.set("SORTORDERID", new Long(++maxVal));
					row.set("STAGE", (String)values.get(i));
					row.set("PROBABILITY", new Integer(0));
					row.set("FORECASTTYPE","Open");
					row.set("FORECASTCATEGORY",CommonDBService.getFcCategoryForStage((String)values.get(i)));
					newValuesDo.addRow(row);
			        }
			    }
		            return newValuesDo;
			}


		        SelectQuery qry = new SelectQueryImpl(new Table("CrmPickListValues"));
		        Column col = new Column("CrmPickListValues", "*");
		        qry.addSelectColumn(col);
		        Criteria crt = new Criteria(new Column("CrmPickListValues", "FIELDID"), fieldId, QueryConstants.EQUAL);
		        qry.setCriteria(crt);
		        // Here the maximum covers only this field's picklist rows, so each field keeps its
		        // own sort order sequence.
		        long maxVal = ImportDBService.getMaxSortOrderId(qry);

			crt = new Criteria(new Column("CrmPickListValues", "FIELDID"), fieldId, QueryConstants.EQUAL);
		    	// The IN list uses the quote-doubled copies from replaceSingleQuote, which
		    	// rewrites the array returned by values.toArray() in place.
		    	crt = crt.and(new Criteria(new Column("CrmPickListValues", "VALUE"),ImportDBService.replaceSingleQuote(values.toArray()), QueryConstants.IN, false));
		    
		    	DataObject dObj = PersistenceCacheUtil.getCachePersistenceHandle().get("CrmPickListValues", crt);
		    	DataObject newValuesDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		    	for(int i=0; i < values.size(); i++)
			{
		        	// Each value is looked up in the fetched rows; only values with no match get a
		        	// new row.
		        	crt = new Criteria(new Column("CrmPickListValues", "VALUE"), ImportDBService.replaceSingleQuote((String)values.get(i)), QueryConstants.EQUAL, false);
		        	Iterator iter = dObj.getRows("CrmPickListValues", crt);
		        	if(iter == null || !iter.hasNext())
		        	{
		        		Row row = new Row("CrmPickListValues");
					row.set("SORTORDERID", new Long(++maxVal));
					row.set("VALUE", (String)values.get(i));
					row.set("FIELDID", fieldId);
					newValuesDo.addRow(row);
		        	}
		    	}
		    	return newValuesDo;
		    
		}
		
		/**
		 * Returns COLUMNNAME -> PRESENCE for the module's owner field and, for Leads, also the
		 * lead source field. If the owner field is missing the map is empty, and the lead source
		 * is only read when the owner field was found.
		 */
		public static HashMap checkForPresense(String module) throws Exception
		{
		          Long tabId = CommonDBService.getpcId(module);
		          HashMap fieldVsPresense = new HashMap();
		          Criteria crt = new Criteria(new Column("CrmField","TABID"),tabId,QueryConstants.EQUAL);
		          
		          //Owner field presence
		          Criteria crt1 = new Criteria(new Column("CrmField","TABLENAME"),"CrmSalesEntity",QueryConstants.EQUAL);
		          crt1 = crt1.and(new Criteria(new Column("CrmField","COLUMNNAME"),"SMOWNERID",QueryConstants.EQUAL));
		          
		          Criteria crt2 = null;
		          if(module.equals("Leads"))
		          {
		            //Lead Source Presence
		            crt2 = new Criteria(new Column("CrmField","TABLENAME"),"CrmLeadDetails",QueryConstants.EQUAL);
		            crt2 = crt2.and(new Criteria(new Column("CrmField","COLUMNNAME"),"LEADSOURCE",QueryConstants.EQUAL));
		            crt = crt.and(crt1.or(crt2));
		          }
		          else
		          {
		            crt = crt.and(crt1);
		          }
		          
		          DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField",crt);
		          // Reading the rows with crt1 and crt2 separately picks each field out of the
		          // single combined fetch without a second query.
		          Iterator fieldItr = dObj.getRows("CrmField",crt1);
		          
		          if(fieldItr != null && fieldItr.hasNext())
		          {
		                Row field1 = (Row)fieldItr.next();
		                fieldVsPresense.put(field1.get("COLUMNNAME"),field1.get("PRESENCE"));
		                if(crt2 != null)
		                {
		                  fieldItr = dObj.getRows("CrmField",crt2);
		                  // Assumes the lead source row exists once the owner row does; if it is
		                  // missing, next throws.
		                  field1 = (Row)fieldItr.next();
		                  fieldVsPresense.put(field1.get("COLUMNNAME"),field1.get("PRESENCE"));
		                }
		          }
		          return fieldVsPresense;
		  }
		  
		  
		  /**
		   * Returns the largest SORTORDERID among the rows of the query's first table, or -1 when
		   * there are none, so callers can pre-increment to get the next free value.
		   */
		  private static long getMaxSortOrderId(SelectQuery qry) throws Exception
		  {
		      Long maxSortOrderId = new Long(-1);
		      DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		      Iterator iter = dObj.getRows((String)dObj.getTableNames().get(0));
		      while(iter != null && iter.hasNext())
		      {
		          Row row = (Row)iter.next();
		          Long val = (Long)row.get("SORTORDERID");
		          if(val > maxSortOrderId)
		          {
		              maxSortOrderId = val;
		          }
		      }
		      return maxSortOrderId;
		  }
				    
		  /**
		   * Undoes an import: reads the ids recorded in mappingTable for importId and deletes
		   * those rows from masterTable in IN batches of 100, e.g. 250 ids give deletes of 100,
		   * 100 and 50. Only after that are the mapping rows and the CrmImportInfo row deleted,
		   * because the ids can only be found through the mapping rows.
		   */
		  public static void rollBackImport(String mappingTable, String idColumn, String masterTable, Long importId) throws Exception
		  {
		      Criteria crt = new Criteria(new Column(mappingTable, "IMPORTID"), importId, QueryConstants.EQUAL);
		      DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(mappingTable, crt);
		      List ids = new ArrayList();
		      Iterator rows = dObj.getRows(mappingTable);
		      while(rows != null && rows.hasNext())
		      {
		          Row row = (Row)rows.next();
		          Long id = (Long)row.get(idColumn);
		          ids.add(id);
		          if(ids.size() >= 100)
		          {
		              Criteria seCrt = new Criteria(new Column(masterTable, idColumn), ids.toArray(), QueryConstants.IN);
		              PersistenceCacheUtil.getNonCachePersistenceHandle().delete(seCrt);
		              ids = new ArrayList();
		          }
		      }
		      
		      if(ids.size()	> 0)
		      {
		          Criteria seCrt = new Criteria(new Column(masterTable, idColumn), ids.toArray(), QueryConstants.IN);
		          PersistenceCacheUtil.getNonCachePersistenceHandle().delete(seCrt);
		      }
		      PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
		      crt = new Criteria(new Column("CrmImportInfo", "IMPORTID"),importId, QueryConstants.EQUAL);
		      PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
		  }
		
	          /**
	           * Lists imports that are imported but not yet confirmed, joined to the importing
	           * user. Non-admins see only their own imports. Each entry is {importId, fileName,
	           * module, fullName, formattedTime}.
	           */
	          public static List getImportHistory() throws Exception
		  {
		          SelectQuery qry = new SelectQueryImpl(new Table("CrmImportInfo"));
		          qry.addSelectColumn(new Column(null, "*"));
		          Join join = new Join("CrmImportInfo", "AaaUser", new String[]{"IMPORTEDBY"}, new String[]{"USER_ID"}, 1);
		          qry.addJoin(join);

		          Criteria crt = new Criteria(new Column("CrmImportInfo", "ISCONFIRMED"), Boolean.FALSE, QueryConstants.EQUAL);
		          crt = crt.and(new Criteria(new Column("CrmImportInfo", "ISIMPORTED"), Boolean.TRUE, QueryConstants.EQUAL));
			  if(!SecurityUtil.isAdminLogin())
			  {
		 	      crt = crt.and(new Criteria(new Column("AaaUser", "USER_ID"), AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL));
			  }
		          qry.setCriteria(crt);
		          DataObject infoObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		          List infoList = new ArrayList();
		          Iterator infoRows = infoObj.getRows("CrmImportInfo");
		          while(infoRows != null && infoRows.hasNext())
		          {
		              Row infoRow = (Row)infoRows.next();
		              Long id = (Long)infoRow.get("IMPORTID");
		              String module = (String)infoRow.get("SETYPE");
		              String file = (String)infoRow.get("FILENAME");
		        
		              Timestamp time = (Timestamp)infoRow.get("IMPORTEDTIME");
		              // The time is formatted with short date and time styles in the current
		              // user's locale.
		              String timeStr = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,AuthUtil.getUserCredential().getUserLocale()).format(new Date(time.getTime()));
		              Row userRow = infoObj.getFirstRow("AaaUser",infoRow);
		              // The name is built from the non-null parts, adding a space at each step;
		              // e.g. first "Ann", no middle and last "Lee" give "Ann  Lee", with two
		              // spaces. Assumes each import row has a joined AaaUser row.
		              String fullName = (userRow.get("FIRST_NAME") == null)?"":(String)userRow.get("FIRST_NAME")+" ";
		              fullName = (userRow.get("MIDDLE_NAME") == null)?fullName:fullName+" "+(String)userRow.get("MIDDLE_NAME")+" ";
		              fullName = (userRow.get("LAST_NAME") == null)?fullName:fullName+" "+(String)userRow.get("LAST_NAME");
		              infoList.add(new Object[]{id,file,module,fullName,timeStr});
		          }
		          return infoList;
		   }

		/**
		 * Doubles each single quote, e.g. "O'Brien" -> "O''Brien", so picklist lookups by value
		 * match stored text containing quotes.
		 */
		private static String replaceSingleQuote(String comboValue)
		{
		    return comboValue.replaceAll("'","''");
		}
	
		private static String generateInitialPassword()
		{
		    // Builds a random 130-bit number from SecureRandom and writes it in base 32, which
		    // gives at most 26 characters.
		    return new BigInteger(130, new SecureRandom()).toString(32);
		}
	
		/**
		 * Changes the given array in place and returns that same array; every element must be a
		 * String.
		 */
		private static Object[] replaceSingleQuote(Object[] combovalues)
		{
		    for(int i=0; i < combovalues.length; i++)
		    {
		        combovalues[i] = replaceSingleQuote((String)combovalues[i]);
		    }
		    return combovalues;
		}
	
		/**
		 * Sets ISIMPORTED to true for the import so getImportHistory starts listing it. Failures
		 * are only printed and never reach the caller, so the import still goes on if this update
		 * fails.
		 */
		public static void updateHistoryTable(Long importId) {
			
			try {
				UpdateQuery uq = new UpdateQueryImpl("CrmImportInfo");
				uq.setCriteria(new Criteria(new Column("CrmImportInfo", "IMPORTID"), importId, QueryConstants.EQUAL));
				uq.setUpdateColumn("ISIMPORTED", new Boolean(true));
				PersistenceCacheUtil.getNonCachePersistenceHandle().update(uq);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Sets FULLNAME on each contact row, or on each lead row when no contact table is present:
		 * "first last" when the first name is non-empty and not a single space, otherwise the last
		 * name alone. Example: "Ann"/"Lee" -> "Ann Lee"; null/"Lee" -> "Lee".
		 */
		public static void updateFullName(DataObject dataObject) throws Exception
		{
			String firstName = null, lastName = null;
			Iterator iter = null;
			if(dataObject.containsTable("CrmContactDetails"))
			{
				iter = dataObject.getRows("CrmContactDetails");
			}
			else if(dataObject.containsTable("CrmLeadDetails"))
			{
				iter = dataObject.getRows("CrmLeadDetails");
			}
			while(iter != null && iter.hasNext())
			{
				Row row = (Row)iter.next();
				firstName = (String)row.get("FIRSTNAME");
				lastName = (String)row.get("LASTNAME");
				if(firstName != null && !firstName.equals("") && !firstName.equals(" "))
				{
					lastName = firstName+" "+lastName;
				}
				row.set("FULLNAME", lastName);
				// updateRow records the change in the DataObject, so the new FULLNAME is written
				// when the object is saved.
				dataObject.updateRow(row);
			}
		}
}
