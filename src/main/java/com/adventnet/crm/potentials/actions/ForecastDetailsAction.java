/*
 * Prepares the forecast details page, either by loading a saved forecast into the form when
 * actionType is Edit or by starting a new one from the requested year and quarter. Both paths
 * settle the year and the first month of the quarter. Every later step uses those two values to
 * optionally recalculate commit and best-case amounts and to look up the date range, the closed
 * and pipeline amounts and the potentials for each of the three months. Results go into the
 * DynaActionForm and request attributes. The method returns early for a security error or an
 * already existing forecast.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.sql.Date;
import java.util.Iterator;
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
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;

/**
 * This class is used by ForecastDetails Page
 */

public class ForecastDetailsAction extends Action {
    /**
     * Logger object
     */
    static Logger logger = Logger.getLogger(ForecastDetailsAction.class.getName());
    
    /**
	 * This method will display the details of a forecast.
	 * @param ActionMapping The ActionMapping used to select this instance.
	 * @param ActionForm The Form bean for this request.
	 * @param HttpServletRequest The request.
	 * @param HttpServletResponse The response.
	 * 
	 */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
		// The module name also keys the lookup of its display label in modulemap[1] for the
		// security error title.
		String module = "Forecasts";
		request.setAttribute("module", module);
		LinkedHashMap [] modulemap = null;
		modulemap = CommonDBService.getModuleHashMap();
		// Stays success unless the edit path throws something other than an authorization error,
		// which switches it to failure while the rest of the method still runs.
		String target = "success";

		int forecastMonth1, forecastMonth2, forecastMonth3;
		// fcStartMonth is the first month of the quarter; every per-month lookup below adds 0, 1
		// or 2 to it.
		int i = 0, fcStartMonth = 0, fcEndMonth = 0;

		String actionType = request.getParameter("actionType");
		String reCalculate = request.getParameter("reCalculate");
		String fcPotIdList = request.getParameter("fcPotIdList");
		String fcCatIdList = request.getParameter("fcCatIdList");

		double totalClosedAmount=0, totalPipelineAmount = 0;
		double closedAmount1=0, closedAmount2=0, closedAmount3=0;
		double pipelineAmount1=0, pipelineAmount2=0, pipelineAmount3=0;
		
		DynaActionForm ForecastForm = (DynaActionForm)form;
		Integer fctYear = null;

		// Starts empty so recalculation still gets a map when either id list is missing; only when
		// both lists arrive is it replaced by the service's pairing of potentials with forecast
		// categories and exposed to the page.
		LinkedHashMap potFcCatMap = new LinkedHashMap();
		if (fcPotIdList != null && fcCatIdList != null) {
			potFcCatMap = PotentialDBService.getPotFcCatMap(fcPotIdList,fcCatIdList);
			request.setAttribute("potFcCatMap", potFcCatMap);
        }

