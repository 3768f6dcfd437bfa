/*
 * Scheduled task that purges stale import data. It finds CrmImportDataTable rows whose CREATEDTIME
 * is compared against a cutoff 48 hours back, drops the temporary table each row names, then
 * deletes those rows and the CrmImportInfo rows matched by an ISIMPORTED criterion with false. A
 * failed drop is logged and skipped; any other failure is printed and ends the run without
 * rethrowing.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportDataCleaner implements Task {

	private static Logger logger = Logger.getLogger(ImportDataCleaner.class.getName());

	@Override
	public void executeTask(TaskContext taskContext)
			throws TaskExecutionException {

		try {
			logger.log(Level.FINE, "Import Data Cleaner starts at..." + new Date());

			SelectQuery qry = new SelectQueryImpl(new Table("CrmImportDataTable"));
			qry.addSelectColumn(new Column(null, "*"));
			// cutoff: 48 hours ago
			long time = System.currentTimeMillis() - (60 * 60 * 1000 * 48);

			// The cutoff offset is 60*60*1000*48 = 172,800,000 ms, which still fits in int
			// arithmetic before it is subtracted from the current time.
			Timestamp createdTime = new Timestamp(time);

			Criteria crt = new Criteria(new Column("CrmImportDataTable", "CREATEDTIME"), createdTime, 6);
			qry.setCriteria(crt);

			logger.log(Level.FINER, "CleanUp Criteria is {0}.", crt);
			DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
			Iterator tempTables = dObj.getRows("CrmImportDataTable");
			while (tempTables != null && tempTables.hasNext()) {
				Row tempTable = (Row) tempTables.next();
				String tableName = (String) tempTable.get("TEMPTABLE");
				try {
					// A failed drop is treated as a table already gone, so one missing table does
					// not stop the loop.
					RelationalAPI.getInstance().dropTable(tableName, false, null);
					logger.log(Level.FINER, "Deleting table {0}.", tableName);
				} catch (Exception e) {
					logger.log(Level.FINER, "Temporary table {0} has already been deleted.", tableName);
				}
			}
			// The index rows are deleted only after their tables are dropped; deleting them first
			// would lose the table names.
			PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
			Criteria cr = new Criteria(new Column("CrmImportInfo", "ISIMPORTED"), new Boolean(false), 0);
			PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);
		} catch (Exception e) {
			// The exception is printed rather than rethrown, so the end-of-run log line below is
			// still written.
			e.printStackTrace();
		}

		logger.log(Level.FINE, "Import Data Cleaner ends at..." + new Date());

	}

	/**
	 * Holds no running state, so there is nothing to interrupt.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}

}
