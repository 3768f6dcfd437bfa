/*
 * Turns selected contacts into web-portal users and emails each new user a generated password.
 * When step is emailUpdate, the form's parallel arrays of contact ids and addresses are used, and
 * each submitted address is also written to the contact. Otherwise ids come from the
 * semicolon-separated "id" parameter, and contacts with no stored email are gathered into a table
 * model for the newUsersList view. In both paths the contact and CrmPortalUsers changes are
 * committed in one update before any mail is sent, and the mails are held until then in a list of
 * recipient, subject and body triples.
 */
package com.adventnet.crm.portal.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;

public class PortalNewUsersAction extends Action
{
    static Logger logger = Logger.getLogger(PortalNewUsersAction.class.getName());

    /**
     * Returns the forward named by target. Any step value other than emailUpdate, including a
     * missing one, takes the id-list branch.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,  HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
    {

        String target = "";

        try
        {
        	// The mail client is built from the configured SMTP server before either branch runs,
        	// so a failure here already forwards to failure.
        	MailReport send=new MailReport(CommonDBService.getSmtpServerName());
        	String fromAddress = "info@mailer.example";
            String step = request.getParameter("step");

            if (step!=null && step.equals("emailUpdate"))
            {
            	DynaValidatorForm emailForm = (DynaValidatorForm)form;
                // contactIds and emails are parallel: emails[i] is the address submitted for
                // contactIds[i], so emails needs at least as many entries as contactIds.
                Long[] contactIds = (Long[])emailForm.get("contactIds");
                String[] emails = (String[])emailForm.get("emails");
                Criteria updateCr = null;
                // Chains one CONTACTID match per id with OR. For example, ids 5 and 7 give
                // CONTACTID 5 OR CONTACTID 7, so a single query fetches every submitted contact.
                for(int i=0;i<contactIds.length;i++)
                {
                	Long contactId = contactIds[i];
                	if(updateCr == null)
               		{
                		updateCr = new Criteria(new Column("CrmContactDetails","CONTACTID"),contactId,0);  
               		}
               		else
               		{
                			updateCr = updateCr.or(new Criteria(new Column("CrmContactDetails","CONTACTID"),contactId,0));
               		}
                }
                SelectQuery updateSq = new SelectQueryImpl(new Table("CrmContactDetails"));
                updateSq.addSelectColumn(new Column(null, "*"));
                updateSq.setCriteria(updateCr);
                // Read through the non-cached handle, so the rows reflect the database and can be
                // changed and written back.
                DataObject updateObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(updateSq);
                ArrayList pendingMails = new ArrayList();
                if(updateObj != null)
                {
                	for(int i=0;i<contactIds.length;i++)
                    {
                		Long contactId = contactIds[i];
                		String email = emails[i]; //the email submitted for this contact
                		Criteria findCr = new Criteria(new Column("CrmContactDetails","CONTACTID"),contactId,0);
                		Row row = updateObj.getRow("CrmContactDetails",findCr);
                		boolean isPortalUser = ((Boolean)row.get("ISPORTALUSER")).booleanValue();
                		// Contacts already flagged as portal users are skipped, so submitting them
                		// again issues no second password and adds no second CrmPortalUsers row.
                		if(!isPortalUser){
                			Row portalRow = new Row("CrmPortalUsers");
                			// A null or blank submitted address leaves the contact unchanged and
                			// still not a portal user.
                			if(email != null && !email.equals(""))
                			{
                				// The submitted address replaces the stored EMAIL and also becomes
                				// the user name in the mail.
                				row.set("EMAIL",email);
                				row.set("ISPORTALUSER",new Boolean(true));
                				updateObj.updateRow(row);
                				String[] toAddress= {email};
                				String subject = "Your new UserName and Password";
                				// One generated password goes into both the mail body and the
                				// stored row, so the two match.
                				String password = SecurityUtil.genPasswd();
                				String body ="<html>Dear Customer,<br> Your new web portal password can be found below.<br>";
	                        	body += "UserName :"+email+"<br> Password :"+password+"</html>";
	                        	pendingMails.add(new String[]{toAddress[0], subject, body});
				                portalRow.set("CONTACTID",contactId);
		                        portalRow.set("ISENABLED",new Boolean(true));
		                        portalRow.set("PASSWORD",password);
		                        // The new portal row is linked by CONTACTID and added to the same
		                        // DataObject, so it is committed together with the contact change.
		                        updateObj.addRow(portalRow);
                			} 
                		}
                    }
                	// Commits every change in one call. This runs before the send loop, so if the
                	// update throws, no mail goes out and the request forwards to failure.
                	PersistenceCacheUtil.getNonCachePersistenceHandle().update(updateObj);	
                	for(int m=0;m<pendingMails.size();m++)
                	{
                		String[] mail = (String[])pendingMails.get(m);
                		// Each mail has one recipient and the HTML body as a text/html data source
                		// named "Body", plus two empty DataSource arrays.
                		send.send(new String[]{mail[0]},fromAddress,mail[1],new ByteArrayDataSource("Body", mail[2], "text/html"),new DataSource[0],new DataSource[0]);
                	}
                }
                target = "portalUsersList";    
            }
            else
            {
            	// Expects ids separated by semicolons. For example, "12;15" gives two tokens, and
            	// "12;;15" gives the same two because the tokenizer skips empty tokens. If the
            	// parameter is missing, the tokenizer throws and the catch forwards to failure.
            	String list_of_ids =request.getParameter("id");
                StringTokenizer idLists = new StringTokenizer(list_of_ids, ";");

                SelectQueryImpl sq = new SelectQueryImpl(new Table("CrmContactDetails"));
                sq.addSelectColumn(new Column(null, "*"));
                Criteria cr = null;
                while(idLists.hasMoreTokens())
                {
                	String contactId = idLists.nextToken();
                	if(cr == null)
                	{
                		// In this branch the id is matched as the token string, not as a Long.
                		cr = new Criteria(new Column("CrmContactDetails","CONTACTID"),contactId,0);  
                	}
                	else
                	{
	                		cr = cr.or(new Criteria(new Column("CrmContactDetails","CONTACTID"),contactId,0));
                	}
                }
                sq.setCriteria(cr);
                DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                ArrayList pendingMails = new ArrayList();
                // Collects the contacts that cannot be granted access yet because they have no
                // stored email.
                Criteria emailCr = null;
                if (dObj != null)
                {
                	// Walks the rows returned, not the requested ids, so an id with no matching
                	// contact is simply ignored.
                	Iterator iter = dObj.getRows("CrmContactDetails");
                	while(iter.hasNext())
                	{
	                	Row row = (Row)iter.next();
	                	String email = (String)row.get("EMAIL");
	                	Long contactId = (Long)row.get("CONTACTID");
	                	boolean isPortalUser = ((Boolean)row.get("ISPORTALUSER")).booleanValue();
	                	if(!isPortalUser){
	                 		Row portalRow = new Row("CrmPortalUsers");
		                	if(email != null && !email.equals(""))
		                	{
		                		// The stored address is reused as the user name, so only the
		                		// portal flag changes on the contact row.
		                		row.set("ISPORTALUSER",new Boolean(true));
		                		dObj.updateRow(row);
		                		String[] toAddress= {email};
		                		String subject = "Your new UserName and Password";
		                		String password = SecurityUtil.genPasswd();
		                		String body ="<html>Dear Customer,<br> Your new web portal password can be found below.<br>";
		        			    body += "UserName :"+email+"<br> Password :"+password+"</html>";
		        			    portalRow.set("CONTACTID",contactId);
		        			    portalRow.set("ISENABLED",new Boolean(true));
		        			    portalRow.set("PASSWORD",password);
		        			    dObj.addRow(portalRow);
		        			    pendingMails.add(new String[]{toAddress[0], subject, body});
		                	}
		                	else
		                	{
		                		// Each contact lacking an email is ORed into emailCr. For example,
		                		// contacts 12 and 15 with no address give CONTACTID 12 OR
		                		// CONTACTID 15.
		                		if(emailCr != null)
		            			{
		                			emailCr = emailCr.or(new Column("CrmContactDetails","CONTACTID"),contactId,0); 
		            			}
		            			else
		            			{
		            				emailCr = new Criteria(new Column("CrmContactDetails","CONTACTID"),contactId,0); 
		            			}
		                	}
	                	}
                	}
                // Commits the flag changes and new portal rows before sending, in the same order
                // as the emailUpdate branch.
                PersistenceCacheUtil.getNonCachePersistenceHandle().update(dObj);
                for(int m=0;m<pendingMails.size();m++)
                {
                	String[] mail = (String[])pendingMails.get(m);
                	send.send(new String[]{mail[0]},fromAddress,mail[1],new ByteArrayDataSource("Body", mail[2], "text/html"),new DataSource[0],new DataSource[0]);
                }
                }
            	// If any selected contact lacked an email, those contacts are listed on
            	// newUsersList. Otherwise the request goes straight to portalUsersList.
            	if(emailCr != null)
                {
                	SelectQueryImpl emailSq = new SelectQueryImpl(new Table("CrmContactDetails"));
    		        emailSq.setCriteria(emailCr);
    		        // Selects the id plus labelled first name, last name and email columns for
    		        // display.
    		        emailSq.addSelectColumn(new Column("CrmContactDetails", "CONTACTID"));
    		        emailSq.addSelectColumn(new Column("CrmContactDetails", "FIRSTNAME", "First Name"));
    		        emailSq.addSelectColumn(new Column("CrmContactDetails", "LASTNAME", "Last Name"));
    		        emailSq.addSelectColumn(new Column("CrmContactDetails", "EMAIL", "Email"));
    		        
    		        TableNavigatorModel tableModel = CustomViewUtil.getTableNavigatorModel(emailSq, null);
    		        // Asks the model for rows 1 to 500.
    		        tableModel.showRange(1, 500);
    		        String removeattribute = "tableModel_userList";
    		        HttpSession session = request.getSession();
    		        // Drops any model kept in the session under tableModel_userList before the new
    		        // one is placed on the request.
    		        session.removeValue(removeattribute);
    		        request.setAttribute("tableModel", tableModel);
    		        target = "newUsersList";
                }
                else
                {
                	target = "portalUsersList";
                }
            }
        }
        catch (Exception e) {
            // An exception from a query, the update or a mail send sets the target to failure.
            e.printStackTrace();
            target = "failure";
        }
        return mapping.findForward(target);
    }
}
