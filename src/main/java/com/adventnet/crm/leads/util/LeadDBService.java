/*
 * Data-access helpers for leads. They load a lead with its related rows, convert it into new or
 * existing accounts, contacts and potentials, and merge duplicate leads by moving their
 * attachments, activities and products. They also delete and email leads, search for matches and
 * send a template mail. Each conversion method builds a DataObject of new or changed rows and runs
 * it through convertLeadCustomFields or convertExistingLeadCustomFields twice, first for standard
 * and then for custom fields. It then persists that DataObject and, in a separate add, writes a
 * relation row that links the lead to the resulting record. Queries and writes made here go
 * through the non-cached persistence handle from PersistenceCacheUtil. The database work sits in
 * try blocks that print the stack trace and return whatever had been computed by then, often null,
 * so callers must check results.
 */
package com.adventnet.crm.leads.util;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SendMail;
import com.adventnet.crm.common.util.TemplateDetails;
import com.adventnet.crm.common.util.TemplateUtil;
import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.crm.reports.util.ReportDBUtil;
import com.adventnet.crm.security.util.Details;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.crm.workflow.util.WorkFlowExecutor;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.fs.FileStore;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.servlet.http.HttpServletRequest;

public class LeadDBService
{
	static Logger logger = Logger.getLogger(LeadDBService.class.getName());

