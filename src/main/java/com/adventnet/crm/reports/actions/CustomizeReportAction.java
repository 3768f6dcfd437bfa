/*
 * Serves the report wizard and report page. One Struts action reads a step or an actionItem
 * parameter. It either forwards straight to a wizard page (step0, showWizard, addChart, editChart,
 * cancel) or changes the stored report and then renders it. Changing actions build a NewReport
 * from request parameters or from the loaded Report and pass it to ReportCustomizationUtil or
 * ReportDBUtil, which may return a new report id. Rendering then builds a JasperPrint through
 * MatrixReportUtil or ReportUtil, a chart through ChartUtil, and the field lists that
 * setRequestAttributes derives from the report's modules. Failed role checks throw
 * AuthorizationException, which turns the forward into SecurityError.
 */
package com.adventnet.crm.reports.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CriteriaUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.reports.util.ChartUtil;
import com.adventnet.crm.reports.util.MatrixReportUtil;
import com.adventnet.crm.reports.util.NewReport;
import com.adventnet.crm.reports.util.Report;
import com.adventnet.crm.reports.util.ReportCustomizationUtil;
import com.adventnet.crm.reports.util.ReportDBUtil;
import com.adventnet.crm.reports.util.ReportFolderUtil;
import com.adventnet.crm.reports.util.ReportUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Keeps no per-request fields, so one instance can serve all requests; only the static logger is
 * shared.
 */
public class CustomizeReportAction extends Action
{
	private static Logger log = Logger.getLogger(CustomizeReportAction.class.getName());

