/*
 * Streams a stored attachment back to the browser as a download. The file is read from a FileStore
 * named after the user's ID, at the path /parentId/name, and copied to the servlet output stream.
 * isPathSegment vets both request values before any read. Any exception switches the forward to
 * Problem with an error title, and the finally block closes whichever streams were opened.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.fs.FileStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewAttachment extends Action {

	public static Logger logger = Logger.getLogger("ViewAttachment.class");

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		String result = "ViewAttachment";
		Principal pr = request.getUserPrincipal();
		String loginName = pr.getName();
		Long userID = PersistenceCacheUtil.getUserId(loginName);
		String module = request.getParameter("module");
		String parentId = request.getParameter("parentId");
		// Parsed before the try block, so a missing or non-numeric id escapes execute instead of
		// giving the Problem forward.
		Long id = new Long(request.getParameter("id").trim());
		String attachName = request.getParameter("name");
		InputStream in = null;
		ServletOutputStream out = null;
		byte[] array = null;
		try {
			String filestorename = userID.toString();
			filestorename = filestorename.trim();
			FileStore fhandle = FileStore.getStore(filestorename);
			// Checked before the header is set, so a rejected name leaves the response headers
			// untouched and lands in the catch.
			if (!isPathSegment(parentId) || !isPathSegment(attachName)) {
				throw new IOException("Invalid attachment path");
			}
			response.setHeader("Content-Disposition", "attachment;filename=\""
					+ attachName + "\"");
			in = fhandle.read("/" + parentId + "/" + attachName);
			out = response.getOutputStream();
			// Copies in 4096-byte chunks, writing only the count each read returns, until read
			// gives -1.
			array = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(array)) != -1) {
				out.write(array, 0, bytesRead);
			}
		} catch (Exception e) {
		   	result = "Problem";
            request.setAttribute("title_key","crm.title.view.attachment.error");
			e.printStackTrace();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
		}
		return mapping.findForward(result);
	}

	/**
	 * True only for a non-null name that has no slash, backslash or NUL and is not . or ..; for
	 * example report.pdf passes, while ../a and .. fail.
	 */
	private static boolean isPathSegment(String name) {
		return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0 && !name.equals(".") && !name.equals("..");
	}

}
