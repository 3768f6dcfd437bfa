package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Principal;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Stores an uploaded document with its information in the CrmDocuments table.
 */

public class StoreNewDocumentAction extends Action
{
	/**
	 * Stores an uploaded file as a new CrmDocuments row, with the file contents read from the
	 * upload stream.
	 */
	public static Logger logger =
		Logger.getLogger("com.adventnet.crm.common.action.StoreNewDocumentAction.class");

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it).
	 * Return an ActionForward instance describing where and how control
	 * should be forwarded, or null if the response has already been completed.
	 *
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The ActionForm bean (if any) for this request
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String target = "success";
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		FormFile file = null;
		FileAttachForm theForm = (FileAttachForm) form;

		if (theForm != null)
		{
			file = theForm.getTheFile();
		}
		else
		{
			// Without a FileAttachForm there is no uploaded file, so the action stops before
			// touching the file system.
			target = "failure";
			return mapping.findForward(target);
		}

		// get the file information
		String docName = request.getParameter("docName");
		String folderName = request.getParameter("pid");
		
		// A missing pid parameter puts the document in "Personal Data".
		if (folderName == null) {
			folderName = "Personal Data";
		}
		
		String docType = file.getFileName();
		String size = file.getFileSize()+" bytes";
		String description = request.getParameter("desc");
		Long userID = PersistenceCacheUtil.getUserId(loginName);
		
		FileOutputStream baos = null;
		InputStream stream = null;
		DataInputStream dis = null;
		File f = null;
		File containerFile = null;
		File tempFile = null;
		
		try
		{
			// baseName removes any client path, so the local file name below stays inside the
			// user directory.
			String fileName = baseName(file.getFileName());
			tempFile = File.createTempFile("upload", null);
			baos = new FileOutputStream (tempFile);
			// The per-user directory is named after the numeric user id and is removed again in
			// the finally block.
			containerFile = new File(userID.toString());
			if(!containerFile.exists()) {
				containerFile.mkdir ();
			}
			f = new File (containerFile, fileName);
			if(!f.createNewFile ()) f = null;
			stream = file.getInputStream();
            int bufferSize = 4096000;
            // Only uploads under 4096000 bytes are stored; larger files go to "failure" with no
            // row added.
            if ((file.getFileSize() < bufferSize)) 
            {
                byte buffer[] = new byte[stream.available ()];
                dis = new DataInputStream (stream);
				
				DataObject dataobject =  PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
                Row newRow = new Row("CrmDocuments");
                newRow.set("DOCUMENTNAME",docName);
                newRow.set("FOLDERNAME",folderName);
                newRow.set("SIZE",size);
                // The row holds the open stream, so the add must finish before the finally block
                // closes it.
                newRow.set("CONTENTS",dis);
                newRow.set("DESCRIPTION",description);
                dataobject.addRow(newRow);
                PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataobject);
               target = "success";
            
            } 
            else 
            {
                new String("The file is greater than 4MB,  and has not been written to stream. File Size: "+file.getFileSize() +
                " bytes. This is a limitation of this particular web application, hard-coded in org.apache.struts.webapp.upload.UploadAction");
                target = "failure";
                return mapping.findForward(target);
            } //end else
        } //end try
        catch(Exception e) 
        {
            e.printStackTrace();
            target = "failure";
            return mapping.findForward(target);

        } 
        finally 
        {
			if (dis != null) 
			{
				dis.close();
			}
			if (stream != null) 
			{
				stream.close();
			}

			if (baos != null) 
			{
				baos.close();
			}

			// Temporary upload data and the local files are always removed, whether or not the
			// document was stored.
			file.destroy();
			if (f != null)
			{
				f.delete();
			}
			if (containerFile != null)
			{
				containerFile.delete();
			}
			if (tempFile != null)
			{
				tempFile.delete();
			}
		}
		
	return mapping.findForward(target);
}

	/**
	 * Returns the last segment after '/' or '\\', for example "a/b\\c.txt" gives "c.txt"; an empty
	 * name, "." or ".." throws.
	 */
	private static String baseName(String name)
	{
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.length() == 0 || base.equals(".") || base.equals(".."))
		{
			throw new IllegalArgumentException("Invalid file name: " + name);
		}
		return base;
	}

}
