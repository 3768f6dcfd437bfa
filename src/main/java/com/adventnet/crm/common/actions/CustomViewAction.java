/*
 * Gathers what the new custom view page needs for one module: the field column names and data
 * types from its field details, its table name, and the names of its existing custom views. All of
 * these are set as request attributes. The action forwards to "pass" with the new-view title key.
 * On any exception it logs a warning and forwards to "failure" with an error title.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.FieldUtil;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CustomViewAction extends Action{
    
    static Logger logger = Logger.getLogger(CustomViewAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,
    HttpServletResponse response) throws ServletException,IOException
    {   
        String target = null;
        String module = null;
        String tablename = null;
        List columndefinitions = null;
        LinkedHashMap colnames = null;
        LinkedHashMap column_datatypes= null;
        String display_column_name = null;
        String original_column_name  = null;
        String description = null;
        // Called for its side effect: the servlet API creates a session here if the request has
        // none.
        request.getSession();                
        try {
            module = request.getParameter("module");   
            request.setAttribute("module",module);
            // Category is fixed at 1 for every request through this action.
            request.setAttribute("category", new Integer(1));           
            DataObject dobject = FieldUtil.getCrmFieldDetails(module);
            // Both lists come from the single field-details object fetched above, so the names and
            // data types describe the same set of fields.
            colnames = FieldUtil.getFieldColumnList(dobject);
            column_datatypes = FieldUtil.getFieldDataTypeList(dobject);            
            tablename  = CustomViewUtil.getTableName(module);
            LinkedHashMap customviewlist  = CustomViewUtil.getAllCVNames(module);
            request.setAttribute("columnnames",colnames);          
            request.setAttribute("column_datatypes",column_datatypes);
            request.setAttribute("tablename",tablename);
            request.setAttribute("customviewlist",customviewlist);
            request.setAttribute("title_key","crm.title.customview.new");
            target = "pass";
        }
        catch(Exception e) {
        	target = "failure";
        	request.setAttribute("title_key","crm.title.customview.error");
		  	logger.log(Level.WARNING,e.toString(),e);
        }
      return mapping.findForward(target);
    }     
}
