/*
 * Keeps workflow rules in CrmWorkFlowRule, along with their links to tasks (CrmWorkFlowTaskRel)
 * and alerts (CrmWorkFlowRel), and does all of its reads and writes through the non-cached
 * persistence handle. Creating or updating a rule turns the caller's criteria details into a
 * select query over CrmSalesEntity. That query is stored with the rule, and its QUERYID becomes
 * the rule's CRITERIAID; getRuleDetails follows that id back to rebuild the criteria. Updating a
 * rule gives it a new RULEID, so callers must use the returned id from then on. The link methods
 * only add links that are missing, and the remove methods delete one rule-to-task or rule-to-alert
 * link at a time.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CriteriaUtil;
import com.adventnet.crm.common.util.MassActionUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

public class WorkFlowRuleUtil{

    private static Logger logger = Logger.getLogger(WorkFlowRuleUtil.class.getName());

    public static void removeTask(Long ruleId,Long taskId)throws Exception{
        // Both the rule id and the task id must match, so only this one link is deleted and the
        // task's links to other rules are kept.
        Criteria crt = new Criteria(new Column("CrmWorkFlowTaskRel","RULEID"),ruleId,QueryConstants.EQUAL);
        crt = crt.and(new Criteria(new Column("CrmWorkFlowTaskRel","WFTASKID"),taskId,QueryConstants.EQUAL));
        PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
    }
    
    public static void removeAlert(Long ruleId,Long alertId)throws Exception{
        // Both ids must match, so other rules linked to the same alert keep their links.
        Criteria crt = new Criteria(new Column("CrmWorkFlowRel","RULEID"),ruleId,QueryConstants.EQUAL);
        crt = crt.and(new Criteria(new Column("CrmWorkFlowRel","ALERTID"),alertId,QueryConstants.EQUAL));
        PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
    }

    public static void associateTasksToRule(Long ruleId,List taskIds,Long userId)throws Exception{
        // Element 6 of each returned row is the task id, and only tasks not yet linked
        // are added, so calling this again with the same ids adds no duplicate relations. An
        // existing link is never removed here.
        List tasks =WorkFlowTaskUtil.getTasksRelatedToRule(ruleId,userId) ;
        // Task ids that are already linked are gathered first, so the loop below can skip them.
        List relTasks = new ArrayList();
        for(int i=0;i<tasks.size();i++){
            Object[] task = (Object[])tasks.get(i);
            relTasks.add(task[6]);
        }
        DataObject taskDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
        for(int i=0;i<taskIds.size();i++){
            Long taskId = (Long)taskIds.get(i);
            if(!relTasks.contains(taskId)){
                Row wfRel = new Row("CrmWorkFlowTaskRel");
                wfRel.set("RULEID",ruleId);
                wfRel.set("WFTASKID",taskId);
                taskDo.addRow(wfRel);
            }
        }
        // The whole batch is added in one call; if every id was already linked, the DataObject
        // holds no rows.
        PersistenceCacheUtil.getNonCachePersistenceHandle().add(taskDo);
    }
    
     /**
      * Works like associateTasksToRule, except that element 2 of each returned row is taken as the
      * alert id. Only alerts that are not yet linked are added, and existing links are left alone.
      */
     public static void associateAlertsToRule(Long ruleId,List alertIds)throws Exception{
        List alerts =WorkFlowAlertUtil.getAlertsRelatedToRule(ruleId) ;
        List relAlerts = new ArrayList();
        for(int i=0;i<alerts.size();i++){
            Object[] alert = (Object[])alerts.get(i);
            relAlerts.add(alert[2]);
        }
        DataObject alertDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
        for(int i=0;i<alertIds.size();i++){
            Long alertId = (Long)alertIds.get(i);
            if(!relAlerts.contains(alertId)){
                Row wfRel = new Row("CrmWorkFlowRel");
                wfRel.set("RULEID",ruleId);
                wfRel.set("ALERTID",alertId);
                alertDo.addRow(wfRel);
            }
        }
        PersistenceCacheUtil.getNonCachePersistenceHandle().add(alertDo);
    }


    /**
     * Counts rules per module and keeps the module order from getAllModules. A module with no
     * rules maps to 0, and a rule whose RULETYPE matches no module name is not counted anywhere.
     */
    public static LinkedHashMap getEntityRulesCount() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("CrmWorkFlowRule"));
        sq.addSelectColumn(new Column(null,"*"));
        // All rule rows are fetched in one query; the loop below then filters that in-memory
        // DataObject once per module, rather than querying the database again.
        DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        LinkedHashMap entityRuleCount = new LinkedHashMap();
        int rule_count;
        Vector moduleVector = getAllModules();
        for(int i=0;i<moduleVector.size();i++){
            rule_count = 0;
            // A rule belongs to a module when its RULETYPE equals the module's name. For example,
            // three rows with RULETYPE equal to one module's name give that module a count of 3.
            Criteria cr = new Criteria(new Column("CrmWorkFlowRule", "RULETYPE"),(String)moduleVector.elementAt(i),QueryConstants.EQUAL);
            Iterator iter = dataObj.getRows("CrmWorkFlowRule", cr);
            while(iter!=null && iter.hasNext()){
                Row wfRuleRow = (Row) iter.next();
                rule_count++;
            }
            entityRuleCount.put((String)moduleVector.elementAt(i), new Integer(rule_count));
        }
        return entityRuleCount;
    }


      public static void deleteRule(Long id)throws Exception{
          // Only the CrmWorkFlowRule row with this RULEID is named in the criteria.
          Criteria crt = new Criteria(new Column("CrmWorkFlowRule","RULEID"),id,QueryConstants.EQUAL);
          PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
      }

      // The rule is replaced: the old row is deleted and a new one is added, carrying over its task and alert relations.
      public static Long updateRule(Long id,String module,String name,String desc,boolean active,boolean newRecordOnly,HashMap crtDetails)throws Exception{
      int category = 0;
      SelectQuery qry = new SelectQueryImpl(new Table("CrmWorkFlowRule"));
      qry.addSelectColumn(new Column(null,"*"));
      // Left joins bring back the rule's task and alert link rows even if it has only one kind, so
      // those links can be moved onto the replacement row.
      Join join = new Join("CrmWorkFlowRule","CrmWorkFlowTaskRel",new String[]{"RULEID"},new String[]{"RULEID"},Join.LEFT_JOIN);
      qry.addJoin(join);
      join = new Join("CrmWorkFlowRule","CrmWorkFlowRel",new String[]{"RULEID"},new String[]{"RULEID"},Join.LEFT_JOIN);
      qry.addJoin(join);
      Criteria crt = new Criteria(new Column("CrmWorkFlowRule","RULEID"),id,QueryConstants.EQUAL);
      qry.setCriteria(crt);
      DataObject wfDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
      category = (Integer)wfDo.getFirstValue("CrmWorkFlowRule", "CATEGORY");
      String pers = module.toUpperCase()+"PERSONALITY";
      // Only the first Criteria from the converted vector is used to filter entities.
      Vector crtVector = CriteriaUtil.convertIntoCriteria(crtDetails);
      Criteria cr = (Criteria)crtVector.elementAt(0);
      SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
      sq.setCriteria(cr);
      MassActionUtil.addRequiredJoins(sq,module);
      MassActionUtil.addForeignKeyJoins(sq, module);
      MassActionUtil.addSelectColumns(sq, module);
      DataObject ruleDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
      // The entity query is stored in the same DataObject as the new rule, and the returned row's
      // QUERYID becomes the rule's CRITERIAID below.
      Row qryRow = QueryUtil.addSelectQueryIntoDO(sq, ruleDo);
      Row ruleRow = new Row("CrmWorkFlowRule");
      if(category ==0)ruleRow.set("CATEGORY" , new Integer(0));
      Iterator wfTaskIterator = wfDo.getRows("CrmWorkFlowTaskRel");
      Iterator wfAlertIterator = wfDo.getRows("CrmWorkFlowRel");
      while(wfTaskIterator != null && wfTaskIterator.hasNext()){
       Row wfTaskRelRow = (Row)wfTaskIterator.next();
       // Each copied link row gets the RULEID value held by the new rule row, so the link follows
       // the replacement rule and not the one deleted below.
       wfTaskRelRow.set("RULEID",ruleRow.get("RULEID"));
       ruleDo.addRow(wfTaskRelRow);
      }
      while(wfAlertIterator != null && wfAlertIterator.hasNext()){
       Row wfAlertRelRow = (Row)wfAlertIterator.next();
       wfAlertRelRow.set("RULEID",ruleRow.get("RULEID"));
       ruleDo.addRow(wfAlertRelRow);
      }
      ruleRow.set("ACTIVE",new Boolean(active));
      ruleRow.set("NEWRECORDSONLY",new Boolean(newRecordOnly));
      ruleRow.set("RULENAME",name);
      ruleRow.set("DESCRIPTION",desc);
      ruleRow.set("RULETYPE",module);
      // The creator and creation time are reset to the current user and the current time, so the
      // old values are not kept.
      ruleRow.set("CREATEDBY",AuthUtil.getUserCredential().getUserId());
      ruleRow.set("CREATEDON",new Timestamp(System.currentTimeMillis()));
      ruleRow.set("CRITERIAID",qryRow.get("QUERYID"));
      ruleDo.addRow(ruleRow);
      // The old rule is deleted only after the new rows are fully built, and just before they are
      // added.
      PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
      DataObject addedDo =PersistenceCacheUtil.getNonCachePersistenceHandle().add(ruleDo);
      // The id is read back from the DataObject returned by add, because that is where the stored
      // row's RULEID comes from; it differs from the id passed in.
      ruleRow = addedDo.getFirstRow("CrmWorkFlowRule");
      return (Long)ruleRow.get("RULEID");
   }

   /**
    * Builds the rule row and its criteria query in one DataObject, so both are stored by a single
    * add, and returns the generated RULEID.
    */
   public static Long createRule(String module,String name,String desc,boolean active,boolean newRecordOnly,HashMap crtDetails)throws Exception{
      DataObject ruleDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
      Row ruleRow = new Row("CrmWorkFlowRule");
      ruleRow.set("ACTIVE",new Boolean(active));
      ruleRow.set("NEWRECORDSONLY",new Boolean(newRecordOnly));
      ruleRow.set("RULENAME",name);
      ruleRow.set("DESCRIPTION",desc);
      ruleRow.set("RULETYPE",module);
      ruleRow.set("CREATEDBY",AuthUtil.getUserCredential().getUserId());
      ruleRow.set("CREATEDON",new Timestamp(System.currentTimeMillis()));
      Vector crtVector = CriteriaUtil.convertIntoCriteria(crtDetails);
      // Only the first Criteria from the converted vector becomes the rule's entity filter.
      Criteria cr = (Criteria)crtVector.elementAt(0);
      CommonDBService.getEntityTableName(module);
      String pers = module.toUpperCase()+"PERSONALITY";
      SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
      sq.setCriteria(cr);
      MassActionUtil.addRequiredJoins(sq,module);
      MassActionUtil.addForeignKeyJoins(sq, module);
      MassActionUtil.addSelectColumns(sq, module);
      // Stores the query with the rule; its QUERYID links the rule to the criteria that
      // getRuleDetails later reads back.
      Row qryRow = QueryUtil.addSelectQueryIntoDO(sq, ruleDo);
      ruleRow.set("CRITERIAID",qryRow.get("QUERYID"));
      ruleDo.addRow(ruleRow);
      DataObject addedDo =PersistenceCacheUtil.getNonCachePersistenceHandle().add(ruleDo);
      ruleRow = addedDo.getFirstRow("CrmWorkFlowRule");
      return (Long)ruleRow.get("RULEID");
   }


   /**
    * Returns name, desc, module, active, newRecOnly, id, entryCrt, crtDetails and category at
    * indexes 0 to 8. Category sits at index 8 here, while getAllRules puts it at index 6.
    */
   public static Object[] getRuleDetails(Long id)throws Exception{
      SelectQuery qry = new SelectQueryImpl(new Table("CrmWorkFlowRule"));
      qry.addSelectColumn(new Column(null,"*"));
      Criteria crt = new Criteria(new Column("CrmWorkFlowRule","RULEID"),id,QueryConstants.EQUAL);
      qry.setCriteria(crt);
      String query = RelationalAPI.getInstance().getSelectSQL(qry);
      DataObject ruleDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
      Row rule = ruleDo.getFirstRow("CrmWorkFlowRule");
      String name = (String)rule.get("RULENAME");
      String desc = (String)rule.get("DESCRIPTION");
      String module = (String)rule.get("RULETYPE");
      Integer category =(Integer) rule.get("CATEGORY");
      Boolean active = (Boolean)rule.get("ACTIVE");
      Boolean newRecOnly = (Boolean)rule.get("NEWRECORDSONLY");
      Long qryId = (Long)rule.get("CRITERIAID");
      // The stored query is loaded by the CRITERIAID that createRule or updateRule saved, and its
      // criteria is turned back into details.
      SelectQuery entryQry = QueryUtil.getSelectQuery(qryId);
      Criteria entryCrtObj = entryQry.getCriteria();
      HashMap crtDetails = new HashMap();
      String entryCrt = null;
      // If the stored query has no criteria, crtDetails comes back empty and entryCrt stays null.
      if(entryCrtObj != null){
        List criterias = new ArrayList();
        // The list is put into the map before it is filled, so the map holds the same list that
        // getCriteriaDetails fills.
        crtDetails.put("criterias",criterias);
        CriteriaUtil.getCriteriaDetails(entryCrtObj, criterias, crtDetails);
        entryCrt = CriteriaUtil.criteriaToString(entryCrtObj);
      }
      return new Object[]{name,desc,module,active,newRecOnly,id,entryCrt,crtDetails,category};
   }

  /**
   * Lists every rule, with no filter or ordering, as arrays of name, desc, module, active,
   * newRecOnly, id and category. An empty table gives an empty list.
   */
  public  static List getAllRules()throws Exception{
      SelectQuery qry = new SelectQueryImpl(new Table("CrmWorkFlowRule"));
      qry.addSelectColumn(new Column(null,"*"));
      DataObject rulesDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
      Iterator rules = rulesDo.getRows("CrmWorkFlowRule");
      List ruleList = new ArrayList();
      while(rules != null && rules.hasNext()){
       Row rule = (Row)rules.next();
       Long id = (Long)rule.get("RULEID");
       String name = (String)rule.get("RULENAME");
       String desc = (String)rule.get("DESCRIPTION");
       String module = (String)rule.get("RULETYPE");
       Integer category =(Integer) rule.get("CATEGORY");
       Boolean active = (Boolean)rule.get("ACTIVE");
       Boolean newRecOnly = (Boolean)rule.get("NEWRECORDSONLY");
       ruleList.add(new Object[]{name,desc,module,active,newRecOnly,id,category});
      }
      return ruleList;
  }

  /**
   * Collects the NAME of each CrmTab row in the order the rows are returned. getEntityRulesCount
   * matches these names against each rule's RULETYPE.
   */
  public static Vector getAllModules()throws Exception{
        Vector moduleVector = new Vector();
        DataObject dobj = CommonDBService.getAllModules();
        for(Iterator iter = dobj.getRows("CrmTab"); iter != null && iter.hasNext();) {
            Row row = (Row)iter.next();
            String moduleName = (String)row.get("NAME");
            moduleVector.add(moduleName);
        }
        return moduleVector;
    }
   
  }
