/*
 * Streams a stored attachment back to the caller as a file download, with GET handled the same as
 * POST. The caller's login gives a user id, the request parameters choose the file store and the
 * file path, isUnsafePathPart checks the path parts, and the bytes are copied to the response in
 * 4096-byte blocks. A failure inside the try marks the request with an error title attribute.
 */
package com.adventnet.crm.common.util;

import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.fs.FileStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewAttachmentServlet extends HttpServlet
{
   Logger logger = Logger.getLogger(ForgotPasswordServlet.class.getName());

   public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      doPost(req, res);
   }

   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      String result = "ViewAttachment";
      Principal pr = request.getUserPrincipal();
      // The request must be authenticated, because the principal's name is read directly.
      String loginName = pr.getName();
      Long userId = PersistenceCacheUtil.getUserId(loginName);
      request.getParameter("module");
      String parentId =  request.getParameter("parentId");
      String creatorId =  request.getParameter("creatorId");
      // The parsed value is discarded, but id must be present and numeric, or the parse throws
      // before the try and leaves doPost.
      new Long(request.getParameter("id").trim());
      String attachName = request.getParameter("name");
	  InputStream in = null;
      ServletOutputStream sout = null;
      try
      {
         // a user limited to his own records reads only his own store, the others the creator's
         String filestorename = !SecurityUtil.isAdminLogin() && SecurityUtil.isDataLevelSecurityEnabled() ? userId.toString() : creatorId;
         // A missing creatorId makes this throw, and the catch below handles it.
         filestorename = filestorename.trim();
         FileStore fhandle = FileStore.getStore(filestorename);
		 // path parts must stay inside the parent's folder and out of the header's line structure
		 if(isUnsafePathPart(parentId) || isUnsafePathPart(attachName))
		 {
			throw new Exception("Invalid attachment path");
		 }
		 response.setHeader("Content-Disposition", "attachment;filename=\"" + attachName + "\"");
		 in = fhandle.read("/"+parentId+"/"+attachName);
         sout = response.getOutputStream();
		 byte[] array = new byte[4096];
		 while(true)
		 {
			int bytesRead = in.read(array);
			// A read can return fewer bytes than the buffer holds before end of stream, so only
			// bytesRead bytes are written.
			if(bytesRead==-1)
				break;
			sout.write(array,0,bytesRead);
		 }
      }
      catch(Exception e)
      {
         result = "Problem";
         request.setAttribute("title_key","crm.title.view.attachment.error");
         e.printStackTrace();
      }
	  finally
	  {
		  // in is still null if the failure came before the read.
		  if(in!=null)
			  in.close();
	  }
   }

   /**
    * A null part counts as safe, "a/b" and " .. " are unsafe, and "..x" passes.
    */
   private static boolean isUnsafePathPart(String value)
   {
      return value != null && (value.indexOf('/') >= 0 || value.indexOf('\\') >= 0
            || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.trim().equals(".."));
   }
}
