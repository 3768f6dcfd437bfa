/*
 * Sends one templated HTML email to each Lead or Contact whose id is listed, then reports how many
 * were sent. The template's subject, body, name and sender are loaded once. The sender falls back
 * to the user's salesman address and the subject to "(no subject)". For each record it loads the
 * entity and fills merge fields through WorkFlowExecutor.processMessage, using the module's fields
 * plus user and company details. It then wraps the result in HTML with the logo image and sends it
 * through the configured SMTP server. Any exception ends the batch and forwards to failure; mails
 * already sent stay sent.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.TemplateDetails;
import com.adventnet.crm.common.util.TemplateUtil;
import com.adventnet.crm.contacts.util.ContactDBService;
import com.adventnet.crm.leads.util.LeadDBService;
import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.crm.reports.util.ReportDBUtil;
import com.adventnet.crm.security.util.Details;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.crm.workflow.util.WorkFlowExecutor;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MassEmailAction extends Action {

    static Logger logger = Logger.getLogger( MassEmailAction.class.getName() );
    /**
     * Relative to the web application root; it is resolved to a filesystem path at the start of
     * execute.
     */
    public static final String LOGO_FILE = "images/loginlogo.gif";

	/* This method is used for Mass email
	*/

    public ActionForward execute( ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
    {
		String target			= "";
		String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
		// Stored as a JVM-wide system property and read back before every send.
		System.setProperty("logo.file",logofile);
		
		try 
		{
			String module	 =	request.getParameter("module");
			String idlist = 	request.getParameter("id");
			String template_id = 	request.getParameter("emailTemplateId");
			String display_cust_view_name = request.getParameter("display_cust_view_name");
			Long id  = null;
			DataObject dobj  = null;
			String fromAddress = null;
			Row row = null;
			String subject = null;
			String mesg = null;
			String Name = null;
			Long userId = (AuthUtil.getUserCredential()).getUserId();
			// Without a template, subject, mesg, Name and fromAddress stay null and are passed on
			// as null.
			if((template_id != null) && (!(template_id.equals(""))))
			{
				TemplateDetails templateDetails = TemplateUtil.getTemplateDetails(new Long(template_id));
				if( templateDetails.getSubject() != null && (!(templateDetails.getSubject().equals(""))) )
					 subject = templateDetails.getSubject();
				else
					subject = "(no subject)";
				
				mesg = templateDetails.getBody();
				Name = templateDetails.getName();
				fromAddress = templateDetails.getFromId();
				
				if( (fromAddress == null) || (fromAddress.equals("")) )
					fromAddress = CommonDBService.getSalesManEmail(userId);
			}
			
			List modules = new ArrayList();
			modules.add(module);
			// getSections takes a list and returns a map keyed by module name; mergeSections
			// flattens that module's sections into one field map for merge substitution.
			HashMap moduleSecs = ReportDBUtil.getSections(modules);
			HashMap sections =(HashMap) moduleSecs.get(module);
			HashMap fields = WorkFlowExecutor.mergeSections(sections);
			Details userDetails = SecurityUtil.getUser(userId);
			int noofMails = 0;
			String no = "";
			String[] toAddresses;
			
			HashMap orgDetails = null;
			// The login name resolves the company; with no company, orgDetails stays null and is
			// passed as null to the merge step.
			Principal pr = request.getUserPrincipal();
			String loginName = pr.getName();
			Long orgId = PersistenceCacheUtil.getCompanyId(loginName);
			if( orgId!=null )
			{
				orgDetails = SecurityUtil.getOrganization(orgId);
				// Only the "Company Information" sub-map is kept for merge fields.
				orgDetails = (HashMap)orgDetails.get("Company Information");
			}
			
			// Ids are split on ';' only, so "3;7;" gives 3 and 7; a missing id parameter or an id
			// with spaces throws and forwards to failure.
			StringTokenizer stkz = new StringTokenizer(idlist,";");
			while( stkz.hasMoreTokens() )
			{
				id = new Long( stkz.nextToken()) ;

				// Only Leads and Contacts load a record; for any other module row stays null, so
				// reading EMAIL throws and the request forwards to failure.
				if(module.equals("Leads"))
				{	
					dobj = LeadDBService.getLeadObject( id ) ;
					row = dobj.getFirstRow("CrmLeadDetails");
				}
				else if(module.equals("Contacts"))
				{
					dobj = ContactDBService.getContactObject( id ) ;
					row = dobj.getFirstRow("CrmContactDetails");
				}
				
				// Records with no email are skipped and not counted; each counted record adds
				// exactly one address to noofMails.
				if( (row.get( "EMAIL" ) != null) && (!(row.get( "EMAIL" ).equals(""))) )	
				{
					toAddresses = new String[1];
					toAddresses[0] = (String) row.get( "EMAIL" );
					noofMails += toAddresses.length;
					
					// Subject and body are merged for each record, so every recipient gets their
					// own field values.
					String sub = WorkFlowExecutor.processMessage( subject, dobj, fields, userDetails,orgDetails);
					String changedMessage = WorkFlowExecutor.processMessage( mesg, dobj, fields, userDetails,orgDetails);
					String Message = "<html><body><font size=3><pre>"+changedMessage+"</pre></font></body></html>";
					String htmlMesg = WorkFlowExecutor.getHtmlMesg(Name, Message);
					MailReport send = new MailReport(CommonDBService.getSmtpServerName());
					String logo = System.getProperty("logo.file");

					// The logo goes in as the image data source; the attachment array is empty.
					DataSource[] adsImages = { new FileDataSource( logo ) };

					DataSource[] aAttachment = new DataSource[0];

					send.send(toAddresses,fromAddress,sub,new ByteArrayDataSource("Body", htmlMesg, "text/html"), adsImages, aAttachment);
					
					
				}
			}
			target = "success";
			
			// The count is exposed as a string for the success page.
			no = String.valueOf( noofMails );
			request.setAttribute("noofMails",no);
			request.setAttribute( "module", module );
			request.setAttribute( "display_cust_view_name" , display_cust_view_name ) ;
			request.setAttribute( "message" , "Email sent" ) ;
		}
		catch(Exception e) 
		{
			logger.warning("Problem in Mass emailing");
			logger.log(Level.WARNING , e.toString(),e);
			target = "failure";
		}
		
		return actionMapping.findForward( target ); 
	}
}