	/**
	 * Checks run in a fixed order: step 0, then curstep 0, then cancel, then the report-existence
	 * check, then the actions that forward at once, then the actions that change the report and
	 * fall through to rendering. A request with no actionItem and no step or curstep of 0 goes
	 * straight to rendering, with target "step" plus the step value.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    // Sets a JVM-wide system property on every request, listing the jars under server.dir that
	    // the report compiler needs on its class path.
	    System.setProperty("jasper.reports.compile.class.path", System.getProperty("server.dir")+"/lib/jasperreports-0.6.5.jar" + System.getProperty("path.separator") + System.getProperty("server.dir") + "/lib/AdvAuthentication.jar");
        request.setAttribute("module", "Reports");
		String curStep = request.getParameter("curstep");
		String action = request.getParameter("actionItem");
		String step = request.getParameter("step");
		// Default forward, kept whenever no branch replaces it; step "2" gives "step2", and a
		// missing step gives "stepnull".
		String target = "step" + step;
		String reportId = request.getParameter("reportId");
		// Boolean.valueOf returns false for a missing parameter, so isSaved is true only when the
		// parameter reads "true" in any letter case.
		boolean isSaved = Boolean.valueOf(request.getParameter("isSaved")).booleanValue();
		Long orgRepId = null;
		// The literal text "null" counts as absent, so orgRepId stays null instead of reaching
		// Long.valueOf.
		if(request.getParameter("orgRepId")!=null && !request.getParameter("orgRepId").equals("null") )
		{
		    orgRepId = Long.valueOf(request.getParameter("orgRepId"));
		}
		String reportName = request.getParameter("reportName");
		String reportDesc = request.getParameter("reportDesc");
		String repType = request.getParameter("repType");
		String folderId = request.getParameter("folder");
		LinkedHashMap[] modulemap = null;
	    try
	    {
            // Index 0 holds the module map that also supplies the "Reports" title parameter; index
            // 1 holds the singular form.
            modulemap = CommonDBService.getModuleHashMap();
            request.setAttribute("modulemap", modulemap[0]);
            request.setAttribute("singular_modmap", modulemap[1]);
		    if(step!=null && step.equals("0"))
		    {
	            if( !request.isUserInRole("Crm_Implied_Manage_Reports"))
	            {
	                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
	            }
		        // Step 0 is the wizard's first page and needs no report data, so it returns before
		        // any report id is parsed.
		        target = "step0";
		        return mapping.findForward(target);
		    }
            // curstep 0 means the module choice was just submitted. Related modules come from a
            // parameter named after the primary module, so primary "Leads" reads
            // "Leadsrelatedmodule".
            if(curStep!=null && curStep.equals("0"))
            {
                String pm = request.getParameter("primarymodule");
                String[] rm = request.getParameterValues(pm+"relatedmodule");
                Report reportObj = new Report();
                reportObj.setPrimaryModule(pm);
                if(rm!=null)
                {
                    List secModules = new ArrayList(Arrays.asList(rm));
                    reportObj.setSecondaryModules(secModules);
                }
                setRequestAttributes(reportObj, request);
                target = "showWizard";
                request.setAttribute("title_key", "crm.title.report.wizard.show");
				request.setAttribute("title_param_key", modulemap[0].get("Reports"));
                return mapping.findForward(target);
            }
		    Long repId = null;
		    // An empty or "null" reportId leaves repId null, which every later lookup receives as
		    // is.
		    if(reportId!=null && !reportId.equals("") && !reportId.equals("null"))
		    {
		        repId = Long.valueOf(reportId);
		    }
		    HashMap reportsMap = ReportFolderUtil.getAllReports();
		    request.setAttribute("reportsList",reportsMap);

// The below block of coding is for converting the report objects into an XML file.
		    if(action!=null && action.equals("convertToXml"))
        	{
				ReportDBUtil.exportAllReportsToXML();
				action = "cancel";
		    }

            if(action !=null && action.equals("cancel"))
            {
                target = "cancel";
                return mapping.findForward(target);
            }
		    // Every non-null action except updateAndRun must name an existing CrmReport row, read
		    // without the cache. Otherwise the user lands on reportdeleteerror, for example when
		    // the report was deleted in another window. updateAndRun skips this check.
		    if(action!=null && !action.equals("updateAndRun"))
	        {
	            SelectQuery sq1 = new SelectQueryImpl(new Table("CrmReport"));
	            sq1.addSelectColumn(new Column(null, "*"));
	            Criteria cr1 = new Criteria(new Column("CrmReport","REPORTID"),repId,0);
	            sq1.setCriteria(cr1);
	            DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq1);
	            if(dObj.isEmpty())
	            {
	                target="reportdeleteerror";
	                return mapping.findForward(target);
	            }
	        }
		    if(action!=null && (action.equals("addChart") || action.equals("editChart")) )
		    {
				// Both chart actions need the same role, checked one by one before any report is
				// loaded.
				if(action.equals("addChart") &&  !request.isUserInRole("Crm_Implied_Manage_Reports"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
				if(action.equals("editChart") &&  !request.isUserInRole("Crm_Implied_Manage_Reports"))
				{
					throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
				}
		        Report reportObj = ReportCustomizationUtil.getReportDetails(repId);
		        request.setAttribute("ReportObject",reportObj);
			    request.setAttribute("reportId", repId);
		        request.setAttribute("chartConfig",reportObj.getChartConfiguration() );

				// If no columns to group by, have to display message to user
				Report repDetails = ReportCustomizationUtil.getReportDetails(repId);
				if( repDetails.getReportType().equals("tabular") )
				    recordErrors(request, "crm.chart.report.type.error");
				else if( repDetails.getGroupingColumns()==null || repDetails.getGroupingColumns().size()<=0 )
				    recordErrors(request, "crm.chart.insufficient.data.groupingCols");

		        // The forward name is the action itself, and the title key follows it, so addChart
		        // gives "crm.title.report.wizard.addChart".
		        target = action;
		         request.setAttribute("title_key", "crm.title.report.wizard."+action);
				 request.setAttribute("title_param_key", modulemap[0].get("Reports"));
		        return mapping.findForward(target);
		    }
		    else if(action!=null && action.equals("customize"))
            {
                if( !request.isUserInRole("Crm_Implied_Manage_Reports"))
                {
                    throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }
		        // Fills the wizard with the stored report's settings, the same way curstep 0 fills
		        // it with a fresh Report.
		        Report reportObj = ReportCustomizationUtil.getReportDetails(repId);
		        setRequestAttributes(reportObj, request);
                target = "showWizard";
                request.setAttribute("title_key", "crm.title.report.wizard.show");
				request.setAttribute("title_param_key", modulemap[0].get("Reports"));
		        return mapping.findForward(target);
            }
            else if(action!=null && action.equals("delete"))
            {
                if( ! request.isUserInRole("Crm_Implied_Manage_Reports"))
            	{
            			throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }
                // Pre-defined reports can't be deleted
                try
                {
                    // The CATEGORY value is read from a fresh, uncached row, so a report deleted
                    // elsewhere makes getFirstRow or the cast fail; the catch below handles that.
                    SelectQuery deleteSq = new SelectQueryImpl(new Table("CrmReport"));
                    deleteSq.addSelectColumn(new Column("CrmReport","*"));
                    Criteria crt = new Criteria(new Column("CrmReport","REPORTID"),repId,0);
                    deleteSq.setCriteria(crt);
                    DataObject deleteDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(deleteSq);
                    Row deleteRow = deleteDo.getFirstRow("CrmReport");
                    int category = ((Integer)deleteRow.get("CATEGORY")).intValue();
                    if(category==0)
                    {
                        recordErrors(request, "error.duplicate.problem");
                        return mapping.findForward("reportdeleteerror");
                    }
                    ReportCustomizationUtil.deleteReport(repId);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    log.log(Level.WARNING, "Report Wizard Action - delete: Problem in deleting Report: {0}.", new Object[]{ repId });
                }
                target = "cancel";
                return mapping.findForward(target);
            }
		    // Details are shown unless the run action turns them off below.
		    boolean showDet = true;
		    if(action!=null && action.equals("saveAs"))
		    {
		        if( !request.isUserInRole("Crm_Implied_Manage_Reports"))
		        {
		            throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
		        }
// The below steps prepare a clone of an existing report.
			 repId = ReportDBUtil.cloneReport(repId,reportName,reportDesc,Long.valueOf(folderId));
		     // The type is read back from the clone because it decides below whether the matrix or
		     // the standard renderer runs.
		     repType = ReportUtil.getReportType(repId);
			 String stdDateFilterField  = request.getParameter("stdDateFilterField");
			 if(stdDateFilterField!=null)
		     {
				 NewReport newReport = new NewReport();
				 newReport.setId(repId);
			 	 HashMap stdDateFilterDetails = getStdDateFilterDetails(request);
			 	 newReport.setStdDateFilterDetails(stdDateFilterDetails);
			 	 ReportCustomizationUtil.updateStdFilter(newReport);
			  }
		     target = "run";
		    }
            else if( action!=null && action.equals("run") )
	        {
                String showDetails = request.getParameter("showDetails");
			    // A missing showDetails or the value "true" shows details; any other value, such
			    // as "false", hides them.
			    showDet = ( showDetails==null || showDetails.equals("true") ? true:false );
			    target = "run";
	        }
            else if( action!=null && action.equals("runAndSave") )
            {
            	 //code to save the report
                 Report report = ReportCustomizationUtil.getReportDetails(repId);
                 NewReport newReport = new NewReport();
                 newReport.setName(report.getTitle());
			     newReport.setDescription(report.getDescription());
			     newReport.setFolderId(String.valueOf((report.getRepFolderId())));
			     newReport.setOrgRepId(null);
			     newReport.setIsSaved(true);
			     // The modules list puts the primary module at index 0, ahead of the secondary
			     // modules.
			     List modulesList = new ArrayList(report.getSecondaryModules());
			     modulesList.add(0,report.getPrimaryModule());
			     newReport.setModules(modulesList);
			     newReport.setId(report.getOrgRepId());
			     newReport.setReportType(report.getReportType());
			     repType = report.getReportType();
			     newReport.setSelectColumns( ReportCustomizationUtil.convertSelectedCols(report.getSelectColumns()));
			     newReport.setGroupingColVsSortOrder(ReportCustomizationUtil.convertArray2Map(report.getGroupingColumns()));
			     newReport.setMtxRowHeaderVsSortOrder(ReportCustomizationUtil.convertArray2Map(report.getRowHeaderColumns()));
			     newReport.setMtxColHeaderVsSortOrder(ReportCustomizationUtil.convertArray2Map(report.getColHeaderColumns()));
			     newReport.setColumToTotalVsOperations(ReportCustomizationUtil.convertColsTotal(report.getColumnsToTotal()));
			     HashMap crtDetails = CriteriaUtil.getCriteriaInput(request);
			     newReport.setCriteriaDetails(crtDetails);
			     String stdDateFilterField = request.getParameter("stdDateFilterField");
			     if(stdDateFilterField!=null)
			     {
			    	  HashMap stdDateFilterDetails = getStdDateFilterDetails(request);
			    	  newReport.setStdDateFilterDetails(stdDateFilterDetails);
			     }
			     // The id returned by dumpReport replaces repId, so rendering shows whatever
			     // report that call names.
			     repId = ReportCustomizationUtil.dumpReport(newReport,repType);
                 target = "run";
            }
	        else if( action!=null && action.equals("updateAndRun") )
	        {
	            try
	            {
	                String modulesStr = request.getParameter("modulesString");
	                // Modules arrive as one colon-separated string, while selected columns below
	                // are separated by semicolons.
	                List modules = ReportCustomizationUtil.parseString(modulesStr, ":");
	                NewReport newReport = new NewReport();
	                newReport.setName(reportName);
	                newReport.setDescription(reportDesc);
	                newReport.setFolderId(folderId);
	                newReport.setOrgRepId(orgRepId);
	                newReport.setIsSaved(isSaved);
	                newReport.setModules(modules);
	                newReport.setId(repId);
	                String type = request.getParameter("reportType");
	                newReport.setReportType(type);
	                repType = type;
	                String selectedColumnsString = request.getParameter("selectedColumnsString");
	                List selectedCols = ReportCustomizationUtil.parseString(selectedColumnsString, ";");
	                newReport.setSelectColumns(selectedCols);
	                // Up to three grouping levels come from Group1..Group3 and Sort1..Sort3.
	                // "none" skips a level, and the LinkedHashMap keeps level order, so Group1=A
	                // and Group2=none give {A=Sort1}.
	                if(repType!=null && repType.equals("summary") )
	                {
	                    HashMap groupingColVsSortOrder = new LinkedHashMap();
	                    for(int group=1;group<=3;group++)
	                    {
	                        String grpName = request.getParameter("Group"+group);
	                        String sort = request.getParameter("Sort" + group);
	                        if(!grpName.equals("none"))
	                            groupingColVsSortOrder.put(grpName,sort);
	                    }
	                    newReport.setGroupingColVsSortOrder(groupingColVsSortOrder);
	                }
	                if( repType!=null && repType.equals("matrix") )
	                {
	                    HashMap mtxRowHdrVsSortOrder = new LinkedHashMap();
	                    // The loop runs only for i = 1, so just RowHeader1 and RowHdrSort1 are
	                    // read; the column header loop below does the same.
	                    for(int i=1;i<2;i++)
	                    {
	                        String rowHdrGrpName = request.getParameter("RowHeader"+i);
	                        String sort = request.getParameter("RowHdrSort" + i);
	                        if(!rowHdrGrpName.equals("none"))
	                            mtxRowHdrVsSortOrder.put(rowHdrGrpName,sort);
	                    }
	                    newReport.setMtxRowHeaderVsSortOrder(mtxRowHdrVsSortOrder);
	                    HashMap mtxColHdrVsSortOrder = new LinkedHashMap();
	                    for(int i=1;i<2;i++)
	                    {
	                        String colHdrGrpName = request.getParameter("ColHeader"+i);
	                        String sort = request.getParameter("ColHdrSort" + i);
	                        if(!colHdrGrpName.equals("none"))
	                            mtxColHdrVsSortOrder.put(colHdrGrpName,sort);
	                    }
	                    newReport.setMtxColHeaderVsSortOrder(mtxColHdrVsSortOrder);
	                }

	                // Checkbox names take the form "cb:<column>:<operation>". The column is the
	                // text between the first and last colon and the operation the text after the
	                // last, so "cb:Deals.AMOUNT:SUM" adds SUM to the list for "Deals.AMOUNT".
	                // Repeated columns gather several operations.
	                HashMap colToTotalVsOperations = new LinkedHashMap();
	                Enumeration names = request.getParameterNames();
	                while(names.hasMoreElements())
	                {
	                    String name = (String) names.nextElement();
	                    if(name.startsWith("cb:"))
	                    {
	                        String value = name.substring(name.lastIndexOf(':')+1, name.length());
	                        String key = name.substring(name.indexOf(':')+1, name.lastIndexOf(':'));
	                        if(colToTotalVsOperations.get(key) != null)
	                        {
	                            List operations = (List)colToTotalVsOperations.get(key);
	                            operations.add(value);
	                        }
	                        else
	                        {
	                            List operations = new ArrayList();
	                            operations.add(value);
	                            colToTotalVsOperations.put(key,operations);
	                        }
	                    }
	                }
	                newReport.setColumToTotalVsOperations(colToTotalVsOperations);
	                HashMap crtDetails = CriteriaUtil.getCriteriaInput(request);
	                newReport.setCriteriaDetails(crtDetails);
	                String stdDateFilterField  = request.getParameter("stdDateFilterField");
	                if(stdDateFilterField != null)
	                {
					    HashMap stdDateFilterDetails = getStdDateFilterDetails(request);
					    newReport.setStdDateFilterDetails(stdDateFilterDetails);
 		            }
	                // Only a successful dump sets target to run. If any step above throws, the
	                // forward keeps its step value and repId keeps the request's id.
	                repId = ReportCustomizationUtil.dumpReport(newReport,repType);
	                target  = "run";
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	                log.log(Level.WARNING, "Report Wizard Action : Problem in dumping the Report: {0}.", new Object[]{ repId });
	            }
	        }
            else if( action!=null && action.equals("deleteChart") )
            {
            	if( !request.isUserInRole("Crm_Implied_Manage_Reports"))
            	{
            			throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }
                try
                {
                    NewReport newReport = new NewReport();
                    newReport.setId(repId);
                    // The stored configuration holds only ChartType -1 and no axis entries.
                    HashMap cc = new HashMap();
                    cc.put("ChartType", new Integer(-1));
                    newReport.setChartConfiguration(cc);
                    ReportCustomizationUtil.updateChartConfiguration(newReport);
                    target = "run";
                }
                catch (Exception e) {
                    log.log(Level.WARNING, "Report Wizard Action - delete: Problem in deleting the chart for Report: {0}.", new Object[]{ repId });
                }
            }
            else if( action!=null && action.equals("updateChartAndRun") )
            {
                if( !request.isUserInRole("Crm_Implied_Manage_Reports"))
                {
                    throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
                }
                try
                {
                    NewReport newReport = new NewReport();
                    newReport.setId(repId);
                    // A missing or non-numeric chartType throws here; the catch logs it and target
                    // keeps its step value.
                    int chartType = Integer.parseInt(request.getParameter("chartType"));
                    String yaxis = request.getParameter("yaxis");
                    // The value "none" from the axis selectors becomes null, so no axis is stored
                    // for it.
                    if( yaxis!=null && yaxis.equals("none") ) yaxis=null;
                    String xaxis = request.getParameter("xaxis");
                    if( xaxis!=null && xaxis.equals("none") ) xaxis=null;
                    String series = request.getParameter("series");
                    if( series!=null && series.equals("none") ) series=null;
                    HashMap cc = new HashMap();
                    cc.put("ChartType", new Integer(chartType));
                    cc.put("xaxis", xaxis);
                    cc.put("yaxis", yaxis);
                    cc.put("series", series);
                    // For 2D Pie charts, chart generator takes xaxis column as target column for chart
                    if( chartType == ChartUtil.CHART_TYPE_PIE) cc.put("xaxis", series);
					newReport.setChartConfiguration(cc);
					ReportCustomizationUtil.updateChartConfiguration(newReport);
					target  = "run";
			    }
			    catch (Exception e) {
				    log.log(Level.WARNING, "Report Wizard Action - delete: Problem in updating chart for Report: {0}.", new Object[]{ repId });
			    }
			}
			else if(action!=null && action.equals("updateStdFilterAndRun") )
			{
			   // The date filter for this action is read in the shared step below and passed only
			   // to rendering.
			   target = "run";// No implementation Changes needed
			 }
			 SortColumn sortCol = null;
			 if(action!=null && action.equals("sort") )
			 {
				 // sortCol is expected as "table:column". The sort direction comes from
				 // determineSortOrder for this report and column, and only "ASC" gives ascending.
				 String sortColStr = request.getParameter("sortCol");
				 List details = ReportCustomizationUtil.parseString(sortColStr, ":");
			 	 String table = (String)details.get(0);
			 	 String col = (String)details.get(1);
			 	 Column sc = new Column(table,col);
			 	 String sortOrder = ReportCustomizationUtil.determineSortOrder(repId,sc);
		 	 	 boolean asc = sortOrder.equals("ASC") ? true: false;
			 	 sortCol = new SortColumn(sc, asc);
			 	 target  = "run";
			 }
		    HashMap stdDateFilterDetails = null;
		    String stdDateFilterField  = request.getParameter("stdDateFilterField");
		    // in the below if condition the special action is for which no change needed for standard date filter details
		    if( stdDateFilterField!=null && !"saveAs".equals(action) && !"updateAndRun".equals(action) && !"runAndSave".equals(action))
		    {
		        stdDateFilterDetails = getStdDateFilterDetails(request);
		    }

	        try
	        {
	            JasperPrint jasperPrint = null;
	            // The type comes from the repType parameter unless an action above replaced it;
	            // any value other than "matrix", null included, uses the standard renderer.
	            if(repType!=null && repType.equals("matrix") )
	            {
	            	jasperPrint = MatrixReportUtil.getMatrixReport(repId,showDet,false,false,stdDateFilterDetails,sortCol);
	            }
	            else
	            {
	            	jasperPrint = ReportUtil.getReport(repId, showDet, false, false,stdDateFilterDetails, sortCol);
	            }
	            request.setAttribute("jasperPrint", jasperPrint);
	            // The chart is built for the same report id and date filter at 450 by 320.
	            HashMap chartDetails = ChartUtil.getChart(true, repId, false, 450, 320, stdDateFilterDetails);
	            request.setAttribute("chartDetails", chartDetails);
                     // The report is reloaded after rendering, and the request's filter is set on
                     // the returned object so the page shows the filter just used.
                     Report report = ReportCustomizationUtil.getReportDetails(repId);
	             if(stdDateFilterDetails != null) {
	               report.setStdDateFilters(stdDateFilterDetails);
	             }
                     setRequestAttributes(report, request);
	             request.setAttribute("ReportObject", report);
	        }
	        catch (Exception e) {
			    e.printStackTrace();
			    log.log(Level.WARNING, "Report Wizard Action - delete: Problem in fetching details of Report: {0}.", new Object[]{ repId });
	        }
	        request.setAttribute("reportId",repId);
	         // The title key follows the final target, so a run gives
	         // "crm.title.report.wizard.run".
	         request.setAttribute("title_key", "crm.title.report.wizard."+target);
			 request.setAttribute("title_param_key", modulemap[0].get("Reports"));
	    }
	    catch(AuthorizationException e)
        {

              recordErrors(request, "crm.security.error");
             target = "SecurityError";
             request.setAttribute("title_key", "crm.title.report.wizard.security.error");
			 request.setAttribute("title_param_key", modulemap[0].get("Reports"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	    return mapping.findForward(target);
	}

	/**
	 * Wraps one message key in a new ActionErrors and saves it on the request, so a later call in
	 * the same request replaces the earlier message.
	 */
	private void recordErrors(HttpServletRequest request, String key)
	{
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
        saveErrors(request, errors);
	}

