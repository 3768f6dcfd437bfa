/*
 * Loads one case record with its sales-entity row, owner user row and custom-field row in a single
 * joined query that bypasses the persistence cache. If the query fails, callers get null instead
 * of an exception.
 */
package com.adventnet.crm.cases.util;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

public class CaseDBService 
{
	static Logger logger = Logger.getLogger(CaseDBService.class.getName());

	public static DataObject getCaseObject(Long ldid)
	{
		DataObject dataObj = null;

		try
		{	
			Table salesentity = new Table("CrmSalesEntity");
			Table casedetails = new Table("CrmCase");
			Table casesCF = new Table("CrmCasesNewCF");
			Table aaaUser = new Table("AaaUser");
			SelectQuery sq = new SelectQueryImpl(salesentity);
			// The case table and the custom-field table both join on the sales entity's SEID
			// matching their CASEID, so all three rows share one key.
			sq.addJoin(new Join(salesentity, casedetails,new String[] { "SEID" },new String[] { "CASEID" },2));
			sq.addJoin(new Join(salesentity, aaaUser,new String[] { "SMOWNERID" },new String[] { "USER_ID" },2));
			sq.addJoin(new Join(salesentity, casesCF,new String[] { "SEID" },new String[] { "CASEID" },2));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria caseCr = new Criteria(new Column("CrmCase", "CASEID"), ldid, 0);
			sq.setCriteria(caseCr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}
		catch(Exception e)
		{
			// The failure is only printed, and the method then returns null, so callers must check
			// for it.
			e.printStackTrace();
		}
		return dataObj;
	}
	
}
