/*
 * Renames the logged-in user after checking both the view-admin-config role and the
 * change-username role. It splits the userName parameter on whitespace and writes one or two words
 * into the FIRST_NAME and LAST_NAME columns of that user's AaaUser row. It returns null, so Struts
 * forwards nowhere, except when a role is missing: then it records an error and forwards to
 * SecurityError. Other errors are rethrown as ServletException.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeUserName extends Action
{
    /**
     *  The logger
     */
    static Logger logger = Logger.getLogger(ChangeUserName.class.getName());
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException
    {
        String reqdRole = "Crm_Implied_Change_UserName";
        try
        {
           String userName = request.getParameter("userName");
           // Both roles are required; lacking either one throws AuthorizationException before any
           // update.
           if(!request.isUserInRole("Crm_Implied_ViewAdminConfig") || !request.isUserInRole(reqdRole))
           {
               throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
           }
           // The row to change comes from the current credential, never from a request parameter,
           // so users can only rename themselves.
           Long userID = AuthUtil.getUserCredential().getUserId();
           // StringTokenizer splits on its default whitespace delimiters; a missing userName makes
           // it throw NullPointerException, which ends as a ServletException.
           StringTokenizer names = new StringTokenizer(userName);
           String firstName = null;
           String lastName = null;
           // a single word is taken as the last name; more than two words are not accepted
           if(names.countTokens()==1)
           {
              // A single word such as "Smith" becomes the last name and leaves firstName null, so
              // FIRST_NAME is written as null.
              lastName = names.nextToken();
           }
           else if(names.countTokens()==2)
           {
               // "Ann Smith" gives first name "Ann" and last name "Smith".
               firstName = names.nextToken();
               lastName = names.nextToken();
           }
           else
           {
               // An empty value or one with three or more words returns without updating anything.
               return null;
           }
           UpdateQuery uq= new UpdateQueryImpl("AaaUser");
           uq.setUpdateColumn("FIRST_NAME",firstName);
           uq.setUpdateColumn("LAST_NAME",lastName);
           uq.setCriteria(new Criteria(new Column("AaaUser","USER_ID"),userID,0));
           // The update is issued through the handle from getNonCachePersistenceHandle rather than
           // through a cached handle.
           PersistenceCacheUtil.getNonCachePersistenceHandle().update(uq);
           request.setAttribute("title_key", "crm.title.create.entity");
       }


       catch(AuthorizationException e)
       {
           recordErrors(request, "crm.security.error");
           request.setAttribute("title_key", "crm.title.create.entity.security.error");
           request.setAttribute("title_param_key", "crm.title.create.entity");
           return mapping.findForward("SecurityError");
       }
       catch(Exception e)
       {
            e.printStackTrace();
           throw new ServletException(e);
       }


         // A null forward tells Struts that the response is already handled, so no page is
         // rendered by this action.
         return null;
    }
    private void recordErrors(HttpServletRequest request, String key)
    {
           ActionErrors errors = new  ActionErrors();

           errors.add(ActionErrors.GLOBAL_ERROR ,
           new ActionError(key));

           saveErrors(request, errors);
    }
}
