/*
 * Handles a Struts form post that creates or edits a CRM record for the module named in the
 * request. The form's field map is rewritten first: account and vendor names become ids, and
 * UITYPE 301 fields become Booleans. Then the caller's module role is checked and the record is
 * saved through SalesPowerUtil. A forward name is chosen from request flags. Errors go to the
 * "SecurityError" or "failure" forwards. On success, a non-redirecting forward's path gets query
 * parameters added and is returned as a redirect.
 */
package com.adventnet.crm.contacts.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.actions.CreateEntityForm;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SalesPowerUtil;
import com.adventnet.crm.contacts.util.ContactDBService;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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

public class CreateContactAction extends Action
{
    static Logger logger = Logger.getLogger(CreateContactAction.class.getName());
    public static final String LOGO_FILE = "images/loginlogo.gif";

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        Long contactID = null;
        String target = "";
        // These are JVM-wide system properties, set again on every request. Whichever request ran
        // last decides the logo path, server name and port that other code reads.
        String logofile=request.getSession().getServletContext().getRealPath(LOGO_FILE);
        System.setProperty("logo.file", logofile);
        System.setProperty("serverName", String.valueOf(request.getServerName()));
        System.setProperty("serverPort", String.valueOf(request.getServerPort()));
        String type = null;
        LinkedHashMap[] modulemap= null;
        String searchModule = request.getParameter("searchModule");
        String fldName=request.getParameter("fldName");
        String fldId=request.getParameter("fldId");
        String fldLabel=request.getParameter("fldLabel");
        String prodId= request.getParameter("productId");
        
