/*
 * Handles a Struts multipart request in one of two ways. When actionName is "upgradeRequest", it
 * writes the logged-in user's contact, name and country details from request parameters, then
 * mails a storage-upgrade request and forwards to "upgrade". Otherwise it checks the user's
 * storage quota. It then adds sales-entity, attachment and relation rows inside a transaction and
 * copies the uploaded bytes into a per-user FileStore under the path /entityID/fileName. Local
 * scratch files and upload resources are released in a finally block, and redirect forwards get
 * id, module and an anchor appended.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.reports.util.ByteArrayDataSource;
import com.adventnet.crm.reports.util.MailReport;
import com.adventnet.crm.security.util.Details;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.fs.FileStore;
import com.adventnet.fs.StoreManager;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class FileAttachAction extends Action{

	static Logger logger = Logger.getLogger(FileAttachAction.class.getName());

	/**
	 * Keeps only the text after the last '/' or '\\', whichever comes later, so a browser-supplied
	 * path such as "C:\\docs\\a.txt" gives "a.txt". With no separator the index is -1 and the
	 * whole name is kept.
	 */
	private static String getBaseFileName(String name)
	{
		if(name == null)
			return null;
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(index + 1);
		// A bare "." or ".." becomes "_" or "__", so the result cannot name the current or parent
		// directory when it is joined to a folder path.
		if(base.equals(".") || base.equals(".."))
			base = base.replace('.', '_');
		return base;
	}

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)throws Exception {

		// The request must be authenticated, because the principal is dereferenced without a null
		// check.
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName(); 
		FileAttachForm theForm = (FileAttachForm) form;

		//call getFile Method to get the FormFile
		FormFile file = theForm.getTheFile();
		String target = "";
		String fileName = getBaseFileName(file.getFileName());
		// Stored as text in ATTACHMENTSIZE, for example "1024 bytes".
		String size = file.getFileSize()+" bytes";

		PersistenceCacheUtil.getUserName(loginName);
		Long userID = PersistenceCacheUtil.getUserId(loginName);
		String module=request.getParameter("module");
		request.setAttribute("module",module);
		
		InputStream stream=null;
		DataInputStream dis = null;
		File f = null;
		File containerFile = null;
		File tempFile = null;
		HashMap resultmap = new HashMap();
		boolean result = true;

		if(request.getParameter("actionName")!=null)
		{
			if(request.getParameter("actionName").equals("upgradeRequest"))
			{
				String capacity = request.getParameter("capacity");
				String phone = request.getParameter("phone");
				String firstname = request.getParameter("firstname");
				String lastname = request.getParameter("lastname");
				String fax = request.getParameter("fax");
				String mobile = request.getParameter("mobile");
				String email = request.getParameter("email");
				String country  = request.getParameter("country");
				SelectQuery sq = new SelectQueryImpl(new Table("AaaContactInfo"));
				// The joins chain contact info to user, user to its postal-address link, and that
				// link to the postal address, so one query loads every row the upgrade form
				// touches.
				sq.addJoin(new Join(new Table("AaaContactInfo"), new Table("AaaUser"), new String[] {"CONTACTINFO_ID"}, new String[] {"USER_ID"}, 2));
				sq.addJoin(new Join(new Table("AaaUser"), new Table("AaaUserPostalAddr"), new String[] {"USER_ID"}, new String[] {"USER_ID"} , 2));
				sq.addJoin(new Join(new Table("AaaUserPostalAddr"), new Table("AaaPostalAddress"), new String[] {"POSTALADDR_ID"}, new String[] {"POSTALADDR_ID"}, 2));
				sq.addSelectColumn(new Column(null,"*")); 
				// Restricts the result to the rows whose contact-info ID and user ID both equal
				// the current user's ID.
				Criteria cr = new Criteria(new Column("AaaContactInfo", "CONTACTINFO_ID"),userID,0);
				cr = cr.and(new Criteria(new Column("AaaUser", "USER_ID"),userID,0));
				sq.setCriteria(cr);
		
				DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
				// Country, mobile, fax and first name are written only when supplied. Email and
				// last name are always set, so a missing parameter stores null in those columns.
				if(country != null)
				{
					Row cntryrw = dataObj.getFirstRow("AaaPostalAddress");
					cntryrw.set("COUNTRY", country);
					dataObj.updateRow(cntryrw);
				}
				Row contrw = dataObj.getFirstRow("AaaContactInfo");
				contrw.set("EMAILID", email);
				dataObj.updateRow(contrw);
				if(mobile != null)
				{
					contrw.set("MOBILE", mobile);
					dataObj.updateRow(contrw);
				}
				if(fax != null)
				{
					contrw.set("FAX", fax);
					dataObj.updateRow(contrw);
				}
				
				Row usrow = dataObj.getFirstRow("AaaUser");
				dataObj.updateRow(usrow);
				if(firstname!=null)
				{
					usrow.set("FIRST_NAME", firstname);
					dataObj.updateRow(usrow);
				}
				usrow.set("LAST_NAME", lastname);
				dataObj.updateRow(usrow);
				// All row changes are saved together in this single update, before any mail is
				// sent.
				PersistenceCacheUtil.getPersistenceLiteHandle().update(dataObj);
				try
				{
					MailReport send = new MailReport(CommonDBService.getSmtpServerName());
					String fromAddress = loginName;
					String toAddress[] = {"requests@mail.example"};
					String subject = "Requistion for extra storage space for attachments";
				    String body = "";
					body = body + "<html>";
					body = body + "<br>  <b> <u> Required Information: </u> </b> <br>" ;
					body = body + "<br> Extra space required: <b>" + capacity + " MB</b>" ;
					body = body + "<br>First Name: " + firstname ;
					body = body + "<br>Last Name: " + lastname ;
					body = body + "<br>Company: " + request.getParameter("company") ;
					body = body + "<br>Alternate Email: " + email ;
					body = body + "<br> <br>  "; 
					body = body + "<br> <b> <u> Addtional Information: </u> </b> <br>" ;
					body = body + "<br>Fax: " + fax ;
					body = body + "<br>Phone: " + phone ;
					body = body + "<br>Mobile: " + mobile ;
					body = body + "<br>Country: " + country ;
					body = body + "<br>" ;
					body = body + "</html>";
					// The HTML body goes out with two empty DataSource arrays, so the mail carries
					// no extra parts.
					send.send(toAddress,fromAddress,subject,new ByteArrayDataSource("Body",body,"text/html"),new DataSource[0],new DataSource[0]);
					target = "upgrade";
				    return mapping.findForward(target);
				}
				catch(Exception e)
				{
					logger.log(Level.WARNING, "Unable to send the upgrade request mail", e);
					e.printStackTrace();
					// The profile update has already been saved by this point, so a mail failure
					// does not undo it; the exception goes up to Struts.
					throw e;
				}
			}
		}
		// The id parameter is required here. If it is missing or not numeric, the Long constructor
		// throws before any file work starts.
		Long entityID = new Long(request.getParameter("id"));
		request.setAttribute("entid",entityID);
		request.setAttribute("id",entityID);
		// The map returned for the upload size holds "maxsize", which is passed to the page, and
		// "result". A false result means the upload does not fit, and the user's details are
		// forwarded to the "exceed" page.
		resultmap = CommonDBService.isStorageSpaceAvail(new Long(file.getFileSize()));
		request.setAttribute("dslimit",(Long)resultmap.get("maxsize"));
		result = ((Boolean)resultmap.get("result")).booleanValue();
		if(result == false)
		{
			Details details= SecurityUtil.getUser(userID);
			request.setAttribute("details", details);
			request.setAttribute("userID", userID);
			target = "exceed";
			return mapping.findForward(target);
		}
		OutputStream out = null;
		BufferedOutputStream bos = null ;
		try
		{

			// The directory is named after the user ID and resolved against the working directory.
			// It and the two files below are local scratch paths that the finally block deletes;
			// the upload itself goes to the FileStore.
			containerFile = new File(userID.toString());
			if(!containerFile.exists()){
				containerFile.mkdir();
			}
			
			
			f = new File(containerFile	,fileName);
			f.createNewFile();
			tempFile = new File("." + File.separator + fileName);
			

			stream=file.getInputStream();
			// The accepted size range is 1 to 2097152 bytes (2 × 1024 × 1024). A zero-byte file or
			// a larger one goes to the error branch without starting a transaction.
			if(file.getFileSize() > 0 && file.getFileSize() <= 2097152)
			{
				  // The three rows and the file write share this transaction. It is committed only
				  // after the bytes are flushed, so a write failure rolls back the rows as well.
				  PersistenceCacheUtil.getTransactionManager().begin();
				  DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
				  Row salesEntityRow = new Row("CrmSalesEntity");
				  salesEntityRow.set("SMCREATORID",userID);
				  salesEntityRow.set("SMOWNERID",userID);
				  salesEntityRow.set("MODIFIEDBY",userID);
				  salesEntityRow.set("SETYPE","Attachments");
				  Timestamp currentTime = new Timestamp(System.currentTimeMillis());
				  salesEntityRow.set("CREATEDTIME",currentTime);
				  salesEntityRow.set("MODIFIEDTIME",currentTime);
				  salesEntityRow.set("VIEWEDTIME",currentTime);
				  salesEntityRow.set("VERSION",new Long(1));
				  dataobject.addRow(salesEntityRow);
				  
				  Row newRow = new Row("CrmAttachments");
				  newRow.set("NAME",fileName);
				  // The attachment reuses the sales entity's SEID as its key, and the relation row
				  // copies that same value. All three rows therefore refer to one key, while the
				  // relation's SEID points at the parent entity from the request.
				  newRow.set("ATTACHMENTSID",salesEntityRow.get("SEID"));
				  newRow.set("ATTACHMENTSIZE",size);
				  dataobject.addRow(newRow);

				  Row sar = new Row("CrmSeAttachmentsRel");
				  sar.set("SEID",entityID);
				  sar.set("ATTACHMENTSID",newRow.get("ATTACHMENTSID"));
				  dataobject.addRow(sar);

				  DataObject dob = PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataobject);

				  Long eid = (Long) (dob.getFirstRow("CrmAttachments")).get("ATTACHMENTSID");
			      // Each user gets one FileStore named by their ID, created with the "UserSpace"
			      // configuration the first time it is needed.
			      String filestorename = userID.toString();
			      filestorename = filestorename.trim();
			  	  String conf = "UserSpace";

				  boolean fsexist = StoreManager.doesExist(filestorename);

				  if(!fsexist) {
					  StoreManager.addFileStore(filestorename, conf);
				  } 
				  filestorename = filestorename.trim();

				  FileStore fhandle = FileStore.getStore(filestorename);
				  // For example, entity 42 and the file "a.txt" are written to "/42/a.txt" inside
				  // the user's store.
				  out = fhandle.write("/"+entityID.toString()+"/"+fileName);
				  
				  bos = new BufferedOutputStream( out) ;
				  // Bytes are copied one at a time until read returns -1 at end of stream.
				  int i = stream.read();
				  while(i!=-1)
				  {
				   out.write((char)i);
				   i=stream.read();
				  }
				  bos.flush();
				  out.flush();

				  target = "success";
  				  PersistenceCacheUtil.getTransactionManager().commit();
			}
			else
			{
				// Zero-byte and oversize files get different message keys, and both forward to
				// "improperAttach".
				ActionErrors errors = new ActionErrors();
				if(file.getFileSize()== 0)
				{
					logger.log(Level.FINEST, "File has only 0 bytes. Try with proper file");
					errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("errors.zeroByteFile"));
				}
				else
				{
					logger.log(Level.FINEST, "File is greater than 2 MB. Try again");
					errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.excelFileSize.restriction"));
					new String("The file is greater than 1 MB,  and has not been written to stream. File Size: " +
						file.getFileSize() + " bytes. This is a" + " limitation of this particular web application, hard-coded" + 
						" in org.apache.struts.webapp.upload.UploadAction");
				}
				target = "improperAttach";
				saveErrors(request, errors);
			}
		}
		catch(Exception e)
		{
			// Any failure in the try block rolls back and returns "improperAttach" straight away,
			// after the finally block has run.
			PersistenceCacheUtil.getTransactionManager().rollback();
			logger.log(Level.WARNING, "Unable to STORE DATA AS BLOB!!!!!!!!!!!!");
			e.printStackTrace();
			target = "improperAttach";
			return mapping.findForward(target);
		}
		finally
		{
			// Runs on the success, error and exception paths alike. It closes the streams,
			// releases the upload through destroy, and removes the scratch files.
			if(dis!=null)
				dis.close();
			if(stream!=null)
				stream.close();
			if(bos!=null)
				bos.close();
			if(out!=null)
				out.close();
			file.destroy();
			f.delete();

			// f is deleted first because File.delete removes a directory only when it is empty.
			containerFile.delete();
			tempFile.delete();

		}
		String returnAnchor = request.getParameter("returnAnchor");
		 ActionForward frwrd = mapping.findForward(target);
		 mapping.getPath();
		 boolean redirect = frwrd.getRedirect();
		 // A redirect forward gets the entity, module and anchor appended. For example, the path
		 // "/View.do" with id 42, module "Leads" and anchor "att" becomes
		 // "/View.do?id=42&module=Leads#att".
		 if(redirect)
		 {
			mapping.findForward(target).getPath(); 
			return new ActionForward(mapping.findForward(target).getPath()+"?id="+entityID+"&module="+module+"#"+returnAnchor,true);
		 }
		 else
			return mapping.findForward(target);
	}
}
