/*
 * Handles a forgotten-password request by checking a user name, secret question and answer, then
 * forwarding to /jsp/forgotpass.jsp with the outcome in request attributes. GET is routed to
 * doPost, so both methods behave the same.
 */
package com.adventnet.crm.common.util;

import com.adventnet.crm.security.util.SecurityUtil;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForgotPasswordServlet extends HttpServlet
{

  Logger logger = Logger.getLogger ( ForgotPasswordServlet.class.getName ());

  public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException,IOException
  {
    doPost ( req, res );
  }

  public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    String user_name        = request.getParameter("j_username");
    String secret_question  = request.getParameter("j_question");
    String secret_answer    = request.getParameter("j_answer");

    RequestDispatcher rd = null;

    try
    {
      // isValidHint gives a user id when the hint matches, or null, which sets ERROR to
      // "Authentication Failed". With an id, the PROPERTY entry from forgotPassword supplies the
      // PASSWORD and NAME attributes.
      Long user_id = SecurityUtil.isValidHint(user_name, secret_question, secret_answer);
      if (user_id != null)
      {
        Hashtable userDetails = SecurityUtil.forgotPassword(user_id);
        Properties prop = (Properties)userDetails.get("PROPERTY");
        request.setAttribute("user_id", user_id);
        request.setAttribute("PASSWORD", prop.get("\\$PASSWORD"));
        request.setAttribute("NAME", prop.get("\\$NAME"));
      }
      else
      {
        request.setAttribute("ERROR", "Authentication Failed");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any exception, including a missing PROPERTY entry, sets ERROR to "Internal Error" instead.
      request.setAttribute("ERROR", "Internal Error");
    }
    finally
    {
      // Forwarding inside finally means the page renders after success, a failed check or an
      // exception alike.
      rd = getServletContext().getRequestDispatcher("/jsp/forgotpass.jsp");
      if (rd != null)
      {
        rd.forward(request, response);
      }
    }
  }
}