	/**
	 * Creates empty containers, passes them to getModuleFieldDetails with the report's modules,
	 * and then exposes those same objects as request attributes, so whatever that call puts in
	 * them reaches the view.
	 */
	private void setRequestAttributes(Report reportObj, HttpServletRequest request) throws Exception
	{
		request.setAttribute("ReportObject",reportObj);
        List availableCols = new ArrayList();
        HashMap discreteColSections = new LinkedHashMap();
        HashMap numericCols = new LinkedHashMap();
        HashMap dateCols = new LinkedHashMap();
        HashMap sections = new LinkedHashMap();
        HashMap mtxColHeaderSections = new LinkedHashMap();

        ReportCustomizationUtil.getModuleFieldDetails(reportObj.getReportModules(), sections, availableCols, numericCols,dateCols, discreteColSections,mtxColHeaderSections);
        request.setAttribute("sections",sections);
        request.setAttribute("availableCols",availableCols);
        request.setAttribute("numericCols",numericCols);
		request.setAttribute("dateCols",dateCols);
        request.setAttribute("discreteColSections",discreteColSections);
        request.setAttribute("mtxColHeaderSections",mtxColHeaderSections);
	}
	
	/**
	 * Builds the date-filter map that rendering and saving share: the raw field name, its Column
	 * form, the filter choice, and trimmed start and end dates. Returns null when no
	 * stdDateFilterField parameter is sent.
	 */
	public static HashMap getStdDateFilterDetails(HttpServletRequest request) throws Exception
	{
	     String stdDateFilterField  = request.getParameter("stdDateFilterField");
	     if(stdDateFilterField!=null)
	     {
		 	HashMap stdDateFilterDetails = new HashMap();
		 	stdDateFilterDetails.put("stdDateFilterField",stdDateFilterField);
      		Column stdDateCol = CriteriaUtil.convertIntoColumn(stdDateFilterField);
      		String stdDateFilter = request.getParameter("stdDateFilter");
      		stdDateFilterDetails.put("stdDateFilterColumn",stdDateCol);
      		stdDateFilterDetails.put("stdDateFilter",stdDateFilter);
      		String startDate = request.getParameter("startdate");
            stdDateFilterDetails.put("startDate",startDate.trim());
         	String endDate = request.getParameter("enddate");
      		stdDateFilterDetails.put("endDate",endDate.trim());
      		return stdDateFilterDetails;
	     }
         return null;
	}
}
