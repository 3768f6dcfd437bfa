/*
 * Stores one quarter's sales quota figures for the signed-in user. A temporary CrmSalesEntity row
 * supplies the id that ties three CrmForecast rows, one per month, each with its quota, commit and
 * upside amount. The three months are summed into a separate CrmForecastHistory row named after
 * the year and quarter. Every request value is parsed as a number, so a missing or non-numeric
 * value ends in the "failure" forward.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class StoreQuotaAction extends Action
{
    static Logger logger=Logger.getLogger(StoreQuotaAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        String target = "";
		String quota = "";
		String bestcase = "";
		String forecast = "";
        try
        {	
			// At least three months must be sent; with fewer, months[2] throws and the action
			// fails.
			String[] months = request.getParameterValues("months");
			String yr = request.getParameter("yr");
			// The quarter number is used only to build the history name.
			long qtr = new Long(request.getParameter("qtr")).longValue();
			String quota0 = request.getParameter("quota0");
			String forecast0 = request.getParameter("commit0");
			String bestcase0 = request.getParameter("upside0");
			// new String on a missing parameter throws at once; the index-0 values fail later,
			// when parsed by new Long.
			String quota1 = new String(request.getParameter("quota1"));
			String forecast1 = new String(request.getParameter("commit1"));
			String bestcase1 = new String(request.getParameter("upside1"));
			String quota2 = new String(request.getParameter("quota2"));
			String forecast2 = new String(request.getParameter("commit2"));
			String bestcase2 = new String(request.getParameter("upside2"));
			DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			Timestamp currentTime = new Timestamp(System.currentTimeMillis());
			Row salesEntity = new Row("CrmSalesEntity");
			String uname = PersistenceCacheUtil.getLoginName(request);
			Long ownerid = PersistenceCacheUtil.getUserId(uname);
			salesEntity.set("SMCREATORID",ownerid);
			salesEntity.set("SMOWNERID",ownerid);
			salesEntity.set("MODIFIEDBY",ownerid);
			salesEntity.set("CREATEDTIME",currentTime);
			salesEntity.set("MODIFIEDTIME",currentTime);
			salesEntity.set("VIEWEDTIME",currentTime);
			salesEntity.set("SETYPE","temp");
			salesEntity.set("STATUS","created");
			salesEntity.set("DESCRIPTION","temp");
			salesEntity.set("VERSION",new Long(1));
			dobject.addRow(salesEntity);
			// The id is read after the row is added to the DataObject, and the same value is used
			// as FORECASTID in all three forecast rows.
			Object seid = salesEntity.get("SEID");

			Row row = new Row("CrmForecast");
			row.set("FORECASTID",seid);
			row.set("YEAR",yr);
			row.set("MONTH",months[0]);
			row.set("VALUE",new Long(quota0));
			// The commit value goes to FORECASTAMOUNT and the upside value to BESTCASEAMOUNT.
			row.set("BESTCASEAMOUNT",new Long(bestcase0));
			row.set("FORECASTAMOUNT",new Long(forecast0));
			dobject.addRow(row);

			Row row1 = new Row("CrmForecast");
			row1.set("FORECASTID",seid);
			row1.set("YEAR",yr);
			row1.set("MONTH",months[1]);
			row1.set("VALUE",new Long(quota1));
			row1.set("BESTCASEAMOUNT",new Long(bestcase1));
			row1.set("FORECASTAMOUNT",new Long(forecast1));
 			dobject.addRow(row1);

			Row row2 = new Row("CrmForecast");
			row2.set("FORECASTID",seid);
			row2.set("YEAR",yr);
			row2.set("MONTH",months[2]);
			row2.set("VALUE",new Long(quota2));
			row2.set("BESTCASEAMOUNT",new Long(bestcase2));
			row2.set("FORECASTAMOUNT",new Long(forecast2));
			dobject.addRow(row2);
			// Totals are the sums of the three months, so commits of 100, 200 and 300 store 600 as
			// the quarter forecast.
			long totalForecast = (new Long(forecast0)).longValue() + (new Long(forecast1)).longValue() + (new Long(forecast2)).longValue();
			long totalBestCase = (new Long(bestcase0)).longValue() + (new Long(bestcase1)).longValue() + (new Long(bestcase2)).longValue();
			long totalQuota = (new Long(quota0)).longValue() + (new Long(quota1)).longValue() + (new Long(quota2)).longValue();
			// The name joins the year text and the quarter with a hyphen, for example a qtr of 2
			// gives the year followed by "-2".
			String forecastHistoryName = yr+"-"+qtr;
			// The history row is added in its own call before the forecast rows are added, so it
			// is already stored if the later add throws.
			storeForecastHistory(totalQuota,totalForecast,totalBestCase,forecastHistoryName);
           	target = "success";
			PersistenceCacheUtil.getNonCachePersistenceHandle().add(dobject);
		}
        catch(Exception e)
        {
            e.printStackTrace();
            target = "failure";
		}
		return mapping.findForward(target);
    }

	/**
	 * Writes a single CrmForecastHistory row holding the quarter totals through its own DataObject
	 * and add call.
	 */
	private void storeForecastHistory(long quota,long forecast, long bestcase,String forecastHistoryName) throws Exception
	{
		DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
		Row row = new Row("CrmForecastHistory");
		row.set("FORECASTNAME",forecastHistoryName);
		row.set("TOTALQTRQUOTAVAL",new Long(quota));
		row.set("TOTALQTRFORECASTAMOUNT",new Long(forecast));
		row.set("TOTALQTRBESTCASEAMOUNT",new Long(bestcase));
		// The time is stored as epoch milliseconds in a Long, not as a Timestamp like the sales
		// entity times.
		row.set("LASTMODIFIEDTIME",new Long(System.currentTimeMillis()));
		dobject.addRow(row);
		PersistenceCacheUtil.getNonCachePersistenceHandle().add(dobject);
	}

   
}
