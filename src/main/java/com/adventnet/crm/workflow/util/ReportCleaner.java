package com.adventnet.crm.workflow.util;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;

import java.sql.Timestamp;
import java.util.logging.Logger;

public class ReportCleaner implements Task{
/*
ReportCleaner.java -- Task : Delete the Non-Saved reports created before 1 day.
*/
static Logger logger = Logger.getLogger(ReportCleaner.class.getName());
	public void executeTask(com.adventnet.workengine.task.internal.TaskContext taskContext) throws TaskExecutionException {

		try {

			//Delete the Non-Saved reports created before 1 day

			Criteria delRepCrt = new Criteria(new Column("CrmReport", "ISSAVED"), new Boolean(false), 0); //equal
			// The cutoff is now minus 86,400,000 ms (24*60*60*1000); operator 7 keeps rows created
			// before that instant, and int arithmetic stays well below overflow.
			delRepCrt = delRepCrt.and(new Criteria(new Column("CrmReport", "CREATEDTIME"), new Timestamp(System.currentTimeMillis() - (24 * 60 * 60 * 1000)), 7)); //less than one day ago
			//delete reports with isSaved=false and created time less than previous day this time
			PersistenceCacheUtil.getNonCachePersistenceHandle().delete(delRepCrt);
		}
		catch(Exception ex){
	        // Any failure is only printed, so the task never throws and a failed delete is retried
	        // only on the next run.
	        ex.printStackTrace();
	    }
   }

	public void stopTask() throws TaskExecutionException {
	}

}
