/*
 * A work-engine task that purges sales entities left in the recycle bin for more than seven days.
 * executeTask selects CrmSalesEntity rows marked not present whose CrmRecycleBin DELETEDTIME meets
 * the cutoff. It splits their ids by type for store cleanup, removes the rows from the DataObject
 * and writes it back.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class RecycleBinExecutor implements Task
{
	static Logger logger = Logger.getLogger(RecycleBinExecutor.class.getName());
	public void executeTask(TaskContext taskContext)
			throws TaskExecutionException {
		// The cutoff is now minus 7 × 86,400,000 = 604,800,000 ms, compared against DELETEDTIME as
		// epoch milliseconds.
		long no_of_days_to_expire = 7;

		try {

			SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
			sq.addJoin(
					new Join("CrmSalesEntity", "CrmRecycleBin", new String[] {
							"SEID"
					}, new String[] {
							"SEID"
					}, 2));

			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr = new Criteria(new Column("CrmSalesEntity", "PRESENCE"),
					new Boolean(false), 0);
			cr = cr.and(new Criteria(new Column("CrmRecycleBin", "DELETEDTIME"),
					new Long((System.currentTimeMillis()
							- (no_of_days_to_expire * 1000 * 60 * 60 * 24))),
					6));
			sq.setCriteria(cr);
			
			DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
			List attachmentIds = new ArrayList();
			List seAttachmentIds = new ArrayList();
			if(!dobj.isEmpty())
			{
				Iterator iterator = dobj.getRows("CrmSalesEntity");
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					Long seId = (Long)row.get("SEID");
					String seType = (String)row.get("SETYPE");
					// Attachment entities and all other entities go to separate CommonDBService
					// store deletions.
					if(seType.equals("Attachments"))
					{
						attachmentIds.add(seId);
					}
					else
					{
						seAttachmentIds.add(seId);
					}
					// Each row is removed through the iterator before the DataObject is passed to
					// update below.
					iterator.remove();
				}
				CommonDBService.deleteListOfStores(attachmentIds);
				CommonDBService.deleteSeIdStores(seAttachmentIds);
				PersistenceCacheUtil.getNonCachePersistenceHandle().update(dobj);
			}
		}	
		catch (Exception e) {
			// Failures are only printed; the task never reports them through
			// TaskExecutionException.
			e.printStackTrace();
		}
	}

	public void stopTask() throws TaskExecutionException
	{
		return;
	}
}
