/*
 * Builds the forecast view page. It loads the forecast DataObject for forecastId and copies the
 * header fields and the creator, modifier and owner ids into the form, along with names resolved
 * through CommonDBService. It then copies each detail row under numbered keys with
 * currency-formatted amounts and a commit-to-quota percentage, summing the quota, commit and
 * best-case totals. The months taken from the detail rows, together with the forecast year, drive
 * the per-month lookups for closed amount, pipeline amount and potentials tables. The forecast
 * history is fetched as well, and both kinds of table go into request attributes before the action
 * forwards to "Show", or to "failure" on any exception.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ViewForecastInfoAction extends Action {
    static Logger logger = Logger.getLogger(ViewForecastInfoAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String target = null;
        
	// Parsed outside the try, so a missing forecastId throws out of execute instead of reaching
	// the failure forward.
	Long forecastId = new Long(request.getParameter("forecastId"));
        request.setAttribute("module", "Forecasts");
        // Rounds percentages to one decimal with a '.' separator whatever the default locale, so
        // new Double can parse the text back. For example, 66.666… formats as "66.7", and 0.5
        // formats as ".5", which still parses.
        DecimalFormat df1 = new DecimalFormat("####.0", new DecimalFormatSymbols(Locale.US));
	try{

		DataObject forecastInfoDO = PotentialDBService.getForecastInfoObject(forecastId);

		DynaActionForm ForecastForm = (DynaActionForm)form;

		Row fcRow = forecastInfoDO.getFirstRow("CrmForecast");
		ForecastForm.set("forecastId",fcRow.get("FORECASTID"));
		ForecastForm.set("forecastYear",fcRow.get("FORECASTYEAR"));
		ForecastForm.set("forecastQuarter",fcRow.get("FORECASTQUARTER"));
		ForecastForm.set("forecastName",fcRow.get("FORECASTNAME"));

		// The sales-entity row supplies the creator, modifier and owner ids plus the created and
		// modified times.
		Row seRow = forecastInfoDO.getFirstRow("CrmSalesEntity");
                forecastInfoDO.getFirstRow("AaaUser");
		ForecastForm.set("fctCreatorId",seRow.get("SMCREATORID"));
		ForecastForm.set("fctModifierId",seRow.get("MODIFIEDBY"));
		ForecastForm.set("fctOwnerId",seRow.get("SMOWNERID"));

		String modBy = CommonDBService.getSalesManName((Long)seRow.get("MODIFIEDBY"));
		String crBy  = CommonDBService.getSalesManName((Long)seRow.get("SMCREATORID"));
		String ownedBy  = CommonDBService.getSalesManName((Long)seRow.get("SMOWNERID"));
		ForecastForm.set("fctCrBy",crBy);
		ForecastForm.set("fctModBy",modBy);
		ForecastForm.set("fctOwnerName",ownedBy);
                ForecastForm.set("fctCreatedTime",seRow.get("CREATEDTIME"));
		ForecastForm.set("fctModifiedTime",seRow.get("MODIFIEDTIME"));

		// The null check lets a forecast with no detail rows fall through with all totals left at
		// 0.
		Iterator fcdIterator = forecastInfoDO.getRows("CrmForecastDetails");
		// i numbers the form keys from 1, so the first detail row fills forecastDetailsId1,
		// forecastMonth1 and the other keys ending in 1.
		int i=1;
                int fcMonth1=0,fcMonth2=0,fcMonth3=0;
		double totCmtAmt = 0.0,totBCAmt = 0.0,totQuota = 0.0,totQuotaPer = 0.0,fcQuota = 0.0,bcAmt = 0.0,cmtAmt = 0.0,quotaPercent=0.0;
                Double percentQuota = new Double(0.0),percentTotalQuota = new Double(0.0);
		while(fcdIterator != null && fcdIterator.hasNext()){
                        Row fcdRow = (Row)fcdIterator.next();
			ForecastForm.set("forecastDetailsId"+i,fcdRow.get("FORECASTDETAILSID"));
			ForecastForm.set("forecastMonth"+i,fcdRow.get("FORECASTMONTH"));
			// QUOTA, COMMITAMOUNT and BESTCASEAMOUNT are cast as Double, so a null amount throws
			// and ends in the failure forward.
			fcQuota = ((Double)fcdRow.get("QUOTA")).doubleValue();
                        totQuota += fcQuota;
			
			cmtAmt = ((Double)fcdRow.get("COMMITAMOUNT")).doubleValue();
			totCmtAmt += cmtAmt;

			bcAmt = ((Double)fcdRow.get("BESTCASEAMOUNT")).doubleValue();
			totBCAmt += bcAmt;
                        // Commit is expressed as a percentage of quota: quota 2000 with commit
                        // 1250 gives 62.5. A zero quota yields 0 instead of dividing by zero.
                        if(fcQuota != 0) {
                            quotaPercent = (100*cmtAmt)/fcQuota;
                            percentQuota = new Double(df1.format(quotaPercent));
                        }
                        else {
                            quotaPercent = 0;
                            percentQuota = new Double(0.0);
                        }
                        
			// Per-month amounts are formatted by doUserCurFormat, while the totals below are
			// stored as raw Doubles.
			ForecastForm.set("forecastQuota"+i,PotentialDBService.doUserCurFormat(fcQuota));
			ForecastForm.set("quotaPercent"+i,percentQuota);
			ForecastForm.set("commitAmount"+i,PotentialDBService.doUserCurFormat(cmtAmt));
			ForecastForm.set("bestcaseAmount"+i,PotentialDBService.doUserCurFormat(bcAmt));
                        // The first two rows set months 1 and 2, and every later row overwrites
                        // fcMonth3. With fewer than three rows, the remaining months stay 0 and
                        // are still passed to the lookups below.
                        if(i == 1) {
                            fcMonth1 = ((Integer)fcdRow.get("FORECASTMONTH")).intValue();
                        }
                        else if (i == 2) {
                            fcMonth2 = ((Integer)fcdRow.get("FORECASTMONTH")).intValue();
                        }
                        else {
                            fcMonth3 = ((Integer)fcdRow.get("FORECASTMONTH")).intValue();
                        }
                        i++;

                }
		int forecastYear = ((Integer)fcRow.get("FORECASTYEAR")).intValue();

		ForecastForm.set("totalQuota",new Double(totQuota));
		ForecastForm.set("totalCommitAmount",new Double(totCmtAmt));
		ForecastForm.set("totalBestcaseAmount",new Double(totBCAmt));
                
                // Computed from the sums rather than by averaging the monthly percentages. Quotas
                // 1000, 1000 and 2000 with commits 500, 800 and 1200 give 2500/4000 = 62.5. With a
                // zero total, the value stays at the initial 0.0.
                if(totQuota != 0) {
                    totQuotaPer = (100*totCmtAmt)/totQuota;
                    percentTotalQuota = new Double(df1.format(totQuotaPer));
                }
		ForecastForm.set("totalquotaPercent",percentTotalQuota);
                
                // Each month is paired with the header's FORECASTYEAR, and the total is the plain
                // sum of the three results.
                double closedAmount1 = PotentialDBService.getClosedAmountForMonth(fcMonth1,forecastYear);
		double closedAmount2 = PotentialDBService.getClosedAmountForMonth(fcMonth2,forecastYear);
		double closedAmount3 = PotentialDBService.getClosedAmountForMonth(fcMonth3,forecastYear);
		ForecastForm.set("closedAmount1",new Double(closedAmount1));
		ForecastForm.set("closedAmount2",new Double(closedAmount2));
		ForecastForm.set("closedAmount3",new Double(closedAmount3));
                
                double totalClosedAmount = closedAmount1+closedAmount2+closedAmount3;
		ForecastForm.set("totalClosedAmount",new Double(totalClosedAmount));
                
                double pipelineAmount1 = PotentialDBService.getPipelineAmountForMonth(fcMonth1,forecastYear);
		double pipelineAmount2 = PotentialDBService.getPipelineAmountForMonth(fcMonth2,forecastYear);
		double pipelineAmount3 = PotentialDBService.getPipelineAmountForMonth(fcMonth3,forecastYear);
		ForecastForm.set("pipelineAmount1",new Double(pipelineAmount1));
		ForecastForm.set("pipelineAmount2",new Double(pipelineAmount2));
		ForecastForm.set("pipelineAmount3",new Double(pipelineAmount3));
                
                double totalPipelineAmount = pipelineAmount1+pipelineAmount2+pipelineAmount3;
                ForecastForm.set("totalPipelineAmount",new Double(totalPipelineAmount));

                // One potentials table per month, exposed to the page as potFCModel1 to
                // potFCModel3.
                TableNavigatorModel potFCModel1 = PotentialDBService.getPotentialsForMonth(fcMonth1,forecastYear);
		TableNavigatorModel potFCModel2 = PotentialDBService.getPotentialsForMonth(fcMonth2,forecastYear);
		TableNavigatorModel potFCModel3 = PotentialDBService.getPotentialsForMonth(fcMonth3,forecastYear);
		request.setAttribute("potFCModel1",potFCModel1);
		request.setAttribute("potFCModel2",potFCModel2);
		request.setAttribute("potFCModel3",potFCModel3);

		TableNavigatorModel fcHModel =PotentialDBService.getForecastHistory(forecastId);
		request.setAttribute("fcHModel",fcHModel);
		
            	request.setAttribute("title_key","View Forecast");
		target = "Show";
	}
	catch (Exception e) {
            // The form may already be partly filled when the failure page is shown.
            logger.log(Level.WARNING,e.toString(),e);
            request.setAttribute("title_key","Error in View Forecast page");
            target = "failure";
	}
	return mapping.findForward(target);
    }
}
