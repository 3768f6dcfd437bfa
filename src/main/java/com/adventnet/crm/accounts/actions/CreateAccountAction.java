/*
 * Saves a sales entity of the requested module from a submitted CreateEntityForm, updating an
 * existing record when ActionType is "Edit" and inserting one otherwise. execute publishes the
 * logo path and the server name and port as system properties. It then rewrites the form map so
 * that a parent account name becomes an account id, checks a module-specific role, and hands the
 * map to SalesPowerUtil. Finally it picks a forward ("success", "search", "SecurityError" or
 * "failure") and, for non-redirect forwards, builds a redirect URL carrying either lookup
 * parameters or the saved id, type and module.
 */
package com.adventnet.crm.accounts.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.accounts.util.AccountDBService;
import com.adventnet.crm.common.actions.CreateEntityForm;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SalesPowerUtil;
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

public class CreateAccountAction extends Action{
    
    /**
     * Written to only by the generic exception handler, at WARNING level with the stack trace.
     */
    static Logger logger = Logger.getLogger(CreateAccountAction.class.getName());
    
    public static final String LOGO_FILE = "images/loginlogo.gif";
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,
                                 HttpServletResponse response)
        throws IOException,ServletException{
        
        String target = "";
        Long accountID = null;
        // The real path is resolved through the servlet context and stored in JVM-wide system
        // properties, so every request overwrites the same values.
        String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
        System.setProperty("logo.file",logofile);
        System.setProperty("serverName",String.valueOf(request.getServerName()));
        System.setProperty("serverPort",String.valueOf(request.getServerPort()));
        
        String	type = null;
        
        LinkedHashMap[] modulemap =null;
        String searchModule = request.getParameter("searchModule");
        String fldName = request.getParameter("fldName");
        String fldId = request.getParameter("fldId");
        String fldLabel = request.getParameter("fldLabel");
        Principal pr =  request.getUserPrincipal();
        // Needs an authenticated request; this runs before the try block, so the error forwards
        // below do not cover it.
        String loginName = pr.getName();
        String username = PersistenceCacheUtil.getUserName(loginName);
        
        String prodId=request.getParameter("productId");
        String module = request.getParameter("module");
        request.setAttribute("module",module);
        String actiontype = request.getParameter("ActionType");
        try{
            Long userId = PersistenceCacheUtil.getUserId(loginName);
            modulemap = CommonDBService.getModuleHashMap();
            //Convert the Form object to HashMap
            CreateEntityForm createaccount = (CreateEntityForm) form;
            HashMap accountMap = createaccount.getHashMap();
            // The keys are copied into an array first so entries can be removed and added inside
            // the loop without iterating the live key set.
            String[] keys = (String[])accountMap.keySet().toArray(new String[0]);
            for(int i=0;i<keys.length;i++)
                {
                    // Only the first "actName:" key is handled, because of the break below. Its
                    // value is removed and then re-added under the same key only when a parent
                    // account resolves to an id, or as null when editing with no parent given.
                    if(keys[i].startsWith("actName:"))
                    {
                        Object val = accountMap.get(keys[i]);
                        accountMap.remove(keys[i]);
                        String parentAccName = (String)accountMap.get("Parent Account");
                        if(parentAccName!=null && !parentAccName.equals(""))
                        {
                            Object accId = CommonDBService.validateAccount(userId,parentAccName,true,val,request);
                            if(accId!=null)
                                accountMap.put(keys[i],accId.toString());
                        }
                        else
                        {
                        	// During Edit if no parent Account is selected accountMap should contain that 
                        	// parent account with null value
                        	if(actiontype!=null && actiontype.equals("Edit"))
                        	   accountMap.put(keys[i],null);
                        }
                        // Dropped whether or not a parent was supplied, so the map passed to
                        // SalesPowerUtil never carries this entry.
                        accountMap.remove("Parent Account");
                        break;
                    }

                }

            DataObject accColumObject = CommonDBService.getColumnObject(module);
            
            if(actiontype!=null && actiontype.equals("Edit"))
                {
                    //Verify Security Settings for Edit
                    String reqdRole = "Crm_Implied_Edit_" + module;
                    // The role name is built from the module, e.g. module "Accounts" requires
                    // "Crm_Implied_Edit_Accounts". On failure the AuthorizationException leads to
                    // the "SecurityError" forward.
                    if(!request.isUserInRole(reqdRole)) {
                        throw new AuthorizationException("Insufficient Privileges to perform this operation.");
                    }//End of verify the security
                    
                    // The form must carry "id" as a numeric string. A missing or non-numeric value
                    // throws, which the generic handler turns into the "failure" forward.
                    accountID = new Long((String)accountMap.get("id"));
                    // Get the DataObject for the Entity to be Editted.
                    DataObject accInfo = AccountDBService.getAccountObject(accountID);
                    SalesPowerUtil.updateSalesEntity(accountMap,accColumObject,loginName,module,accInfo,accountID);

                    type = "modify";
                }
            else
                {
                    //Verify Security Settings for Create
                    String reqdRole = "Crm_Implied_Create_" + module;
                    if(!request.isUserInRole(reqdRole)) {
                        throw new AuthorizationException("Insufficient Privileges to perform this operation.");
                    }//End of verify the security
                    // The id returned by the insert is what the redirect URL later reports.
                    accountID  = SalesPowerUtil.insertSalesEntity(accountMap,accColumObject,loginName,module);
                    type = "insert";
                }
            request.setAttribute("id",accountID);

            request.setAttribute("title_key","crm.title.create.entity");
            // Index 1 of the module map array supplies the title parameter for the module name.
            request.setAttribute("title_param_key",modulemap[1].get(module));
            target = "success";
            // The literal string "null" counts as absent, as does an empty value.
            if(searchModule != null && !searchModule.equals("") && !searchModule.equals("null")) {
                target = "search";
            }
        }
        catch(AuthorizationException e) {
            recordErrors(request,"crm.security.error");
            target = "SecurityError";
            request.setAttribute("title_key","crm.title.create.entity.security.error");
            request.setAttribute("title_param_key",modulemap[1].get(module));
            return mapping.findForward(target);
        }
        catch(Exception e){
            logger.log(Level.WARNING,  e.toString(),(Throwable) e);
            target = "failure";
            request.setAttribute("title_key","crm.title.create.entity.error");
            request.setAttribute("title_param_key",modulemap[1].get(module));
            return mapping.findForward(target);
        }
        ActionForward frwrd = mapping.findForward(target);
        // A forward configured as a redirect is returned unchanged, without any appended
        // parameters.
        boolean redirect = frwrd.getRedirect();
        if(redirect) {
            return frwrd;
        }
        String append = mapping.findForward(target).getPath();
        if((searchModule != null) && !searchModule.equals("null")&& !searchModule.equals("")) {
            // For lookups the field identifiers are echoed back with an empty fldValue. Any of
            // them that is absent is appended as the text "null".
            append += "?searchmodule="+searchModule+"&fldName="+fldName+"&fldId="+fldId+"&fldLabel="+fldLabel+
                "&fldValue="+"&user="+username+"&productId="+prodId;
        }
        else {
            // Paths containing "quickcreate" get nothing appended. Otherwise the parameters start
            // with "&", so the configured path is expected to hold a query string already, e.g.
            // "...&id=42&type=insert&module=Accounts".
            if(append.indexOf("quickcreate") < 0)
                {
                    append +="&id="+accountID+
                        "&type="+type+"&module="+module;
                }
        }
        // The URL is always returned as a redirect, so the request attributes set above do not
        // reach the next page.
        return new ActionForward(append,true);        
    } //execute 
    /**
     * Wraps the message key in a single global ActionError and stores it on the request for the
     * error page to display.
     */
    private void recordErrors(HttpServletRequest request,String key) {
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
        saveErrors(request,errors);
    }    
} //CreateAccountAction
