/*
 * Saves the fiscal-year start month as a one-row setting in the FISCAL table: it inserts a row
 * when the table is empty and otherwise overwrites MONTH on the first row. It then inserts a
 * YEARQUARTER row from the yr and qtr parameters, but only when that table is empty, so later
 * requests leave it unchanged. Any exception is printed and leads to the "Failure" forward instead
 * of "success".
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FiscalStorageAction extends Action {

	static Logger logger = Logger.getLogger(FiscalStorageAction.class.getName());

	public ActionForward execute(ActionMapping mapping , ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		String target = "success";
		try
		{
			PersistenceCacheUtil.getLoginName(request);
			String month = request.getParameter("fy_start_month");
			DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			// yr and qtr are parsed even when YEARQUARTER already has a row, so they must still be
			// numeric. A missing or non-numeric value throws and ends in "Failure".
			Long yr = new Long(request.getParameter("yr"));
			Long quarter = new Long(request.getParameter("qtr"));
			if( !checkIfEntryPresent ("FISCAL") )
			{

						Row row = new Row("FISCAL");
						row.set("MONTH",new Long(month));
						dobject.addRow(row);
						PersistenceCacheUtil.getNonCachePersistenceHandle().add(dobject);
			}
			else
			{
				// Loads every FISCAL row but changes only the first, treating the table as a
				// single setting.
				SelectQuery sq = new SelectQueryImpl(new Table("FISCAL"));
                sq.addSelectColumn(new Column(null,"*"));
                DataObject dob = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
                Row firstRow = dob.getFirstRow("FISCAL");
               	firstRow.set("MONTH", new Long(month));
            	dob.updateRow(firstRow);
            	PersistenceCacheUtil.getNonCachePersistenceHandle().update(dob);
			}
			if( !checkIfEntryPresent ("YEARQUARTER") )
				insertYearAndQuarter(yr, quarter);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			target = "Failure";
		}
		return mapping.findForward(target);
	}

	/**
	 * Adds one YEAR and QUARTER row through the non-cached handle; the caller checks first that
	 * the table is empty.
	 */
	private void insertYearAndQuarter(Long yr, Long qtr) throws Exception
	{
		DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
 		Row row = new Row("YEARQUARTER");
		row.set("YEAR",yr);
		row.set("QUARTER",qtr);
		dobject.addRow(row);
		PersistenceCacheUtil.getNonCachePersistenceHandle().add(dobject);
	}
	private boolean checkIfEntryPresent(String tableName) throws Exception
	{
		// Fetches the whole table with no criteria and reports true when at least one row comes
		// back.
		DataObject dobj = 	PersistenceCacheUtil.getNonCachePersistenceHandle().get(tableName,(Criteria)null);
		if( dobj.isEmpty() )
			return false;
		else
			return true;
	}
}
