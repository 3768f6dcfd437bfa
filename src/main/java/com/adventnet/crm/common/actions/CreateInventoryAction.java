/*
 * Prepares the create page for a module's record: it prefills the form bean, then checks that the
 * user holds the module's create role. The module comes from the "module" parameter, or from the
 * "fillUpModule" request attribute when that parameter is missing. The prefill adds the module's
 * terms and conditions. For PurchaseOrders outside a personal account, it also copies the
 * organization's address into the billing fields and sets today's date as PO Date. A failed role
 * check saves a global error and forwards to "SecurityError" instead of "success".
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.security.util.SecurityUtil;

import java.io.IOException;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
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

public class CreateInventoryAction extends Action{
    static Logger logger = Logger.getLogger(CreateInventoryAction.class.getName());
    public ActionForward  execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
    throws IOException,ServletException
    {  
        String modulename = request.getParameter("module");
         
        if(modulename==null){
            modulename = (String)request.getAttribute("fillUpModule");
        }

        String target = "success";
        // With module "PurchaseOrders" the role checked is "Crm_Implied_Create_PurchaseOrders"; a
        // null module gives "Crm_Implied_Create_null".
        String reqdRole = "Crm_Implied_Create_" + modulename;
        LinkedHashMap[] modulemap = null;
        try {
            Principal prin = request.getUserPrincipal();
            String username = prin.getName();
            Long ownerid = PersistenceCacheUtil.getUserId(username);
            Long orgid =  PersistenceCacheUtil.getCompanyId(username);
            HashMap orgdet = null;
            // The prefill is best effort: any exception here, such as a null module or a form of
            // another type, is printed and swallowed, and the role check below still runs.
            try{
                CreateEntityForm createentityform = (CreateEntityForm)form;
                HashMap fieldValues = createentityform.getHashMap();
                String tandcvalue = CommonDBService.getTCValue(modulename);
                fieldValues.put("Terms and Conditions", tandcvalue);
                if (modulename.equals("PurchaseOrders") && !SecurityUtil.isPersonalAccount()) {
                    orgdet = SecurityUtil.getOrganization(orgid);
                    String[] str = (String[]) orgdet.keySet().toArray(new String[0]);
                    // The organization's address sits under its "Address Information" entry, and
                    // its Zip value goes into Billing Code.
                    HashMap addressMap = (HashMap)orgdet.get("Address Information");
                    fieldValues.put("Billing Street", addressMap.get("Street"));
                    fieldValues.put("Billing City", addressMap.get("City"));
                    fieldValues.put("Billing State", addressMap.get("State"));
                    fieldValues.put("Billing Code", addressMap.get("Zip"));
                    fieldValues.put("Billing Country", addressMap.get("Country"));
                    String datePatternStr = DateTimeUtils.getUserDatePattern(ownerid);
                    // Formats the current date in the owner's own date pattern, so the field
                    // matches how that user enters dates.
                    fieldValues.put("PO Date", new SimpleDateFormat(datePatternStr).format(new Date()));
                }
            }
            catch(Exception o){o.printStackTrace();}
            // Loaded before the role check so the security catch below can still look up the title
            // parameter.
            modulemap = CommonDBService.getModuleHashMap();
            if(!request.isUserInRole(reqdRole)){
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
          //Setting the title dynamically  
        
        request.setAttribute("title_key","crm.title.create.entity");
        // The title parameter is the module's entry in the second map returned by
        // getModuleHashMap.
        request.setAttribute("title_param_key",modulemap[1].get(modulename));        
        }
        catch(AuthorizationException an){
            recordErrors(request,"crm.security.error");            
            request.setAttribute("title_key","crm.title.create.entity.security.error");
            request.setAttribute("title_param_key",modulemap[1].get(modulename));        
            target = "SecurityError";
        }                    
         return mapping.findForward(target);
    }
    /**
     * Wraps one message key as a global Struts error and saves it on the request for the error
     * view.
     */
    private void recordErrors(HttpServletRequest request,String key)
    {
        ActionErrors errors = new ActionErrors();
        errors.add("org.apache.struts.action.GLOBAL_ERROR",new ActionError(key));        
        saveErrors(request,errors);        
    }
}
