package com.adventnet.crm.reports.util;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.security.util.SendMailAuthenticator;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends report mails through the configured SMTP server.
 */
public class MailReport {

  private       String m_strMailHost;
  private       Properties m_props;
  private       Session m_session;

  /**
   * Constructor
   * @param strMailHost SMTP server IP
   */
  public MailReport(String strMailHost) {
    m_strMailHost = strMailHost;
    m_props = new Properties();
    // This is the JVM's system properties object itself, not a copy. send sets its SMTP keys on
    // a copy of it, so they do not apply process-wide or stay set between calls.
    m_props = System.getProperties();
    
  }

  /**
   * Mails emessage.
   * @param aMailTo Recipients
   * @param strMailFrom Sender
   * @param strSubject Subject
   * @param strBody Body
   * @param bBodyIsHTML True of body is HTML, else false
   * @param filAttachment Attachment file
   * @throws MessagingException if an error occured sending the mail
   */
  public void send(
    String []aMailTo,
    String strMailFrom,
    String strSubject,
    String strBody,
    boolean bBodyIsHTML,
    File filAttachment
    )
    throws MessagingException, IOException
  {
    DataSource [] aDS = {
                                new FileDataSource(filAttachment)
    };

    // Only the exact type text/html takes the HTML path in the six-argument send.
    DataSource dsBody = new ByteArrayDataSource ("Body", strBody, bBodyIsHTML ? "text/html" : "text/plain");

    send (aMailTo, strMailFrom, strSubject, dsBody, new DataSource[0], aDS);
  }

  /**
   * Mails emessage.
   * @param aMailTo Recipients
   * @param strMailFrom Sender
   * @param strSubject Subject
   * @param dsBody DataSource for Body
   * @param dsAttachment DataSource for attachment
   * @throws MessagingException if an error occured sending the mail
   */
  public void send(
    String []aMailTo,
    String strMailFrom,
    String strSubject,
    DataSource dsBody,
    DataSource dsAttachment)
    throws MessagingException, IOException
  {
    DataSource []aDS = {
                                dsAttachment
    };

    send(aMailTo, strMailFrom, strSubject, dsBody, new DataSource[0], aDS);
  }

  /**
   * Mails emessage.
   * @param aMailTo Recipients
   * @param strMailFrom Sender
   * @param strSubject Subject
   * @param dsBody DataSource for Body
   * @param adsImage DataSources for inline images of an HTML body
   * @param adsAttachment DataSources for attachments
   * @throws MessagingException if an error occured sending the mail
   */
  public void send(
    String []aMailTo,
    String strMailFrom,
    String strSubject,
    DataSource dsBody,
    DataSource [] adsImage,
    DataSource [] adsAttachment)
    throws MessagingException, IOException
  {
    // Server, port and login are reread from the stored "smtp" setting on every send.
    // Each send works on its own copy of the properties and its own session.
    Properties props = new Properties();
    props.putAll(m_props);
    Session session;
    LinkedHashMap serverSetting = CommonDBService.getMailServerSetting("smtp");
    if (serverSetting.get("portNo") != null) {
        // portNo must be stored as a Long, or the cast throws.
        String portNo = ( (Long) serverSetting.get("portNo")).
            toString();
        props.put("mail.smtp.port", portNo);
    }

    props.put("mail.smtp.host",(String)serverSetting.get ("serverName"));
    Boolean authentication = (Boolean) serverSetting.get(
        "isAuthenticated");
    // A missing or false isAuthenticated sends without a login.
    if (authentication != null && authentication.booleanValue()) {
        String userName = (String) serverSetting.get(
            "userName");
        String password = (String) serverSetting.get(
            "password");
        Authenticator authen = null;
        props.setProperty("mail.smtp.auth", "true");
        authen = new SendMailAuthenticator(userName, password);
        // A new session is built on every send, so setting changes take effect on the next mail.
        session = Session.getInstance(props,authen);
    }
    else {
        props.setProperty("mail.smtp.auth", "false");
        session = Session.getInstance(props, null);
    }


    session.setDebug(false);
    m_session = session;
    MimeMessage msg = new MimeMessage(session);
    msg.setFrom( new InternetAddress(strMailFrom));
    // Each address is parsed here, and a malformed one throws before anything is sent.
    InternetAddress [] address = new InternetAddress[ aMailTo .length ] ;
    for (int i = 0; i < aMailTo .length ; i++)
      address[ i ] = new InternetAddress(aMailTo[ i ]);
    msg.setRecipients(Message.RecipientType.TO, address);
    msg.setSubject(strSubject);
    msg.setSentDate(new Date());
    msg.addHeader ("MIME-Version", "1.0");

    Vector vBodyParts = new Vector ();
    MimeBodyPart bodyPart = new MimeBodyPart ();
    if (dsBody != null) {
      // The comparison is exact, so a type with parameters such as a charset goes the plain path
      // and gets no inline images.
      if (!dsBody.getContentType().equals("text/html")) {
        bodyPart.setDataHandler (new DataHandler(dsBody));
        vBodyParts.add(bodyPart);
      }
      else {
        bodyPart.setHeader ("X-Mailer", "controlweb");
        bodyPart.setDataHandler (new DataHandler(dsBody));
        vBodyParts.add(bodyPart);

        // adsImage must be non-null whenever the body is HTML.
        for (int i = 0; i < adsImage.length; i++)
        {
          bodyPart = new MimeBodyPart();
          String strName = adsImage[i].getName();
          bodyPart.setFileName(strName);
          // The angle brackets form the Content-ID, so the HTML body reaches the image as
          // cid:name.
          bodyPart.setContentID("<" + strName + ">");
          bodyPart.setDataHandler(new DataHandler(adsImage[i]));
          vBodyParts.add(bodyPart);
        }
      }
    }

    // A null array simply means no attachments.
    if (adsAttachment != null) {
      for (int i = 0; i < adsAttachment.length; i ++)
      {
        bodyPart = new MimeBodyPart();

        bodyPart.setDataHandler(new DataHandler(adsAttachment[ i ]));
        bodyPart.setDisposition(MimeBodyPart.ATTACHMENT);
        bodyPart.setFileName(adsAttachment[ i ].getName());
        vBodyParts.add(bodyPart);
      }
    }

    // All parts go into one "related" multipart, which keeps the inline images tied to the HTML
    // body.
    Multipart mp = new MimeMultipart("related");
    for (int i = 0; i < vBodyParts.size (); i++)
      mp.addBodyPart ((MimeBodyPart)vBodyParts.elementAt (i));

    msg.setContent (mp);
    Transport.send( msg );
  }

}
