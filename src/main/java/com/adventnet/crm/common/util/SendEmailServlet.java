/*
 * Servlet that emails an HTML message to one or more recipients and then forwards to the login
 * page with a status attribute; GET is handled the same way as POST.
 */
package com.adventnet.crm.common.util;

import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendEmailServlet extends HttpServlet {

	Logger logger = Logger.getLogger(SendEmailServlet.class.getName());


	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doPost(req,res);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String toAddress = request.getParameter("toAddress");
		String fromAddress = request.getParameter("fromAddress");
		StringTokenizer otherEmailsTokens = new StringTokenizer(toAddress, ", ");
		String[] toAddresses = new String[otherEmailsTokens.countTokens()];
		int i=0;
		while(otherEmailsTokens.hasMoreTokens()){
			String otherEmail = otherEmailsTokens.nextToken();
			toAddresses[i] = otherEmail;
			i++;
		}
		String message = request.getParameter("message");
		// The fixed HTML footer is appended to whatever text arrives; a missing message parameter
		// becomes the string "null" followed by the footer.
		message = message + "<br><br>Have a go @ http://www.acmecrm.example<br><br>";


		CommonDBService.getSmtpServerName();

		MailReport sendMail = new MailReport(CommonDBService.getSmtpServerName());
		RequestDispatcher rd = null;
		try
		{
			String subject = "About Acme CRM from " + fromAddress;
			sendMail.send(toAddresses,fromAddress,subject,new ByteArrayDataSource("Body",message,"text/html"),new DataSource[0],new DataSource[0]);
			request.setAttribute("SENT_MESSAGE_CONFIRMATION","Mail has been sent successfully");


		}
		catch (Exception e)
		{
			e.printStackTrace();
			request.setAttribute("SENT_MESSAGE_CONFIRMATION","Mail has not been sent");

		}
		finally{
			// The forward runs in finally, so the same page is shown after success and after
			// failure, and SENT_MESSAGE_CONFIRMATION tells which happened.
			rd = getServletContext().getRequestDispatcher("/jsp/new_zoho_login.jsp");
			if(rd != null){
				rd.forward(request, response);
			}
		}
	}
}