        Principal pr = request.getUserPrincipal();
        // The login name from the authenticated principal keys both cache lookups: the display
        // name used in the search URL, and the user id passed to the account and vendor checks.
        String loginName = pr.getName();
        String username = PersistenceCacheUtil.getUserName(loginName);
        String module = request.getParameter("module");
        request.setAttribute("module", module);
        String actiontype = request.getParameter( "ActionType" );
        try
        {
            modulemap= CommonDBService.getModuleHashMap();
            Long userId= PersistenceCacheUtil.getUserId(loginName);
            CreateEntityForm createcontact = (CreateEntityForm) form;
            HashMap contactMap = createcontact.getHashMap();
            // The keys are copied into an array first because the loop removes entries from
            // contactMap. Removing while iterating the live key set would throw
            // ConcurrentModificationException.
            String keys[] = (String[]) contactMap.keySet().toArray(new String[0]);
            for(int i = 0 ; i < keys.length; i++)
            {
                // A key starting with "actName:" is a marker whose value goes to validateAccount.
                // It is removed so it is not saved as a field. "Account Name" is then replaced:
                // null if empty, otherwise the returned id as a string (e.g. "Acme" becomes the id
                // validateAccount returns for it).
                if(keys[i].startsWith("actName:"))
                {
                    Object val = contactMap.get(keys[i]);
                    contactMap.remove(keys[i]);    //removing the ACTXXX col name entry from the map
                    if( (contactMap.get("Account Name") == null) ||(contactMap.get("Account Name").equals("")))
                        contactMap.put("Account Name",null);
                    else
                    { 
                        String parentAccName = (String) contactMap.get("Account Name");
                        Object accId = CommonDBService.validateAccount( userId,parentAccName, true,val,request );
                        contactMap.put("Account Name",accId.toString());
                    }
                }
                else if(keys[i].startsWith("vendorName:"))
                {
                    Object val = contactMap.get(keys[i]);
                    contactMap.remove(keys[i]);    //removing the VENDXXX col name entry from the map
                    if( (contactMap.get("Vendor Name") == null) ||(contactMap.get("Vendor Name").equals("")))
                        contactMap.put("Vendor Name",null);
                    else
                    { 
                        String vendorName = (String) contactMap.get("Vendor Name");
                        Object vendorId = CommonDBService.validateVendor( userId,vendorName, true,val,request );
                        contactMap.put("Vendor Name",vendorId.toString());
                    }
                }
            }
            
             /* Default the field value if the field type is UITYPE = 301.*/
            DataObject contactColumObject = CommonDBService.getColumnObject(module);
            // The field definitions for the module drive the UITYPE 301 conversion, and the same
            // DataObject is passed on to the insert or update call.
            Iterator fieldRows =contactColumObject.getRows("CrmField");
            while(fieldRows.hasNext()){
                Row fieldRow = (Row) fieldRows.next();
                int uiType = ((Integer) fieldRow.get("UITYPE")).intValue();
                if(uiType ==301){
                    String fieldLabel = (String) fieldRow.get("FIELDLABEL");
                    String activeValue = (String)contactMap.get(fieldLabel);
                    String isQuickCreate = request.getParameter("isQuickCreate"); 
                    // Only the exact value "on" maps to true. A missing value also becomes false,
                    // since browsers do not submit unchecked checkboxes.
                    if(activeValue != null && activeValue.equals("on")){
                        contactMap.put(fieldLabel,new Boolean(true));
                    }else{
                        contactMap.put(fieldLabel,new Boolean(false));
                    }
                }
            }
            
           
            
            // An edit requires the role "Crm_Implied_Edit_" plus the module, e.g.
            // "Crm_Implied_Edit_Contacts". The record id comes from the "id" map entry parsed as a
            // Long, and the stored record is loaded so updateSalesEntity can work against it.
            if( (actiontype != null) && (actiontype.equals("Edit"))  )
            {
                            String reqdRole = "Crm_Implied_Edit_" + module;
                            if(!request.isUserInRole(reqdRole))
                            {
                                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                            }
                contactID = new Long((String)contactMap.get("id"));        
                DataObject contactInfo = ContactDBService.getContactObject( contactID ); 
                SalesPowerUtil.updateSalesEntity(contactMap, contactColumObject, loginName, module,contactInfo,contactID);
                type = "modify";
            }
            else
            {
                            // A create requires "Crm_Implied_Create_" plus the module.
                            // insertSalesEntity returns the new record's id, which is later put on
                            // the request and in the redirect URL.
                            String reqdRole = "Crm_Implied_Create_" + module;
                            if(!request.isUserInRole(reqdRole))
                            {
                                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                            }
                contactID = SalesPowerUtil.insertSalesEntity(contactMap, contactColumObject, loginName, module);
                type = "insert";
            }
            request.setAttribute("id",contactID);

            request.setAttribute("title_key","crm.title.create.entity");
            // modulemap[1] maps the module name to the value shown as the page title parameter.
            request.setAttribute("title_param_key",modulemap[1].get(module));
            

            // The "ajax" parameter takes priority whatever its value. Otherwise a searchModule
            // that is neither empty nor the literal string "null" selects "search", and anything
            // else stays "success".
            target = "success";
            if(request.getParameter("ajax") != null) { //No I18N
                target = "ajax"; //No I18N
            }
            else if(searchModule != null){
                 if(!searchModule.equals("") && !searchModule.equals("null")){
                            target="search";
                }
            }
        }
       catch (AuthorizationException e)
        {
            // The global error key is stored so the security error page can show it. The method
            // returns here, so no redirect URL is built.
            recordErrors(request, "crm.security.error");
            target = "SecurityError";
            request.setAttribute("title_key","crm.title.create.entity.security.error");
            request.setAttribute("title_param_key",modulemap[1].get(module));
            return mapping.findForward(target);
        }
        catch (Exception e)
        {
            // Any other exception is printed and sent to the "failure" forward with an error
            // title; no parameters are added to it.
            e.printStackTrace();
            target = "failure";
            request.setAttribute("title_key","crm.title.create.entity.error");
            request.setAttribute("title_param_key",modulemap[1].get(module));
            return mapping.findForward(target);
        }
       ActionForward frwrd = mapping.findForward(target);
        boolean redirect=frwrd.getRedirect();
        // A forward configured as a redirect is returned as is, without any of the parameters
        // below.
        if(redirect ==true)
        {  
            return frwrd;
        }
        String append = mapping.findForward(target).getPath();
        if(searchModule != null && !searchModule.equals("null") && !searchModule.equals(""))
        {
            // For a search popup, the field name, id and label, an empty fldValue, the user's
            // display name and the product id are carried to the search page.
            append=append+"?searchmodule="+searchModule+"&fldName="+fldName+"&fldId="+fldId+"&fldLabel="+fldLabel+"&fldValue=&user="+username+"&productId="+prodId;
        }
        else
        {
            if(append.indexOf("quickcreate") < 0)
            {
                // This is joined with "&", so a non-quickcreate forward path is expected to
                // already have a query string.
                append = append + "&id="+contactID+"&type="+type+"&module="+module; //No I18N
            }
            else
            {
                // The separator depends on whether the path already has a "?" after its first
                // character. For example, "/qc.do" becomes "/qc.do?module=Contacts".
                if(append.indexOf("?") > 0)
                 append = append+"&module="+module;//No Internationalization.
                else
                append = append+"?module="+module;//No Internationalization.
                if(request.getParameter("cvid") != null)
                {
                    String cvid = request.getParameter("cvid"); //No I18N
                    // Once module has been added the path normally contains "?", so cvid is joined
                    // with "&".
                    if(append.indexOf("?") > 0)
                        append= append+"&cvid="+cvid;//No I18N
                    else
                        append  = append+"?cvid="+cvid; //No I18N
                }
            }
        }
        // The built path is sent as a new redirecting forward, so the browser issues a fresh GET
        // rather than showing the result of the POST.
        return new ActionForward(append, true);
    }

    /**
     * Wraps the message key in a global ActionErrors entry and saves it on the request through
     * Action.saveErrors, where the error page's Struts tags can read it.
     */
    private void recordErrors(HttpServletRequest request, String key)
    {
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        saveErrors(request, errors);
    }
}
