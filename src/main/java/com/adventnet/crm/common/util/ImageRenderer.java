/*
 * Streams a file from a FileStore to the client as an attachment, with the store chosen by the
 * orgId parameter and the file by fileName. Names containing a .. segment get a 404 before the
 * store is opened. The body is copied in 4096-byte chunks. An error becomes a 500 if nothing has
 * been sent yet.
 */
package com.adventnet.crm.common.util;

import com.adventnet.fs.FileStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageRenderer extends HttpServlet
{
	Logger logger = Logger.getLogger ( ImageRenderer.class.getName ());

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ServletOutputStream out = null;
		InputStream in = null;
		try
		{
			String fileName = request.getParameter("fileName");
			String filestorename = request.getParameter("orgId");
			// Segments are split on forward and back slashes and trimmed, so both a/../b and a/
			// ../b are refused; a null parameter passes this check.
			if(hasParentSegment(fileName) || hasParentSegment(filestorename))
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			FileStore fhandle = FileStore.getStore(filestorename);

			response.setHeader("Content-Disposition", "attachment;filename=\""+fileName+"\"");

			in = fhandle.read("/" + fileName);
			out = response.getOutputStream();

			byte[] array = new byte[4096];

			while(true)
			{
			  int bytesRead = in.read(array);
			  // End of stream ends the request, and the finally block still closes the input.
			  if(bytesRead==-1)
			  {
				return;
			  }
			  out.write(array, 0, bytesRead);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Once the response is committed its status can no longer change, so the failure is
			// rethrown as a ServletException instead.
			if(!response.isCommitted())
			{
				response.reset();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			else
			{
				throw new ServletException(e);
			}
		}
		finally
		{
		  if(in!=null)
		  {
			in.close();
		  }			 
		}
	}

	private static boolean hasParentSegment(String path)
	{
		if(path == null)
		{
			return false;
		}
		String[] segments = path.split("[/\\\\]");
		for(int i = 0; i < segments.length; i++)
		{
			if(segments[i].trim().equals(".."))
			{
				return true;
			}
		}
		return false;
	}
}
