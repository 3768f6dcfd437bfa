/*
 * Builds the list of data type names offered when adding a custom field to a module, after
 * checking "Crm_Implied_CustomizeRole". It reads every CrmDataType row through the non-cached
 * persistence handle and collects the DATATYPENAME values in iteration order. Those values and the
 * module are set as request attributes. The forward is "addnewfield" unless the role check fails,
 * which saves a security error and switches to "SecurityError".
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.io.IOException;
import java.util.ArrayList;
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

public class DataTypePopulateAction extends Action{   
    public static Logger logger = Logger.getLogger("com.adventnet.crm.common.actions.DataTypePopulateAction.class");   
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
                                                                                throws IOException,ServletException
    {                           
        String module= request.getParameter("module");      
        // Stays "addnewfield" even when a non-authorization exception is swallowed below, so the
        // page renders with only the attributes set before the failure.
        String target = new String("addnewfield");        
        LinkedHashMap[] modulemap = null;        
        ArrayList dataTypes = new ArrayList();        
        try{
            // Fetched before the role check so the security catch can still resolve the module's
            // title parameter.
            modulemap = CommonDBService.getModuleHashMap();
            if(!request.isUserInRole("Crm_Implied_CustomizeRole")){
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
            Persistence persistence = PersistenceCacheUtil.getNonCachePersistenceHandle();
            SelectQueryImpl query = new SelectQueryImpl(new Table("CrmDataType"));
            // The "*" column selects every column of the table, though only DATATYPENAME is read
            // from the result.
            Column selectCol = new Column("CrmDataType","*");
            query.addSelectColumn(selectCol);

            DataObject listObj = persistence.get(query);
            // Walks the DATATYPENAME value of each CrmDataType row; a table with no rows leaves
            // the list empty.
            Iterator typeList = listObj.get("CrmDataType","DATATYPENAME");
            while(typeList.hasNext())
            {
                dataTypes.add(typeList.next());
            }        
            request.setAttribute("datatypes",dataTypes);
            request.setAttribute("module",module);
            //Setting the title dynamically        
            request.setAttribute("title_key","crm.title.custom.field.data.types");        
            // Here the title parameter comes from the first map of getModuleHashMap, keyed by
            // module.
            request.setAttribute("title_param_key",modulemap[0].get(module));                     
        }
        catch(AuthorizationException an){
            recordErrors(request,"crm.security.error");                  
            target = "SecurityError";
            request.setAttribute("title_key","crm.title.custom.field.data.types.security.error");
            request.setAttribute("title_param_key",modulemap[0].get(module));         
        }
        catch(Exception dae){dae.printStackTrace();}
        return mapping.findForward(target);
    }
   /**
    * Saves a single global Struts error for the key on the request.
    */
   private void recordErrors(HttpServletRequest request,String key)
   {
      ActionErrors errors = new ActionErrors();
      errors.add("org.apache.struts.action.GLOBAL_ERROR",new ActionError(key));        
      saveErrors(request,errors);        
   }           
}
