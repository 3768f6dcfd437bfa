/*
 * Optionally deletes entities of a module, then rebuilds that module's custom-view list page in
 * the same request. When deleteEntityID is present, deleteEntity checks the module's delete role
 * and hands the ids to the recycle-bin utility. The list is then rebuilt from the view chosen by
 * cvid. Its query gets search criteria, a one-based row range and template values. The resulting
 * table navigator model, alphabetical index and view settings become request attributes for the
 * success view. A CannotProceedException leads to DeleteError, an AuthorizationException to
 * SecurityError, and anything else to failure.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.RecycleBinUtil;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CannotProceedException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteFromCV extends Action
{
    static Logger logger = Logger.getLogger(DeleteFromCV.class.getName());
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException
    {
        System.currentTimeMillis();
         long delete1= 0;
         long delete2= 0;
        String target = null;
        // These defaults are used only when the mod parameter is present and the matching request
        // attribute is absent.
        long FROM_INDEX = 1;
        long TO_INDEX = 10;
        HttpSession session = request.getSession();
        // Declared outside the try because the CannotProceedException handler reads its second
        // map.
        LinkedHashMap modulemap[] = null;
    try
    {
        Principal pr = request.getUserPrincipal();
        // With no authenticated user, getUserPrincipal returns null, and the resulting exception
        // ends in the failure target.
        String loginName = pr.getName();
        Long userid =  PersistenceCacheUtil.getUserId(loginName);

        String module = request.getParameter("module");
        // The attribute fallback lets a request forwarded from another action supply module
        // without a parameter.
        if(module ==null )
        {
            module =  (String)request.getAttribute("module");
        }

        modulemap = CommonDBService.getModuleHashMap();
       
       
        
        request.setAttribute("modulemap",modulemap[0]);
        request.setAttribute("singular_modmap",modulemap[1]);

        if(request.getParameter("deleteEntityID")!=null)
        {
          String deleteEntityID =  request.getParameter("deleteEntityID");
           delete1 = System.currentTimeMillis();
          // The delete runs before the list query is built, so the rendered page reflects it.
          deleteEntity(deleteEntityID,module,request);
          delete2 = System.currentTimeMillis();
        }

        String display_cust_view_name = request.getParameter("display_cust_view_name");
        if(display_cust_view_name==null)
           display_cust_view_name = (String)request.getAttribute("display_cust_view_name");
        // The literal string null is treated like a missing value before the user's default view
        // name is looked up.
        if( (display_cust_view_name == null) || (display_cust_view_name.equals("null")) )
            display_cust_view_name = CommonDBService.getDefaultCVName(module,userid);

        Long cvid = null ;
        // The cvid parameter wins over the attribute. If neither is present, cvid stays null and
        // is passed on as null.
        if(request.getParameter("cvid") != null)
            cvid = new Long(request.getParameter("cvid"));
        else if(request.getAttribute("cvid")!= null)
            cvid = (Long)request.getAttribute("cvid");

        String hidden_customviewname = CustomViewUtil.getHiddenCVName(cvid);
        String message = (String)request.getAttribute("message");

       LinkedHashMap customviewlist = CustomViewUtil.getCustomViewList(request);
       String loginname = PersistenceCacheUtil.getLoginName(request);

      
       String searchStr = request.getParameter("searchString");
              String sortColumnString = request.getParameter("sortColumnString");
              String sortOrderString = request.getParameter("sortOrderString");
              boolean asc = true;
              // Only the exact value sort_desc gives descending order; null or any other value
              // sorts ascending.
              if(sortOrderString != null && sortOrderString.equals("sort_desc")){
                  asc = false;
        }
 String searchletter = request.getParameter("searchletter");
        StringBuffer searchSb = new StringBuffer();
        String search = null;
        // searchString takes precedence and is wrapped on both sides, so acme becomes *acme*.
        // Otherwise a search letter such as A becomes the prefix pattern A*.
        if(searchStr != null && searchStr.length() !=0)
        {
            searchSb.append("*" );
            searchSb.append(searchStr);
            searchSb.append("*" );
            search = searchSb.toString();
      
        }
        else if(searchletter != null && searchletter.length() !=0)
        {
            search = searchletter+"*";
      
        }

        Object[] required = CustomViewUtil.getRequiredColumns(cvid);
        String system_cv_name = (String)required[0];
        int category = ((Integer)required[1]).intValue();
        DataObject customViewConfigurationDO = CustomViewUtil.getCVConfigurationDO(hidden_customviewname);
        Hashtable selectQueryDetails = CustomViewUtil.getSelectQueryDetails(customViewConfigurationDO,module);

        // This call receives the raw searchStr, not the wildcarded search built above.
        Object[] obj = CustomViewUtil.getRelatedObject(selectQueryDetails,category,module,loginname,searchStr,sortColumnString,asc);
        SelectQuery sq = (SelectQuery)obj[0];
        boolean age_template = ((Boolean)obj[1]).booleanValue();
        int age_in_days = ((Integer)obj[2]).intValue();

        SQTemplateValuesServiceConfiguration serviceconfiguration = CustomViewUtil.getTemplate(age_template,category,system_cv_name,age_in_days,loginname);
        // The clone is taken before search criteria and a range are added, so the templated query
        // that feeds the alphabetical index covers the whole view.
        SelectQuery unaltered_sq = (SelectQuery)sq.clone();

        if(search != null)
        {
            CustomViewUtil.appendCriteria(sq,search,module);
        }
        // The following two numbers - start_index and end_index are Based-one values
        int start_index = Integer.parseInt(request.getParameter("start_index"));
        // A missing or non-numeric index throws NumberFormatException and ends in the failure
        // target.
        int end_index =  Integer.parseInt(request.getParameter("end_index"));

        // Range takes a start and a row count, so start_index 11 and end_index 20 give Range(11,
        // 10).
        sq.setRange(new Range(start_index,(end_index-start_index)+1));

        TableNavigatorModel tablenavigmodel = CustomViewUtil.getTableNavigatorModel(sq,serviceconfiguration);
        SelectQuery templatized_sq = CustomViewUtil.getTemplateReplacedQuery(unaltered_sq,serviceconfiguration);

         String table = CommonDBService.getEntityTableName(module);
         String[] column = CommonDBService.getSelectColumnsFor(module);
         LinkedHashMap alphaHash = CommonDBService.getAlphabeticalHash(templatized_sq,table,column);
        
      if(request.getParameter("mod")!=null)
       {
            if(request.getAttribute("FROM_INDEX")!=null)
                FROM_INDEX = Long.parseLong((String)request.getAttribute("FROM_INDEX"));
            if(request.getAttribute("TO_INDEX")!=null)
                TO_INDEX =  Long.parseLong((String)request.getAttribute("TO_INDEX"));

            tablenavigmodel.showRange(FROM_INDEX,TO_INDEX);
      }
      
       String range = (String)request.getAttribute("RANGE_VALUE");
        String removeattribute=module+"_"+cvid+"_userList";
        // Clears the session entry for this view's user list; module X with cvid 5 gives the key
        // X_5_userList. removeValue is the deprecated servlet name for removeAttribute.
        session.removeValue(removeattribute);

        // The model is stored under module_cvid, the same key pattern without the suffix.
        request.setAttribute(module+"_"+cvid,tablenavigmodel);
        request.setAttribute("customviewlist",customviewlist);
        request.setAttribute("display_cust_view_name",display_cust_view_name);
        request.setAttribute("module",module);
        request.setAttribute("cvid",cvid);
        request.setAttribute("category",new Integer(category));
        request.setAttribute("system_cv_name",system_cv_name);
        request.setAttribute("message",message);
         request.setAttribute("previous_sort_column",sortColumnString);
        request.setAttribute("previous_sort_order",sortOrderString);
    request.setAttribute("title_key","crm.title.customview.show");
    request.setAttribute("alphaHash",alphaHash);
     request.setAttribute("quickcreate",new Boolean(true));
  
        target = "success";
     
    }
    catch(CannotProceedException ce)
    {
        request.setAttribute("target","DeleteFromCV");
        request.setAttribute("title_key","crm.title.delete.entity.error");
        request.setAttribute("title_param_key",modulemap[1].get("Products"));
       // No error messages are saved on this path; the view receives title attributes and a target
       // naming this action.
       target = "DeleteError";
    }
    catch(AuthorizationException ae)
    {
    // Reached when deleteEntity finds the user lacks the module's delete role.
    target = "SecurityError";
    }
    catch(Exception e)
    {
     target = "failure";
     request.setAttribute("title_key","crm.title.customview.error");
     logger.log(Level.WARNING,e.toString(),e);
    }
    System.currentTimeMillis();
    // Every path through the try or a catch sets target before this lookup.
    return mapping.findForward(target);
}


    /**
     * Deletes the given ids through RecycleBinUtil when the module is MultiValued or the user
     * holds Crm_Implied_Delete_ followed by the module name; otherwise it throws
     * AuthorizationException. An empty ids value, or the text null, falls back to the single id
     * parameter plus a trailing semicolon, so id 42 becomes 42;.
     */
    public void deleteEntity(String list_of_ids,String module,HttpServletRequest request) throws Exception,CannotProceedException
    {
         String reqdRole = "Crm_Implied_Delete_"+module;
         if(module.equals("MultiValued") || (request.isUserInRole(reqdRole)) )
         {
             String action="delete";
             if(list_of_ids == null || list_of_ids.equals("null") || list_of_ids.length() == 0)
                 list_of_ids =  request.getParameter("id")+";";
             RecycleBinUtil.findChildEntitiesAndDel(module, list_of_ids);
         }
         else
         {
            throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
         }
    }

 
   
}
