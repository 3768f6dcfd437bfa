/*
 * Wraps one JavaMail Message and copies its headers and body into string, date and collection
 * fields that callers read back through getters. processMailHeaders first clears per-message state
 * through reinitializeVariables and then fills the header fields one setter at a time. processMail
 * walks the MIME tree with processMailContent, which appends plain text to mailContent and an
 * HTML-escaped copy to htmlMailContent, hands named or binary parts to extractAttachments, and
 * then records the flags. Most failures are printed and, in the body and attachment steps,
 * appended as markers to errorMessage or errorAttachment instead of being thrown. The attachment
 * collections are created in reinitializeVariables, so processMailHeaders has to run before
 * processMail for attachments to be stored.
 */
package com.adventnet.crm.workflow.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class ProcessMailMessage {

	/**
	 * Message that every setter and processMail read from; it stays null until the one-argument
	 * constructor or setMessageObject assigns it, and a setter called before that hits a
	 * NullPointerException that its catch block prints.
	 */
	protected Message m = null;
	/**
	 * Scratch array shared by the From, To, Cc, Bcc and Reply-To setters; each one overwrites it,
	 * so after processMailHeaders it holds whatever the last of those setters fetched.
	 */
	private Address[] address = null;

	private String sendersName = null;
	private String fromHeader = null;
	private String fromAddress = null;
	private String uniqueMailID = null;
	private String toAddress = null;
	private String ccAddress = null;
	private String bccAddress = null;
	private String replyAddress = null;
	private String subjectOfMail = null;
	private String charset = null;

	/**
	 * Sent date rendered as text by setSqlDate ("yyyy-MM-dd") and setSqlTime ("HH:mm:ss").
	 */
	private String sqlDate = null;
	private String sqlTime = null;

	/**
	 * Header values taken verbatim from the message; each stays null when its header is absent or
	 * its lookup fails.
	 */
	private String XComments = null;
	private String XComments2 = null;
	private String XMailer = null;
	private String XPriority = null;
	private String inReplyTo = null;
	private String replyTo = null;
	private String receivedHeader = null;
	private String referencesHeader = null;

	/**
	 * Raw Date header text, unparsed, as returned by getMailHeader.
	 */
	private String mailDate = null;
	
	/**
	 * sentDate falls back to the current time when the message has no usable sent date; rcvdDate
	 * is the local clock at processing time.
	 */
	private Date sentDate = null;
	private Date rcvdDate = null;

	/**
	 * Milliseconds since the epoch for sentDate and rcvdDate; 0 means the matching setter has not
	 * run since the last reset.
	 */
	private long dateOfMailInLong	=	0;
	private long dateOfReceiptInLong=	0;

	/**
	 * Yes/No markers that processMailContent switches to "Yes" as it meets text, HTML or named
	 * parts; reinitializeVariables sets them back to "No".
	 */
	private String msgContainsTxt = "No";
	private String msgContainsHtml = "No";
	private String msgContainsAttachments = "No";
	/**
	 * nested is set just before recursing into a message/rfc822 part so that the next call writes
	 * the forwarded envelope first; multipart_alternative is true while the children of a
	 * multipart/alternative part are handled, diverting their text into mc and hmc.
	 */
	private boolean nested = false;
	private boolean multipart_alternative = false;

	/**
	 * Accumulated body: mailContent gets plain text and htmlMailContent an HTML form of the same
	 * material, both growing by += as parts are visited in tree order.
	 */
	private String mailContent = "";
	private String htmlMailContent = "";
	/**
	 * Holding buffers for the plain (mc) and HTML (hmc) alternatives of the multipart/alternative
	 * group being walked; they are merged into the main contents and cleared when that group ends.
	 */
	private String mc = "";
	private String hmc = "";
		

	/**
	 * Attachment data keyed by the processed file name: the vector keeps arrival order, the first
	 * table maps a name to its buffered stream and the second maps it to an Integer size; all
	 * three stay null until reinitializeVariables creates them.
	 */
	private Vector attachedFileNamesVec = null;
	private Hashtable attachedFilesHash = null;
	private Hashtable attachedFilesSizeHash = null;
	private String flagStatus = null;
	private Flags flag = null;

	/**
	 * Error logs built by appending "\n\t$ERROR : ...$" markers, so one string can carry several
	 * failures from a single message.
	 */
	private String errorMessage = "";
	private String errorAttachment = "";
	
	/**
	 * Buffer size in bytes for the BufferedInputStream that wraps each stored attachment stream.
	 */
	private static int buflen = 1024;
	public static int ATTACH_PROPER = 1;
	/**
	 * Upper bound in bytes compared against Part.getSize(); a part above 5000000 is logged and not
	 * stored. JavaMail reports -1 when a size is unknown, and -1 passes this test.
	 */
	public static int MAXFILEATTACHMENTSIZE = 5000000;

	/**
	 * Nesting depth counter raised on entering multipart and message/rfc822 parts and lowered on
	 * leaving them; being static, it is one counter for all instances, reset to 0 by
	 * reinitializeVariables.
	 */
	private static int level = 0;

	/**
	 * Leaves the message null; setMessageObject has to be called before any setter or processMail.
	 */
	public ProcessMailMessage(){
	}

	public ProcessMailMessage(Message msg){
		m = msg;
	}

	/**
	 * Swaps the message without clearing values read from the previous one; processMailHeaders
	 * clears them through reinitializeVariables.
	 */
	public void setMessageObject(Message msg){
		m = msg;
	}

	private int mailSize	=	0;
	/**
	 * Stores Message.getSize(), which JavaMail documents as -1 when the size cannot be determined;
	 * on an exception mailSize keeps its earlier value.
	 */
	public void setMailSize(){
		try {
			this.mailSize = m.getSize();
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setMailSize()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting mailSize......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setMailSize()");
			System.out.println("Exception in getting mailSize......");
			e.printStackTrace();
		}
		System.out.println("          mailSize : "+this.mailSize);
	}
	public int getMailSize(){
		return this.mailSize;
	}

	/**
	 * Returns the first value of the named header, or null when the name is null or empty, the
	 * header is absent or the lookup throws. With two Received headers, for instance, only the
	 * first one listed comes back.
	 */
	public String getMailHeader(String headerName) {
		String mailHeaderValue = null;
		try {
			if((headerName != null) && (!headerName.equals(""))){
				String[] mailHeaderValueArr = m.getHeader(headerName);
				if((mailHeaderValueArr != null) && (mailHeaderValueArr.length > 0)){
					mailHeaderValue = mailHeaderValueArr[0];
				}
			}
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : getMailHeader()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting headerName : "+headerName);
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : getMailHeader()");
			System.out.println("Exception in getting headerName : "+headerName);
			e.printStackTrace();
		}
		System.out.println(headerName+ " : "+mailHeaderValue);
		return mailHeaderValue;
	}

	/**
	 * The cast requires a MimeMessage; with any other Message type the ClassCastException is
	 * caught by the generic handler and uniqueMailID stays null.
	 */
	public void setUniqueMailID(){
		try {
			MimeMessage mm = (MimeMessage)m;
			this.uniqueMailID = mm.getMessageID();
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setUniqueMailID()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting uniqueMailID......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setUniqueMailID()");
			System.out.println("Exception in getting uniqueMailID......");
			e.printStackTrace();
		}
		System.out.println("      uniqueMailID : "+this.uniqueMailID);
	}
	public String getUniqueMailID(){
		return this.uniqueMailID;
	}

	/**
	 * Keeps the full string form of the first From address, display name included, whereas
	 * setFromAddress keeps only the bare address. A null From array gives "Not Provided"; on an
	 * exception the same default is used unless a value was already set.
	 */
	public void setFromHeader(){
		try {
			if ((address = m.getFrom()) != null) {
				fromHeader = address[0].toString();
			} else fromHeader = "Not Provided";
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setFromHeader()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting fromHeader......so setting Not Provided by default");
			if((this.fromHeader == null) || (this.fromHeader.equals(""))){
                                this.fromHeader = "Not Provided";
                        }
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setFromHeader()");
			System.out.println("Exception in getting fromHeader......so setting Not Provided by default");
			if((this.fromHeader == null) || (this.fromHeader.equals(""))){
                                this.fromHeader = "Not Provided";
                        }
			e.printStackTrace();
		}
		System.out.println("        fromHeader : "+this.fromHeader);
	}
	public String getFromHeader(){
		return this.fromHeader;
	}

	/**
	 * Re-parses the string form of the first From address with InternetAddress so getAddress()
	 * yields only the mailbox part, dropping any display name; missing From or a parse failure
	 * leads to "Not Provided".
	 */
	public void setFromAddress(){
		String fH = null;
		InternetAddress in = null;
		try {
			if ((address = m.getFrom()) != null) {
				fH = address[0].toString();
				in = new InternetAddress(fH);
				fromAddress = in.getAddress();
			} else fromAddress = "Not Provided";

		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setFromAddress()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting fromAddress......so setting Not Provided by default");
			if((this.fromAddress == null) || (this.fromAddress.equals(""))){
                                this.fromAddress = "Not Provided";
                        }
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setFromAddress()");
			System.out.println("Exception in getting fromAddress......so setting Not Provided by default");
			if((this.fromAddress == null) || (this.fromAddress.equals(""))){
                                this.fromAddress = "Not Provided";
                        }
			e.printStackTrace();
		}
		System.out.println("       fromAddress : "+this.fromAddress);
	}
	public String getFromAddress(){
		return this.fromAddress;
	}

	/**
	 * getPersonal() returns null when the From address has no display name, so sendersName can be
	 * null even when a sender exists. With no From header it becomes ""; on an exception it keeps
	 * its previous value, which is null right after reinitializeVariables.
	 */
	public void setSendersName(){
		String fH = null;
		InternetAddress in = null;
		try {
			if ((address = m.getFrom()) != null) {
				fH = address[0].toString();
				in = new InternetAddress(fH);
				sendersName = in.getPersonal();
			} else sendersName = "";
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setSendersName()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting sendersName......so setting Not Provided by default");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setSendersName()");
			System.out.println("Exception in getting sendersName......so setting Not Provided by default");
			e.printStackTrace();
		}
		System.out.println("       sendersName : "+this.sendersName);
	}
	public String getSendersName(){
		return this.sendersName;
	}

	/**
	 * Joins the bare To addresses with commas through addressToString; no To header gives "Not
	 * Provided". The Cc and Bcc setters below follow the same pattern for their recipient types.
	 */
	public void setToAddress(){
		try {
			if ((address = m.getRecipients(Message.RecipientType.TO)) != null) {
				toAddress = addressToString(address);
			} else toAddress = "Not Provided";

		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setToAddress()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting toAddress......so setting Not Provided by default");
			if((this.toAddress == null) || (this.toAddress.equals(""))){
                                this.toAddress = "Not Provided";
                        }
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setToAddress()");
			System.out.println("Exception in getting toAddress......so setting Not Provided by default");
			if((this.toAddress == null) || (this.toAddress.equals(""))){
                                this.toAddress = "Not Provided";
                        }
			e.printStackTrace();
		}
		System.out.println("         toAddress : "+this.toAddress);
	}
	public String getToAddress(){
		return this.toAddress;
	}

	public void setCCAddress(){
		try {
			if ((address = m.getRecipients(Message.RecipientType.CC)) != null) {
				ccAddress = addressToString(address);
			} else ccAddress = "Not Provided";

		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setCCAddress()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting ccAddress......so setting Not Provided by default");
			if((this.ccAddress == null) || (this.ccAddress.equals(""))){
                                this.ccAddress = "Not Provided";
                        }
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setCCAddress()");
			System.out.println("Exception in getting ccAddress......so setting Not Provided by default");
			if((this.ccAddress == null) || (this.ccAddress.equals(""))){
                                this.ccAddress = "Not Provided";
                        }
			e.printStackTrace();
		}
		System.out.println("         ccAddress : "+this.ccAddress);
	}
	public String getCCAddress(){
		return this.ccAddress;
	}

	public void setBCCAddress(){
		try {
			if ((address = m.getRecipients(Message.RecipientType.BCC)) != null) {
				bccAddress = addressToString(address);
			} else bccAddress = "Not Provided";

		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setBCCAddress()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting bccAddress......so setting Not Provided by default");
			if((this.bccAddress == null) || (this.bccAddress.equals(""))){
                                this.bccAddress = "Not Provided";
                        }
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setBCCAddress()");
			System.out.println("Exception in getting bccAddress......so setting Not Provided by default");
			if((this.bccAddress == null) || (this.bccAddress.equals(""))){
                                this.bccAddress = "Not Provided";
                        }
			e.printStackTrace();
		}
		System.out.println("        bccAddress : "+this.bccAddress);
	}
	public String getBCCAddress(){
		return this.bccAddress;
	}

	/**
	 * The subject is trimmed, and a null or all-blank subject becomes "Not Provided", so after
	 * this runs without error getSubject does not return null or "".
	 */
	public void setSubject(){
		try {
			this.subjectOfMail = m.getSubject();
			if (subjectOfMail != null){
				this.subjectOfMail = this.subjectOfMail.trim();
				if (subjectOfMail.equals("")) {
					this.subjectOfMail = "Not Provided";
				}
			} else this.subjectOfMail = "Not Provided";
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setSubject()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting subjectOfMail......so setting Not Provided by default");
			if((this.subjectOfMail == null) || (this.subjectOfMail.equals(""))){
                                this.subjectOfMail = "Not Provided";
                        }
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setSubject()");
			System.out.println("Exception in getting subjectOfMail......so setting Not Provided by default");
			if((this.subjectOfMail == null) || (this.subjectOfMail.equals(""))){
                                this.subjectOfMail = "Not Provided";
                        }
			e.printStackTrace();
		}
		System.out.println("     subjectOfMail : "+this.subjectOfMail);
	}
	public String getSubject(){
		return this.subjectOfMail;
	}

	/**
	 * reinitializeVariables sets the default iso-8859-1; processMailContent replaces it when a
	 * text part declares another charset, and when several parts do, the last one visited wins.
	 */
	public String getCharset(){
		System.out.println("charset : "+charset);  
		return charset;
	}

	/**
	 * Takes the first X-Mailer value; if that value is empty XMailer stays null.
	 */
	public void setXMailer(){
		try {
			String[] headerArray = m.getHeader("X-Mailer");
			if((headerArray != null) && (!headerArray[0].equals(""))){
				this.XMailer = headerArray[0];
			}
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setXMailer()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting XMailer......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setXMailer()");
			System.out.println("Exception in getting XMailer......");
			e.printStackTrace();
		}
		System.out.println("           XMailer : "+this.XMailer);
	}
	public String getXMailer(){
		return this.XMailer;
	}

	/**
	 * X-Comments may repeat, so this scans the values in order and keeps the first non-empty one;
	 * if all are empty or the header is missing, XComments stays null.
	 */
	public void setXComments(){
		try {
			String[] headerArray = m.getHeader("X-Comments");
			if(headerArray != null){
				for(int i=0;i<headerArray.length;i++){
					System.out.println("     X-Comments["+i+"] : "+headerArray[i]);
					String xc = headerArray[i];
					if((xc != null) && (!xc.equals(""))){
						this.XComments = xc;
						break;
					}
				}
			}
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setXComments()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting XComments......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setXComments()");
			System.out.println("Exception in getting XComments......");
			e.printStackTrace();
		}
		System.out.println("         XComments : "+this.XComments);
	}
	public String getXComments(){
		return this.XComments;
	}

	public void setXComments2(){
		try {
			String[] headerArray = m.getHeader("X-Comments2");
			if(headerArray != null){
				for(int i=0;i<headerArray.length;i++){
					System.out.println("    X-Comments2["+i+"] : "+headerArray[i]);
					String xc2 = headerArray[i];
					if((xc2 != null) && (!xc2.equals(""))){
						this.XComments2 = xc2;
						break;
					}
				}
			}
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setXComments2()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting XComments2......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setXComments2()");
			System.out.println("Exception in getting XComments2......");
			e.printStackTrace();
		}
		System.out.println("        XComments2 : "+this.XComments2);
	}
	public String getXComments2(){
		return this.XComments2;
	}

	/**
	 * Takes the first In-Reply-To value and joins its lines: readLine drops the line breaks and
	 * keeps the leading blank of each continuation, so "<id1>\r\n <id2>" becomes "<id1> <id2>".
	 */
	public void setInReplyTo(){
		try {
			String[] headerArray = m.getHeader("In-Reply-To");
			if((headerArray != null) && (!headerArray[0].equals(""))){
				this.inReplyTo = headerArray[0];
				System.out.println("inRT : "+this.inReplyTo);
				// join folded header lines into a single line
				StringReader sr = new StringReader(this.inReplyTo);
				BufferedReader br = new BufferedReader(sr);
				StringBuffer sb = new StringBuffer();
				String s = null;
				while((s = br.readLine()) != null){
					sb.append(s);
				}
				sr.close();
				this.inReplyTo = sb.toString();
				System.out.println("finalRef : "+this.inReplyTo);
			}
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setInReplyTo()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting inReplyTo......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setInReplyTo()");
			System.out.println("Exception in getting inReplyTo......");
			e.printStackTrace();
		}
		System.out.println("         inReplyTo : "+this.inReplyTo);
	}
	public String getInReplyTo(){
		return this.inReplyTo;
	}


	/**
	 * Keeps the bare address of the first Reply-To entry; for a MimeMessage JavaMail returns the
	 * From addresses when no Reply-To header exists, so this often equals fromAddress. On an
	 * exception replyTo keeps its previous value.
	 */
	public void setReplyTo(){
		InternetAddress in = null;
		try {
			if ((address = m.getReplyTo()) != null) {
				String rT = address[0].toString();
				in = new InternetAddress(rT);
				replyTo = in.getAddress();
			} else replyTo = "Not Provided";
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setReplyTo()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting replyTo......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setReplyTo()");
			System.out.println("Exception in getting replyTo......");
			e.printStackTrace();
		}
		System.out.println("           replyTo : "+this.replyTo);
	}
	public String getReplyTo(){
		return this.replyTo;
	}

	public void setXPriority(){
		try {
			String[] headerArray = m.getHeader("X-Priority");
			if((headerArray != null) && (!headerArray[0].equals(""))){
				this.XPriority = headerArray[0];
			}
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setXPriority()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting XPriority......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setXPriority()");
			System.out.println("Exception in getting XPriority......");
			e.printStackTrace();
		}
		System.out.println("         XPriority : "+this.XPriority);
	}
	public String getXPriority(){
		return this.XPriority;
	}

	/**
	 * Takes the last Received value; relays prepend these headers, so the last one listed is
	 * normally the hop closest to the original sender.
	 */
	public void setReceivedHeader(){
		try {
			String[] headerArray = m.getHeader("Received");
			if((headerArray != null) && (!headerArray[headerArray.length - 1].equals(""))){
				this.receivedHeader = headerArray[headerArray.length - 1];
			}
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setReceivedHeader()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting receivedHeader......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setReceivedHeader()");
			System.out.println("Exception in getting receivedHeader......");
			e.printStackTrace();
		}
		System.out.println("    receivedHeader : "+this.receivedHeader);
	}
	public String getReceivedHeader(){
		return this.receivedHeader;
	}

	/**
	 * Same line joining as setInReplyTo, applied to the first References value, so a folded list
	 * of message ids comes back on a single line.
	 */
	public void setReferencesHeader(){
		System.out.println("Inside setReferenceHeader....");
		try {
			String[] headerArray = m.getHeader("References");
			if((headerArray != null) && (!headerArray[0].equals(""))){
				this.referencesHeader = headerArray[0];
				System.out.println("referencesHeader : "+this.referencesHeader);
				// join folded header lines into a single line
				StringReader sr = new StringReader(this.referencesHeader);
				BufferedReader br = new BufferedReader(sr);
				StringBuffer sb = new StringBuffer();
				String s = null;
				while((s = br.readLine()) != null){
					sb.append(s);
				}
				sr.close();
				this.referencesHeader = sb.toString();
				System.out.println("final ref : "+this.referencesHeader);
			}
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setReferencesHeader()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting referencesHeader......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setReferencesHeader()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting referencesHeader......");
			e.printStackTrace();
		}
		System.out.println("referencesHeader : "+this.referencesHeader);
	}
	public String getReferencesHeader(){
		return this.referencesHeader;
	}

	/**
	 * Unlike setReplyTo, which keeps the first bare address, this joins every Reply-To address
	 * with commas.
	 */
	public void setReplyAddress(){
		try {
			if ((address = m.getReplyTo()) != null) {
				replyAddress = addressToString(address);
			} else replyAddress = "Not Provided";
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setReplyAddress()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting replyAddress......so setting Not Provided by default");
			if((this.replyAddress == null) || (this.replyAddress.equals(""))){
                                this.replyAddress = "Not Provided";
                        }
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setReplyAddress()");
			System.out.println("Exception in getting replyAddress......so setting Not Provided by default");
			if((this.replyAddress == null) || (this.replyAddress.equals(""))){
                                this.replyAddress = "Not Provided";
                        }
			e.printStackTrace();
		}
		System.out.println("      replyAddress : "+this.replyAddress);
	}
	public String getReplyAddress(){
		return this.replyAddress;
	}

	/**
	 * Stores the Date header exactly as sent, without parsing; setSentDate holds the parsed form.
	 */
	public void setMailDate() {
		try {
			this.mailDate = getMailHeader("Date");
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setMailDate()");
			System.out.println("Exception in getting mailDate......");
			e.printStackTrace();
		}	
		System.out.println("          mailDate : "+this.mailDate);
	}

	public String getMailDate(){
		return this.mailDate;
	}

	/**
	 * Replaces a missing or unreadable sent date with the current time, so after this call
	 * sentDate is non-null.
	 */
	public void setSentDate(){
		try {
			this.sentDate = m.getSentDate();
			if(this.sentDate == null){
				System.out.println("sentDate is null - Hence assigning java current Date");
				this.sentDate = new Date();
			}
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setSentDate()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting sentDate......so setting java.util.Date by default");
			if(this.sentDate == null){
                                this.sentDate = new Date();
                        }
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setSentDate()");
			System.out.println("Exception in getting sentDate......so setting java.util.Date by default");
			if(this.sentDate == null){
                                this.sentDate = new Date();
                        }
			e.printStackTrace();
		}
		System.out.println("          sentDate : "+this.sentDate);
	}
	public Date getSentDate(){
		return this.sentDate;
	}

	/**
	 * Re-reads the sent date itself instead of relying on setSentDate having run, with the same
	 * current-time fallback, then stores its getTime() millisecond value.
	 */
	public void setSentDateInLong(){
		try {
			try {
	                	this.sentDate = m.getSentDate();
			        if(this.sentDate == null){
		        	        this.sentDate = new Date();
				}
			} catch (Exception e) {
				if(this.sentDate == null){
					this.sentDate = new Date();
				}
				e.printStackTrace();
			}
			this.dateOfMailInLong = this.sentDate.getTime();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setSentDateInLong()");
			System.out.println("Exception in getting SentDateInLong......");
			e.printStackTrace();
		}	
		System.out.println("    SentDateInLong : "+this.dateOfMailInLong);
	}
	public long getSentDateInLong(){
		return this.dateOfMailInLong;
	}

	/**
	 * Uses the local clock at the moment of the call, not a date taken from the message.
	 */
	public void setReceivedDate(){
		try {
			this.rcvdDate = new Date();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setReceivedDate()");
			System.out.println("Exception in getting ReceivedDate......");
			e.printStackTrace();
		}	
		System.out.println("      ReceivedDate : "+this.rcvdDate);
	}
	public Date getReceivedDate(){
		return this.rcvdDate;
	}

	/**
	 * Creates a fresh Date and replaces rcvdDate, so after processMailHeaders rcvdDate is this
	 * later instant rather than the one setReceivedDate stored, which can differ by a few
	 * milliseconds.
	 */
	public void setReceivedDateInLong(){
		try {
			this.rcvdDate = new Date();
			this.dateOfReceiptInLong = this.rcvdDate.getTime();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setReceivedDateInLong()");
			System.out.println("Exception in getting ReceivedDateInLong......");
			e.printStackTrace();
		}	
		System.out.println("ReceivedDateInLong : "+this.dateOfReceiptInLong);
	}
	public long getReceivedDateInLong(){
		return this.dateOfReceiptInLong;
	}

	/**
	 * Re-reads the sent date with the usual fallback and formats only the calendar date;
	 * SimpleDateFormat uses the JVM default time zone, so the same message can give a different
	 * day on a server in another zone.
	 */
	public void setSqlDate() {
		try {
			try {
	                	this.sentDate = m.getSentDate();
				if(this.sentDate == null){
			        	this.sentDate = new Date();
				}
			} catch (Exception e) {
				if(this.sentDate == null){
					this.sentDate = new Date();
				}
				e.printStackTrace();
			}
			SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd");
			this.sqlDate = sdfd.format(this.sentDate);
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setSqlDate()");
			System.out.println("Exception in getting sqlDate......");
			e.printStackTrace();
		}
		System.out.println("           sqlDate : "+this.sqlDate);
	}
	public String getSqlDate(){
		return this.sqlDate;
	}

	/**
	 * Same source date as setSqlDate, formatted as a 24-hour clock time in the JVM default time
	 * zone.
	 */
	public void setSqlTime() {
		try {
			try {
	                	this.sentDate = m.getSentDate();
				if(this.sentDate == null){
			        	this.sentDate = new Date();
				}
			} catch (Exception e) {
				if(this.sentDate == null){
					this.sentDate = new Date();
				}
				e.printStackTrace();
			}
			SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss");
			this.sqlTime = sdft.format(this.sentDate);
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setSqlTime()");
			System.out.println("Exception in getting sqlTime......");
			e.printStackTrace();
		}
		System.out.println("           sqlTime : "+this.sqlTime);
	}
	public String getSqlTime(){
		return this.sqlTime;
	}

	/**
	 * Reads the message's flags and stores their text form from processFlags; processMail calls
	 * this after the body has been walked.
	 */
	public void setFlags(){
		try {
			this.flag = m.getFlags();
			System.out.println("ROBIN FLAG =========== "+this.flag);
			this.flagStatus = processFlags(this.flag);
		}
		catch(MessagingException me) {
			System.out.println("com.adventnet.servicedesk.mailutils : setFlags()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting flag......");
			me.printStackTrace();
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : setFlags()");
			System.out.println("Exception in getting flag......");
			e.printStackTrace();
		}
		System.out.println("flagStatus : "+this.flagStatus);
	}
	public String getFlags(){
		return this.flagStatus;
	}


	public String getMsgContainsTxt(){
		return this.msgContainsTxt;
	}
	public String getMsgContainsHtml(){
		return this.msgContainsHtml;
	}
	public String getMsgContainsAttachments(){
		return this.msgContainsAttachments;
	}
	public String getMailContent(){
		return this.mailContent;
	}
	public String getHtmlMailContent(){
		return this.htmlMailContent;
	}
	public Vector getAttachedFileNamesVec(){
		return this.attachedFileNamesVec;
	}
	public Hashtable getAttachedFilesHash(){
		return this.attachedFilesHash;
	}
	public Hashtable getAttachedFilesSizeHash(){
		return this.attachedFilesSizeHash;
	}
	public String getErrorMessage(){
		return this.errorMessage;
	}
	public String getErrorAttachment(){
		return this.errorAttachment;
	}

	/**
	 * Keeps the text after the last path separator. If the name has a '/', only '/' splits it, so
	 * "a\b/c.txt" becomes "c.txt"; otherwise backslashes split, so "dir\sub\f.txt" becomes
	 * "f.txt". A name made only of separators yields no token and null comes back; a null input
	 * throws, and the catch returns it unchanged.
	 */
	public String filterFileName(String s){
		String filteredFileName = null;
		try {
			String ch = "\\";
			if(s.indexOf("/") != -1){
				ch = "/";
			}
			StringTokenizer st = new StringTokenizer(s, ch);
			while(st.hasMoreTokens()) {
				filteredFileName = st.nextToken();
			}
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : filterFileName()");
			System.out.println("Exception in getting filteredFileName......so returing the input argument");
			filteredFileName = s;
			e.printStackTrace();
		}
		return filteredFileName;
	}

	/**
	 * Appends ".txt" to names ending in .jsp, .php, .cgi or .pl, so "run.php" is stored as
	 * "run.php.txt"; other names pass through unchanged.
	 */
	public String processFileName(String fName) {
		String processedFileName = null;
		try {
			if(fName.endsWith(".jsp") || fName.endsWith(".php") || fName.endsWith(".cgi") || fName.endsWith(".pl")){
				fName = fName + ".txt";
				processedFileName = fName;
			} else
				processedFileName = fName;
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : processFileName()"+"-fName : "+fName);
			System.out.println("Exception in getting processedFileName......so returing the input argument");
			processedFileName = fName;
			e.printStackTrace();
		}
		return processedFileName;
	}

	/**
	 * Converts plain text into HTML: newlines become <br>, tabs four &nbsp;, and & < > " ' become
	 * entities; for example "a<b\n\tc" gives "a&lt;b<br>&nbsp;&nbsp;&nbsp;&nbsp;c". j marks the
	 * start of the run not yet copied, and each special character flushes substring(j,i) plus its
	 * replacement. Null or empty input returns "".
	 */
	private String replaceTxtToHtml(String stringToBeReplaced){	
		String resString = "";
		if(stringToBeReplaced != null  && !stringToBeReplaced.equals("")) {
		try {
			int lengthOfString = stringToBeReplaced.length();
			char tempChar;
			int j = 0;
			for(int i=0; i < lengthOfString; i++) {
				tempChar = stringToBeReplaced.charAt(i);
				if(tempChar == '\n') {
					resString = resString+stringToBeReplaced.substring(j,i)+"<br>";
					j = i+1;
				} else if(tempChar == '\t') {
					resString = resString+stringToBeReplaced.substring(j,i)+"&nbsp;&nbsp;&nbsp;&nbsp;";
					j = i+1;
				} else if(tempChar == '&') {
					resString = resString+stringToBeReplaced.substring(j,i)+"&amp;";
					j = i+1;
				} else if(tempChar == '<') {
					resString = resString+stringToBeReplaced.substring(j,i)+"&lt;";
					j = i+1;
				} else if(tempChar == '>') {
					resString = resString+stringToBeReplaced.substring(j,i)+"&gt;";
					j = i+1;
				} else if(tempChar == '"') {
					resString = resString+stringToBeReplaced.substring(j,i)+"&quot;";
					j = i+1;
				} else if(tempChar == '\'') {
					resString = resString+stringToBeReplaced.substring(j,i)+"&#39;";
					j = i+1;
				}
			}
			// Copies whatever follows the last special character; without it the tail of the text
			// would be lost.
			resString = resString+stringToBeReplaced.substring(j,lengthOfString);
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : replaceTxtToHtml()");
			System.out.println("Exception in processing replaceTxtToHtml......so returing the input argument");
			resString = stringToBeReplaced;
			e.printStackTrace();
		}
		}
		return resString;
	}

	/**
	 * Builds a comma-separated list of bare addresses by re-parsing each entry's string form; an
	 * entry that fails to parse is printed and left out.
	 */
	private String addressToString(Address[] a) {
		String prr = null;
		InternetAddress in = null;
		StringBuffer sb = new StringBuffer("");
		for(int j=0;j<a.length;j++) {
			if(j > 0) sb.append(",");
			try {
				in = new InternetAddress(a[j].toString());
				prr = in.getAddress();
			}
			catch(Exception e) {
				System.out.println("com.adventnet.servicedesk.mailutils : addressToString()");
				System.out.println("Exception in getting processing addressToString :: Unable to resolve address");
				e.printStackTrace();
				continue;
			}
			sb.append(prr);
		}
		return sb.toString();
	}

	/**
	 * Writes a text banner describing a forwarded message (id, date, mailer, flags, sender,
	 * recipients, subject) into both content buffers, the HTML one escaped through
	 * replaceTxtToHtml. An exception stops header collection at that step but the banner is still
	 * written with the values gathered so far, and errorMessage gets a marker.
	 */
	private void appendEnvelope(MimeMessage mimeMess) {
		String appendContent = "";
		String msgID = null;
		String frAdd = null;
		String sdrsName = null;
		String sdrsMailId = null;
		String rplyAddr = null;
		String toAddr = null;
		String ccAddr = null;
		String bccAddr = null;
		String sub = null;
		String stDateStr = null;
		Date stDate = null;
		Date rdDate = null;
		String xMailer = null;
		
		Address[] add = null;
		InternetAddress in = null;
		Flags fl = null;
		String fs = null;

		try {
			msgID = mimeMess.getMessageID();
			if ((add = mimeMess.getFrom()) != null) {
				frAdd = addressToString(add);
			}
			in = new InternetAddress(frAdd);
			sdrsName = in.getPersonal();
			sdrsMailId = in.getAddress();
			if ((add = mimeMess.getReplyTo()) != null) {
				rplyAddr = addressToString(add);
			}
			if ((add = mimeMess.getRecipients(Message.RecipientType.TO)) != null) {
				toAddr = addressToString(add);
			}
			if ((add = mimeMess.getRecipients(Message.RecipientType.CC)) != null) {
				ccAddr = addressToString(add);
			}
			if ((add = mimeMess.getRecipients(Message.RecipientType.BCC)) != null) {
				bccAddr = addressToString(add);
			}
			sub = mimeMess.getSubject();
			stDateStr = mimeMess.getHeader("Date", null);
			stDate = mimeMess.getSentDate();
			rdDate = mimeMess.getReceivedDate();
			fl = mimeMess.getFlags();
			fs = processFlags(fl);
			String[] headArray = mimeMess.getHeader("X-Mailer");
			if(headArray != null){
				xMailer = headArray[0];
			}
		}
		catch(MessagingException me) {
			errorMessage = errorMessage+"\n\t$ERROR : appendEnvelope$";	
			System.out.println("com.adventnet.servicedesk.mailutils : appendEnvelope()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in processing appendEnvelope......");
			me.printStackTrace();
		}
		catch(Exception e) {
			errorMessage = errorMessage+"\n\t$ERROR : appendEnvelope$";	
			System.out.println("com.adventnet.servicedesk.mailutils : appendEnvelope()");
			System.out.println("Exception in processing appendEnvelope......");
			e.printStackTrace();
		}

		// Message ID and Sent Date lines are written unconditionally, showing "null" or "UNKNOWN"
		// when missing; every later line appears only when its value is non-empty.
		appendContent = appendContent+"\n\n========================= Forwarded Mail =========================\n\n";
		appendContent = appendContent+"    Message ID :  "+msgID+"\n";
		appendContent = appendContent+"     Sent Date :  "+(stDateStr != null ? stDateStr : "UNKNOWN")+"\n";
		if((xMailer != null) && (!xMailer.equals(""))) appendContent = appendContent+"      X-Mailer :  "+xMailer+"\n";
		// processFlags returns " --- " when there are neither system nor user flags, so that value
		// is left out instead of printing an empty Flags line.
		if((fs != null) && (!fs.equals("")) && (!fs.equals(" --- "))) appendContent = appendContent+"         Flags :  "+fs+"\n";
		if((frAdd != null) && (!frAdd.equals(""))) appendContent = appendContent+"          From :  "+frAdd+"\n";
		if((sdrsName != null) && (!sdrsName.equals(""))) appendContent = appendContent+"Name of Sender :  "+sdrsName+"\n";
		if((sdrsMailId != null) && (!sdrsMailId.equals(""))) appendContent = appendContent+" Sender MailID :  "+sdrsMailId+"\n";
		if((rplyAddr != null) && (!rplyAddr.equals(""))) appendContent = appendContent+"      Reply To :  "+rplyAddr+"\n";
		if((toAddr != null) && (!toAddr.equals(""))) appendContent = appendContent+"            To :  "+toAddr+"\n";
		if((ccAddr != null) && (!ccAddr.equals(""))) appendContent = appendContent+"            Cc :  "+ccAddr+"\n";
		if((bccAddr != null) && (!bccAddr.equals(""))) appendContent = appendContent+"           Bcc :  "+bccAddr+"\n";
		if((sub != null) && (!sub.equals(""))) appendContent = appendContent+"       Subject :  "+sub+"\n";
		appendContent = appendContent+"\n------------------------- Contents -------------------------\n\n";

		mailContent += appendContent;
		htmlMailContent += replaceTxtToHtml(appendContent);
	}

	/**
	 * Renders system flags as backslash names, then the separator " --- ", then user flags, for
	 * example "\Seen\Answered --- \important" in whatever order getSystemFlags gives. Empty user
	 * flag names print as "\None". A null Flags argument throws inside the try and "" is returned.
	 */
	private String processFlags(Flags flags) {
	        StringBuffer sb = new StringBuffer("");
		try {
			Flags.Flag[] sf = flags.getSystemFlags();
	        	for(int i = 0; i < sf.length; i++) {
				String s;
		                Flags.Flag f = sf[i];
		                if(f == Flags.Flag.ANSWERED)
	        	                s = "\\Answered";
				else if (f == Flags.Flag.DELETED)
	                        s = "\\Deleted";
		                else if (f == Flags.Flag.DRAFT)
	        	                s = "\\Draft";
				else if (f == Flags.Flag.FLAGGED)
	                        s = "\\Flagged";
		                else if (f == Flags.Flag.RECENT)
	        	                s = "\\Recent";
		                else if (f == Flags.Flag.SEEN)
	        	                s = "\\Seen";
				else
	        	                s = "\\None";
	                	sb.append(s);
		        }
			sb.append(" --- ");
			String[] uf = flags.getUserFlags();
		        for(int i = 0; i < uf.length; i++) 
	        	        {
					String userFlag = uf[i];
					String us = null;
		                	if((userFlag != null) && (!userFlag.equals("")))
	        	                {
						us = "\\"+userFlag;
		                        } else us = "\\None";
				sb.append(us);
	                }
		}
		catch(Exception e) {
			System.out.println("com.adventnet.servicedesk.mailutils : processFlags()");
			System.out.println("Exception in processing processFlags......");
			e.printStackTrace();
		}
        	return sb.toString();
	}

	/**
	 * Recursive walk over one MIME part, dispatching on its type to text handling, alternative
	 * merging, plain multipart iteration, forwarded-message handling or attachment extraction;
	 * parts of other types are ignored. Exceptions from the isMimeType checks and from reading a
	 * message/rfc822 body reach the caller, while other read failures are recorded in errorMessage
	 * and processing goes on.
	 */
	public void processMailContent(Part p) throws Exception { 
		System.out.println("Inside void processMailContent of ProcessMailMessage");
		System.out.println("p : "+p);

		// The envelope is written once, for the first part visited after nested was set, which is
		// the forwarded message itself; the cast relies on that content being a MimeMessage.
		if(nested) {
			System.out.println("Start Appending Envelope");
			appendEnvelope((MimeMessage)p);
			nested = false;
		}
		if(p.isMimeType("text/*")){
			System.out.println("Inside text/*");
			String fileName = null;
			try {
				fileName = p.getFileName();
			}
			catch(MessagingException me) {
				errorMessage = errorMessage+"\n\t$ERROR : text/* - p.getFileName()$";	
				System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
				System.out.println("javax.mail.MessagingException");
				System.out.println("Exception in text/* - p.getFileName()......");
				me.printStackTrace();
			}
			catch(Exception e) {
				errorMessage = errorMessage+"\n\t$ERROR : text/* - p.getFileName()$";	
				System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
				System.out.println("Exception in text/* - p.getFileName()......");
				e.printStackTrace();
			}
			// A text part that carries a file name, such as an attached .txt or .html file, is
			// stored as an attachment instead of being added to the body.
			if((fileName != null) && (!fileName.equals(""))) {
				System.out.println("Inside else of fileName == null :: contains Attachments");
				extractAttachments(p);
			} else {
				System.out.println("Inside fileName == null");
				String partMimeType = "";
				// text/html and text/plain set their own marker; any other text subtype sets both
				// markers and is treated as plain text that gets escaped for the HTML copy.
				if(p.isMimeType("text/html")){
					System.out.println("Category : text/html");
					msgContainsHtml = "Yes";
					partMimeType = "text/html";
				} else if(p.isMimeType("text/plain")){
					System.out.println("Category : text/plain");
					msgContainsTxt = "Yes";
					partMimeType = "text/plain";
				} else {
					System.out.println("Category : text/else");
					msgContainsTxt = "Yes";
					msgContainsHtml = "Yes";
					partMimeType = "text/else";
				}
				System.out.println("partMimeType : "+partMimeType);
				try {
					String contentType = p.getContentType();
					System.out.println("contentType : "+contentType);
                        
                			// Extracts the charset parameter: for "text/plain; charset=\"UTF-8\";
                			// format=flowed" the substring after "charset=" is "\"UTF-8\";
                			// format=flowed", split at ';' leaves "\"UTF-8\"", and replacing
                			// quotes with blanks then trimming gives UTF-8.
                			if( (contentType!=null) && (contentType.indexOf("charset=")>0) ) {
		                        	String charSet = contentType.substring(contentType.indexOf("charset=")+8,contentType.length());
		                        	charSet = charSet.split(";")[0].replace('"', ' ').trim();
			                        System.out.println("charSet : "+charSet);

		        	        	// us-ascii and iso-8859-1 are skipped, so the charset field stays
		        	        	// at its current value for them.
		        	        	if( (charSet != null) && (!charSet.equals("")) &&
              		                        (!charSet.equalsIgnoreCase("us-ascii")) && (!charSet.equalsIgnoreCase("iso-8859-1")) ) {
            		                		charset = charSet;
			                                System.out.println("charset : "+charset);
                        			}
                			}
				}
				catch(Exception e) {
					e.printStackTrace();
				}

				ByteArrayOutputStream contentStream = null;
				DataHandler dh = null;
				try {
					dh = p.getDataHandler();
					try {
						contentStream = new ByteArrayOutputStream();
						// Writes the part's content into the in-memory buffer; toString() then
						// decodes those bytes with the JVM's default charset.
						dh.writeTo(contentStream);
						contentStream.flush();
						// inside multipart/alternative the parts are collected and merged by the caller
						if((partMimeType != null) && (partMimeType.equals("text/html"))) {
							// Inside an alternative group, a later HTML part replaces an earlier
							// one in hmc instead of adding to it; outside a group, HTML goes
							// unchanged into both contents.
							if(multipart_alternative) {
                                                        	hmc = contentStream.toString();
                                                } else {
							mailContent += contentStream.toString();
							htmlMailContent += contentStream.toString();
							}
						} else if((partMimeType != null) && (partMimeType.equals("text/plain"))) {
                                                        if(multipart_alternative) {
								mc = contentStream.toString();
                                                        } else {
							mailContent += contentStream.toString();
							htmlMailContent += replaceTxtToHtml(contentStream.toString());
							}
						} else if((partMimeType != null) && (partMimeType.equals("text/else"))) {
							if(multipart_alternative) {
								mc = contentStream.toString();
								hmc = replaceTxtToHtml(contentStream.toString());
							} else {
								mailContent += contentStream.toString();
								htmlMailContent += replaceTxtToHtml(contentStream.toString());
							}
						}
						contentStream.close();
					}
					catch(java.io.IOException ioe){
						errorMessage = errorMessage+"\n\t$ERROR : "+partMimeType+" - dh.writeTo(baos) or baos.flush() or baos.close()$";	
						System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
						System.out.println("java.io.IOException");
						System.out.println("Exception in "+partMimeType+" - dh.writeTo(baos) or baos.flush() or baos.close()......");
						ioe.printStackTrace();
					}
					catch(Exception e) {
						errorMessage = errorMessage+"\n\t$ERROR : "+partMimeType+" - dh.writeTo(baos) or baos.flush() or baos.close()$";	
						System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
						System.out.println("Exception in "+partMimeType+" - dh.writeTo(baos) or baos.flush() or baos.close()......");
						e.printStackTrace();
					}
				}
				catch(MessagingException me) {
					errorMessage = errorMessage+"\n\t$ERROR : "+partMimeType+" - p.getDataHandler()$";	
					System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
					System.out.println("javax.mail.MessagingException");
					System.out.println("Exception in "+partMimeType+" - p.getDataHandler......");
					me.printStackTrace();
				}
				catch(Exception e) {
					errorMessage = errorMessage+"\n\t$ERROR : "+partMimeType+" - p.getDataHandler()$";	
					System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
					System.out.println("Exception in "+partMimeType+" - p.getDataHandler......");
					e.printStackTrace();
				}
			}
		} else if(p.isMimeType("multipart/alternative")){
			System.out.println("Inside multipart/alternative");
			level++;
			Multipart mp = null;
			try {
				mp = (Multipart)p.getContent();
				int count = 0;
				
				try {
					// If the count cannot be read it stays 0, the loop is skipped and the merge
					// below sees empty buffers.
					count = mp.getCount();
				}
				catch(MessagingException me) {
					errorMessage = errorMessage+"\n\t$ERROR : multipart/alternative - mp.getCount()$";	
					System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
					System.out.println("javax.mail.MessagingException");
					System.out.println("Exception in multipart/alternative - mp.getCount()......");
					me.printStackTrace();
				}
				catch(Exception e) {
					errorMessage = errorMessage+"\n\t$ERROR : multipart/alternative - mp.getCount()$";	
					System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
					System.out.println("Exception in multipart/alternative - mp.getCount()......");
					e.printStackTrace();
				}
				System.out.println("count : "+count);

				for(int i=0; i<count; i++){
					// Set on every pass because a child that is itself multipart/alternative
					// clears the flag when its own loop ends, which would otherwise send the next
					// sibling's text straight into the main contents.
					multipart_alternative = true;
					System.out.println("i : "+i);
					MimeBodyPart mbp = null;
					
					try {
						mbp = (MimeBodyPart)mp.getBodyPart(i);
					}
					catch(IndexOutOfBoundsException iobe) {
						errorMessage = errorMessage+"\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart("+i+")$";	
						System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
						System.out.println("java.lang.IndexOutOfBoundsException");	
						System.out.println("Exception multipart/alternative - mp.getBodyPart("+i+").......");
						iobe.printStackTrace();
					}
					catch(MessagingException me) {
						errorMessage = errorMessage+"\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart("+i+")$";	
						System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
						System.out.println("javax.mail.MessagingException");
						System.out.println("Exception multipart/alternative - mp.getBodyPart("+i+").......");
						me.printStackTrace();
					}
					catch(Exception e) {
						errorMessage = errorMessage+"\n\t$ERROR : multipart/alternative - (MimeBodyPart)mp.getBodyPart("+i+")$";	
						System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
						System.out.println("Exception multipart/alternative - mp.getBodyPart("+i+").......");
						e.printStackTrace();
					}
					// When the fetch above failed, mbp is null and the recursive call throws; the
					// outer catch then records a getContent error and the remaining children are
					// skipped.
					processMailContent(mbp);
					multipart_alternative = false;
				}
				
			}
			catch(java.io.IOException ioe) {
				errorMessage = errorMessage+"\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";	
				System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
				System.out.println("java.io.IOException");
				System.out.println("Exception multipart/alternative - p.getContent()......");
				ioe.printStackTrace();
			}
			catch(MessagingException me) {
				errorMessage = errorMessage+"\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";	
				System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
				System.out.println("javax.mail.MessagingException");
				System.out.println("Exception multipart/alternative - p.getContent()......");
				me.printStackTrace();
			}
			catch(Exception e) {
				errorMessage = errorMessage+"\n\t$ERROR : multipart/alternative - (Multipart)p.getContent()$";	
				System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
				System.out.println("Exception multipart/alternative - p.getContent()......");
				e.printStackTrace();
			}
			// merge the collected plain and html alternatives
			if((!mc.equals("")) && (!hmc.equals(""))){
                		mailContent += mc;
				htmlMailContent += hmc;
			} else if((mc.equals("")) && (!hmc.equals(""))) {
				mailContent += hmc;
				htmlMailContent += hmc;
			} else if((!mc.equals("")) && (hmc.equals(""))) {
				mailContent += mc;
				htmlMailContent += replaceTxtToHtml(mc);
			} else {
				mailContent += mc;
				htmlMailContent += hmc;
			}
			// Cleared so the next alternative group, nested or sibling, starts with empty buffers.
			mc = "";
			hmc = "";
			level--;
		} else if(p.isMimeType("multipart/*")){
			System.out.println("Inside multipart/*");
			level++;
			Multipart mp = null;
			try {
				mp = (Multipart)p.getContent();
				int count1 = 0;
				
				try {
					count1 = mp.getCount();
				}
				catch(MessagingException me) {
					errorMessage = errorMessage+"\n\t$ERROR : multipart/* - mp.getCount()$";	
					System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
					System.out.println("javax.mail.MessagingException");
					System.out.println("Exception in multipart/* - mp.getCount()......");
					me.printStackTrace();
				}
				catch(Exception e) {
					errorMessage = errorMessage+"\n\t$ERROR : multipart/* - mp.getCount()$";	
					System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
					System.out.println("Exception in multipart/* - mp.getCount()......");
					e.printStackTrace();
				}
				System.out.println("count1 : "+count1);

				for(int j=0; j<count1; j++){
					System.out.println("j : "+j);
					MimeBodyPart mbp = null;
					
					try {
						mbp = (MimeBodyPart)mp.getBodyPart(j);
					}
					catch(IndexOutOfBoundsException iobe) {
						errorMessage = errorMessage+"\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart("+j+")$";	
						System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
						System.out.println("java.lang.IndexOutOfBoundsException");	
						System.out.println("Exception multipart/* - mp.getBodyPart("+j+").......");
						iobe.printStackTrace();
					}
					catch(MessagingException me) {
						errorMessage = errorMessage+"\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart("+j+")$";	
						System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
						System.out.println("javax.mail.MessagingException");
						System.out.println("Exception multipart/* - mp.getBodyPart("+j+").......");
						me.printStackTrace();
					}
					catch(Exception e) {
						errorMessage = errorMessage+"\n\t$ERROR : multipart/* - (MimeBodyPart)mp.getBodyPart("+j+")$";	
						System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
						System.out.println("Exception multipart/* - mp.getBodyPart("+j+").......");
						e.printStackTrace();
					}
					processMailContent(mbp);
				}
			}
			catch(java.io.IOException ioe) {
				errorMessage = errorMessage+"\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";	
				System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
				System.out.println("java.io.IOException");
				System.out.println("Exception multipart/* - p.getContent()......");
				ioe.printStackTrace();
			}
			catch(MessagingException me) {
				errorMessage = errorMessage+"\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";	
				System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
				System.out.println("javax.mail.MessagingException");
				System.out.println("Exception multipart/* - p.getContent()......");
				me.printStackTrace();
			}
			catch(Exception e) {
				errorMessage = errorMessage+"\n\t$ERROR : multipart/* - (Multipart)p.getContent()$";	
				System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
				System.out.println("Exception multipart/* - p.getContent()......");
				e.printStackTrace();
			}
			level--;
		} else if(p.isMimeType("message/*")){
			System.out.println("Inside message/*");
			// Setting nested makes the recursive call write the forwarded envelope before that
			// message's body; the closing banner follows once the whole forwarded message has been
			// walked.
			if(p.isMimeType("message/rfc822")){
		        System.out.println("Inside message/rfc822");
				level++;
			        nested = true;
				processMailContent((Part)p.getContent());
				System.out.println("End Appending Envelope");
				mailContent += "\n\n====================== End of Forwarded Mail ======================\n\n";
				htmlMailContent += replaceTxtToHtml("\n\n====================== End of Forwarded Mail ======================\n\n");
				level--;
			} else {
				System.out.println("Inside message/else");
				ByteArrayOutputStream contentStream = null;
				DataHandler dh = null;
				try {
					dh = p.getDataHandler();
					try {
						contentStream = new ByteArrayOutputStream();
						dh.writeTo(contentStream);
						contentStream.flush();
						mailContent += contentStream.toString();
						contentStream.close();
					}
					catch(java.io.IOException ioe) {
						errorMessage = errorMessage+"\n\t$ERROR : message/else - dh.writeTo(baos) or baos.flush() or baos.close()$";	
						System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
						System.out.println("java.io.IOException");
						System.out.println("Exception in message/else - dh.writeTo(baos) or baos.flush() or baos.close()......");
						ioe.printStackTrace();
					}
					catch(Exception e) {
						errorMessage = errorMessage+"\n\t$ERROR : message/else - dh.writeTo(baos) or baos.flush() or baos.close()$";	
						System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
						System.out.println("Exception in message/else - dh.writeTo(baos) or baos.flush() or baos.close()......");
						e.printStackTrace();
					}
				}
				catch(MessagingException me) {
					errorMessage = errorMessage+"\n\t$ERROR : message/else - p.getDataHandler()$";
					System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
					System.out.println("javax.mail.MessagingException");
					System.out.println("Exception in message/else - p.getDataHandler......");
					me.printStackTrace();
				}
				catch(Exception e) {
					errorMessage = errorMessage+"\n\t$ERROR : message/else - p.getDataHandler()$";
					System.out.println("com.adventnet.servicedesk.mailutils : processMailContent()");
					System.out.println("Exception in message/else - p.getDataHandler......");
					e.printStackTrace();
				}
			}

		} else if(p.isMimeType("application/*")) {
			System.out.println("Inside application/*");
			extractAttachments(p);
		} else if(p.isMimeType("image/*")) {
			System.out.println("Inside image/*");
			extractAttachments(p);
		} else if(p.isMimeType("audio/*")) {
			System.out.println("Inside audio/*");
			extractAttachments(p);
		} else if(p.isMimeType("x-url/*")) {
			System.out.println("Inside x-url/*");
			extractAttachments(p);
		} else if(p.isMimeType("java/*")) {
			System.out.println("Inside java/*");
			extractAttachments(p);
		}
	}

	/**
	 * Stores one part as an attachment: the name is reduced to its last path segment, given a .txt
	 * suffix if it ends in a listed script extension, checked against the size limit, and then its
	 * buffered stream and size are saved under that name. Failures and skipped parts go to
	 * errorAttachment, never to errorMessage.
	 */
	public void extractAttachments(Part ep) {
		ATTACH_PROPER = 1;
		String filename = null;
		try {
			System.out.println("Inside extractAttachments...");
			filename = ep.getFileName();
			System.out.println("filename : "+filename);
			if((filename != null) && (!filename.equals(""))) {
				msgContainsAttachments = "Yes";
		                                                        
			        filename = filterFileName(filename);
			        System.out.println("filteredFilename : "+filename);  
			        filename = processFileName(filename);
			        System.out.println("processedFilename : "+filename); 
			
				int fileSize = 0;
				try {
					System.out.println("AF : "+filename);
					fileSize = ep.getSize();
					System.out.println("AF SIZE : "+fileSize);
					if(fileSize <= MAXFILEATTACHMENTSIZE){
						InputStream is = null;
						try {
							is = ep.getInputStream();
							BufferedInputStream bis = new BufferedInputStream(is, buflen);
							// a later attachment with the same name replaces the earlier one
							if(attachedFileNamesVec.contains(filename)) {
								attachedFileNamesVec.removeElement(filename);
								attachedFilesHash.remove(filename);
								attachedFilesSizeHash.remove(filename);
								errorAttachment+="\n\t$ERROR : extractAttachments - file of same name attached again - Hence Storing latest one - filename : "+filename+" - fileSize : "+fileSize+" $";
							}
							attachedFileNamesVec.addElement(filename);
							attachedFilesHash.put(filename, bis);
							// The stored size is the getSize() value, which may be -1 when
							// JavaMail cannot determine it.
							attachedFilesSizeHash.put(filename, new Integer(fileSize));
						}
						catch(IOException ioe) {
							errorAttachment+="\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : "+filename+" - fileSize : "+fileSize+" $";
							System.out.println("com.adventnet.servicedesk.mailutils : extractAttachments()");
							System.out.println("java.io.IOException");
							System.out.println("Exception in getting file content - ep.getInputStream()......");
							ioe.printStackTrace();
						}
						catch(MessagingException me) {
							errorAttachment+="\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : "+filename+" - fileSize : "+fileSize+" $";
							System.out.println("com.adventnet.servicedesk.mailutils : extractAttachments()");
							System.out.println("javax.mail.MessagingException");
							System.out.println("Exception in getting file content - ep.getInputStream()......");
							me.printStackTrace();
						}
						catch(Exception e) {
							errorAttachment+="\n\t$ERROR : extractAttachments - ep.getInputStream() - filename : "+filename+" - fileSize : "+fileSize+" $";
							System.out.println("com.adventnet.servicedesk.mailutils : extractAttachments()");
							System.out.println("Exception in getting file content - ep.getInputStream()......");
							e.printStackTrace();
						}
					} else {
						errorAttachment+="\n\t$ERROR : extractAttachments - fileSize is > "+MAXFILEATTACHMENTSIZE+" bytes - Hence NOT Extracting - filename : "+filename+" - fileSize : "+fileSize+" $";
						System.out.println("fileSize is > than "+MAXFILEATTACHMENTSIZE+" bytes -  Hence NOT Processing");
					}
				} catch(MessagingException me) {
					errorAttachment+="\n\t$ERROR : extractAttachments - fileSize - ep.getSize() - filename : "+filename+" $";
					System.out.println("com.adventnet.servicedesk.mailutils : extractAttachments()");
					System.out.println("javax.mail.MessagingException");
					System.out.println("Exception in getting fileSize - ep.getSize()......");
					me.printStackTrace();
				} catch(Exception e) {
					errorAttachment+="\n\t$ERROR : extractAttachments - fileSize - ep.getSize()$";
					System.out.println("com.adventnet.servicedesk.mailutils : extractAttachments()");
					System.out.println("Exception in getting fileSize - ep.getSize()......");
					e.printStackTrace();
				}
			} else {
				// Parts routed here by type but lacking a file name are logged as unrecognised and
				// nothing is stored.
				errorAttachment+="\n\t$ERROR : extractAttachments - Unrecognised Attachment - filename is null or empty$";
				System.out.println("Unrecognised Attachment : "+filename);
			}
		}
		catch(MessagingException me) {
			errorAttachment+="\n\t$ERROR : extractAttachments - ep.getFileName()$";
			System.out.println("com.adventnet.servicedesk.mailutils : extractAttachments()");
			System.out.println("javax.mail.MessagingException");
			System.out.println("Exception in getting filename - ep.getFileName()......");
			me.printStackTrace();
		}
		catch(Exception e) {
			errorAttachment+="\n\t$ERROR : extractAttachments - ep.getFileName()$";
			System.out.println("com.adventnet.servicedesk.mailutils : extractAttachments()");
			System.out.println("Exception in getting filename - ep.getFileName()......");
			e.printStackTrace();
		}
	}

	/**
	 * reinitializeVariables must come first, since it clears values from any previous message and
	 * creates the attachment collections. The date setters each fetch the sent date again, and
	 * setReceivedDateInLong replaces the rcvdDate stored just before it.
	 */
	public void processMailHeaders(){
		System.out.println(">>> Inside processMailHeaders of ProcessMailMessage <<<");
		reinitializeVariables();
		setMailSize();
		setUniqueMailID();
		setFromHeader();
		setSendersName();
		setFromAddress();
		setToAddress();
		setCCAddress();
		setBCCAddress();
        	setMailDate();
		setSentDate();
		setReplyTo();
		setSubject();
		setXMailer();
		setXComments();
		setXComments2();
		setInReplyTo();
		setReferencesHeader();
		setXPriority();
		setReplyAddress();
		setReceivedHeader();
	        setSentDateInLong();
	        setReceivedDate();
        	setReceivedDateInLong();
		setSqlDate();
		setSqlTime();
	}

	/**
	 * Refreshes only the To list, leaving every other field as it is.
	 */
	public void processToAddress(){
		setToAddress();
	}
	
	/**
	 * Walks the whole message as the root part, then reads flags; an exception escaping
	 * processMailContent skips setFlags, so flagStatus stays as it was before.
	 */
	public void processMail(){
	        System.out.println(">>> Inside processMail of ProcessMailMessage <<<");
		try {
			processMailContent(m);
			setFlags();
	        }
	        catch(Exception ex) {
			System.out.println("Exception while processing Mail");
			ex.printStackTrace();
	        }
	}

	/**
	 * Returns every per-message field to its starting value and creates new attachment
	 * collections; a caller still holding the old vector or tables keeps the previous message's
	 * entries. charset starts as "iso-8859-1", not null.
	 */
	public void reinitializeVariables() {
		System.out.println("ReInitializing the variables :: reinitializeVariables .............");

		fromHeader = null;
		sendersName = null;
		fromAddress = null;
		uniqueMailID = null;
		toAddress = null;
        	ccAddress = null;
	        bccAddress = null;
		replyAddress = null;
	        subjectOfMail = null;
        	charset = "iso-8859-1";

		sqlDate = null;
		sqlTime = null;

	        XComments = null;
	        XComments2 = null;
        	XMailer = null;
	        XPriority = null;
        	receivedHeader = null;
	        referencesHeader = null;
        	inReplyTo = null;
	        replyTo = null;
	        
		mailDate = null;
		sentDate = null;
		rcvdDate = null;
		dateOfMailInLong = 0;
		dateOfReceiptInLong = 0;
	        
		msgContainsTxt = "No";
	        msgContainsHtml = "No";
        	msgContainsAttachments = "No";
	        
		nested = false;
        	multipart_alternative = false;
	        
		mailContent = "";
        	htmlMailContent = "";
	        mc = "";
        	hmc = "";
	        
		attachedFileNamesVec = new Vector();
		attachedFilesHash = new Hashtable();
		attachedFilesSizeHash = new Hashtable();
	        flagStatus = null;
        	flag = null;
	        
		errorMessage = "";
	        errorAttachment = "";
		
		// These fields are static, so resetting them here also affects any other instance in use.
		buflen = 1024;
		ATTACH_PROPER = 1;
		level = 0;
	}
}
