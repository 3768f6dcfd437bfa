/*
 * Stores and reads rules kept in CrmLAR, each owning ordered entries in CrmLAREntry. An entry
 * pairs a lead select query, which holds the entry's criteria and is linked by QUERYID, with an
 * assignee user, an optional workflow task and an ASSOCIATETASK value. ENTRYORDER positions are
 * handed out by addRuleEntry (count plus one), closed up by deleteRuleEntry and overwritten by
 * changeOrder from request parameters. Readers return positional Object[] or String[] tuples whose
 * index layout callers depend on. Every method reads and writes through the non-cached persistence
 * handle, except changeOrder, whose final write goes through the lite handle.
 */
package com.adventnet.crm.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class LARUtil {

	
	/**
	 * Loads one rule joined to the AaaUser row of its creator and returns {name, creator's full
	 * name, creation date as yyyy-MM-dd text, LARID}.
	 */
	public static Object[] getRule(Long ruleId) throws Exception {
		
		Persistence persistenceHandle = PersistenceCacheUtil.getNonCachePersistenceHandle();
		
		SelectQuery qry = new SelectQueryImpl(new Table("CrmLAR"));
		qry.addSelectColumn(new Column("CrmLAR", "*"));
		qry.addSelectColumn(new Column("AaaUser", "*"));
		
		qry.addSortColumn(new SortColumn(new Column("CrmLAR", "LARID"), true));

		Join join = new Join("CrmLAR", "AaaUser", new String[] {"CREATEDBY"}, new String[] {"USER_ID"}, 2);
		qry.addJoin(join);
		
		Criteria crt = new Criteria(new Column("CrmLAR", "LARID"), ruleId, 0);
		
		
		qry.setCriteria(crt);

		DataObject ruleDo = persistenceHandle.get(qry);
		
		Row lar = ruleDo.getFirstRow("CrmLAR");

		String name = (String) lar.get("NAME");
		Date createdDate = (Date) lar.get("CREATEDON");
		SimpleDateFormat sdf =	new SimpleDateFormat("yyyy-MM-dd");
		String createdOn = sdf.format(createdDate);
		
		// Picks the user row linked to this rule row through the CREATEDBY to USER_ID join, rather
		// than just the first AaaUser row in the result.
		Row aaaUser = ruleDo.getFirstRow("AaaUser", lar);
		
		// Null name parts are skipped, and a space follows only the first and middle names:
		// FIRST_NAME "Ann", MIDDLE_NAME null, LAST_NAME "Lee" gives "Ann Lee", while only a first
		// name gives "Ann " with a trailing space.
		String createdBy = "";
		createdBy = aaaUser.get("FIRST_NAME") != null ? createdBy + aaaUser.get("FIRST_NAME") + " " : createdBy;
		createdBy = aaaUser.get("MIDDLE_NAME") != null ? createdBy + aaaUser.get("MIDDLE_NAME") + " " : createdBy;
		createdBy = aaaUser.get("LAST_NAME") != null ? createdBy + aaaUser.get("LAST_NAME") : createdBy;
		
		return new Object[] { name, createdBy, createdOn, lar.get("LARID")};
		
	}

	/**
	 * Renames the CrmLAR row with the given LARID through a single update query, without loading
	 * the row first.
	 */
	public static void updateRuleName(Long ruleId , String name) throws Exception {
		
		Persistence persistenceHandle = PersistenceCacheUtil.getNonCachePersistenceHandle();
		UpdateQuery qry = new UpdateQueryImpl("CrmLAR");
		
		qry.setUpdateColumn("NAME", name);
		
		Criteria crt = new Criteria(new Column("CrmLAR", "LARID"), ruleId, 0);
		qry.setCriteria(crt);
		
		persistenceHandle.update(qry);
	}

	/**
	 * Renumbers every entry of the rule named by the "ruleId" request parameter, taking each new
	 * ENTRYORDER from the request parameter named after that entry's ENTRYID.
	 */
	public static void changeOrder(HttpServletRequest request) throws Exception{
		 String larid=request.getParameter("ruleId");
		 Long larId=new Long(larid);
		 SelectQuery sq=new SelectQueryImpl(new Table("CrmLAREntry"));
		 sq.addSelectColumn(new Column(null,"*"));
		 Criteria cr=new Criteria(new Column("CrmLAREntry","LARID"),larId,0);
		 sq.setCriteria(cr);
		 DataObject dObj=PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		 Iterator rws=dObj.getRows("CrmLAREntry");
		 while(rws!=null && rws.hasNext()){
			 Row rw=(Row)rws.next();
			 Long entId=(Long)rw.get("ENTRYID");
			 // Each entry's ENTRYID must be present as a parameter holding an integer; otherwise
			 // new Integer throws NumberFormatException inside the loop, and because the write
			 // happens after the loop nothing is saved.
			 String entOrder=request.getParameter(entId.toString());
			 rw.set("ENTRYORDER",new Integer(entOrder));
			 dObj.updateRow(rw);			 			 
		 }
		 // All changed rows are written together in one update once the loop has set every order.
		 PersistenceCacheUtil.getPersistenceLiteHandle().update(dObj);
	}
	
	/**
	 * Stores a new entry at the end of the rule and returns the rule's entries, including the new
	 * one appended as a tuple. The appended tuple has the same layout as the ones loaded by
	 * getEntries.
	 */
	public static List addRuleEntry(Long ruleId, Criteria entryCrt, String userName, Long assignTo, String wfTask, Long wfTaskId, String chkTask)
			throws Exception {

		Persistence persistenceHandle = PersistenceCacheUtil
				.getNonCachePersistenceHandle();

		// The new entry goes last: with 3 existing entries it gets ENTRYORDER 4, which assumes the
		// stored orders run 1 to n.
		List ruleEntries = getRuleEntries(ruleId);
		int newEntryOrder = ruleEntries.size() + 1;

		// Transforming entryCrt to a Row and adding it to ruleEntryDo
		DataObject ruleEntryDo = persistenceHandle.constructDataObject();
		// The criteria are stored as a select over CrmLeadDetails and its joined lead tables, so
		// getEntries and getRuleEntry can later rebuild them from the saved query.
		SelectQuery qry = new SelectQueryImpl(new Table("CrmLeadDetails"));
		qry.addSelectColumn(new Column("CrmLeadDetails", "LEADID"));

		qry.setCriteria(entryCrt);

		Join join = new Join("CrmLeadDetails", "CrmLeadAddress",
				new String[] { "LEADID" }, new String[] { "LEADADDRESSID" },
				1);
		qry.addJoin(join);

		join = new Join("CrmLeadDetails", "CrmLeadSubDetails", new String[] {
				"LEADID" }, new String[] {
				"LEADSUBSCRIPTIONID" }, 1);
		qry.addJoin(join);
		join = new Join("CrmLeadDetails", "CrmLeadsNewCF", new String[] { "LEADID" }, new String[] { "LEADID" },
				1);
		qry.addJoin(join);
		// Adds the select query to ruleEntryDo and returns its row, whose QUERYID links the new
		// entry to the stored criteria.
		Row qryRow = QueryUtil.addSelectQueryIntoDO(qry, ruleEntryDo);

		Row ruleEntryRow = new Row("CrmLAREntry");

		ruleEntryRow.set("ASSIGNTO", assignTo);
		ruleEntryRow.set("ENTRYORDER", new Integer(newEntryOrder));
		ruleEntryRow.set("LARID", ruleId);
		ruleEntryRow.set("WFTASKID", wfTaskId);
		ruleEntryRow.set("ASSOCIATETASK", chkTask);
		ruleEntryRow.set("QUERYID", qryRow.get("QUERYID"));

		ruleEntryDo.addRow(ruleEntryRow);

		// One add call persists the stored query and the entry row together, since both were
		// placed in ruleEntryDo.
		persistenceHandle.add(ruleEntryDo);

		// ENTRYID is read back from the same Row object that was added; the tuple carries the
		// caller's display name and task subject rather than values reloaded from the database.
		ruleEntries.add(new Object[] { CriteriaUtil.criteriaToString(entryCrt),
				userName, new Integer(newEntryOrder),
				ruleEntryRow.get("ENTRYID"), assignTo, entryCrt, wfTask, wfTaskId, chkTask });

		return ruleEntries;

	}

	/**
	 * Inserts a CrmLAR row owned by the user resolved from userLogin, stamped with the current
	 * day, and returns its LARID.
	 */
	public static Long createNewRule(String name, String userLogin)
			throws Exception {

		Persistence persistenceHandle = PersistenceCacheUtil
				.getNonCachePersistenceHandle();

		DataObject lar = persistenceHandle.constructDataObject();
		Row larRow = new Row("CrmLAR");
		larRow.set("NAME", name);
		larRow.set("CREATEDBY", PersistenceCacheUtil.getUserId(userLogin));
		
		java.sql.Date sqlDate = new java.sql.Date(System.currentTimeMillis());
		larRow.set("CREATEDON", sqlDate);
		lar.addRow(larRow);

		DataObject addedLar = persistenceHandle.add(lar);


		// The LARID is read from the DataObject returned by add, not from larRow.
		Row addedRow = addedLar.getFirstRow("CrmLAR");
		return (Long) addedRow.get("LARID");
	}

	/**
	 * Removes one entry of a rule, then moves every later entry up one position so the orders stay
	 * without gaps.
	 */
	public static void deleteRuleEntry(Long ruleId, Long ruleEntryId)
			throws Exception {

		Persistence persistenceHandle = PersistenceCacheUtil
				.getNonCachePersistenceHandle();

		Criteria crt = new Criteria(new Column("CrmLAREntry", "LARID"), ruleId,
				0);
		crt = crt.and(new Criteria(new Column("CrmLAREntry", "ENTRYID"),
				ruleEntryId, 0));

	

		DataObject deletedDo = persistenceHandle.get("CrmLAREntry", crt);
		Iterator deletedRows = deletedDo.getRows("CrmLAREntry");
		// An ENTRYID that does not belong to this rule matches no row, so nothing is deleted or
		// renumbered.
		if (deletedRows == null || !deletedRows.hasNext()) {
			return;
		}
		// The order is captured before deletion because it is needed afterwards to pick the
		// entries that must shift.
		Integer deletedOrder = (Integer) ((Row) deletedRows.next()).get("ENTRYORDER");

		persistenceHandle.delete(crt);
		
		// Entries with a greater order move one position up
		Criteria getCrt = new Criteria(new Column("CrmLAREntry", "LARID"), ruleId,
				0);
		// Operator 5 selects entries whose ENTRYORDER is greater than the deleted one's, so the
		// renumbering stays correct after changeOrder.
		getCrt = getCrt.and(new Criteria(new Column("CrmLAREntry", "ENTRYORDER"),
				deletedOrder, 5));
		
		DataObject ruleEntryDo = persistenceHandle.get("CrmLAREntry", getCrt);
		
		Iterator ruleEntries = ruleEntryDo.getRows("CrmLAREntry");
		
		// With orders 1, 2, 3, 4 and entry 2 deleted, the rows at 3 and 4 become 2 and 3.
		while (ruleEntries != null && ruleEntries.hasNext()){
			Row ruleEntry = (Row)ruleEntries.next();
			Integer order = (Integer) ruleEntry.get("ENTRYORDER");
			ruleEntry.set("ENTRYORDER", new Integer(order.intValue() - 1));
			ruleEntryDo.updateRow(ruleEntry);
		}
		
		persistenceHandle.update(ruleEntryDo);
		
		
	}

	/**
	 * Deletes the CrmLAR row with the given LARID.
	 */
	public static void deleteRule(Long ruleId) throws Exception {

		Persistence persistenceHandle = PersistenceCacheUtil
				.getNonCachePersistenceHandle();

		Criteria crt = new Criteria(new Column("CrmLAR", "LARID"), ruleId,
				0);

		persistenceHandle.delete(crt);
	}

	/**
	 * Replaces an entry by deleting the stored row and adding a new one with fresh criteria,
	 * assignee, task and ASSOCIATETASK values, while keeping its ENTRYORDER.
	 */
	public static void updateRuleEntry(Long ruleId, Long ruleEntryId,
			Criteria entryCrt, String userName, Long assignTo, String wfTask,
			Long wfTaskId, String chkTask) throws Exception {

		Persistence persistenceHandle = PersistenceCacheUtil
				.getNonCachePersistenceHandle();

		SelectQuery qry = new SelectQueryImpl(new Table("CrmLAREntry"));
		qry.addSelectColumn(new Column("CrmLAREntry", "*"));
		qry.addSelectColumn(new Column("AaaUser", "*"));

		Criteria crt = new Criteria(new Column("CrmLAREntry", "LARID"), ruleId,
				0);
		crt = crt.and(new Criteria(new Column("CrmLAREntry", "ENTRYID"),
				ruleEntryId, 0));
		qry.setCriteria(crt);

		Join join = new Join("CrmLAREntry", "AaaUser",
				new String[] { "ASSIGNTO" }, new String[] { "USER_ID" },
				2);

		qry.addJoin(join);

		DataObject entryDo = persistenceHandle.get(qry);

		Row entryRow = entryDo.getFirstRow("CrmLAREntry");

		// The current order is read before the delete so the replacement keeps the same position
		// in the rule.
		Integer entryOrder = (Integer) entryRow.get("ENTRYORDER");

		getRuleEntries(ruleId);

		// Transforming entryCrt to a Row and adding it to ruleEntryDo
		DataObject ruleEntryDo = persistenceHandle.constructDataObject();
		// Like addRuleEntry, this query joins CrmLeadsNewCF, so criteria on those custom
		// fields resolve here.
		qry = new SelectQueryImpl(new Table("CrmLeadDetails"));
		qry.addSelectColumn(new Column("CrmLeadDetails", "LEADID"));

		qry.setCriteria(entryCrt);

		join = new Join("CrmLeadDetails", "CrmLeadAddress",
				new String[] { "LEADID" }, new String[] { "LEADADDRESSID" },
				1);
		qry.addJoin(join);

		join = new Join("CrmLeadDetails", "CrmLeadSubDetails", new String[] {
				"LEADID" }, new String[] {
				"LEADSUBSCRIPTIONID" }, 1);
		qry.addJoin(join);
		join = new Join("CrmLeadDetails", "CrmLeadsNewCF", new String[] { "LEADID" }, new String[] { "LEADID" },
				1);
		qry.addJoin(join);

		Row qryRow = QueryUtil.addSelectQueryIntoDO(qry, ruleEntryDo);

		// The replacement row takes no ENTRYID from ruleEntryId; it is matched to the rule only by
		// LARID and the kept order.
		Row ruleEntryRow = new Row("CrmLAREntry");

		ruleEntryRow.set("ASSIGNTO", assignTo);
		ruleEntryRow.set("ENTRYORDER", entryOrder);
		ruleEntryRow.set("LARID", ruleId);
		ruleEntryRow.set("WFTASKID", wfTaskId);
		ruleEntryRow.set("ASSOCIATETASK", chkTask);
		ruleEntryRow.set("QUERYID", qryRow.get("QUERYID"));

		ruleEntryDo.addRow(ruleEntryRow);

		crt = new Criteria(new Column("CrmLAREntry", "LARID"), ruleId,
				0);
		crt = crt.and(new Criteria(new Column("CrmLAREntry", "ENTRYID"),
				ruleEntryId, 0));


		// Deleting first and adding afterwards leaves exactly one entry at this order.
		persistenceHandle.delete(crt);
		persistenceHandle.add(ruleEntryDo);
		
	}

	/**
	 * Loads one entry for editing and returns {criteria object, assignee full name, assignee user
	 * ID, task subject, task ID, ASSOCIATETASK value}.
	 */
	public static Object[] getRuleEntry(Long ruleId, Long ruleEntryId)
			throws Exception {

		Persistence persistenceHandle = PersistenceCacheUtil
				.getNonCachePersistenceHandle();

		SelectQuery qry = new SelectQueryImpl(new Table("CrmLAREntry"));
		qry.addSelectColumn(new Column(null, "*"));

		Criteria crt = new Criteria(new Column("CrmLAREntry", "LARID"), ruleId,
				0);
		crt = crt.and(new Criteria(new Column("CrmLAREntry", "ENTRYID"),
				ruleEntryId, 0));
		qry.setCriteria(crt);
	
		Join join = new Join("CrmLAREntry", "AaaUser",
				new String[] { "ASSIGNTO" }, new String[] { "USER_ID" },
				2);

		qry.addJoin(join);

		join = new Join("CrmLAREntry", "CrmWorkFlowTask",
				new String[] { "WFTASKID" }, new String[] { "WFTASKID" },
				1);

		qry.addJoin(join);

		DataObject entryDo = persistenceHandle.get(qry);
		 Row entryRow = entryDo.getFirstRow("CrmLAREntry");

			Long qryId = (Long) entryRow.get("QUERYID");
		
			String chkTask=(String) entryRow.get("ASSOCIATETASK");
			// The criteria are rebuilt from the select query saved under QUERYID when the entry
			// was added or updated.
			SelectQuery entryQry = QueryUtil.getSelectQuery(qryId);
			Criteria entryCrt = entryQry.getCriteria();

			Long userId = (Long) entryRow.get("ASSIGNTO");

			Row aaaUser = entryDo.getFirstRow("AaaUser", entryRow);
			String assignTo = "";

			assignTo = aaaUser.get("FIRST_NAME") != null ? assignTo
					+ aaaUser.get("FIRST_NAME") + " " : assignTo;
			assignTo = aaaUser.get("MIDDLE_NAME") != null ? assignTo
					+ aaaUser.get("MIDDLE_NAME") + " " : assignTo;
			assignTo = aaaUser.get("LAST_NAME") != null ? assignTo
					+ aaaUser.get("LAST_NAME") : assignTo;
			Row wfTask = entryDo.getRow("CrmWorkFlowTask", entryRow);

			String wfTaskSubject ="";
			
			Long wfTaskID = null;
					
			// When no CrmWorkFlowTask row is linked, the subject stays "" and the task ID stays
			// null, so callers must accept both.
			if(wfTask != null){
				
				wfTaskSubject = (String) wfTask.get("SUBJECT");
			
				 wfTaskID = (Long) wfTask.get("WFTASKID");
			}

			return new Object[] { entryCrt, assignTo, userId, wfTaskSubject, wfTaskID,chkTask};

		}
		

	/**
	 * Uses the one-argument criteriaToString, because getEntries takes that branch when orgId is
	 * null.
	 */
	public static List getRuleEntries(Long ruleId) throws Exception {
		return getEntries(ruleId, null);
	}

	/**
	 * A non-null orgId is passed on to criteriaToString when each entry's criteria text is built.
	 */
	public static List getRuleEntries(Long ruleId, Long orgId) throws Exception {

		return getEntries(ruleId, orgId);
	}

	/**
	 * Returns all entries of a rule, sorted on ENTRYORDER, as tuples {criteria text, assignee
	 * name, order, ENTRYID, assignee ID, criteria object, task subject, task ID, ASSOCIATETASK};
	 * the list is empty if the rule has no entries.
	 */
	public static List getEntries(Long ruleId, Long orgId) throws Exception {

		Persistence persistenceHandle = PersistenceCacheUtil
				.getNonCachePersistenceHandle();

		SelectQuery qry = new SelectQueryImpl(new Table("CrmLAREntry"));
		qry.addSelectColumn(new Column(null, "*"));
		qry.addSortColumn(new SortColumn(new Column("CrmLAREntry", "ENTRYORDER"), true));
		Criteria crt = new Criteria(new Column("CrmLAREntry", "LARID"), ruleId,
				0);
		qry.setCriteria(crt);

		Join join = new Join("CrmLAREntry", "AaaUser",
				new String[] { "ASSIGNTO" }, new String[] { "USER_ID" },
				2);
		qry.addJoin(join);

		join = new Join("CrmLAREntry", "CrmWorkFlowTask",
				new String[] { "WFTASKID" }, new String[] { "WFTASKID" },
				1);
		qry.addJoin(join);

		DataObject larDo = persistenceHandle.get(qry);

		List larEntryList = new ArrayList();
		Iterator entries = larDo.getRows("CrmLAREntry");
		while (entries != null && entries.hasNext()) {
			Row entry = (Row) entries.next();

			// One saved query is loaded for each entry, so the number of lookups grows with the
			// number of entries.
			Long qryId = (Long) entry.get("QUERYID");
			SelectQuery entryQry = QueryUtil.getSelectQuery(qryId);
			Criteria entryCrtObj = entryQry.getCriteria();
			String entryCrt = null;
			if (orgId != null) {
				entryCrt = CriteriaUtil.criteriaToString(entryCrtObj, orgId);
			} else {
				entryCrt = CriteriaUtil.criteriaToString(entryCrtObj);
			}
			
			Long userId = (Long) entry.get("ASSIGNTO");
			String chkTask=(String) entry.get("ASSOCIATETASK");
			Integer order = (Integer) entry.get("ENTRYORDER");
			
			Row aaaUser = larDo.getRow("AaaUser", entry);
			String assignTo = "";
			assignTo = aaaUser.get("FIRST_NAME") != null ? assignTo
					+ aaaUser.get("FIRST_NAME") + " " : assignTo;
			assignTo = aaaUser.get("MIDDLE_NAME") != null ? assignTo
					+ aaaUser.get("MIDDLE_NAME") + " " : assignTo;
			assignTo = aaaUser.get("LAST_NAME") != null ? assignTo
					+ aaaUser.get("LAST_NAME") : assignTo;
			// The task ID comes from the joined CrmWorkFlowTask row, not from the entry's WFTASKID
			// column, so it is null whenever no task row is linked.
			Row wfTask = larDo.getRow("CrmWorkFlowTask", entry);
			String wfTaskSubject ="";
			
			Long wfTaskID = null;
			
			if(wfTask != null){
				
				wfTaskSubject = (String) wfTask.get("SUBJECT");
			
				 wfTaskID = (Long) wfTask.get("WFTASKID");
			
			}
			
			larEntryList.add(new Object[] { entryCrt,
					assignTo, order, entry.get("ENTRYID"), userId, entryCrtObj, wfTaskSubject, wfTaskID, chkTask });

		}

		return larEntryList;

	}

	/**
	 * Lists every rule, sorted on LARID, as String[] {name, creator name, yyyy-MM-dd date, LARID
	 * text}, unlike getRule, which returns the LARID as the stored object.
	 */
	public static List getAllRules() throws Exception {

		Persistence persistenceHandle = PersistenceCacheUtil
				.getNonCachePersistenceHandle();
		
		
		SelectQuery qry = new SelectQueryImpl(new Table("CrmLAR"));
		qry.addSelectColumn(new Column("CrmLAR", "*"));
		qry.addSelectColumn(new Column("AaaUser", "*"));
		qry.addSortColumn(new SortColumn(new Column("CrmLAR", "LARID"), true));
		Join join = new Join("CrmLAR", "AaaUser", new String[] {"CREATEDBY"}, new String[] {"USER_ID"}, 2);
		qry.addJoin(join);
		
		DataObject larDo = persistenceHandle.get(qry);
		
		List larList = new ArrayList();
		Iterator lars = larDo.getRows("CrmLAR");
		while (lars != null && lars.hasNext()) {
			Row lar = (Row) lars.next();
			
			String name = (String) lar.get("NAME");
			Date createdDate = (Date) lar.get("CREATEDON");
			// A new formatter is built for each row, so no SimpleDateFormat instance, which is not
			// thread-safe, is shared across calls.
			SimpleDateFormat sdf =	new SimpleDateFormat("yyyy-MM-dd");
			String createdOn = sdf.format(createdDate);
			
			Row aaaUser = larDo.getFirstRow("AaaUser", lar);
			
			String createdBy = "";
			createdBy = aaaUser.get("FIRST_NAME") != null ? createdBy + aaaUser.get("FIRST_NAME") + " " : createdBy;
			createdBy = aaaUser.get("MIDDLE_NAME") != null ? createdBy + aaaUser.get("MIDDLE_NAME") + " " : createdBy;
			createdBy = aaaUser.get("LAST_NAME") != null ? createdBy + aaaUser.get("LAST_NAME") : createdBy;
		

			larList.add(new String[] { name, createdBy, createdOn,
					lar.get("LARID").toString()});

		}
		

		return larList;
		
	}

	
}