		// Edit loads a saved forecast; any other or missing actionType builds a new one from
		// request parameters.
		if (actionType != null && actionType.equals("Edit")) {
			String reqdRole = "Crm_Implied_Edit_"+module;
			
			try {
				// Users without the implied edit role for Forecasts are rejected by throwing, so
				// the catch below can route them to the security error page.
				if (!(request.isUserInRole(reqdRole))) {
					throw new AuthorizationException ("Insufficient Privileges to perform this operation.");
                }
				// A missing or non-numeric forecastId throws NumberFormatException, which the
				// generic catch turns into failure.
				Long forecastId = new Long (request.getParameter("forecastId"));
				//forecastInfoDO contains all the Forecast and Forecast Details Information
				DataObject forecastInfoDO = PotentialDBService.getForecastInfoObject(forecastId);

				Row fcRow = forecastInfoDO.getFirstRow("CrmForecast");
				ForecastForm.set("forecastId", fcRow.get("FORECASTID"));
				fctYear = (Integer)fcRow.get("FORECASTYEAR");
				ForecastForm.set("forecastYear", fctYear);
				Integer fctQuarter = (Integer)fcRow.get("FORECASTQUARTER");
				ForecastForm.set("forecastQuarter", fctQuarter); 
				ForecastForm.set("forecastName", fcRow.get("FORECASTNAME"));										
							
				Row seRow = forecastInfoDO.getFirstRow("CrmSalesEntity");
				forecastInfoDO.getFirstRow("AaaUser");
				ForecastForm.set("fctCreatorId", seRow.get("SMCREATORID"));
				ForecastForm.set("fctModifierId", seRow.get("MODIFIEDBY"));
				ForecastForm.set("fctOwnerId", seRow.get("SMOWNERID"));										
				
				Iterator fcdIterator = forecastInfoDO.getRows("CrmForecastDetails");
				Row fcdRow = null;
				
				// Detail rows are numbered from 1 to match form fields such as forecastMonth1 and
				// commitAmount1; the first row's month becomes fcStartMonth.
				i=1;
				while (fcdIterator != null && fcdIterator.hasNext()) {
					fcdRow = (Row)fcdIterator.next();
					if(i==1) fcStartMonth = (Integer)fcdRow.get("FORECASTMONTH");
					ForecastForm.set("forecastDetailsId"+i, fcdRow.get("FORECASTDETAILSID"));
					ForecastForm.set("forecastMonth"+i, fcdRow.get("FORECASTMONTH"));
					// String concatenation turns the stored amounts into text for the form; a null
					// column becomes the text null.
					ForecastForm.set("forecastQuota"+i, (fcdRow.get("QUOTA"))+"");
					ForecastForm.set("commitAmount"+i, (fcdRow.get("COMMITAMOUNT"))+"");
					ForecastForm.set("bestcaseAmount"+i, (fcdRow.get("BESTCASEAMOUNT"))+"");
					i++;
                }
            }
			catch(AuthorizationException e) {
				recordErrors(request,"crm.security.error");
				target = "SecurityError";
				request.setAttribute("title_key","crm.title.edit.entity.security.error");
				request.setAttribute("title_param_key",modulemap[1].get(module));
				// Returns at once, so no amounts are computed for an unauthorized user.
				return mapping.findForward(target);
            }	
			catch (Exception e) {  
				e.printStackTrace();
				logger.log(Level.WARNING,e.toString(),e);
				target = "failure";
            } 
        }
		else {
            // forecastYear and forecastQuarter must be numeric; a parse failure here is outside
            // any try block and leaves the method.
            fctYear = new Integer (request.getParameter("forecastYear"));
			ForecastForm.set("forecastYear", fctYear);
			
			Integer fctQuarter = new Integer(request.getParameter("forecastQuarter"));
			ForecastForm.set("forecastQuarter", fctQuarter);

			int fctQtr = fctQuarter.intValue();
			// Quarter 3 gives (3-1)*3 plus 1, 2 and 3, that is months 7, 8 and 9.
			forecastMonth1 = ((fctQtr-1)*3+1);
			forecastMonth2 = ((fctQtr-1)*3+2);
			forecastMonth3 = ((fctQtr-1)*3+3);
			ForecastForm.set("forecastMonth1", new Integer(forecastMonth1));
			ForecastForm.set("forecastMonth2", new Integer(forecastMonth2));
			ForecastForm.set("forecastMonth3", new Integer(forecastMonth3));
			fcStartMonth = forecastMonth1;
			
			// The name is Q, the quarter, a dash and the year, so quarter 2 yields Q2- followed by
			// the year; the same name keys the duplicate check below.
			String fctName =  "Q"+fctQuarter+"-"+fctYear;			
			ForecastForm.set("forecastName", fctName);
			
			// checking for duplicate forecast
			Principal pr = request.getUserPrincipal();
			String loginName = pr.getName();
			Long userId = PersistenceCacheUtil.getUserId(loginName);
			// Duplicates are judged by forecast name for the logged-in user, whose id comes from
			// the principal's login name.
			boolean fcDupCheck = PotentialDBService.checkForDuplicateForecast(fctName,userId);
			
			if(fcDupCheck) {
				ActionMessages messages = new ActionMessages();
				String fctMod = (String)modulemap[1].get("Forecasts");
				messages.add(org.apache.struts.action.ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.duplicate.forecast", fctMod, fctName));
				saveMessages(request, messages);		
				target = "forecastAlreadyExists";
				// Returns before any amounts are loaded, with a message naming the Forecasts
				// module label and the forecast name.
				return (mapping.findForward(target));
            }

        }
		
		// Udpate commit and best case amount for 3 months in case of Recalculation 
		if (reCalculate != null && reCalculate.equals("reCalculate")) {
			// Recalculation overrides the stored or empty commit and best-case values with
			// per-month amounts computed from potFcCatMap; with fcStartMonth 4 the loop asks for
			// months 4, 5 and 6.
			ForecastForm.set("reCalculate", "reCalculate");
			for(i=1; i<=3; i++) {
				int fcMonth = fcStartMonth + i - 1;
				ForecastForm.set("commitAmount"+i, (new Double(PotentialDBService.getCommitAmountForMonth(fcMonth, fctYear.intValue(), potFcCatMap)))+"");
				ForecastForm.set("bestcaseAmount"+i, (new Double(PotentialDBService.getBestcaseAmountForMonth(fcMonth, fctYear.intValue(), potFcCatMap)))+"");
            }
        }
		
		// The period covers three months, so start month 7 gives end month 9 for the date lookups.
		fcEndMonth = fcStartMonth + 2;
		Date startDate =  PotentialDBService.getStartDateForMonth(fcStartMonth, fctYear);
		ForecastForm.set("fcStartDate", startDate);
		Date endDate =  PotentialDBService.getEndDateForMonth(fcEndMonth, fctYear);
		ForecastForm.set("fcEndDate", endDate);
		
		closedAmount1 = PotentialDBService.getClosedAmountForMonth(fcStartMonth, fctYear);
		closedAmount2 = PotentialDBService.getClosedAmountForMonth(fcStartMonth+1, fctYear);
		closedAmount3 = PotentialDBService.getClosedAmountForMonth(fcStartMonth+2, fctYear);		
		ForecastForm.set("closedAmount1", new Double(closedAmount1));
		ForecastForm.set("closedAmount2", new Double(closedAmount2));
		ForecastForm.set("closedAmount3", new Double(closedAmount3));
		// The total is a plain sum of the three monthly closed amounts, for example 100, 0 and 50
		// give 150.
		totalClosedAmount = closedAmount1 + closedAmount2 + closedAmount3;
		ForecastForm.set("totalClosedAmount", new Double(totalClosedAmount));
		
		pipelineAmount1 = PotentialDBService.getPipelineAmountForMonth(fcStartMonth, fctYear);
		pipelineAmount2 = PotentialDBService.getPipelineAmountForMonth(fcStartMonth+1, fctYear);
		pipelineAmount3 = PotentialDBService.getPipelineAmountForMonth(fcStartMonth+2, fctYear);
		ForecastForm.set("pipelineAmount1", new Double(pipelineAmount1));
		ForecastForm.set("pipelineAmount2", new Double(pipelineAmount2));
		ForecastForm.set("pipelineAmount3", new Double(pipelineAmount3));
		totalPipelineAmount = pipelineAmount1 + pipelineAmount2 + pipelineAmount3;
		ForecastForm.set("totalPipelineAmount", new Double(totalPipelineAmount));
				
		// One table model of potentials per month, exposed as potFCModel1 to potFCModel3 in month
		// order.
		TableNavigatorModel potFCModel1 = PotentialDBService.getPotentialsForMonth(fcStartMonth, fctYear);
		TableNavigatorModel potFCModel2 = PotentialDBService.getPotentialsForMonth(fcStartMonth+1, fctYear);
		TableNavigatorModel potFCModel3 = PotentialDBService.getPotentialsForMonth(fcStartMonth+2, fctYear);
		
		request.setAttribute("potFCModel1", potFCModel1);
		request.setAttribute("potFCModel2", potFCModel2);
		request.setAttribute("potFCModel3", potFCModel3);

		return mapping.findForward(target);
    }

    /**
     * Puts a single global error with the given message key on the request, so the forwarded page
     * can show it.
     */
    private void recordErrors(HttpServletRequest request, String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(org.apache.struts.action.ActionErrors.GLOBAL_ERROR, new ActionError(key));
		saveErrors(request, errors);
    }

}
