/*
 * Computes one aggregate value per stored snapshot. Each CrmSnapshot row names a report, a table,
 * a column and an operation, and the value comes from re-running the report's criteria and joins
 * against that table. The column is summed, counted or selected as is. Results are keyed by
 * snapshot name in snapshot-id order, and all queries share one connection that is closed at the
 * end.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SnapshotUtil{
	
	private static Logger logger =Logger.getLogger(SnapshotUtil.class.getName());

	public static HashMap getAllSnapShots() throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(new Table("CrmSnapshot"));
		qry.addSelectColumn(new Column("CrmSnapshot","*"));
		qry.addSelectColumn(new Column("CrmReport","*"));
		qry.addSelectColumn(new Column("SelectQuery","*"));
		qry.addSortColumn(new SortColumn(new Column("CrmSnapshot", "SNAPSHOTID"), true));
		Join join = new Join("CrmSnapshot", "CrmReport", new String[] {"REPORTID"}, new String[] {"REPORTID"},2);
		qry.addJoin(join);
		Join join1 = new Join("CrmReport","SelectQuery",new String[]{"QUERYID"},new String[]{"QUERYID"},2);
		qry.addJoin(join1);
		DataObject snapShotDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Iterator snapShotRows = snapShotDO.getRows("CrmSnapshot");
		LinkedHashMap nameVsVal = new  LinkedHashMap();
		Connection con = null;
		DataSet ds = null;
		try{
			con = RelationalAPI.getInstance().getConnection();
			while(snapShotRows != null && snapShotRows.hasNext()){
				Row snapShotRow = (Row)snapShotRows.next();
				String snapShotName = (String) snapShotRow.get("SNAPSHOTNAME");
				String snapShotTable = (String) snapShotRow.get("SNAPSHOTTABLENAME");
				String snapShotColumn = (String) snapShotRow.get("SNAPSHOTCOLUMNNAME");
				String snapShotOp = (String) snapShotRow.get("SNAPSHOTOPERATION");
				Row repRow = snapShotDO.getFirstRow("CrmReport",snapShotRow);
				Object repId = repRow.get("REPORTID");
				// The new query is rooted at the snapshot table but borrows the report query's
				// criteria and joins. For example, operation SUM on column C of table T gives
				// SELECT SUM(T.C) filtered by the report's criteria.
				SelectQuery oqry = ReportUtil.getReportQuery((Long)repId);
				SelectQuery newQry = new SelectQueryImpl( new Table(snapShotTable));
				newQry.setCriteria(oqry.getCriteria());
				List joins = oqry.getJoins();
				for(int i=0; i<joins.size();i++)
				{
					newQry.addJoin((Join)joins.get(i));
				}
				Column col = new Column(snapShotTable, snapShotColumn);
				if(snapShotOp.equals("SUM")){
					col = col.summation();
				}
				else if(snapShotOp.equals("COUNT")){
					col = col.count();
				}
				newQry.addSelectColumn(col);
				ds = RelationalAPI.getInstance().executeQuery(newQry, con);
				// Only the first row's first column is read. A null value, which SUM over no rows
				// gives, is stored as 0.
				ds.next();
				Object snapShotVal = ds.getValue(1);
				if(snapShotVal == null) snapShotVal = new Long(0);
				// Each entry is {report id, value}. A repeated snapshot name overwrites the
				// earlier value but keeps its first position in the map.
				nameVsVal.put(snapShotName, new Object[]{repId,snapShotVal});
				ds.close();
			}
		}
		catch(Exception e){
			// Any failure ends the loop and returns the snapshots computed so far. The finally
			// block still closes the data set and the connection.
			logger.log(Level.WARNING,e.getMessage());
			e.printStackTrace();
			return nameVsVal;
		}
		finally{
			if(ds != null)
				ds.close();
			if(con != null)
				con.close();
		}
		return nameVsVal;
	}

}
