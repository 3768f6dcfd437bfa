package com.adventnet.crm.common.util;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.util.Random;

import javax.transaction.TransactionManager;

/** This function acquire exclusive row level lock in CrmTransactionLock table.
 * This method should be called after starting a transaction.
 * Once lock is acquired, only the corresponding transaction can perform DB operation in this table.
 */
public class TransactionLockUtil {
	
	/**
	 * Throws unless a transaction is active. The update has no criteria, so it writes every
	 * CrmTransactionLock row, and those row locks are held until the caller's transaction ends.
	 */
	public static void getLock(String useCase) throws Exception{
		
		TransactionManager tm = PersistenceCacheUtil.getTransactionManager();
		if(tm.getTransaction() == null)
		{
			throw new Exception("Transaction is not started.");
		}
		
		UpdateQuery  uq = new UpdateQueryImpl("CrmTransactionLock");
		uq.setUpdateColumn("UPDATECOLUMN", new Random().nextLong());
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(uq);
		
		
	}

}
