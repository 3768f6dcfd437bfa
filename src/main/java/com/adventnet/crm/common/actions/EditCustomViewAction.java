/*
 * Prepares the edit page for an existing custom view. It resolves the caller's user id from the
 * login principal and maps the cvid parameter to the view's hidden name. From that name it loads
 * the view's configuration and query details. It also gathers the module's field columns and data
 * types, its table name, whether this view is the user's default, and the list of all view names.
 * Every result is placed on the request for the page. Any exception sends the request to the
 * failure forward with an error title.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.FieldUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditCustomViewAction extends Action {
    
    static Logger logger = Logger.getLogger(EditCustomViewAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String target = null;
        String tablename = null;
        try{
        	  	  
        	  // If the request has no principal, getName throws, and the catch below routes the
        	  // request to failure.
        	  Principal pr=request.getUserPrincipal();
              String loginName=pr.getName();
              Long userid=PersistenceCacheUtil.getUserId(loginName);
  	 	      
  	 	      String display_cust_view_name = request.getParameter("display_cust_view_name");
  	 	      String module = request.getParameter("module");
  	 	      // A non-numeric cvid throws here and ends in the failure forward.
  	 	      Long cvid =  new Long(request.getParameter("cvid"));
  	 	      // The hidden name, not the cvid, is the key for the configuration lookup on the next
  	 	      // step.
  	 	      String hidden_customviewname = CustomViewUtil.getHiddenCVName(cvid);
  	 	      String category=request.getParameter("category");
			
  	 	      DataObject customviewConfigurationDO = CustomViewUtil.getCVConfigurationDO(hidden_customviewname);
	          Hashtable customViewDetails = CustomViewUtil.getSelectQueryDetails(customviewConfigurationDO,module);
	          
	          DataObject dobject = FieldUtil.getCrmFieldDetails(module);
    	      LinkedHashMap columnnames = FieldUtil.getFieldColumnList(dobject);
    	      LinkedHashMap column_datatypes = FieldUtil.getFieldDataTypeList(dobject);
              tablename = CustomViewUtil.getTableName(module);
    	 	      
    	      // The result is computed per user, because the userid from the principal is part of
    	      // the lookup.
    	      boolean default_cv_status = CommonDBService.getCVStatus(cvid,module,userid);
        	    
        	  LinkedHashMap customviewlist = CustomViewUtil.getAllCVNames(module);
    	 	  request.setAttribute("customviewlist",customviewlist);
    	 	  request.setAttribute("columnnames",columnnames);
        	  request.setAttribute("column_datatypes",column_datatypes);
        	  request.setAttribute("display_cust_view_name",display_cust_view_name);
    	 	  request.setAttribute("hidden_customviewname",hidden_customviewname);
    	 	  request.setAttribute("cvid",cvid);
    	 	  request.setAttribute("module",module);
    	 	  // The category must be an integer string. If it is not, the catch sends the request
    	 	  // to failure, but the attributes set before this line stay on the request.
    	 	  request.setAttribute("category",new Integer(category));
    	 	  request.setAttribute("tablename",tablename);
    	 	  request.setAttribute("customviewhash",customViewDetails);
    	 	  request.setAttribute("default_cv_status",new Boolean(default_cv_status));
    	 	  request.setAttribute("title_key","crm.title.customview.edit");
        	  
    	 	  // The allowed-users lookup returns either a String or a map. A String goes to
    	 	  // allowedUsers. Anything else, including null, goes to userRoleMap, and an object
    	 	  // that is neither a String nor a HashMap throws on the cast.
    	 	  Object obj = CustomViewUtil.getCVAllowedUsers(cvid);
			  if(obj != null && obj instanceof String)
			  {
				  request.setAttribute("allowedUsers", (String)obj);
			  }
			  else{
				  request.setAttribute("userRoleMap", (HashMap)obj);
			  }
    	 	  target = "success";
		  }catch(Exception e){
			  target = "failure";
			  request.setAttribute("title_key","crm.title.customview.error");
		   	  logger.log(Level.WARNING, e.toString(), e);
		  }
        // The target is always set before this point: success at the end of the try, or failure in
        // the catch.
        return mapping.findForward(target);
    }

}
