/*
 * Resets the passwords of existing portal users whose contact ids arrive semicolon-separated in
 * contactIds. It reads CrmPortalUsers joined to CrmContactDetails and gives each contact that has
 * an email a new generated password, stored in that contact's portal row. All changes are
 * committed in one update, and only then are the mails sent. A map from email to contact name goes
 * on the request as portalUserInfo for the resetedPWList view.
 */
package com.adventnet.crm.portal.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PortalResetPasswordAction extends Action
{
    static Logger logger = Logger.getLogger(PortalResetPasswordAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        String target = "";
        try
        {
        	// Keyed by email with the contact name as value. If two contacts share an address, the
        	// later one overwrites the earlier.
        	HashMap NameVsEmail = new HashMap();
        	MailReport send=new MailReport(CommonDBService.getSmtpServerName());
        	String fromAddress = "info@mailer.example";
            // If the parameter is missing, the tokenizer throws and the catch forwards to failure.
            String idList = request.getParameter("contactIds");
            StringTokenizer st = new StringTokenizer(idList,";");
            Criteria cr = null;
            while(st.hasMoreTokens())
            {
            	String contactId = st.nextToken();
            	// ORs one CrmPortalUsers.CONTACTID match per token. For example, "3;9" gives
            	// CONTACTID 3 OR CONTACTID 9.
            	if(cr != null)
            	{
            		cr = cr.or(new Column("CrmPortalUsers","CONTACTID"),contactId,0);
            	}
            	else
            	{
            		cr =  new Criteria(new Column("CrmPortalUsers","CONTACTID"),contactId,0);
            	}
            }
            // With no tokens, for example "" or ";;", no query runs and the list view gets an
            // empty map.
            if(cr == null)
            {
                request.setAttribute("portalUserInfo",NameVsEmail);
                return mapping.findForward("resetedPWList");
            }
            SelectQuery sq = new SelectQueryImpl(new Table("CrmPortalUsers"));
            sq.setCriteria(cr);
            // The join on CONTACTID brings in the contact rows that supply the name and email.
            sq.addJoin(new Join(new Table("CrmPortalUsers"),new Table("CrmContactDetails"),new String[]{"CONTACTID"},new String[]{"CONTACTID"},2));
            sq.addSelectColumn(new Column(null, "*"));
            
            DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            if(dataObj != null)
        {
                ArrayList pendingMails = new ArrayList();
                // Iterates over contact rows. Each one's portal row is then found by id inside the
                // same DataObject.
                Iterator iter = dataObj.getRows("CrmContactDetails");
                while(iter.hasNext())
                {
                	Row row = (Row)iter.next();
                	String firstName = (String)row.get("FIRSTNAME");
                	String lastName = (String)row.get("LASTNAME");
                	String contactName = "";
                	// Name rule: "Ann" and "Lee" give "Ann Lee", and a null first name with "Lee"
                	// gives "Lee". A null last name after a first name is concatenated as the text
                	// "null".
                	if(firstName != null)
	                {
                		contactName = firstName+" "+lastName;
	                }
                	else
                	{
                		contactName = lastName;
                	}
                	String email = (String)row.get("EMAIL");
                	Long contactid = (Long)row.get("CONTACTID");
                    // Contacts with a null or blank email get no new password and do not appear in
                    // the map.
                    if(email != null && !email.equals(""))
                    {
                    	String[] toAddress= {email};
                    	String subject = "Your new UserName and Password";
                    	// The same generated password is mailed and stored, so they match.
                    	String password = SecurityUtil.genPasswd();
                    	String body ="<html>Dear Customer,<br> Your new web portal password can be found below.<br>";
			    body += "UserName :"+email+"<br> Password :"+password+"</html>";
			    Criteria portalCr = new Criteria(new Column("CrmPortalUsers","CONTACTID"),contactid,0);
			    Row portalRow = dataObj.getRow("CrmPortalUsers",portalCr);
			    portalRow.set("PASSWORD",password);
                	    dataObj.updateRow(portalRow);
                	    NameVsEmail.put(email,contactName);
			    pendingMails.add(new String[]{toAddress[0], subject, body});
                }
                }
                // Commits every password change before the first mail is sent.
                PersistenceCacheUtil.getNonCachePersistenceHandle().update(dataObj);
                for(int m=0;m<pendingMails.size();m++)
                {
                	String[] mail = (String[])pendingMails.get(m);
                	send.send(new String[]{mail[0]},fromAddress,mail[1],new ByteArrayDataSource("Body", mail[2], "text/html"),new DataSource[0],new DataSource[0]);
                }
                // Set only when a DataObject came back. The target is resetedPWList either way.
                request.setAttribute("portalUserInfo",NameVsEmail);
            }
            target = "resetedPWList";

        }
        catch (Exception e)
        {
            e.printStackTrace();
            target = "failure";
        }
        return mapping.findForward(target);
    }
}
