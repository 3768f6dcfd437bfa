/*
 * Converts a lead into an account and a contact, and optionally a potential, then carries the
 * lead's attachments, activities and products over to the new records and sends notice mails.
 * execute checks the caller's role and reads the form. It picks new or existing account and
 * contact records, records recent items and marks the lead converted, then calls the private
 * helpers in a fixed order. The mail helpers build their text from the lead's detail rows and the
 * singular module-name map. sendMail finds the logo through a system property that execute sets.
 * The mail, activity and product helpers catch and log their own exceptions, so a failure in one
 * of them still ends in the success forward.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.accounts.util.AccountDBService;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.contacts.util.ContactDBService;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.fs.FileStore;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ConvertLeadAction extends Action
{
	static Logger logger = Logger.getLogger(ConvertLeadAction.class.getName());
	/**
	 * Path relative to the web application root; execute turns it into a file system path with
	 * getRealPath, and sendMail puts that file into every mail as an image.
	 */
	public static final String LOGO_FILE = "images/loginlogo.gif";
	/**
	 * This class stores lead details in accounts potentials and contacts tables
	 **/
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException
	{
		// Becomes success only after every step in the try block has run; any exception other than
		// an authorization error turns it into failure.
		String target = "";

		// The second map is keyed by module names such as Leads, Accounts, Contacts and
		// Potentials, and supplies the labels used in every mail subject and body.
		LinkedHashMap modulemap[] = CommonDBService.getModuleHashMap();
		LinkedHashMap singular_modmap = modulemap[1];
		String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
		// The path is stored JVM-wide rather than on the request because sendMail is static and
		// has no request; each request overwrites the same property.
		System.setProperty("logo.file",logofile);


		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		// This user id is used for the date pattern, the recent-item entries and the modified-by
		// stamp on moved activities.
		Long userId = PersistenceCacheUtil.getUserId(loginName);
        
		Long id = null;
		Long ownerid  = null ;
		Long accountownerid = null;
		Long contactownerid = null;
		try
		{
			String reqdRole="Crm_Implied_Manage_Leads";
			// The role check runs before the form is read, so a user without this role gets the
			// SecurityError forward and no record is touched.
			if(!request.isUserInRole(reqdRole)) 
			{throw new com.adventnet.authorization.AuthorizationException("Insufficient Previlleges to perform this operation.");}
			DynaActionForm convertlead = (DynaActionForm)form;
			if(convertlead.get("leadid") != null)
			{
				// The id is parsed from the form value's text, so a non-numeric value raises
				// NumberFormatException and leads to the failure forward.
				id = new Long(convertlead.get("leadid").toString());
			}
			DataObject leadObj = LeadDBService.getLeadObject(id);
			// SalesManId becomes the owner of every newly created account, contact and potential;
			// existing records keep their owners, which are read below only for the mails.
			ownerid = new Long(convertlead.get("SalesManId").toString());
			String potentialname = (String)convertlead.get("oppName");
			String closedate = (String)convertlead.get("closedate");
			String stage = (String)convertlead.get("oppStage");
			String probability = (String) convertlead.get("probability");
			String datetimepattern = DateTimeUtils.getUserDatePattern(userId);
			Timestamp oppClosedate = null;
			// The close date is parsed with the logged-in user's own date pattern; text that does
			// not fit it throws ParseException before any record is written, and an empty or
			// missing date leaves oppClosedate null.
			if(closedate !=null  && !closedate.equals(""))
			{
				oppClosedate =	new Timestamp( new SimpleDateFormat(datetimepattern).parse(closedate).getTime());
			}
			Long accountID = null;
			Long contactID = null;
			Long potentialID = null;
			// There are three paths. Matching accounts were found and Create New Account was
			// chosen, an existing account was chosen, or no matches were offered; the first and
			// last both create a new account and a new contact owned by ownerid.
			if( convertlead.get("selectiontype")!=null && convertlead.get("selectiontype").equals("MatchingAccountsFound") )
			{
				if( convertlead.get("accountname").equals("Create New Account") )
				{
					accountID = LeadDBService.convertLeadtoAccount(leadObj,ownerid,request);
					contactID = LeadDBService.convertLeadtoContact(leadObj,ownerid,accountID,request);
				}else{
					Long accountvalue = new Long(convertlead.get("accountname").toString());
					DataObject acctObj = AccountDBService.getAccountObject(accountvalue);
					Row accSalEnt = acctObj.getFirstRow("CrmSalesEntity");
					// accountownerid is set only on this existing-account path, and
					// sendMailtoEntityOwners relies on it being non-null to send update notices
					// instead of assignment notices.
					accountownerid = (Long)accSalEnt.get("SMOWNERID");
					accountID = LeadDBService.convertLeadtoExistingAccount(leadObj,acctObj,request);
	
					// An existing contact is merged only when matches were found and the choice is
					// not Create New Contact; otherwise a new contact is made under the chosen
					// account. sendMailtoEntityOwners repeats this exact test, so both places must
					// change together.
					if(convertlead.get("contactselectiontype")!=null && convertlead.get("contactselectiontype").equals("MatchingContactsFound") && !convertlead.get("contactname").equals("Create New Contact") )
					{
						Long contactvalue = new Long(convertlead.get("contactname").toString());
                        DataObject contObj = ContactDBService.getContactObject(contactvalue);
						Row contSalEnt = contObj.getFirstRow("CrmSalesEntity");
						contactownerid = (Long)contSalEnt.get("SMOWNERID");
						contactID =  LeadDBService.convertLeadtoExistingContact(leadObj,contObj,request);
					}else{
						contactID =  LeadDBService.convertLeadtoContact(leadObj,ownerid,accountID,request);
					}
				}
				
			}
			else
			{
					accountID = LeadDBService.convertLeadtoAccount(leadObj,ownerid,request);
					contactID = LeadDBService.convertLeadtoContact(leadObj,ownerid,accountID,request);
			}
			// Recent-item entries are added for the new or merged records here; the lead's own
			// entries are removed as the last step.
			CommonDBService.insertRecentEntity(userId,accountID, "Accounts");
			CommonDBService.insertRecentEntity(userId,contactID, "Contacts");
			// The potential is created only when the NoPotential field does not hold NoPotential;
			// otherwise potentialID stays null, and convertLeadProducts uses that null to link
			// products to the contact.
			if(!convertlead.get("NoPotential").equals("NoPotential"))
			{
				potentialID = LeadDBService.convertLeadtoPotential(leadObj,ownerid,accountID,contactID,potentialname, oppClosedate, stage, probability, request);
				CommonDBService.insertRecentEntity(userId,potentialID, "Potentials");
			}
			// The lead is marked converted before the follow-up steps. Those steps log their
			// errors rather than rethrowing, so the request can still reach success when one of
			// them fails.
			LeadDBService.updateLeadConvertStatus(leadObj,request);
			Hashtable leadProp = LeadDBService.getLeadProperty(leadObj);
			request.setAttribute("LeadProperties",leadProp);
			// The request attribute id holds the account id, not the lead id, for the success
			// view.
			request.setAttribute("id",accountID);
			// Each notice is sent only when its checkbox value comes back equal to its own name.
			if( convertlead.get("notifyLeadOwner")!=null && convertlead.get("notifyLeadOwner").equals("notifyLeadOwner") )
			{
				sendMailtoLeadOwner(convertlead,leadObj,loginName,singular_modmap);
			}
			if( convertlead.get("notify")!=null && convertlead.get("notify").equals("notify") )
			{
				sendMailtoEntityOwners(convertlead,leadObj,loginName,accountownerid,contactownerid,ownerid,singular_modmap);
			}
			// Attachments go to the contact. Activities go to the potential or the account and are
			// also linked to the contact. Products go to the potential when one exists, else to
			// the contact.
			moveLeadAttachmentsToContact(id, contactID,userId);
			convertLeadActivities(convertlead, id, accountID, potentialID, contactID,userId);
			convertLeadProducts(id, contactID, potentialID);
			// Removes the recent-item rows whose SEID is the lead id, so the converted lead drops
			// out of recent items.
			Criteria recentCr = new Criteria(new Column("CrmRecentItems", "SEID"), id, 0);
			PersistenceCacheUtil.getNonCachePersistenceHandle().delete(recentCr);
			target = "success";
		}
		catch(AuthorizationException e)
		{
			// The message key is saved as a global Struts error so the security error view can
			// show it.
			recordErrors (request, "crm.security.error");
			target = "SecurityError"; 
			return mapping.findForward(target);
		}
		catch(Exception e)
		{
			// Parse errors, bad ids and lookup failures all end here and lead to the failure
			// forward.
			e.printStackTrace();
			logger.log(Level.WARNING, e.toString(),e);
			target = "failure";
		}
		return mapping.findForward(target);
	}

	/**
	*This method sends mail o the lead Owner when checkbox is checked
	*/
	private static void sendMailtoLeadOwner(DynaActionForm convertlead,DataObject leadObj,String loginName, LinkedHashMap singular_modmap)
	{
		try
		{
			Row leadDetRow = leadObj.getFirstRow("CrmLeadDetails");
			// The account name in the mail is the lead's COMPANY value.
			String accountName = (String)leadDetRow.get("COMPANY");
			String heading=(String)singular_modmap.get("Leads")+" Conversion";
			String first_name = (String) leadDetRow.get("FIRSTNAME");
			String last_name = (String) leadDetRow.get("LASTNAME");
			String leadName= "";
			// A first name that is null, empty or the literal text null is left out. For example,
			// first name X with last name Y gives X Y, while a null first name gives just Y.
			if(first_name != null && !first_name.equals("") &&  !first_name.equals("null"))
			{
				leadName = first_name + " " + last_name;
			}
			else
			{
				leadName = last_name;
			}
			Row slsEntRow = leadObj.getFirstRow("CrmSalesEntity");
			// The recipient is the lead's owner from its CrmSalesEntity row; the sender is the
			// logged-in user, looked up again from the login name.
			Long leadOwnID = (Long)slsEntRow.get("SMOWNERID");
			String salesManEmail = CommonDBService.getSalesManEmail(leadOwnID);
			Long currentSmid = PersistenceCacheUtil.getUserId(loginName);
			String fromAdd = CommonDBService.getSalesManEmail(currentSmid);
			String leadOwner= CommonDBService.getSalesManName(leadOwnID);
			String fromName = CommonDBService.getSalesManName(currentSmid);
			String mesg ="The "+(String)singular_modmap.get("Leads")+" "+leadName+" owned by you is converted into the "+(String)singular_modmap.get("Accounts")+" "+accountName+" and "+(String)singular_modmap.get("Contacts")+" "+leadName;
			StringBuffer buf = new StringBuffer("Dear "+leadOwner+",\n\n");
			buf.append( mesg+"\n\n" );
			buf.append("Regards,\n");
			buf.append(fromName);
			// getHtmlMesg takes the heading, the recipient's name, the body text and the sender's
			// name; its result is the body that sendMail sends.
			String htmlMesg = CommonDBService.getHtmlMesg(heading,leadOwner,mesg,fromName);
			sendMail(fromAdd,salesManEmail,"The "+(String)singular_modmap.get("Leads")+" "+leadName+" is converted",htmlMesg);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.log(Level.WARNING, e.toString(),e);
		}
	}
	
	/**
	* This method send mail to the Account Owner ,Contact Owner and the assigned salesman
	*/
	private static void sendMailtoEntityOwners(DynaActionForm convertlead,DataObject leadObj,String loginName,Long accountownerid,Long contactownerid,Long ownerid, LinkedHashMap singular_modmap)
	{
		PersistenceCacheUtil.getUserName(loginName);
		try
		{
			Row leadDetsRow = leadObj.getFirstRow("CrmLeadDetails");
			String accountname = (String) leadDetsRow.get("COMPANY");
			String heading=(String)singular_modmap.get("Leads")+" Conversion";
			String firstname = (String) leadDetsRow.get("FIRSTNAME");
			String lastname = (String) leadDetsRow.get("LASTNAME");
			String leadname = "";
			if(firstname != null && !firstname.equals("") && !firstname.equals("null"))
			{
				leadname = firstname + " " + lastname;
			}
			else
			{
				leadname = lastname;
			}
			// The potential name is read even when no potential was created, but it is used only
			// on the branches where NoPotential is not set.
			String potentialName = (String) convertlead.get("oppName");
			Long currentsmid = PersistenceCacheUtil.getUserId(loginName);
			String fromAddress = CommonDBService.getSalesManEmail(currentsmid);
			// ownerid is the person the new records were assigned to. That person's name signs
			// every message here, while the from address is the logged-in user's.
			String salesManEmailid = CommonDBService.getSalesManEmail(ownerid);
			String salisMname = CommonDBService.getSalesManName(ownerid);

			// A non-null accountownerid means an existing account was chosen in execute. For
			// example, an existing account and contact with a potential produce three mails: to
			// the account owner, the contact owner and the assignee. A new account with no
			// potential produces one mail, to the assignee.
			if(accountownerid != null)
			{
				String acctowneradd = CommonDBService.getSalesManEmail(accountownerid);
				String accOwnerName = CommonDBService.getSalesManName(accountownerid);
				String mesg = "The "+(String)singular_modmap.get("Accounts")+" "+accountname+" owned by you is updated during the Conversion of the "+(String)singular_modmap.get("Leads")+" "+leadname;
				StringBuffer buf = new StringBuffer("Dear "+accOwnerName+",\n\n");
				buf.append(mesg+"\n\n");	
				buf.append("Regards,\n");
				buf.append(salisMname);
				String mail_content = buf.toString();
				String htmlMesg = CommonDBService.getHtmlMesg(heading,accOwnerName,mesg,salisMname);
				sendMail(fromAddress,acctowneradd,(String)singular_modmap.get("Accounts")+"  "+accountname+" is updated",htmlMesg);

				// On this path execute set contactownerid, so the contact's owner receives an
				// update notice as well.
				if( convertlead.get("contactselectiontype")!=null && convertlead.get("contactselectiontype").equals("MatchingContactsFound") && !convertlead.get("contactname").equals("Create New Contact") )
				{
					String contowneradd =  CommonDBService.getSalesManEmail(contactownerid);
					String contactOwner =  CommonDBService.getSalesManName(contactownerid);
					mesg = "The "+(String)singular_modmap.get("Contacts")+"  "+leadname+" owned by you is updated during the Conversion of the "+(String)singular_modmap.get("Leads")+" "+leadname;
					buf = new StringBuffer("Dear "+contactOwner+",\n\n");
					buf.append(mesg+"\n\n");
					buf.append("Regards,\n");
					buf.append(salisMname);
					mail_content = buf.toString();
					htmlMesg = CommonDBService.getHtmlMesg((String)singular_modmap.get("Leads")+" Conversion",contactOwner,mesg,salisMname);
					sendMail(fromAddress,contowneradd,(String)singular_modmap.get("Contacts")+" "+leadname+" is updated",htmlMesg);
					// With an existing contact, the assignee is told only about a new potential,
					// and gets no mail when there is none.
					if(!convertlead.get("NoPotential").equals("NoPotential"))
					{
						mesg = "The "+(String)singular_modmap.get("Potentials")+" "+potentialName+" is Assigned to You ";
						buf = new StringBuffer("Dear "+salisMname+",\n\n");
						buf.append(mesg+"\n\n");
						buf.append("Regards,\n");
						buf.append(salisMname);
						mail_content = buf.toString();
						htmlMesg = CommonDBService.getHtmlMesg(heading,salisMname,mesg,salisMname);
						sendMail(fromAddress,salesManEmailid,"New "+(String)singular_modmap.get("Potentials")+" "+potentialName+" is Assigned to You ",htmlMesg);
					}
				}
				else
				{
					// With an existing account but a new contact, one message tells the assignee
					// about the contact and, if one was made, the potential.
					if(!convertlead.get("NoPotential").equals("NoPotential"))
					{
						mesg = "The "+(String)singular_modmap.get("Contacts")+" "+leadname+" and "+(String)singular_modmap.get("Potentials")+" "+potentialName+" is Assigned to You ";
						buf = new StringBuffer("Dear "+salisMname+",\n\n");
						buf.append(mesg+"\n\n");
						buf.append("Regards,\n");
						buf.append(salisMname);
						htmlMesg = CommonDBService.getHtmlMesg(heading,salisMname,mesg,salisMname);
						mail_content = buf.toString();
						sendMail(fromAddress,salesManEmailid,"New "+(String)singular_modmap.get("Contacts")+" "+leadname+" and "+(String)singular_modmap.get("Potentials")+" "+potentialName+" is Assigned to You ",htmlMesg);
					}
					else
					{
						mesg = "The "+(String)singular_modmap.get("Contacts")+" "+leadname+" is Assigned to You ";
						buf = new StringBuffer("Dear "+salisMname+",\n\n");
						buf.append(mesg+"\n\n");
						buf.append("Regards,\n");
						buf.append(salisMname);
						mail_content = buf.toString();
						htmlMesg = CommonDBService.getHtmlMesg((String)singular_modmap.get("Leads")+" Conversion",salisMname,mesg,salisMname);
						sendMail(fromAddress,salesManEmailid,"The "+(String)singular_modmap.get("Contacts")+" "+leadname+" is Assigned to You ",htmlMesg);
					}
				}
			}
			else
			{
				// With a new account, a single message to the assignee covers the account, the
				// contact and, unless NoPotential is set, the potential.
				if(!convertlead.get("NoPotential").equals("NoPotential"))
				{
					String mesg = "New "+(String)singular_modmap.get("Accounts")+"  "+accountname+" and the related "+(String)singular_modmap.get("Contacts")+" "+leadname+" and "+(String)singular_modmap.get("Potentials")+" "+potentialName+" is Assigned to You ";
					StringBuffer buf = new StringBuffer("Dear "+salisMname+",\n\n");
					buf.append(mesg+"\n\n");	
					buf.append("Regards,\n");
					buf.append(salisMname);
					String mail_content = buf.toString();
					String htmlMesg = CommonDBService.getHtmlMesg(heading,salisMname,mesg,salisMname);
					sendMail(fromAddress,salesManEmailid,"The "+(String)singular_modmap.get("Accounts")+" "+accountname+" and the related "+(String)singular_modmap.get("Contacts")+" "+leadname+" and "+(String)singular_modmap.get("Potentials")+" "+potentialName+" is Assigned to You ",htmlMesg);
				}
				else
				{
					String mesg = "New "+(String)singular_modmap.get("Accounts")+" "+accountname+" and the related "+(String)singular_modmap.get("Contacts")+" "+leadname+" is Assigned to You ";
					StringBuffer buf = new StringBuffer("Dear "+salisMname+",\n\n");
					buf.append(mesg+"\n\n");	
					buf.append("Regards,\n");
					buf.append(salisMname);
					String mail_content = buf.toString();
					String htmlMesg = CommonDBService.getHtmlMesg(heading,salisMname,mesg,salisMname);
					sendMail(fromAddress,salesManEmailid,"The "+(String)singular_modmap.get("Accounts")+" "+accountname+" and the related "+(String)singular_modmap.get("Contacts")+" "+leadname+" is Assigned to You ",htmlMesg);
				}
			}
		}catch(Exception e)
		{
			logger.log(Level.WARNING, e.toString(),e);
		}
	}

	/**
	 ** This method will move all the attachments from lead to contact  while lead conversion.
	 **
	 **/
	 private static void moveLeadAttachmentsToContact(Long id,Long contactID,Long userId) throws Exception
	 {
		// The streams are declared outside the loop so the finally block can close whichever pair
		// was open when an exception stopped the copy.
		InputStream in = null;
		OutputStream out = null;

		try{

			DataObject attachObj = LeadDBService.getAttachments(id);
			Long attachid = null;
			if( attachObj.containsTable("CrmSeAttachmentsRel"))
			{
				// Each relation row is matched to its CrmAttachments row, and to the
				// CrmSalesEntity row for the attachment id, within the same data object.
				Iterator it = attachObj.getRows("CrmSeAttachmentsRel");
				Row attach = null;
				while( it != null && it.hasNext())
				{
					DataObject salEntAttachRel = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
					attach = (Row)it.next();
					attachid = (Long) attach.get("ATTACHMENTSID");
					// A new relation row links the same attachment id to the contact; the lead's
					// own relation row is not removed in this method.
					Row salEntAttachRelRow = new Row("CrmSeAttachmentsRel");
					salEntAttachRelRow.set("SEID",contactID);
					salEntAttachRelRow.set("ATTACHMENTSID",attachid);
					salEntAttachRel.addRow(salEntAttachRelRow);
					PersistenceCacheUtil.getNonCachePersistenceHandle().add(salEntAttachRel);
					Row r = attachObj.getRow("CrmAttachments",attach);
					String attachName = (String)r.get("NAME");
				
					Criteria attachCriteria = new Criteria(new Column("CrmSalesEntity","SEID"),attachid,0);
					Row seRow = attachObj.getRow("CrmSalesEntity",attachCriteria);
					Long creatorId = (Long)seRow.get("SMCREATORID");
                	// The file store is chosen by the attachment creator's id, as trimmed text, so
                	// the file is read from and written to that creator's store.
                	String filestorename = creatorId.toString();
            	 	filestorename = filestorename.trim();
	            	FileStore fhandle = FileStore.getStore(filestorename);
			 		in = fhandle.read("/"+id.toString()+"/"+attachName);
			 		out = fhandle.write("/"+contactID.toString()+"/"+attachName);
			 		// Copies one byte at a time until read returns -1. Each value is between 0 and
			 		// 255, so the char cast leaves it unchanged.
			 		for(int e = in.read(); e != -1; e = in.read())
			 		{
			 			out.write((char)e);
			 		}
			 		// Setting each stream to null after closing it keeps the finally block from
			 		// closing it a second time.
			 		in.close();
			 		in = null;
			 		out.flush();
			 		out.close();
			 		out = null;
			 		// The lead's file is deleted only after the contact's copy has been flushed
			 		// and closed, so a failed copy leaves the original in place.
			 		fhandle.delete("/"+id.toString()+"/"+attachName);
				}
			}
		}
		catch(Exception e)
		{
				// Errors inside the loop are logged and swallowed; the throws clause can be
				// reached only by closing or flushing in the finally block.
				e.printStackTrace();
				logger.log(Level.WARNING, e.toString(),e);
		}
		finally
		{
		   	if( in !=null)
		   	{
		   		in.close();
		   	}
		   	if(out != null)
		   	{
		   		out.flush();
		   		out.close();
		   	}
		}
	}


	 /**
	 ** this method will move the associated activities to the potential (or the account) and link them to the contact
	 **
	 **/
	private static void convertLeadActivities(DynaActionForm convertlead,Long id,Long accountID,Long potentialID,Long contactID,Long userId)
	{
		 try
		{
			DataObject activityObj = LeadDBService.getLeadActivities(id);
			// When the lead has no activities the relation table is absent and nothing is written.
			if( activityObj.containsTable("CrmSeActivityRel"))
			{
				// Every change is made in this one data object and written back by a single update
				// after the loop.
				Iterator it = activityObj.getRows("CrmSeActivityRel");
				Row actRow = null;
				Row activityRow = null;
				Row seRow = null;
				Long activityID =null;

				while( it != null && it.hasNext() )
				{
					actRow = (Row)it.next();
					activityID = (Long)actRow.get("ACTIVITYID");
					activityRow = activityObj.getFirstRow("CrmActivity",actRow);
					// The activity row is found from its relation row, and the sales-entity row
					// from the activity row, both in the same data object.
					seRow = activityObj.getFirstRow("CrmSalesEntity",activityRow);
					// Activities move to the potential unless NoPotential is set, otherwise to the
					// account; SEMODULE is set to match the new SEID.
					if( !convertlead.get("NoPotential").equals("NoPotential") )
					{
						actRow.set("SEID",potentialID);
						activityRow.set("SEMODULE","Potentials");
					}else{
						actRow.set("SEID",accountID);
						activityRow.set("SEMODULE","Accounts");
					}
					seRow.set("MODIFIEDBY",userId);
					Timestamp currentTime = new Timestamp(System.currentTimeMillis());
					seRow.set("MODIFIEDTIME",currentTime);
					Long actVer = (Long)seRow.get("VERSION");
					// VERSION goes up by one per activity, for example 3 becomes 4. A null VERSION
					// throws on unboxing and ends the loop before the update runs.
					Long newVer = new Long(actVer.longValue()+1);
					seRow.set("VERSION",newVer);
					activityObj.updateRow(actRow);
					activityObj.updateRow(activityRow);
					// A new contact-activity row also links each activity to the contact, so it
					// can be reached from both records.
					Row conActRelRow = new Row("CrmCntActivityRel");
					conActRelRow.set("CONTACTID",contactID);
					conActRelRow.set("ACTIVITYID",activityID);
					activityObj.addRow(conActRelRow);
				}
				PersistenceCacheUtil.getNonCachePersistenceHandle().update(activityObj);
			}
		}catch(Exception e)
		{
			// A failure inside the loop leaves every activity on the lead, since nothing is
			// written before the single update.
			logger.log(Level.WARNING, e.toString(),e);
		}
	}

	 /**
	 ** this method will move the products associated to the lead to the potential, or to the contact if there is no potential
	 **
	 **/
	private static void convertLeadProducts(Long leadId,Long contactID,Long potentialID) throws Exception
	{
	 try{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmPrdLdsRel"));
			sq.addSelectColumn(new Column(null, "*"));
			// Selects every column of the lead-product relation rows for this lead through the
			// non-cache persistence handle.
			Criteria cr = new Criteria(new Column("CrmPrdLdsRel","LEADID"),leadId,0);
			sq.setCriteria(cr);
			DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
			if(dataObj.containsTable("CrmPrdLdsRel"))
			{
				Iterator it  = dataObj.getRows("CrmPrdLdsRel");
				while(it != null && it.hasNext())
				{
					Row prodRow = (Row)it.next();
					Long productId = (Long)prodRow.get("PRODUCTID");
					DataObject prodObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
					// potentialID is null exactly when execute skipped the potential. For example,
					// two lead products plus a potential give two CrmPrdPtsRel rows; without a
					// potential they give two CrmPrdCtsRel rows.
					if( potentialID != null)
					{
						Row potentialRow = new Row("CrmPrdPtsRel");
						potentialRow.set("POTENTIALID",potentialID);
						potentialRow.set("PRODUCTID",productId);
						prodObj.addRow(potentialRow);
					}else{
						Row contactRow = new Row("CrmPrdCtsRel");
						contactRow.set("CONTACTID",contactID);
						contactRow.set("PRODUCTID",productId);
						prodObj.addRow(contactRow);
					}
					// Each link is added in its own call, so a failure part way leaves the earlier
					// links in place; the lead's product rows are not deleted here.
					PersistenceCacheUtil.getNonCachePersistenceHandle().add(prodObj);
				}
			}
		}catch(Exception e)
		{
			logger.log(Level.WARNING, e.toString(),e);
		}
	}
		
		
	private void recordErrors (HttpServletRequest request, String key )
		{
			// Wraps one message key as a global Struts error and saves it on the request.
			ActionErrors errors=new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError( key));
			saveErrors(request,errors);
		}

	/**
	*
	*This method send mail's to the given user
	*/
	private static void sendMail(String from,String to,String subject,String mesg) throws Exception
	{
		// Creates a mail client for the configured SMTP server on every call and sends one body to
		// one recipient.
		MailReport send = new MailReport( CommonDBService.getSmtpServerName() );
		// The empty array means the mail carries no file attachments, only the logo image.
		DataSource[] aAttachment= new DataSource[0];
		// The logo path comes from the system property set in execute, so every mail carries the
		// logo resolved by the latest request.
		String logo = System.getProperty("logo.file");
		DataSource[] adsImages = new DataSource[] {new FileDataSource(logo) };
		// The body is sent as text/html, matching the markup that getHtmlMesg returns to the
		// callers.
		send.send(new String[]{to},from,subject,new ByteArrayDataSource("Body",mesg.toString(),"text/html"),adsImages,aAttachment);
	}

}
