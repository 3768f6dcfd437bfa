/*
 * Handles the dashboard screens' requests by reading the "action" parameter, running the matching
 * dashboard, dashboard-folder or chart change through DashboardUtil, DashboardFolderUtil or
 * ChartUtil, and choosing a Struts forward name. Most changing actions first check the
 * Crm_Implied_Manage_Reports role and throw AuthorizationException, which is caught at the end and
 * sends the user to SecurityError. Create and update actions treat a DataAccessException as a
 * duplicate name: they record an error and return to the edit form. After dispatch the title
 * attributes are set from the chosen target, and the showAllDashboards and showDashboard forwards
 * get a query string when they are configured as redirects.
 */
package com.adventnet.crm.dashboards.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.dashboards.util.DashboardFolderUtil;
import com.adventnet.crm.dashboards.util.DashboardUtil;
import com.adventnet.crm.reports.util.ChartUtil;
import com.adventnet.crm.security.util.AccessibilityUtil;
import com.adventnet.persistence.DataAccessException;

import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DashboardAction extends Action
{
  /**
   * Finds the target in one if/else chain on the action. An action that matches no branch keeps
   * the default "showDashboard". Exceptions other than AuthorizationException, such as
   * NumberFormatException from Long.valueOf on a missing or non-numeric id, are not caught here
   * and leave execute.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form ,HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
    request.setAttribute("module","Dashboards");
    String action = request.getParameter("action");
    String target = "showDashboard";

    LinkedHashMap[] modulemap = null;
    try
    {
      // Read before any branch runs, because its first map supplies the display name for
      // "Dashboards" used in the title at the end.
      modulemap = CommonDBService.getModuleHashMap();

      if(action.equals("zoom"))
      {
        target = "zoom";
      }
      else if(action.equals("showAllDashboards"))
      {
        target = "showAllDashboards";
      }
      else if(action.equals("showDashboard"))
      {
        target = "showDashboard";
      }
      else if(action.equals("delete"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        String dbItemId = request.getParameter("dbItemId");
        // The item is deleted by the numeric dbItemId. The page then returns to showDashboard,
        // which when redirecting also needs a dbId parameter.
        DashboardUtil.deleteDashboardItem(Long.valueOf(dbItemId));
        target = "showDashboard";
      }
      else if(action.equals("export"))
      {
        // Export does no work in this action and only shows the dashboard again.
        target = "showDashboard";
      }
      else if(action.equals("changeEffect"))
      {
        String effectType = request.getParameter("type");
        String dbItemId = request.getParameter("dbItemId");
        // The dashboard id is passed on as the request attribute dbId for the forwarded page,
        // because the chart effect update itself only needs the item id.
        request.setAttribute("dbId", request.getParameter("dbId"));
        ChartUtil.updateChartEffect(Long.valueOf(dbItemId),effectType);
        target = "AjaxShowDashboard";  // No I18N
      }
      else if(action.equals("setAsDefault"))
      {
        // This branch reads the folder id from the parameter dashBoardId, not dbFolderId.
        String dbFolderId = request.getParameter("dashBoardId");
        DashboardUtil.setAsDefaultDashboard(Long.valueOf(dbFolderId));
        target = "AjaxShowDashboard";
      }
      else if(action.equals("changeChartType"))
      {
        String dbItemId = request.getParameter("dbItemId");
        String newChartType = request.getParameter("newChartType");
        ChartUtil.updateChartType(Long.valueOf(dbItemId),newChartType);
        target = "showDashboard";
      }
      else if(action.equals("newDashboardFolder"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        target = "newDashboardFolder";
      }
      else if(action.equals("newDashboard"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        target = "newDashboard";
      }
      else if(action.equals("createDashboard"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        // The name is trimmed before it is stored. The description is passed as it was sent.
        String name = request.getParameter("dbName").trim();
        String desc = request.getParameter("dbDesc");
        Long id = Long.valueOf(request.getParameter("dbFolderId"));
        try 
        {
          // A DataAccessException from the insert is reported as a duplicate dashboard name, and
          // the user goes back to the newDashboard form.
          DashboardFolderUtil.createDashboard(id, name, desc);
          target = "showAllDashboards";
        } 
        catch (DataAccessException e) 
        {
         recordErrors(request,"crm.dashboard.duplicate.name");  // No I18N
         target = "newDashboard";
        }
      }
      else if(action.equals("editDashboard"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        Long id = Long.valueOf(request.getParameter("dbId"));
        // Editing reuses the newDashboard form. The stored details are handed to it as dbDetails.
        Object[] details = DashboardFolderUtil.getDashboardDetails(id);
        request.setAttribute("dbDetails", details);
        target = "newDashboard";
      }
      else if(action.equals("updateDashboard"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        String name = request.getParameter("dbName");
        String desc = request.getParameter("dbDesc");
        Long id = Long.valueOf(request.getParameter("dbId"));
        Long folderId = Long.valueOf(request.getParameter("dbFolderId"));
        try 
        {
          DashboardFolderUtil.updateDashbaord(id, name, desc, folderId);
          target = "showAllDashboards";
        } 
        catch (DataAccessException e) 
        {
          recordErrors(request,"crm.dashboard.duplicate.name");  // No I18N
          // After a failed update the stored details are loaded again so the reopened form has
          // data to show.
          Object[] details = DashboardFolderUtil.getDashboardDetails(id);
          request.setAttribute("dbDetails", details);
          target = "newDashboard";  // No I18N
        }
      }
      else if(action.equals("createDashboardFolder"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        String name = request.getParameter("folderName").trim();
        // The allowed users are gathered from the request's accessibility fields into one string,
        // which is stored with the folder.
        String allowedUsers = AccessibilityUtil.collectAccessibilityDetails(request);
        try 
        {
          DashboardFolderUtil.createDashboardFolder(name,allowedUsers);
          target = "showAllDashboards";
        } 
        catch (DataAccessException e) 
        {
         recordErrors(request,"crm.dashboard.duplicate.folder.name");  // No I18N
         target = "newDashboardFolder";
        }
      }
      else if(action.equals("editDashboardFolder"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        Long id = Long.valueOf(request.getParameter("dbFolderId"));
        Object[] details = DashboardFolderUtil.getDashboardFolderDetails(id);
        request.setAttribute("folderDetails", details);
        target = "editDashboardFolder";
      }
      else if(action.equals("updateDashboardFolder"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        Long id = Long.valueOf(request.getParameter("dbFolderId"));
        String name = request.getParameter("folderName");
        String allowedUsers = AccessibilityUtil.collectAccessibilityDetails(request);
        try 
        {
          DashboardFolderUtil.updateDashbaordFolder(id, name, allowedUsers);
          target = "showAllDashboards";  // No I18N
        } 
        catch (DataAccessException e) 
        {
          // On failure the folder's stored details are reloaded, because editDashboardFolder
          // renders from folderDetails.
          Object[] details = DashboardFolderUtil.getDashboardFolderDetails(id);
          request.setAttribute("folderDetails", details);
          recordErrors(request,"crm.dashboard.duplicate.name");  // No I18N
          target = "editDashboardFolder";  // No I18N
        }
      }
      else if(action.equals("delDashboardFolder"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        Long id = Long.valueOf(request.getParameter("dbFolderId"));
        DashboardFolderUtil.deleteDashboardFolder(id);
        target = "showAllDashboards"; 
      }
      else if(action.equals("delDashboard"))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        Long id = Long.valueOf(request.getParameter("dbId"));
        DashboardFolderUtil.deleteDashboard(id);
        target = "showAllDashboards"; 
      }
    }
    catch(AuthorizationException e)
    {
      recordErrors(request, "crm.security.error");  // No I18N
      target = "SecurityError";
    }

    // The title key is built from the target, for example "crm.title.dashboards.showAllDashboards"
    // after a successful createDashboard.
    request.setAttribute("title_key", "crm.title.dashboards."+target);
    request.setAttribute("title_param_key",modulemap[0].get("Dashboards"));

    ActionForward fwd = mapping.findForward(target);

    // A redirect starts a new request, so attributes set here are lost. The action to show is
    // instead sent again as query parameters on the configured path.
    if(target.equals("showAllDashboards") && fwd.getRedirect())
    {
      return new ActionForward(mapping.findForward(target).getPath()+"?module=Dashboards&action=showAllDashboards",true);// No I18N
    }
    else if(target.equals("showDashboard") && fwd.getRedirect())
    {
      // The dashboard id must be in this request. For example, action=delete with dbId=42
      // redirects to the path plus "?module=Dashboards&action=showDashboard&dbId=42".
      Long id = Long.valueOf(request.getParameter("dbId"));
      return new ActionForward(mapping.findForward(target).getPath()+"?module=Dashboards&action=showDashboard&dbId="+id,true);// No I18N
    }
    return mapping.findForward(target);
  }

  /**
   * Replaces the request's Struts messages with a single global error for the given resource key.
   * The message text is looked up when the page renders.
   */
  private void recordErrors(HttpServletRequest request, String key) {
    ActionErrors errors = new ActionErrors();
    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
    saveErrors(request, errors);
  }

}