	/**
	 * Loads one lead as a single DataObject. It starts from CrmSalesEntity, joins the details and
	 * owner tables with join type 2 and the address, subscription and custom-field tables with
	 * type 1, and selects every column. A lead matches only when its LEADID equals ldid and its
	 * sales entity has PRESENCE true. The result is what getLeadProperty, the conversion methods
	 * and webToLeadMail read their rows from. Returns null if the query throws.
	 */
	public static DataObject getLeadObject(Long ldid)
	{
		DataObject dataObj = null;

		try
		{
			Table salesentity = new Table("CrmSalesEntity");
			Table leaddetails = new Table("CrmLeadDetails");
			Table leadaddress = new Table("CrmLeadAddress");
			Table LEADSUBSCRIPTIONDETAILS = new Table("CrmLeadSubDetails");
			Table aaaUser = new Table("AaaUser");
			Table LEADSCUSTOMTABLE = new Table("CrmLeadsNewCF");

			SelectQuery sq = new SelectQueryImpl(salesentity);

			// The lead's LEADID is the id of its sales entity, so the two rows share one key.
			sq.addJoin(new Join(salesentity,leaddetails,new String[]{"SEID"},new String[]{"LEADID"},2));
			// Address and subscription rows are keyed by the same id as the lead, so one id joins
			// all of them.
			sq.addJoin(new Join(leaddetails,leadaddress,new String[]{"LEADID"},new String[]{"LEADADDRESSID"},1));
			sq.addJoin(new Join(leaddetails,LEADSUBSCRIPTIONDETAILS,new String[]{"LEADID"},new String[]{"LEADSUBSCRIPTIONID"},1));
			// The owner's user row is found through SMOWNERID; getLeadProperty builds the "Lead
			// Owner" name from its FIRST_NAME and LAST_NAME.
			sq.addJoin(new Join(salesentity,aaaUser,new String[]{"SMOWNERID"},new String[]{"USER_ID"},2));
			sq.addJoin(new Join(salesentity,LEADSCUSTOMTABLE,new String[]{"SEID"},new String[]{"LEADID"},1));

			sq.addSelectColumn(new Column(null,"*"));

			Criteria leadCr = new Criteria(new Column("CrmLeadDetails","LEADID"),ldid,0);
			// The PRESENCE test keeps out sales entities whose PRESENCE is false, which
			// getMatchingDuplicateLeads treats as deleted records.
			leadCr = leadCr.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"), new Boolean(true),0));

			sq.setCriteria(leadCr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Turns a lead DataObject from getLeadObject into a Hashtable keyed by display labels such as
	 * "Created By" and "Lead Owner", plus the plain keys "leadownerid", "id" and "converted".
	 * Hashtable rejects null values, so a null column value throws a NullPointerException inside
	 * the try. The table is then returned holding only the entries put before that point. If the
	 * failure comes before the table is created, the result is null.
	 */
	public static Hashtable getLeadProperty(DataObject leadObj)
	{
		Hashtable userProperties = null;
		try
		{
			Row leadDetRow = leadObj.getFirstRow("CrmLeadDetails");
			leadObj.getFirstRow("CrmLeadAddress");
			leadObj.getFirstRow("CrmLeadSubDetails");
			Row slsEntRow = leadObj.getFirstRow("CrmSalesEntity");
			Row aaaUser = leadObj.getFirstRow("AaaUser");
			// The first casts fix the expected types: LEADID must be a Long, and the time columns
			// must be Timestamps.
			Long leadId = (Long)leadDetRow.get("LEADID");

			userProperties = new java.util.Hashtable();

			// The Timestamp's milliseconds pass unchanged into a java.sql.Date and are formatted
			// with the default-locale date-time format, so the time of day still shows.
			userProperties.put("Modified Time",DateFormat.getDateTimeInstance().format(new java.sql.Date(((java.sql.Timestamp)slsEntRow.get("MODIFIEDTIME")).getTime())));
			userProperties.put("Created Time",DateFormat.getDateTimeInstance().format(new java.sql.Date(((java.sql.Timestamp)slsEntRow.get("CREATEDTIME")).getTime())));

			// The modifier and creator ids are turned into display names by
			// CommonDBService.getSalesManName rather than stored as ids.
			String modBy = com.adventnet.crm.common.util.CommonDBService.getSalesManName(((Long)slsEntRow.get("MODIFIEDBY")));
			userProperties.put("Modified By", modBy);

			String crBy = com.adventnet.crm.common.util.CommonDBService.getSalesManName(((Long)slsEntRow.get("SMCREATORID")));
			userProperties.put("Created By", crBy);

		        // The owner name is built as first name, a space, then last name; "Ann" and "Lee"
		        // give "Ann Lee", and a missing first name gives just "Lee" with no leading space.
		        StringBuffer nameSb = new StringBuffer();
       			if(aaaUser.get("FIRST_NAME") != null)
        		{
		                nameSb.append(aaaUser.get("FIRST_NAME"));
                		nameSb.append(" ");
        		}
        		if(aaaUser.get("LAST_NAME") != null)
        		{
        		        nameSb.append(aaaUser.get("LAST_NAME"));
        		}

			userProperties.put("Lead Owner", nameSb.toString());
			userProperties.put("leadownerid", slsEntRow.get("SMOWNERID"));
			userProperties.put("id", leadDetRow.get("LEADID"));
			// A null FIRSTNAME is replaced by an empty string, because Hashtable.put would throw
			// on null.
			if(leadDetRow.get("FIRSTNAME")==null)
				userProperties.put("First Name","");
			else
				userProperties.put("First Name",leadDetRow.get("FIRSTNAME"));

			userProperties.put("Last Name",leadDetRow.get("LASTNAME"));

			userProperties.put("Company", leadDetRow.get("COMPANY"));

			userProperties.put("converted", leadDetRow.get("CONVERTED"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return userProperties;
	}

	/**
	 * Creates a new account from a lead and returns its ACCOUNTID, or null on failure. The account
	 * rows are filled from lead fields through the conversion map and stamped with the current
	 * user as creator and modifier. The owner is set to ownerid. The principal's name is read
	 * before the try, so a request without a user principal throws to the caller.
	 */
	public static Long convertLeadtoAccount(DataObject leadObj,Long ownerid,HttpServletRequest request)
	{
		Long accountID = null;

		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();

		try
		{
			Long userID = PersistenceCacheUtil.getUserId(loginName);
			Row leadDetRow = leadObj.getFirstRow("CrmLeadDetails");

			DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();

			// The new sales entity starts at VERSION 1. It gets the same timestamp for created,
			// modified and viewed, SETYPE "Accounts" and STATUS "created".
			Row salesEntity = new Row("CrmSalesEntity");
			salesEntity.set("SMCREATORID",userID);
			salesEntity.set("SMOWNERID",ownerid);
			salesEntity.set("MODIFIEDBY",userID);
			Timestamp currentTime = new Timestamp(System.currentTimeMillis());
			salesEntity.set("CREATEDTIME",currentTime);
			salesEntity.set("MODIFIEDTIME",currentTime);
			salesEntity.set("VIEWEDTIME",currentTime);
			salesEntity.set("SETYPE","Accounts");
			salesEntity.set("STATUS","created");
			salesEntity.set("VERSION",new Long(1L));

			Row row = new Row("CrmAccount");
			// The account, billing-address, shipping-address and custom-field rows all take the
			// sales entity's SEID as their key, so the five rows share one id. SEID is not set in
			// this method, so that id is whatever the newly constructed Row holds.
			row.set("ACCOUNTID", salesEntity.get("SEID"));

			Row accountBillingAddress = new Row("CrmAccountBillAds");
			accountBillingAddress.set("ACCOUNTADDRESSID", row.get("ACCOUNTID"));

			Row accountShippingAddress = new Row("CrmAccountShipAds");
			accountShippingAddress.set("ACCOUNTADDRESSID", row.get("ACCOUNTID"));

			Row accountsCustomTable = new Row("CrmAccountsNewCF");
			accountsCustomTable.set("ACCOUNTID", row.get("ACCOUNTID"));

			// The rows must be in dataObj before the field conversion, because
			// convertLeadCustomFields finds target rows with getFirstRow on this DataObject.
			dataObj.addRow(salesEntity);
			dataObj.addRow(row);
			dataObj.addRow(accountBillingAddress);
			dataObj.addRow(accountShippingAddress);
			dataObj.addRow(accountsCustomTable);

			// Standard mapped fields are copied first and custom ones second, both writing into
			// the rows added above.
			dataObj = convertLeadCustomFields(leadObj,"Accounts",dataObj,"standard");
			dataObj = convertLeadCustomFields(leadObj,"Accounts",dataObj,"custom");

			// The account id is read back from the DataObject returned by add, not from the Row
			// built above.
			DataObject accountDO = PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataObj);
			accountID = (Long)accountDO.getFirstValue("CrmAccount","ACCOUNTID");

			// The lead-account relation is written in a separate add, so an account stored by the
			// earlier add stays even if this one fails, and its id is still returned.
			DataObject leadacctObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                        Row leadacct = new Row("CrmLeadAcctRel");
                        leadacct.set("LEADID",leadDetRow.get("LEADID"));
                        leadacct.set("ACCOUNTID",accountID);
                        leadacctObj.addRow(leadacct);
                        PersistenceCacheUtil.getNonCachePersistenceHandle().add(leadacctObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return accountID;
	}

	/**
	 * Creates a new contact from a lead, linked to accountID, and returns its CONTACTID, or null
	 * on failure. It works the same way as convertLeadtoAccount: a new sales entity, detail,
	 * subscription, address and custom-field rows sharing one id, mapped field copying, one add,
	 * then a separate lead-contact relation row.
	 */
	public static Long convertLeadtoContact(DataObject leadObj,Long ownerid,Long accountID,HttpServletRequest request)
	{
		Long contactID = null;

		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();

		try
		{
			Long userID = PersistenceCacheUtil.getUserId(loginName);

			DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();

			Row salesEntity = new Row("CrmSalesEntity");
			salesEntity.set("SMCREATORID",userID);
			salesEntity.set("SMOWNERID",ownerid);
			salesEntity.set("MODIFIEDBY",userID);
			Timestamp currentTime = new Timestamp(System.currentTimeMillis());
			salesEntity.set("CREATEDTIME",currentTime);
			salesEntity.set("MODIFIEDTIME",currentTime);
			salesEntity.set("VIEWEDTIME",currentTime);
			salesEntity.set("SETYPE","Contacts");
			salesEntity.set("STATUS","created");
			salesEntity.set("VERSION",new Long(1L));

			Row row = new Row("CrmContactDetails");
			row.set("CONTACTID", salesEntity.get("SEID"));
			row.set("ACCOUNTID",accountID);

			Row leadDetRow = leadObj.getFirstRow("CrmLeadDetails");

			row.set("SALUTATION", leadDetRow.get("SALUTATION"));
			// FULLNAME joins first and last name with a space when a first name is present; "Ann"
			// and "Lee" give "Ann Lee", while a null or empty first name leaves just "Lee".
			String firstname = (String)leadDetRow.get("FIRSTNAME");
			String lastname = (String)leadDetRow.get("LASTNAME");
			if (firstname != null && !firstname.equals("")){
				lastname = firstname + " " + lastname;
			}
			row.set("FULLNAME", lastname);

			Row contactsubscriptiondetails = new Row("CrmContactSubDetails");
			contactsubscriptiondetails.set("CONTACTSUBSCRIPTIONID",row.get("CONTACTID"));

			Row contactaddress = new Row("CrmContactAddress");
			contactaddress.set("CONTACTADDRESSID",row.get("CONTACTID"));

			Row contactsCustomTable = new Row("CrmContactsNewCF");
			contactsCustomTable.set("CONTACTID",row.get("CONTACTID"));

			// All five rows are added before the field conversion, which updates them in place
			// through getFirstRow.
			dataObj.addRow(salesEntity);
			dataObj.addRow(row);
			dataObj.addRow(contactsubscriptiondetails);
			dataObj.addRow(contactaddress);
			dataObj.addRow(contactsCustomTable);

			dataObj = convertLeadCustomFields(leadObj,"Contacts",dataObj,"standard");
			dataObj = convertLeadCustomFields(leadObj,"Contacts",dataObj,"custom");

			DataObject contactDO = PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataObj);
			contactID = (Long)contactDO.getFirstValue("CrmContactDetails","CONTACTID");

			// The relation row is added after the contact exists, using the CONTACTID returned by
			// the first add.
			DataObject leadcontObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                        Row leadcont = new Row("CrmLeadContRel");
                        leadcont.set("LEADID",leadDetRow.get("LEADID"));
                        leadcont.set("CONTACTID",contactID);
                        leadcontObj.addRow(leadcont);
                        PersistenceCacheUtil.getNonCachePersistenceHandle().add(leadcontObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return contactID;
	}

	/**
	 * Creates a potential from a lead and returns its POTENTIALID, or null on failure. It stores
	 * the potential, an initial stage-history row and a custom-field row. It then links the
	 * potential to the lead and to contactID in two further adds. probability must be a decimal
	 * integer string: for example "abc" makes the Integer constructor throw before anything is
	 * stored, and null is returned.
	 */
	public static Long convertLeadtoPotential(DataObject leadObj,Long ownerid,Long accountID,Long contactID,String potName,java.sql.Timestamp closeDate,String stage,String probability,HttpServletRequest request)
	{
		Long potentialID = null;

		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();

		try
		{
			Long userID = PersistenceCacheUtil.getUserId(loginName);
			Row leadDetRow = leadObj.getFirstRow("CrmLeadDetails");

			DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();

			Row salesEntity = new Row("CrmSalesEntity");
			salesEntity.set("SMCREATORID",userID);
			salesEntity.set("SMOWNERID",ownerid);
			salesEntity.set("MODIFIEDBY",userID);
			Timestamp currentTime = new Timestamp(System.currentTimeMillis());
			salesEntity.set("CREATEDTIME",currentTime);
			salesEntity.set("MODIFIEDTIME",currentTime);
			salesEntity.set("VIEWEDTIME",currentTime);
			salesEntity.set("SETYPE","Potentials");
			salesEntity.set("STATUS","created");
			salesEntity.set("VERSION",new Long(1L));

			Row row = new Row("CrmPotential");
			row.set("POTENTIALID", salesEntity.get("SEID"));
			row.set("ACCOUNTID",accountID);
			row.set("POTENTIALNAME",potName);
			row.set("CLOSINGDATE",closeDate);
			row.set("STAGE",stage);
			row.set("PROBABILITY",new Integer(probability));
			// The forecast category is not passed in; CommonDBService derives it from the stage.
			row.set("FORECASTCATEGORY",com.adventnet.crm.common.util.CommonDBService.getFcCategoryForStage(stage));

			// The first stage-history row copies the close date, stage and probability given here.
			// It records ownerid as the last modifier and the current time as epoch milliseconds
			// in a Long.
			Row StageHistory = new Row("CrmPotStageHistory");
			StageHistory.set("POTENTIALID",row.get("POTENTIALID"));
			StageHistory.set("CLOSEDATE",closeDate);
			StageHistory.set("STAGE",stage);
			StageHistory.set("PROBABILITY",new Integer(probability));
			StageHistory.set("LASTMODIFIED",ownerid);
			StageHistory.set("LASTMODIFIEDTIME", new Long(System.currentTimeMillis()));

			Row potentialsCustomTable = new Row("CrmPotentialsNewCF");
			potentialsCustomTable.set("POTENTIALID",row.get("POTENTIALID"));

			// These rows are added to dataObj before the mapped lead fields are copied into them.
			dataObj.addRow(salesEntity);
			dataObj.addRow(row);
			dataObj.addRow(StageHistory);
			dataObj.addRow(potentialsCustomTable);

			dataObj = convertLeadCustomFields(leadObj,"Potentials",dataObj,"standard");
			dataObj = convertLeadCustomFields(leadObj,"Potentials",dataObj,"custom");

			DataObject potentialDO = PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataObj);
			potentialID = (Long)potentialDO.getFirstValue("CrmPotential","POTENTIALID");

			// The lead-potential relation is saved in its own add after the potential, so a
			// failure there leaves the potential stored.
			DataObject leadpotObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                        Row leadpot = new Row("CrmLeadPotRel");
                        leadpot.set("LEADID",leadDetRow.get("LEADID"));
                        leadpot.set("POTENTIALID",potentialID);
                        leadpotObj.addRow(leadpot);
                        PersistenceCacheUtil.getNonCachePersistenceHandle().add(leadpotObj);

			DataObject contpotObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                        Row contpot = new Row("CrmContPotentialRel");
                        contpot.set("CONTACTID",contactID);
                        contpot.set("POTENTIALID",potentialID);

		        // The contact role comes from the first CrmContactRole row of an unfiltered query,
		        // so the contact-potential link always gets whichever role row getFirstRow
		        // returns. If that table has no rows, tInfo is null and the exception is caught
		        // after the potential and lead relation are stored. The POTENTIALID set earlier is
		        // still returned.
		        SelectQuery sq = new SelectQueryImpl(new Table("CrmContactRole"));
		        sq.addSelectColumn(new Column(null,"*"));
		        DataObject dataObj1 = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		        Row tInfo = dataObj1.getFirstRow("CrmContactRole");
		        Long cntrlid = (Long)tInfo.get("CNTROLEID");

                        contpot.set("CNTROLEID",cntrlid);
                        contpotObj.addRow(contpot);
                        PersistenceCacheUtil.getNonCachePersistenceHandle().add(contpotObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return potentialID;
	}

	/**
	 * Copies lead field values into an entity DataObject by following CrmLeadConvertMap. For each
	 * Leads field definition of the given type, it finds the map rows for that lead field and
	 * picks the target field id column by module. It looks up the target field definition, then
	 * writes the lead's value into the first row of the target table in entityObj. Writes
	 * overwrite whatever the target column held, including with null. A module other than
	 * Accounts, Contacts or Potentials copies nothing. The same entityObj, changed in place, is
	 * returned.
	 */
	public static DataObject convertLeadCustomFields(DataObject leadObj,String module,DataObject entityObj,String type)
	{
		try
		{
			DataObject leadFldObj = null;
			DataObject entFldDBObj = null;

			if(type.equals("standard"))
			{
				leadFldObj = CustomFieldMappingDBService.getStandardFields("Leads");
				entFldDBObj = CustomFieldMappingDBService.getStandardFields(module);
			}
			else if(type.equals("custom"))
			{
				leadFldObj = CustomFieldMappingDBService.getCustomFields("Leads");
				entFldDBObj = CustomFieldMappingDBService.getCustomFields(module);
			}

			// If the Leads field definitions contain no CrmField rows, nothing is copied and
			// entityObj comes back unchanged.
			if(leadFldObj.containsTable("CrmField"))
			{

				Table CrmLeadConvertMap = new Table("CrmLeadConvertMap");
				SelectQuery sq = new SelectQueryImpl(CrmLeadConvertMap);
				sq.addSelectColumn(new Column(null,"*"));
				// The whole map table is loaded once, then filtered in memory for each lead field
				// with getRows and a criteria.
				DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

				Row ldFldDbRow = null;
				Long ldFldID = null;
				String leadTableName = null;
				String leadColName = null;
				Row leadsCustTabRow = null;
				// Example: lead field 11 stored in CrmLeadDetails.COMPANY is mapped by a map row
				// to account field 21 stored in CrmAccount.ACCOUNTNAME. The lead's COMPANY value
				// is then written into ACCOUNTNAME on the first CrmAccount row of entityObj.
				for(Iterator it = leadFldObj.getRows("CrmField");it != null && it.hasNext();)
				{
					ldFldDbRow = (Row)it.next();
					ldFldID = (Long)ldFldDbRow.get("FIELDID");

					Criteria cr = new Criteria(new Column("CrmLeadConvertMap","LEADCUSTOMFIELDID"),ldFldID,0);
					for(Iterator it1 = dataObj.getRows("CrmLeadConvertMap",cr);it1 != null && it1.hasNext();)
					{
						Row tempRow = (Row)it1.next();
						Long entFldID = null;
						String entTableName = null;
						String entColName = null;
						Row entCustTabRow = null;
						Row entFldDBRow = null;

						if(module.equals("Accounts"))
						{
							entFldID = (Long)tempRow.get("ACCOUNTCUSTOMFIELDID");
						}
						else if(module.equals("Contacts"))
						{
							entFldID = (Long)tempRow.get("CONTACTCUSTOMFIELDID");
						}
						else if(module.equals("Potentials"))
						{
							entFldID = (Long)tempRow.get("POTENTIALCUSTOMFIELDID");
						}
						// A null target id means this map row has no field for the requested
						// module, so it is skipped.
						if(entFldID != null)
						{
							leadTableName = (String)ldFldDbRow.get("TABLENAME");
							leadColName = (String)ldFldDbRow.get("COLUMNNAME");
							// The source value always comes from the first row of the lead table
							// named by the field definition.
							leadsCustTabRow = leadObj.getFirstRow(leadTableName);
							Criteria cr1 = new Criteria(new Column("CrmField","FIELDID"),entFldID,0);
							for(Iterator it2 = entFldDBObj.getRows("CrmField",cr1);it2 != null && it2.hasNext();)
							{
								entFldDBRow = (Row)it2.next();
								entTableName = (String)entFldDBRow.get("TABLENAME");
								entColName = (String)entFldDBRow.get("COLUMNNAME");
								// The target row is looked up by table name in entityObj, so the
								// conversion methods must have added a row for every mapped table
								// beforehand.
								entCustTabRow = entityObj.getFirstRow(entTableName);
								entCustTabRow.set(entColName,leadsCustTabRow.get(leadColName));
								entityObj.updateRow(entCustTabRow);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return entityObj;
	}

	/**
	 * Marks a lead loaded by getLeadObject as converted and sets its STATUS to "Pre Qualified". It
	 * raises the sales entity VERSION by one, for example from 3 to 4, stamps modified time and
	 * user, and saves both rows in one update. A null VERSION throws inside the try, and nothing
	 * is written.
	 */
	public static void updateLeadConvertStatus(DataObject leadObj,HttpServletRequest request)
	{
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		try
		{
			Long userID = PersistenceCacheUtil.getUserId(loginName);
			Row slsEnt = leadObj.getFirstRow("CrmSalesEntity");

			Long slsEntVer = (Long)slsEnt.get("VERSION");
			Long newVer = new Long(slsEntVer.longValue()+1);

			Timestamp currentTime = new Timestamp(System.currentTimeMillis());
			slsEnt.set("MODIFIEDTIME",currentTime);
			slsEnt.set("MODIFIEDBY",userID);
			slsEnt.set("VERSION",newVer);

			Row leadDet = leadObj.getFirstRow("CrmLeadDetails");
			leadDet.set("CONVERTED",new Boolean(true));
			leadDet.set("STATUS","Pre Qualified");

			// Both changed rows are passed to updateRow before update, so the DataObject carries
			// them as modified rows.
			leadObj.updateRow(slsEnt);
			leadObj.updateRow(leadDet);

			PersistenceCacheUtil.getNonCachePersistenceHandle().update(leadObj);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes through a criteria on CrmLeadDetails.LEADID; which related rows go with it is
	 * decided by the persistence layer.
	 */
	public static void deleteLead(Long id)
	{
		try{
			Criteria leadCr = new Criteria(new Column("CrmLeadDetails","LEADID"),id,0);
			PersistenceCacheUtil.getNonCachePersistenceHandle().delete(leadCr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every lead whose id appears in a ";"-separated list, in one delete call. "12;15;20"
	 * gives LEADID 12 or 15 or 20. Empty pieces such as in "12;;15" are skipped by
	 * StringTokenizer. The ids are compared as strings, just as they came from the list.
	 */
	public static void deleteSelectedLeads(String list_of_ids)
	{
		try{
			StringTokenizer id_seperator = new StringTokenizer(list_of_ids,";");
			String id = "";
			Criteria leadCr = null;
			int idcount = 0;
			while(id_seperator.hasMoreTokens())
			{
				id = id_seperator.nextToken();
				// The first id starts the criteria and each later id is or-ed onto it. With an
				// empty list no token is read and leadCr stays null when it reaches delete.
				if(++idcount == 1)
				{
				leadCr = new Criteria(new Column("CrmLeadDetails","LEADID"),id,0);

				}
				else
				{
					leadCr = leadCr.or(new Criteria(new Column("CrmLeadDetails","LEADID"),id,0));
				}
			}

			PersistenceCacheUtil.getNonCachePersistenceHandle().delete(leadCr);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same fixed invitation mail from a fixed sender to the EMAIL of each lead id in a
	 * ";"-separated list. The ids are handled one at a time inside a single try, so an exception
	 * on one id stops the mails for the ids after it. Mails already sent are not affected.
	 */
	public static void emailSelectedLeads(String list_of_ids,HttpServletRequest request)
	{
		try{
			StringTokenizer id_seperator = new StringTokenizer(list_of_ids,";");
			String id = "";
			String lead_email_id = "";
			Criteria leadCr = null;
			int idcount = 0;
			String fromAddress = "info@mailer.example";

			while(id_seperator.hasMoreTokens())
			{
				id = id_seperator.nextToken();
				idcount++;

				leadCr = new Criteria(new Column("CrmLeadDetails","LEADID"),id,0);
				// Each lead's details are fetched separately, and only the first CrmLeadDetails
				// row is used.
				DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmLeadDetails",leadCr);
				Row leadinfo = dataobject.getFirstRow("CrmLeadDetails");
					lead_email_id = (String)leadinfo.get("EMAIL");
					SendMail.sendMail(fromAddress,lead_email_id,"Campaign invitation","You have been invitated for the campaign which is going to be held at St.Johns Part, Wellington on 31st April 2004");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Finds accounts whose ACCOUNTNAME equals accountName under comparator 0 and whose sales
	 * entity has PRESENCE true. Only ACCOUNTID and ACCOUNTNAME are selected. Returns null on
	 * failure.
	 */
	public static DataObject findMatchingAccounts(String accountName)
	{
		DataObject dataObj = null;

		try
			{
                                SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
                                sq.addJoin(new Join("CrmSalesEntity","CrmAccount",new String[]{"SEID"},new String[]{"ACCOUNTID"},2));
                                sq.addSelectColumn(new Column("CrmAccount","ACCOUNTID"));
                                sq.addSelectColumn(new Column("CrmAccount","ACCOUNTNAME"));
                                Criteria cr1 = new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0);
                                Criteria cr2 = new Criteria(new Column("CrmAccount","ACCOUNTNAME"),accountName,0);
                                cr1 = cr1.and(cr2);
                                sq.setCriteria(cr1);
                                dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                        }
                        catch(Exception e)
                        {
                                e.printStackTrace();
                        }

                return dataObj;
	}

	/**
	 * Links a lead to an account that already exists and returns that account's ACCOUNTID. acctObj
	 * must hold the account's CrmAccount and CrmSalesEntity rows. The account's VERSION is raised
	 * by one and its modified time and user are stamped. Lead values are copied only into account
	 * columns that are still empty, the account is updated, and a lead-account relation row is
	 * added. accountID is read before the update, so it is returned even if the later writes fail.
	 */
	public static Long convertLeadtoExistingAccount(DataObject leadObj,DataObject acctObj,HttpServletRequest request)
	{
		Long accountID = null;

		try
		{
			Row leadDetRow = leadObj.getFirstRow("CrmLeadDetails");
			Row acctDetRow = acctObj.getFirstRow("CrmAccount");
			Row acctSalEnt = acctObj.getFirstRow("CrmSalesEntity");

			Timestamp currentTime = new Timestamp(System.currentTimeMillis());

			Principal pr = request.getUserPrincipal();
			String loginName = pr.getName();
			Long userID = PersistenceCacheUtil.getUserId(loginName);

			// A null VERSION throws here, before any change is saved.
			Long slsEntVer = (Long)acctSalEnt.get("VERSION");
			Long newVer = new Long(slsEntVer.longValue()+1);

			acctSalEnt.set("MODIFIEDTIME",currentTime);
			acctSalEnt.set("MODIFIEDBY",userID);
			acctSalEnt.set("VERSION",newVer);

			accountID = (Long)acctDetRow.get("ACCOUNTID");

			acctObj.updateRow(acctSalEnt);
			acctObj.updateRow(acctDetRow);

			// Standard then custom mapped fields are filled in, each only where the existing
			// account column is empty.
			acctObj = convertExistingLeadCustomFields(leadObj,"Accounts",acctObj,"standard");
			acctObj = convertExistingLeadCustomFields(leadObj,"Accounts",acctObj,"custom");

			PersistenceCacheUtil.getNonCachePersistenceHandle().update(acctObj);

			DataObject leadacctObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                        Row leadacct = new Row("CrmLeadAcctRel");
                        leadacct.set("LEADID",leadDetRow.get("LEADID"));
                        leadacct.set("ACCOUNTID",accountID);
                        leadacctObj.addRow(leadacct);
                        PersistenceCacheUtil.getNonCachePersistenceHandle().add(leadacctObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return accountID;
	}

	//Lead customfields mapped to Existing Account/Contacts customfields
	public static DataObject convertExistingLeadCustomFields(DataObject leadObj,String module,DataObject entityObj,String fieldtype)
	{
		// Walks the map exactly like convertLeadCustomFields, but copies a lead value only when
		// the target column is empty. What counts as empty depends on the type code
		// CommonDBService.getDataType returns for the target table and column. Codes other than
		// 100 to 105 leave the column untouched. The entity rows are changed in place and the same
		// entityObj is returned.
		try
		{
			DataObject leadFldObj = null;
			DataObject entFldDBObj = null;

			if(fieldtype.equals("standard"))
			{
				leadFldObj = CustomFieldMappingDBService.getStandardFields("Leads");
				entFldDBObj = CustomFieldMappingDBService.getStandardFields(module);
			}
			else if(fieldtype.equals("custom"))
			{
				leadFldObj = CustomFieldMappingDBService.getCustomFields("Leads");
				entFldDBObj = CustomFieldMappingDBService.getCustomFields(module);
			}

			if(leadFldObj.containsTable("CrmField"))
			{
				Table CrmLeadConvertMap = new Table("CrmLeadConvertMap");
				SelectQuery sq = new SelectQueryImpl(CrmLeadConvertMap);
				sq.addSelectColumn(new Column(null,"*"));
				DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

				Row ldFldDbRow = null;
				Long ldFldID = null;
				String leadTableName = null;
				String leadColName = null;
				Row leadsCustTabRow = null;
				int type = 0;

				for(Iterator it = leadFldObj.getRows("CrmField");it != null && it.hasNext();)
				{
					ldFldDbRow = (Row)it.next();
					ldFldID = (Long)ldFldDbRow.get("FIELDID");

					Criteria cr = new Criteria(new Column("CrmLeadConvertMap","LEADCUSTOMFIELDID"),ldFldID,0);
					for(Iterator it1 = dataObj.getRows("CrmLeadConvertMap",cr);it1 != null && it1.hasNext();)
					{
						Row tempRow = (Row)it1.next();
						Long entFldID = null;
						String entTableName = null;
						String entColName = null;
						Row entCustTabRow = null;
						Row entFldDBRow = null;

						if(module.equals("Accounts"))
						{
							entFldID = (Long)tempRow.get("ACCOUNTCUSTOMFIELDID");
						}
						else if(module.equals("Contacts"))
						{
							entFldID = (Long)tempRow.get("CONTACTCUSTOMFIELDID");
						}
						else if(module.equals("Potentials"))
						{
							entFldID = (Long)tempRow.get("POTENTIALCUSTOMFIELDID");
						}
						if(entFldID != null)
						{
							leadTableName = (String)ldFldDbRow.get("TABLENAME");
							leadColName = (String)ldFldDbRow.get("COLUMNNAME");
							leadsCustTabRow = leadObj.getFirstRow(leadTableName);
							Criteria cr1 = new Criteria(new Column("CrmField","FIELDID"),entFldID,0);
							for(Iterator it2 = entFldDBObj.getRows("CrmField",cr1);it2 != null && it2.hasNext();)
							{
								entFldDBRow = (Row)it2.next();
								entTableName = (String)entFldDBRow.get("TABLENAME");
								entColName = (String)entFldDBRow.get("COLUMNNAME");
								entCustTabRow = entityObj.getFirstRow(entTableName);

								// The type code is looked up per target column, inside the
								// innermost loop, so each mapped column is judged by its own type.
								type =  CommonDBService.getDataType(entTableName,entColName);

								// only fill values that are still empty on the existing entity
								if(type == 100)
								{
									// Code 100 reads the column as an Integer. Null and 0 both
									// count as empty, so an existing 0 is replaced by the lead's
									// value.
									Integer valInt = (Integer)entCustTabRow.get(entColName);
									if(valInt == null || valInt.intValue() == 0)
									{
										entCustTabRow.set(entColName,leadsCustTabRow.get(leadColName));
										entityObj.updateRow(entCustTabRow);
									}
								}
								else if(type == 101 || type == 102)
								{
									// Codes 101 and 102 treat only null as empty; any non-null
									// value is kept whatever it holds.
									Object val = entCustTabRow.get(entColName);
									if(val == null)
									{
										entCustTabRow.set(entColName,leadsCustTabRow.get(leadColName));
										entityObj.updateRow(entCustTabRow);
									}
								}
								else if(type == 103)
								{
									// Code 103 reads a Long, and null or 0 is replaced.
									Long valLong = (Long)entCustTabRow.get(entColName);
									if(valLong == null || valLong.longValue() == 0)
									{
										entCustTabRow.set(entColName,leadsCustTabRow.get(leadColName));
										entityObj.updateRow(entCustTabRow);
									}
								}
								else if(type == 104)
								{
									// Code 104 reads a String. Null or "" is replaced, while a
									// string of blanks such as " " is kept because its length is
									// not 0.
									String valStr = (String)entCustTabRow.get(entColName);
									if(valStr == null || valStr.length() == 0)
									{
										entCustTabRow.set(entColName,leadsCustTabRow.get(leadColName));
										entityObj.updateRow(entCustTabRow);
									}
								}
								else if(type == 105)
								{
									// Code 105 reads a Float, and null or 0 is replaced.
									Float valFlt = (Float)entCustTabRow.get(entColName);
									if(valFlt == null || valFlt.floatValue() == 0)
									{
										entCustTabRow.set(entColName,leadsCustTabRow.get(leadColName));
										entityObj.updateRow(entCustTabRow);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return entityObj;
	}

	//Find matching contacts

	public static DataObject findMatchingContacts(Long accountid,String firstName,String lastName)
	{
		DataObject dataObj = null;

		try
		{
			// Finds contacts of the given account whose FIRSTNAME and LASTNAME equal the given
			// names under comparator 0. All three tests must hold. Only id and name columns are
			// selected, and null is returned on failure.
			SelectQuery sq = new SelectQueryImpl(new Table("CrmContactDetails"));
			sq.addSelectColumn(new Column("CrmContactDetails","CONTACTID"));
			sq.addSelectColumn(new Column("CrmContactDetails","FIRSTNAME"));
			sq.addSelectColumn(new Column("CrmContactDetails","LASTNAME"));
			Criteria cr1 = new Criteria(new Column("CrmContactDetails","ACCOUNTID"),accountid,0);
			Criteria cr2 = new Criteria(new Column("CrmContactDetails","FIRSTNAME"),firstName,0);
			Criteria cr3 = new Criteria(new Column("CrmContactDetails","LASTNAME"),lastName,0);
			Criteria cr = cr1.and(cr2);
			cr = cr.and(cr3);
			sq.setCriteria(cr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return dataObj;
	}

	//Lead converted to existing Contact

	public static Long convertLeadtoExistingContact(DataObject leadObj,DataObject contObj,HttpServletRequest request)
	{
		Long contactID = null;

		// Links a lead to an existing contact and returns its CONTACTID. contObj must hold
		// CrmContactDetails and CrmSalesEntity rows. The VERSION is raised by one and modified
		// time and user are stamped. The salutation and mapped fields are filled only where empty.
		// The contact is updated, then a lead-contact relation row is added. CONTACTID is read
		// before any write, so it is returned even if a later step fails.
		try
		{
			Row leadDetRow = leadObj.getFirstRow("CrmLeadDetails");
			Row row = contObj.getFirstRow("CrmContactDetails");
			Row contsalEnt = contObj.getFirstRow("CrmSalesEntity");

			Principal pr = request.getUserPrincipal();
			String loginName = pr.getName();
			Long userID = PersistenceCacheUtil.getUserId(loginName);

			Long slsEntVer = (Long)contsalEnt.get("VERSION");
			Long newVer = new Long(slsEntVer.longValue()+1);

			Timestamp currentTime = new Timestamp(System.currentTimeMillis());
			contsalEnt.set("MODIFIEDTIME",currentTime);
			contsalEnt.set("MODIFIEDBY",userID);
			contsalEnt.set("VERSION",newVer);

			contactID = (Long)row.get("CONTACTID");
			// The lead's salutation is copied only when the contact has none, null or "", so an
			// existing salutation is kept.
			if(row.get("SALUTATION")==null || row.get("SALUTATION").equals(""))
				row.set("SALUTATION", leadDetRow.get("SALUTATION"));

			contObj.updateRow(contsalEnt);
			contObj.updateRow(row);

			contObj = convertExistingLeadCustomFields(leadObj,"Contacts",contObj,"standard");
			contObj = convertExistingLeadCustomFields(leadObj,"Contacts",contObj,"custom");

			PersistenceCacheUtil.getNonCachePersistenceHandle().update(contObj);

			DataObject leadcontObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			Row leadcont = new Row("CrmLeadContRel");
			leadcont.set("LEADID",leadDetRow.get("LEADID"));
			leadcont.set("CONTACTID",contactID);
			leadcontObj.addRow(leadcont);
			PersistenceCacheUtil.getNonCachePersistenceHandle().add(leadcontObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return contactID;
	}

	/**
	 * Reads the attachments of one sales entity through the ATTACHMENTSPERSONALITY personality,
	 * matched by CrmSeAttachmentsRel.SEID. moveAttachmentfromEntitytoEntity reads
	 * CrmSeAttachmentsRel, CrmAttachments and CrmSalesEntity rows from the result. Returns null on
	 * failure.
	 */
	public static DataObject getAttachments(Long seid)
        {
                DataObject dataObj = null;
                try{
                Criteria cr = new Criteria(new Column ("CrmSeAttachmentsRel", "SEID"), seid, 0);
                dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().getForPersonality("ATTACHMENTSPERSONALITY", cr);
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                }
                return dataObj;
        }

	/**
	 * Returns up to the range (1,50) of unconverted, present leads that look like the given data,
	 * shown through a temporary custom view. The name and company tests use comparator 2 with an
	 * asterisk appended, so "Jo" is sent as "Jo*". Email and phone tests use comparator 0 and are
	 * added only when non-blank after trimming. The query is built before the try, so errors there
	 * reach the caller. Null is returned when the view fetch fails.
	 */
	public static TableNavigatorModel getMatchingDuplicateLeads(String firstName,String lastName,String company,String Email,String phone)
	{
		TableNavigatorModel tablenavigmodel = null;

		SelectQuery duplicateLeads = new SelectQueryImpl(new Table("CrmLeadDetails"));

		duplicateLeads.addJoin(new Join( new Table("CrmLeadDetails"),new Table("CrmSalesEntity") ,   new String[]{"LEADID"},new String[]{"SEID"}, 2));
		duplicateLeads.addJoin(new Join(new Table("CrmLeadDetails"),   new Table("CrmLeadAddress"),   new String[]{"LEADID"},   new String[]{"LEADADDRESSID"}, 1));

		Criteria cr1 = new Criteria(new Column("CrmLeadDetails","FIRSTNAME"),firstName+"*",2);
		Criteria cr2 = new Criteria(new Column("CrmLeadDetails","LASTNAME"),lastName+"*",2);
		Criteria cr3 = new Criteria(new Column("CrmLeadDetails","COMPANY"),company+"*",2);
		// The first name, last name and company tests, plus any email and phone tests, are or-ed
		// together first. The whole group is then and-ed with CONVERTED false and PRESENCE true,
		// so any one match counts only for live, unconverted leads.
		cr1 = cr1.or(cr2);
		cr1 = cr1.or(cr3);

		if(Email != null && Email.trim().length() > 0)
		{
			Criteria cr4 = new Criteria(new Column("CrmLeadDetails","EMAIL"),Email,0);
			cr1 = cr1.or(cr4);
		}

		if(phone != null && phone.trim().length() > 0)
		{
			Criteria cr5 = new Criteria(new Column("CrmLeadAddress","PHONE"),phone,0);
			cr1 = cr1.or(cr5);
		}

		Criteria cr6 = new Criteria(new Column("CrmLeadDetails","CONVERTED"),new Boolean(false),0);

		cr1 = cr1.and(cr6);

		//Presence 'false' => Deleted record
                Criteria presence_cr = new Criteria( new Column("CrmSalesEntity","PRESENCE"), new Boolean(true), 0);
                if(cr1 != null)
                {
                        cr1 = cr1.and(presence_cr);
                }
                else
                {
                        cr1 = presence_cr;
                }

                //Add the criteria
                duplicateLeads.setCriteria(cr1);

		// The third Column argument is an alias, and these aliases are the column names the
		// returned model uses.
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","LEADID","LEADID"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","FIRSTNAME","FIRSTNAME"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","LASTNAME","LASTNAME"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","COMPANY","Company"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","EMAIL","Email"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","STATUS","Lead Status"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadAddress","PHONE","Phone"));

		try
		{
			CustomViewRequest custviewrequest= new CustomViewRequest("TEMPORARY");
			// The range is set on the query before it is handed to the custom-view request, so the
			// view fetches only that window of rows.
			duplicateLeads.setRange(new Range(1,50));
			custviewrequest.setSelectQuery(duplicateLeads);
			ViewData viewaccountdata =  PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel =(TableNavigatorModel) viewaccountdata.getModel();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return tablenavigmodel;
	}

	/**
	 * Runs the same joins, columns and range as getMatchingDuplicateLeads, but with the caller's
	 * criteria used as-is. No PRESENCE or CONVERTED test is added here, so the caller must include
	 * them if they are wanted.
	 */
	public static TableNavigatorModel getMatchingLeadsModel(Criteria cr)
	{
		TableNavigatorModel tablenavigmodel = null;

		SelectQuery duplicateLeads = new SelectQueryImpl(new Table("CrmLeadDetails"));
		duplicateLeads.addJoin(new Join( new Table("CrmLeadDetails"),new Table("CrmSalesEntity") ,   new String[]{"LEADID"},new String[]{"SEID"}, 2));
		duplicateLeads.addJoin(new Join(new Table("CrmLeadDetails"),   new Table("CrmLeadAddress"),   new String[]{"LEADID"},   new String[]{"LEADADDRESSID"}, 1));
		duplicateLeads.setCriteria(cr);

		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","LEADID","LEADID"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","FIRSTNAME","FIRSTNAME"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","LASTNAME","LASTNAME"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","COMPANY","Company"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","EMAIL","Email"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadDetails","STATUS","Lead Status"));
		duplicateLeads.addSelectColumn(new Column("CrmLeadAddress","PHONE","Phone"));

		try
		{
			CustomViewRequest custviewrequest= new CustomViewRequest("TEMPORARY");
			duplicateLeads.setRange(new Range(1,50));
			custviewrequest.setSelectQuery(duplicateLeads);
			ViewData viewaccountdata =  PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel =(TableNavigatorModel) viewaccountdata.getModel();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return tablenavigmodel;
	}


	/**
	 * Loads all activity links for a sales entity id, with each linked CrmActivity row and the
	 * activity's own sales-entity row, every column selected. Unlike getLeadObject, no PRESENCE
	 * test is applied. moveActivitiesfromLeadtoLead uses the result to relink the activities.
	 */
	public static DataObject getLeadActivities(Long ldid)
	{
		DataObject dataObj = null;

		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmSeActivityRel"));

			sq.addSelectColumn(new Column(null,"*"));

			sq.addJoin(new Join(new Table("CrmSeActivityRel"),new Table("CrmActivity"),new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},2));
			sq.addJoin(new Join(new Table("CrmActivity"),new Table("CrmSalesEntity"),new String[]{"ACTIVITYID"},new String[]{"SEID"},2));

			Criteria leadCr = new Criteria(new Column("CrmSeActivityRel","SEID"),ldid,0);

			sq.setCriteria(leadCr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Returns ldid's product links whose products are not among masterLeadId's, as judged by
	 * comparator 1. It first loads the master lead's links, joined to CrmLeadDetails, and builds
	 * one PRODUCTID test with comparator 1 per master product, all and-ed. For example, master
	 * products 7 and 9 give LEADID = ldid and (PRODUCTID, 7, 1) and (PRODUCTID, 9, 1). A master
	 * with no products adds no product test, so every link of ldid is returned.
	 */
	public static DataObject getUniqueProductsForLead(Long ldid, Long masterLeadId)
	{
		DataObject masterDO = null;
		DataObject dataObj = null;

		try
		{
			SelectQuery masterSq = new SelectQueryImpl(new Table("CrmPrdLdsRel"));

			masterSq.addSelectColumn(new Column(null,"*"));

			masterSq.addJoin(new Join(new Table("CrmPrdLdsRel"), new Table("CrmLeadDetails"), new String[]{"LEADID"}, new String[]{"LEADID"}, 2));

			Criteria masterCr = new Criteria(new Column("CrmPrdLdsRel","LEADID"),masterLeadId,0);

			masterSq.setCriteria(masterCr);
			masterDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(masterSq);

			Row masterPrdtRow = null;
			Long masterPrdtId = null;
			Criteria mapCr = null;

			if(masterDO.containsTable("CrmPrdLdsRel"))
			{
				for(Iterator masterIter = masterDO.getRows("CrmPrdLdsRel"); masterIter != null && masterIter.hasNext(); )
				{
					masterPrdtRow = (Row)masterIter.next();
					masterPrdtId = (Long)masterPrdtRow.get("PRODUCTID");

					if(mapCr != null)
					{
						mapCr = mapCr.and(new Criteria(new Column("CrmPrdLdsRel","PRODUCTID"),masterPrdtId,1));
					}
					else
					{
						mapCr = new Criteria(new Column("CrmPrdLdsRel", "PRODUCTID"),masterPrdtId,1);
					}
				}
			}

			SelectQuery sq = new SelectQueryImpl(new Table("CrmPrdLdsRel"));

			sq.addSelectColumn(new Column(null,"*"));

			Criteria leadCr = new Criteria(new Column("CrmPrdLdsRel","LEADID"),ldid,0);

			if(mapCr != null)
			{
				leadCr = leadCr.and(mapCr);
			}

			sq.setCriteria(leadCr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Moves every attachment of entity fromid to entity toid. Each file is renamed in the file
	 * store named after the attachment creator's id, and a new relation row toid-attachment is
	 * added. Using creator 5, fromid 100, toid 200 and file "a.pdf", store "5" renames
	 * "/100/a.pdf" to "/200/a.pdf". The relation rows of fromid are not removed by this method.
	 * The principal's name is read outside the try, so a request without a principal throws to the
	 * caller.
	 */
	public static void moveAttachmentfromEntitytoEntity(Long fromid, Long toid, HttpServletRequest request) throws Exception
	{
		String fileName = null;
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		PersistenceCacheUtil.getUserId(loginName);

		try
		{
			DataObject attachObj = getAttachments(fromid);
			Long attachid = null;
			// When getAttachments found no relation rows, nothing is moved.
			if(attachObj.containsTable("CrmSeAttachmentsRel"))
			{
				for(Iterator it = attachObj.getRows("CrmSeAttachmentsRel"); it != null && it.hasNext(); )
				{
					// A fresh DataObject is built for each attachment, so each new relation row is
					// saved by its own add, and earlier ones stay if a later attachment fails.
					DataObject salEntAttachRel = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
					Row attach = (Row)it.next();
					attachid = (Long)attach.get("ATTACHMENTSID");
					// The attachment's CrmAttachments row is looked up through the relation row
					// and supplies the stored file NAME.
					Row rw = attachObj.getRow("CrmAttachments", attach);
					fileName = (String)rw.get("NAME");

					// The attachment id is also the SEID of the attachment's own sales-entity row,
					// which gives SMCREATORID and so the store name.
					Criteria attachCriteria = new Criteria(new Column("CrmSalesEntity", "SEID"), attachid, 0);
					Row seRow = attachObj.getRow("CrmSalesEntity", attachCriteria);
					Long creatorId = (Long)seRow.get("SMCREATORID");

                                        // the file store is named after the attachment's creator
                                        String filestorename = creatorId.toString();
                                        filestorename = filestorename.trim();
                                        FileStore fhandle = FileStore.getStore(filestorename);
                                        // When no store exists under that name the rename is
                                        // skipped, but the relation row for toid is still added
                                        // below.
                                        if (fhandle != null) {
                                            fhandle.rename("/" + fromid.toString() + "/" + fileName, "/" + toid.toString() + "/" + fileName);
                                        }

					Row salEntAttachRelRow = new Row("CrmSeAttachmentsRel");
					salEntAttachRelRow.set("SEID", toid);
					salEntAttachRelRow.set("ATTACHMENTSID", attachid);
					salEntAttachRel.addRow(salEntAttachRelRow);
					PersistenceCacheUtil.getNonCachePersistenceHandle().add(salEntAttachRel);
				}

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Moves every activity of lead fromid to lead toid by rewriting SEID on the loaded
	 * CrmSeActivityRel rows and saving them in one update. The joined activity and sales-entity
	 * rows in the same DataObject are left unchanged. If fromid has no activity links, nothing is
	 * written.
	 */
	public static void moveActivitiesfromLeadtoLead(Long fromid,Long toid)
	{
		try
		{
			 DataObject activityObj = getLeadActivities(fromid);
			 if(activityObj.containsTable("CrmSeActivityRel"))
			 {
				 Iterator it = activityObj.getRows("CrmSeActivityRel");
				 Row actRow;
				 Long activityID;
				 while(it != null && it.hasNext())
				 {
					actRow = (Row)it.next();
					actRow.set("SEID",toid);
					activityObj.updateRow(actRow);
				 }
				 PersistenceCacheUtil.getNonCachePersistenceHandle().update(activityObj);
			 }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Moves to lead toId the product links of lead fromId whose products toId does not already
	 * have, as selected by getUniqueProductsForLead. Each selected row is deleted and replaced by
	 * a new row with LEADID set to toId and the same PRODUCTID. One update saves all deletes and
	 * adds together. Links of fromId filtered out by that query are not touched.
	 */
	public static void moveProductsToMasterLead(Long fromId, Long toId)
	{
		try
		{
			DataObject lePrdtObj = getUniqueProductsForLead(fromId, toId);

			if(lePrdtObj.containsTable("CrmPrdLdsRel"))
			{
			   // The rows are narrowed in memory to those with LEADID fromId before rewriting.
			   Iterator it = lePrdtObj.getRows("CrmPrdLdsRel", new Criteria(new Column("CrmPrdLdsRel", "LEADID"),fromId,0));
			   Row lePrdtRow;
			   Long prdtId;
			   Row newLePrdtRow;
			   while(it != null && it.hasNext())
			   {
					lePrdtRow = (Row)it.next();
					prdtId = (Long)lePrdtRow.get("PRODUCTID");
  					lePrdtObj.deleteRow(lePrdtRow);
					newLePrdtRow = new Row("CrmPrdLdsRel");
					newLePrdtRow.set("LEADID",toId);
					newLePrdtRow.set("PRODUCTID",prdtId);
					lePrdtObj.addRow(newLePrdtRow);
			   }

			   PersistenceCacheUtil.getNonCachePersistenceHandle().update(lePrdtObj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Sends one HTML mail built from a stored template to toAddress, from the address given as
	 * loginName. The subject defaults to "(no subject)" when the template has none. The template
	 * body is run through WorkFlowExecutor.processMessage with the module's merged report section
	 * fields, the user's details, the organization's "Company Information" map and, for the
	 * "Leads" module only, the lead loaded by getLeadObject. For other modules the record passed
	 * is null.
	 */
	public static void webToLeadMail(Long template_id, Long entityId, String loginName, String toAddress, String module)
	{
		TemplateDetails templateDetails = null;
		String subject = null;
		String mesg = null;
		String name = null;
		String fromAddress = loginName;
		try
		{
			if(template_id != null && !template_id.equals(""))
			{
				templateDetails = TemplateUtil.getTemplateDetails(template_id);

				if(templateDetails.getSubject() != null && !templateDetails.getSubject().equals(""))
				{
					subject = templateDetails.getSubject();
				}
				else
				{
					subject = "(no subject)";
				}
				mesg = templateDetails.getBody();
				name = templateDetails.getName();

			}
			// The merge fields come from the report sections of just this module, flattened by
			// WorkFlowExecutor.mergeSections.
			List modules = new ArrayList();
			modules.add(module);
			HashMap moduleSecs = ReportDBUtil.getSections(modules);
			HashMap sections = (HashMap)moduleSecs.get(module);
			HashMap fields = WorkFlowExecutor.mergeSections(sections);

			Long userId = PersistenceCacheUtil.getUserId(loginName);
			Details userDetails = SecurityUtil.getUser(userId);

			HashMap orgDetails = null;
			Long orgId = PersistenceCacheUtil.getCompanyId(loginName);
			// Organization details are used only when PersistenceCacheUtil gives a company id for
			// the login; otherwise null is passed to processMessage.
			if(orgId != null)
			{
				orgDetails = SecurityUtil.getOrganization(orgId);

				orgDetails = (HashMap)orgDetails.get("Company Information");
			}

			DataObject dobj =null;
			if(module.equals("Leads"))
			{
				dobj = getLeadObject(entityId);
			}
			String[] toAddresses = {toAddress};
			String changedMessage = WorkFlowExecutor.processMessage(mesg,dobj,fields,userDetails,orgDetails);
			// The processed text is wrapped in a pre block so its line breaks and spacing survive
			// as HTML, then passed with the template name to getHtmlMesg.
			String htmlMesg = "<html><body><pre>"+changedMessage+"</pre></body></html>";

			String message = WorkFlowExecutor.getHtmlMesg(name,htmlMesg);
			MailReport send = new MailReport(CommonDBService.getSmtpServerName());
			// One inline image is read from the file path in the system property "logo.file", and
			// the attachment array is empty, so the mail carries only the body and that image.
			String logo = System.getProperty("logo.file");
			DataSource[] adsImages = {new FileDataSource(logo)};
			DataSource[] aAttachment = new DataSource[0];

			send.send(toAddresses, fromAddress, subject, new ByteArrayDataSource("Body", message, "text/html"), adsImages,aAttachment);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
