/*
 * Sends one HTML email to a single recipient through the configured SMTP server, with the logo
 * file as an image and no attachments.
 */
package com.adventnet.crm.common.util;

import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

public class SendMail {

	public static void sendMail(String from,String to, String subject,String mesg) throws Exception
	{
		MailReport send = new MailReport(CommonDBService.getSmtpServerName());
		DataSource[] aAttachment = new DataSource[0];
		// logo.file must be set; with a null path FileDataSource cannot be built, and the method
		// throws before any mail is sent.
		String logo = System.getProperty("logo.file");
		DataSource[] adsImages = { new FileDataSource(logo)};
		send.send(new String[] {to},from,subject,new ByteArrayDataSource("Body",mesg.toString(),"text/html"),adsImages,aAttachment);
	}
}
