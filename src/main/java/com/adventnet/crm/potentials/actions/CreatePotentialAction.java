/*
 * Handles a form submission that creates or edits a sales potential. It rewrites the form's map
 * first: an "actName:" entry becomes an account id under "Account Name", and a "campName:" entry
 * becomes a numeric "Campaign Source". A role check specific to the module follows, then an insert
 * or update through SalesPowerUtil. Authorization failures go to the "SecurityError" forward and
 * other exceptions to "failure". On success, a forward that is not a redirect is turned into a
 * redirect whose query string carries the new or edited id or the search-popup fields.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.actions.CreateEntityForm;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SalesPowerUtil;
import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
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

public class CreatePotentialAction extends Action
{
  /**
   * Used only to log unexpected exceptions at WARNING level.
   */
  static Logger logger = Logger.getLogger(CreatePotentialAction.class.getName());

  /**
   * Path relative to the web app, resolved to a filesystem path on every request.
   */
  public static final String LOGO_FILE = "images/loginlogo.gif";

  public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
  {
      // Name of the forward to use; it switches to "search" when a searchModule parameter is
      // present.
      String result     = "Added"; 
      Long potentialID  = null;
      LinkedHashMap[] modulemap = null;

      String  logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
              // System properties are JVM-wide, so each request overwrites the values set by
              // earlier ones.
              System.setProperty("logo.file",logofile);
              System.setProperty("serverName",String.valueOf(request.getServerName()));
              System.setProperty("serverPort",String.valueOf(request.getServerPort()));

    String type = null;
    String module = request.getParameter("module");
    String searchModule = request.getParameter("searchModule");
    String fldName = request.getParameter("fldName");
    String fldId = request.getParameter("fldId");
    String fldLabel = request.getParameter("fldLabel");
    String prodId = request.getParameter("productId");
    Principal pr = request.getUserPrincipal();
    String  loginName = pr.getName();
    String userName = PersistenceCacheUtil.getUserName(loginName);
    request.setAttribute("module",module);

      try
      {
          modulemap = CommonDBService.getModuleHashMap();

        Long userId  = PersistenceCacheUtil.getUserId(loginName);
        String actiontype = request.getParameter("ActionType");
          CreateEntityForm createpot=(CreateEntityForm)form;
          HashMap potMap = createpot.getHashMap();

              // The keys are copied into an array first, so removing entries from potMap inside
              // the loops below cannot disturb the iteration.
              String[] keys = (String[]) potMap.keySet().toArray(new String[0]);

              int accIndex = 0;
              while(accIndex < keys.length)
              {
                // Only the first "actName:" key is handled; its value and the current "Account
                // Name" are resolved to an account id, whose string form replaces "Account Name".
                if(keys[accIndex].startsWith("actName:"))
                {
                  Object val = potMap.get(keys[accIndex]);
                  potMap.remove(keys[accIndex]);
                  String parentAccName = (String)potMap.get("Account Name");
                  Object accId = CommonDBService.validateAccount(userId,parentAccName,true,val,request); 
                  potMap.put("Account Name",accId.toString());
                  break;
                }  
                accIndex++;
              }

              int campIndex = 0;
              while(campIndex < keys.length)
              {
                if(keys[campIndex].startsWith("campName:"))
                {
                Object val = potMap.get(keys[campIndex]);
                potMap.remove(keys[campIndex]);
                // A non-blank value is parsed as a Long, e.g. "42" stores 42L; a non-numeric value
                // throws NumberFormatException and ends in the "failure" forward.
                if(val != null && !val.equals(""))
                {
                 potMap.put("Campaign Source",Long.valueOf((String)val));
                }
                else
                {
                  // A blank or null campaign clears any "Campaign Source" already in the map.
                  potMap.remove("Campaign Source");
                }
                break;
                }
                campIndex++;
              }

	  // Column metadata for the module, shared by both the update and insert paths.
	  DataObject potColumObject = CommonDBService.getColumnObject(module);
        if (actiontype != null && actiontype.equals("Edit"))   
        {
           // The role name is built from the module, e.g. module "Potentials" needs
           // "Crm_Implied_Edit_Potentials".
           String reqdRole = "Crm_Implied_Edit_" + module;
           if (!(request.isUserInRole(reqdRole))){
          throw new com.adventnet.authorization.AuthorizationException("Insufficient Privileges to perform this operation.");
           }
          // The edit path requires the form map to hold a numeric string under "id"; it loads the
          // existing record to pass to the update.
          potentialID = new Long((String)potMap.get("id")) ;
          DataObject potentialInfo = PotentialDBService.getPotentialObject(potentialID);

	  SalesPowerUtil.updateSalesEntity(potMap,potColumObject,loginName,module,potentialInfo,potentialID);
          
          type = "modify";
        }      
        else
        {
           String reqdRole = "Crm_Implied_Create_" + module;
           if (!(request.isUserInRole(reqdRole))){
          throw new com.adventnet.authorization.AuthorizationException("Insufficient Privileges to perform this operation.");
           }
          // The insert returns the new record's id, which is later exposed as a request attribute
          // and in the redirect URL.
          potentialID = SalesPowerUtil.insertSalesEntity(potMap,potColumObject,loginName,module);
          type = "insert";
        }

        // The literal text "null" is treated the same as an absent parameter.
        if(searchModule != null && !searchModule.equals("") && !searchModule.equals("null"))
        {
          result = "search";
        }
         
         request.setAttribute("id",potentialID);
         request.setAttribute("title_key","crm.title.create.entity");
         // modulemap[1] maps the module to the value used as the title parameter.
         request.setAttribute("title_param_key",modulemap[1].get(module));

    }
      catch(com.adventnet.authorization.AuthorizationException authorizationException)
      {
           recordErrors(request,"crm.security.error");
           result = "SecurityError";
           request.setAttribute("title_key","crm.title.create.entity.security.error");
           request.setAttribute("title_param_key",modulemap[1].get(module));

           return mapping.findForward(result);
      }
      catch(Exception e)
      {
            // The exception is logged with its stack trace before the "failure" forward is
            // returned.
            logger.log(Level.WARNING,e.toString(),e);
          result = "failure";
          request.setAttribute("title_key","crm.title.create.entity.error");
          request.setAttribute("title_param_key",modulemap[1].get(module));

         return mapping.findForward(result);
      }
      ActionForward frwrd = mapping.findForward(result); 
      boolean redirect = frwrd.getRedirect();
      // Only forwards not already configured as redirects are rewritten into a redirect with extra
      // parameters.
      if(redirect != true)
      {
        String append = mapping.findForward(result).getPath()  ;
        if(searchModule == null || searchModule.equals("null") || searchModule.equals("")) 
        {
          // Quick-create paths get no extra parameters; otherwise, e.g. path "/p.do?x=1" becomes
          // "/p.do?x=1&id=5&type=insert&module=Potentials".
          if(append.indexOf("quickcreate") < 0)
          {
            append = append + "&id=" + potentialID + "&type=" + type + "&module=" + module;
          }
        }
      else
      {
	// In the search case the lookup field names, user name and product id are appended, with
	// fldValue left empty.
	append = append + "?searchmodule=" + searchModule+ "&fldName=" + fldName+"&fldId=" + fldId+"&fldLabel=" + fldLabel +"&fldValue="+ "&user=" + userName + "&productId="+prodId;
      }
      // The second argument true makes the rebuilt path a client redirect.
      return new ActionForward(append,true);
      }
      else
      {
		   // A configured redirect forward is returned unchanged, without the id or type
		   // parameters.
		   return frwrd;
      }
  }

    /**
     * Stores one global error under the given message key so the error page can display it.
     */
    private void recordErrors(HttpServletRequest request, String key)
    {
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        saveErrors(request, errors);
    }
}
