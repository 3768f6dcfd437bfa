/*
 * Mails the feedback form: it reads name, email, subject and message from the DynaActionForm,
 * extends the subject with the build label when one is set and a fixed suffix, and passes all of
 * this to SendMail with a fixed feedback address. Any exception is logged and forwards to
 * "failure"; otherwise "success".
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.SendMail;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SendFeedback extends Action{

	static Logger logger = Logger.getLogger(SendFeedback.class.getName());
	
	public static final String LOGO_FILE="images/loginlogo.gif";
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
				HttpServletResponse response) throws IOException, ServletException {
		String target="";
		String Aname="";
		try {
			DynaActionForm sendfeedback = (DynaActionForm)form;

			String logofile=request.getSession().getServletContext().getRealPath(LOGO_FILE);
			// logo.file is a JVM-wide system property, reset to the logo's real path on every
			// request.
			System.setProperty("logo.file",logofile);
				
			String name = (String)sendfeedback.get("name");
			String email = (String) sendfeedback.get("email");
			String subject = (String)sendfeedback.get("subject");
			String blabel = System.getProperty("com.adventnet.sas.buildLabel");
			// For subject "Bug" and build label "B1", the subject becomes "Bug - B1 - " plus the
			// fixed suffix; with no label, the label part is left out.
			if(blabel != null){
				subject = subject + " - "+blabel+" - Acme Desk Feedback"; // no i18n
			}else{
				subject = subject + " - Acme Desk Feedback"; // no i18n
			}

			String message = (String)sendfeedback.get("message");

			String htmlMesg = CommonDBService.getHtmlMesg("Feedback", "Team", message, name);

			// The mail subject is "Feedback from <name>. " followed by the extended subject, and
			// the body is the raw message text.
			SendMail.sendMail(email, "info@feedback.example", "Feedback from "+name+". "+subject, message);

			target = "success";
			
		}catch(Exception e) {
			logger.log(Level.WARNING,e.toString(),e);
			target = "failure";
		}		
		return mapping.findForward(target);
	
	}
	
}
