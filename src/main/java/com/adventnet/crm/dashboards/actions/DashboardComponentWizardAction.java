/*
 * Runs the wizard that builds a dashboard component (a chart or a table) from a saved report, with
 * state passed between steps in request parameters and attributes. A request with
 * action=updateDashboardSettings turns the submitted axes, chart type or row limit into a config
 * map, then adds or updates the component and goes to showDashboards. Any other request is a step
 * change: leaving step 0 (curStep=0) checks that the chosen report is not tabular and has grouping
 * columns, and going to step 0 loads the component from the request or from storage.
 * createDashboardComponent builds the DashboardComponent from the parameters and stores it and its
 * related data as request attributes, which the caller then reads back.
 */
package com.adventnet.crm.dashboards.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.dashboards.util.DashboardComponent;
import com.adventnet.crm.dashboards.util.DashboardUtil;
import com.adventnet.crm.reports.util.ChartUtil;
import com.adventnet.crm.reports.util.Report;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.crm.reports.util.ReportFolderUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DashboardComponentWizardAction extends Action
{
  /**
   * The returned forward is "step" plus the step parameter, step0 after a validation error,
   * SecurityError when a role check fails, or showDashboards after a save.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form ,HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
    request.setAttribute("module", "Dashboards");
    String action = request.getParameter("action");
    String curStep = request.getParameter("curStep");
    String step = request.getParameter("step");
    String mode = request.getParameter("mode");
    String dbId = request.getParameter("dbId");

    String target = "success";

    LinkedHashMap[] modulemap = null;
    try 
    {
      modulemap = CommonDBService.getModuleHashMap();

      if((action != null) && (action.equals("updateDashboardSettings")))
      {
        if(!request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        // The report is not looked up here because the save only needs the ids. The built
        // component is then read back from the request attribute.
        createDashboardComponent(request, false);
        DashboardComponent comp = (DashboardComponent)request.getAttribute("DashboardComponent");

        HashMap cc = new HashMap();

        // The form sends "none" to mean no axis. It is stored as null so the config has no column
        // for that axis.
        String yaxis = request.getParameter("yaxis");
        if((yaxis != null) && yaxis.equals("none"))
        {
          yaxis = null;  //No I18N
        }
        String xaxis = request.getParameter("xaxis");
        if((xaxis != null) && xaxis.equals("none"))
        {
          xaxis = null;  //No I18N
        }
        String series = request.getParameter("series");
        if((series != null) && series.equals("none"))
        {
          series = null;  //No I18N
        }
        cc.put("xaxis",xaxis); //No I18N
        cc.put("yaxis",yaxis); //No I18N
        cc.put("series",series); //No I18N

        if(comp.getType().equals("chart"))
        {
          int chartType = Integer.parseInt(request.getParameter("chartType"));
          cc.put("ChartType",new Integer(chartType));
          // For a pie chart the series choice becomes the x axis. For example, xaxis=Owner and
          // series=Stage store xaxis=Stage.
          if(chartType == ChartUtil.CHART_TYPE_PIE)
          {
            cc.put("xaxis",series); //No I18N
          }
        }
        else
        {
          // A table component keeps a row limit and a fixed vertical bar chart type. A missing or
          // non-numeric maxRows makes Integer.valueOf throw.
          String maxRows = request.getParameter("maxRows");
          cc.put("maxRows",Integer.valueOf(maxRows));
          cc.put("ChartType",new Integer(ChartUtil.CHART_TYPE_VERTICAL_BAR));
        }
        comp.setComponentConfig(cc);
        // A component with no componentId parameter is new and is inserted. Otherwise the existing
        // row is updated.
        if(comp.getComponentId() == null)
        {
          DashboardUtil.addDashboardComponent(comp);
        }
        else
        {
          DashboardUtil.updateDashboardComponent(comp);
        }
        target = "showDashboards";
        request.setAttribute("title_key", "crm.title.dashboard.wizard."+target);
        request.setAttribute("title_param_key",modulemap[0].get("Dashboards"));
        ActionForward fwd = mapping.findForward(target);
        if(fwd.getRedirect())
        {
          // The redirect uses the dbId parameter, while the component's own dashboard id came from
          // the dashboardId parameter.
          return new ActionForward(mapping.findForward(target).getPath()+"?dbId="+dbId+"&module=Dashboards",true);// No I18N
        }
        else
        {
          return mapping.findForward(target);
        }
      }

      // Leaving step 0 checks the chosen report. If it is tabular or has no grouping columns, the
      // user stays on step 0 with an error.
      boolean isError = false;
      if((curStep != null) && curStep.equals("0"))
      {
        createDashboardComponent(request, true);
        Report report = (Report)request.getAttribute("ReportObject");
        if (report.getReportType().equals("tabular")) 
        {
          recordErrors(request,"crm.chart.report.type.error");  // No I18N
          isError = true;
        } 
        else if (report.getGroupingColumns() == null || report.getGroupingColumns().size() == 0) 
        {
          recordErrors(request,"crm.chart.insufficient.data.groupingCols");  // No I18N
          isError = true;
        }
      }
      if((step != null)&& step.equals("0")) 
      {
        // The role is needed when the mode is add or edit. Any other mode value passes both
        // checks.
        if(mode.equals("add") && !request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        if(mode.equals("edit") && !request.isUserInRole("Crm_Implied_Manage_Reports"))
        {
          throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        }
        // Coming from step 1, the component is rebuilt from the submitted fields, and its report
        // is looked up again. Otherwise a saved component is loaded by componentId when one is
        // given.
        if((curStep != null)&& curStep.equals("1")) 
        {
          createDashboardComponent(request, true);
        }
        else
        {
          String compId = request.getParameter("componentId");
          if(compId != null)
          {
            DashboardComponent comp = DashboardUtil.getDashboardItemDetails(Long.valueOf(compId));
            comp.setComponentId(compId);
            request.setAttribute("DashboardComponent",comp);
            request.setAttribute("chartConfig", comp.getComponentConfig());
          }
        }
      }

      // Each step page gets the full report list, for example for choosing the source report.
      HashMap reportList = ReportFolderUtil.getAllReports();
      request.setAttribute("reportList", reportList);

      // For example, step=2 forwards to step2. With curStep=0 and a tabular report, isError sends
      // the user to step0 whatever step was asked for.
      target = "step" + step;
      if(isError)
      {
        target = "step0";
      }

      request.setAttribute("title_key", "crm.title.dashboard.wizard."+target);
      // This path takes the display name from the second module map, while the save and error
      // paths use the first.
      request.setAttribute("title_param_key",modulemap[1].get("Dashboards"));
    }
    catch(AuthorizationException e)
    {
      // The role checks above end here. The wizard is left for the SecurityError page.
      recordErrors(request, "crm.security.error");  // No I18N
      target = "SecurityError";
      request.setAttribute("title_key", "crm.title.dashboard.wizard."+target);
      request.setAttribute("title_param_key",modulemap[0].get("Dashboards"));
    }
    return mapping.findForward(target);
  }

  /**
   * Builds an unsaved DashboardComponent from the request parameters and stores it as
   * DashboardComponent. When getDetails is true it also loads the source report as ReportObject,
   * which needs a numeric srcReport.
   */
  private static void createDashboardComponent(HttpServletRequest request, boolean getDetails)
      throws Exception
  {
    String compType = request.getParameter("componentType");
    String title = request.getParameter("header");
    String srcReport = request.getParameter("srcReport");
    String dashboardId = request.getParameter("dashboardId");
    String compId = request.getParameter("componentId");

    DashboardComponent comp = new DashboardComponent();
    comp.setTitle(title);
    comp.setType(compType);
    comp.setReportId(srcReport);
    comp.setDashboardId(dashboardId);
    comp.setComponentId(compId);
    if(getDetails)
    {
    Report report = ReportCustomizationUtil.getReportDetails(Long.valueOf(srcReport));
    request.setAttribute("ReportObject", report);
    }
    request.setAttribute("DashboardComponent",comp);

    // For an existing component, the stored config is exposed as chartConfig so a step page can
    // show the current settings.
    if(compId != null)
    {
      HashMap cc = DashboardUtil.getDashboardComponentConfig(Long.valueOf(compId));
      request.setAttribute("chartConfig", cc);
    }
  }

  /**
   * Replaces the request's Struts messages with a single global error for the given resource key.
   */
  private void recordErrors(HttpServletRequest request, String key) {
    ActionErrors errors = new ActionErrors();
    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
    saveErrors(request, errors);
  }

}
