/*
 * Workflow task rows in CrmWorkFlowTask are created, updated, deleted and read through the
 * non-cache persistence handle, and a new task is linked to a rule through a CrmWorkFlowTaskRel
 * row when a rule id is given. Reads return either one TaskDetails object or a List of Object[]
 * entries that share one 11-slot layout across getAllTasks, getAssociatedTasks and
 * getTasksRelatedToRule. The DUEDATE column holds a text built from the rule name, sign and days,
 * not a timestamp. Each read resolves the owner's display name through getUserName, which runs one
 * AaaUser query per task.
 */
package com.adventnet.crm.workflow.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * <p>Util class to insert new Task/WorkFlow
 * insert related Task/WorkFlow
 */
public class WorkFlowTaskUtil {
    
    /**
     * Loads the task row by WFTASKID, overwrites every editable column from taskDetails and writes
     * it back; CREATEDBY, CREATEDON and CATEGORY are left as stored.
     */
    public static void updateTask(TaskDetails taskDetails, Long userId) throws Exception {
        DateTimeUtils.getUserDatePattern(userId);
        SelectQuery qry = new SelectQueryImpl(new Table("CrmWorkFlowTask"));
        qry.addSelectColumn(new Column(null,"*"));
        Criteria crt = new Criteria(new Column("CrmWorkFlowTask","WFTASKID"),taskDetails.getTaskId(),0);
        qry.setCriteria(crt);
        DataObject taskDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        Row taskRow = taskDo.getFirstRow("CrmWorkFlowTask");
        taskRow.set("SUBJECT",taskDetails.getTaskSubject());
        taskRow.set("PRIORITY",taskDetails.getTaskPriority());
        taskRow.set("STATUS",taskDetails.getTaskStatus());
        taskRow.set("ENTITYTYPE",taskDetails.getEntityType());
        // Both a null and a zero owner id mean unassigned and store ASSIGNEDTO as null; for
        // example, ownerId 0 gives ASSIGNEDTO null, and ownerId 5 gives 5.
        if(taskDetails.getOwnerId() != null && taskDetails.getOwnerId() !=0){
            taskRow.set("ASSIGNEDTO",taskDetails.getOwnerId());
        }else{
            taskRow.set("ASSIGNEDTO",null);
        }
        taskRow.set("DESCRIPTION",taskDetails.getTaskDescription());
        taskRow.set("RULENAME",taskDetails.getRuleName());
        taskRow.set("SIGN",taskDetails.getSign());
        taskRow.set("DAYS",taskDetails.getDays());
        // The due date text joins each non-null part with a trailing space. For example, rule name
        // "Created Time", sign "+" and days 3 give "Created Time + 3 ", and all three null give
        // "". RULENAME, SIGN and DAYS are also stored in their own columns.
        String dueDate = "";
        dueDate = (taskDetails.getRuleName() != null)?dueDate+taskDetails.getRuleName()+" ":dueDate;
        dueDate = (taskDetails.getSign() != null)?dueDate+taskDetails.getSign()+" ":dueDate;
        dueDate = (taskDetails.getDays() != null)?dueDate+taskDetails.getDays()+" ":dueDate;
        taskRow.set("DUEDATE",dueDate);
        // Any notify value but "false" (the value getTaskDetails reads back for off) turns
        // notification on.
        if(taskDetails.getTaskNotify() != null && !taskDetails.getTaskNotify().equals("false")){
             taskRow.set("SENDNOTIFICATION","true");
        }else{
            taskRow.set("SENDNOTIFICATION","false");
        }
        // The row is marked as changed inside taskDo first, so that the update call below writes
        // it.
        taskDo.updateRow(taskRow);
        PersistenceCacheUtil.getNonCachePersistenceHandle().update(taskDo);
    }
    
    /**
     * Inserts a new task and returns the WFTASKID that persistence generated; loginName only
     * supplies the user id passed to the date-pattern lookup.
     */
    public static Long createTask(TaskDetails taskDetails,String loginName) throws Exception {
        Long userID = PersistenceCacheUtil.getUserId(loginName);
        DateTimeUtils.getUserDatePattern(userID);        
        DataObject taskDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
        Row taskRow = new Row("CrmWorkFlowTask");
        taskRow.set("SUBJECT",taskDetails.getTaskSubject());
        taskRow.set("DESCRIPTION",taskDetails.getTaskDescription());
        taskRow.set("PRIORITY",taskDetails.getTaskPriority());
        taskRow.set("STATUS",taskDetails.getTaskStatus());
        taskRow.set("ENTITYTYPE",taskDetails.getEntityType());
        if(taskDetails.getOwnerId() != null && taskDetails.getOwnerId() != 0){
            taskRow.set("ASSIGNEDTO", taskDetails.getOwnerId());
        }else{
            taskRow.set("ASSIGNEDTO", null);
        }
        // CREATEDBY comes from the credential of the current request, not from loginName.
        taskRow.set("CREATEDBY", AuthUtil.getUserCredential().getUserId());
        taskRow.set("CREATEDON",new Timestamp(System.currentTimeMillis()));
        taskRow.set("RULENAME",taskDetails.getRuleName());
        taskRow.set("SIGN",taskDetails.getSign());
        taskRow.set("DAYS",taskDetails.getDays());
        String dueDate = "";
        dueDate = (taskDetails.getRuleName() != null)?dueDate+taskDetails.getRuleName()+" ":dueDate;
        dueDate = (taskDetails.getSign() != null)?dueDate+taskDetails.getSign()+" ":dueDate;
        dueDate = (taskDetails.getDays() != null)?dueDate+taskDetails.getDays()+" ":dueDate;
        taskRow.set("DUEDATE",dueDate);
        if(taskDetails.getTaskNotify() != null && !taskDetails.getTaskNotify().equals("false")){
             taskRow.set("SENDNOTIFICATION","true");
        }else{
            taskRow.set("SENDNOTIFICATION","false");
        }
        taskDo.addRow(taskRow);
        // The relation row reads WFTASKID from the task row before it is added, so both rows must
        // go into the same DataObject and be written by the single add call below.
        if(taskDetails.getRuleId() != null){
            Row wfRel = new Row("CrmWorkFlowTaskRel");
            wfRel.set("RULEID",taskDetails.getRuleId());
            wfRel.set("WFTASKID", taskRow.get("WFTASKID"));
            taskDo.addRow(wfRel);
        }
        // add returns the stored DataObject, and taskDo is reassigned so that the WFTASKID read
        // back below is the value that was actually saved.
        taskDo = PersistenceCacheUtil.getNonCachePersistenceHandle().add(taskDo);
        Row addedRow       = taskDo.getFirstRow("CrmWorkFlowTask");
        return (Long)addedRow.get("WFTASKID");        
    }
    
    /**
     * Returns every task in the table, whatever the user is. Each entry is {entitytype, username,
     * subject, priority, status, duedate, id, category, ownerid, description, notify}, indexes 0
     * to 10, and callers depend on this order.
     */
    public static List getAllTasks(Long userId) throws Exception{
        DateTimeUtils.getUserDatePattern(userId);
        SelectQuery qry = new SelectQueryImpl(new Table("CrmWorkFlowTask"));
        qry.addSelectColumn(new Column(null,"*"));
        DataObject taskDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        Iterator tasks = taskDo.getRows("CrmWorkFlowTask");
        List taskList = new ArrayList();
        while(tasks != null && tasks.hasNext()){
            Row task = (Row)tasks.next();
            Long id = (Long)task.get("WFTASKID");
            Long ownerid = (Long)task.get("ASSIGNEDTO");
            String entitytype = (String)task.get("ENTITYTYPE");
            String subject = (String)task.get("SUBJECT");
            String duedate = (String)task.get("DUEDATE");
            String priority = (String)task.get("PRIORITY");
            String status = (String)task.get("STATUS");
            String description = (String)task.get("DESCRIPTION");
            String notify = (String)task.get("SENDNOTIFICATION");
            // An unassigned task (ASSIGNEDTO null) or an owner with no AaaUser row gives a null
            // name, which the list stores as "".
            String username = getUserName(ownerid);
            if(username == null){
                username = "";
            }
            Integer category = (Integer) task.get("CATEGORY");
            taskList.add(new Object[] {entitytype,username,subject,priority,status,duedate,id,category,ownerid,description,notify});
        }
        return taskList;
    }
    
    /**
     * Works in two queries. The first collects the ids of tasks linked to ruleId through the
     * relation table. The second fetches those tasks, keeping only the ones whose ENTITYTYPE
     * equals ruleType. Entries use the same 11-slot layout as getAllTasks.
     */
    public static List getAssociatedTasks(Long ruleId, Long userId, String ruleType) throws Exception{
        DateTimeUtils.getUserDatePattern(userId);
        SelectQuery taskQry = new SelectQueryImpl(new Table("CrmWorkFlowTask"));
        taskQry.addSelectColumn(new Column(null,"*"));
        Join join = new Join("CrmWorkFlowTask","CrmWorkFlowTaskRel", new String[]{"WFTASKID"}, new String[]{"WFTASKID"}, 1);
        taskQry.addJoin(join);
        Criteria cr = new Criteria(new Column("CrmWorkFlowTaskRel", "RULEID"), ruleId, 0);
        taskQry.setCriteria(cr);
        DataObject taskRelDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(taskQry);
        Iterator taskRel = taskRelDo.getRows("CrmWorkFlowTask");
        List taskRelList = new ArrayList();
        while (taskRel != null && taskRel.hasNext()) {
            Row taskRow = (Row) taskRel.next();
            Long taskId = (Long) taskRow.get("WFTASKID");
            taskRelList.add(taskId);
        }
        // The collected ids are copied into a Long[] because the second query's criteria takes the
        // whole id array at once.
        Long taskIds[] = new Long[taskRelList.size()];
        taskIds = (Long[]) taskRelList.toArray(taskIds);
        
        SelectQuery qry = new SelectQueryImpl(new Table("CrmWorkFlowTask"));
        qry.addSelectColumn(new Column(null,"*"));
        Criteria crt = new Criteria(new Column("CrmWorkFlowTask","WFTASKID"), taskIds,8);
        crt = crt.and( new Criteria(new Column("CrmWorkFlowTask","ENTITYTYPE"), ruleType,0));
        qry.setCriteria(crt);
        DataObject taskDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        Iterator relRows= taskDo.getRows("CrmWorkFlowTask");
        List taskList = new ArrayList();
        while(relRows != null && relRows.hasNext()){
            Row relRow = (Row)relRows.next();
            // Here CATEGORY is read from the task row itself, because this query selects only from
            // CrmWorkFlowTask.
            Integer category = (Integer)relRow.get("CATEGORY");
            Row task = taskDo.getFirstRow("CrmWorkFlowTask", relRow);
            Long id = (Long)task.get("WFTASKID");
            Long ownerid = (Long)task.get("ASSIGNEDTO");
            String entitytype = (String)task.get("ENTITYTYPE");
            String subject = (String)task.get("SUBJECT");
            String duedate = (String)task.get("DUEDATE");
            String priority = (String)task.get("PRIORITY");
            String status = (String)task.get("STATUS");
            String description = (String)task.get("DESCRIPTION");
            String notify = (String)task.get("SENDNOTIFICATION");
            String username = getUserName(ownerid);
            if(username == null){
                username = "";
            }
            taskList.add(new Object[] {entitytype,username,subject,priority,status,duedate,id,category,ownerid,description,notify});
        }
        return taskList;
    }
    
    /**
     * Runs one query from CrmWorkFlowTaskRel joined to CrmWorkFlowTask and walks the relation
     * rows, so CATEGORY comes from the relation row, unlike in getAllTasks. A task linked to the
     * rule by several relation rows appears once per row.
     */
    public static List getTasksRelatedToRule(Long ruleId, Long userId) throws Exception{
        DateTimeUtils.getUserDatePattern(userId);
        SelectQuery qry = new SelectQueryImpl( new Table("CrmWorkFlowTaskRel"));
        qry.addSelectColumn(new Column(null,"*"));
        Criteria crt = new Criteria(new Column("CrmWorkFlowTaskRel","RULEID"), ruleId, 0);
        qry.setCriteria(crt);
        Join join = new Join("CrmWorkFlowTaskRel", "CrmWorkFlowTask", new String[]{"WFTASKID"}, new String[]{"WFTASKID"},1);
        qry.addJoin(join);
        DataObject taskDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        Iterator relRows= taskDo.getRows("CrmWorkFlowTaskRel");
        List taskList = new ArrayList();
        while(relRows != null && relRows.hasNext()){
            Row relRow = (Row)relRows.next();
            Integer category = (Integer)relRow.get("CATEGORY");
            // Finds the task row that is joined to this relation row within the same DataObject.
            Row task = taskDo.getFirstRow("CrmWorkFlowTask", relRow);
            Long id = (Long)task.get("WFTASKID");
            Long ownerid = (Long)task.get("ASSIGNEDTO");            
            String entitytype = (String)task.get("ENTITYTYPE");
            String subject = (String)task.get("SUBJECT");            
            String duedate = (String)task.get("DUEDATE");
            String priority = (String)task.get("PRIORITY");
            String status = (String)task.get("STATUS");
            String description = (String)task.get("DESCRIPTION");
            String notify = (String)task.get("SENDNOTIFICATION");
            String username = getUserName(ownerid);
            if(username == null){
                username = "";
            }
            taskList.add(new Object[] {entitytype,username,subject,priority,status,duedate,id,category,ownerid,description,notify});
        }
        return taskList;
    }


    /**
     * Deletes by criteria alone, without reading the row first.
     */
    public static void deleteTask(Long taskId) throws Exception{        
        Criteria crt = new Criteria(new Column("CrmWorkFlowTask","WFTASKID"),taskId,0);
        PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
    }
    
    /**
     * Builds a TaskDetails from a single task row. The id comes from the argument, the owner name
     * falls back to "", and the due date is the stored text, for example "Created Time + 3 ".
     */
    public static TaskDetails getTaskDetails(Long taskId, Long userId) throws Exception{
        DateTimeUtils.getUserDatePattern(userId);
        SelectQuery qry = new SelectQueryImpl(new Table("CrmWorkFlowTask"));
        qry.addSelectColumn(new Column(null,"*"));
        Criteria crt = new Criteria(new Column("CrmWorkFlowTask","WFTASKID"),taskId,0);
         qry.setCriteria(crt);
        DataObject taskDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        Row task = taskDo.getFirstRow("CrmWorkFlowTask");
        TaskDetails taskDetails = new TaskDetails();
        taskDetails.setTaskId(taskId);
        String subject = (String)task.get("SUBJECT");
        taskDetails.setTaskSubject(subject);        
        String entitytype = (String)task.get("ENTITYTYPE");
        taskDetails.setEntityType(entitytype);
        String priority = (String)task.get("PRIORITY");
        taskDetails.setTaskPriority(priority);
        String status = (String)task.get("STATUS");
        taskDetails.setTaskStatus(status);
        String description = (String)task.get("DESCRIPTION");
        taskDetails.setTaskDescription(description);
        String notify = (String)task.get("SENDNOTIFICATION");
        // The stored "true"/"false" string is copied back as is; updateTask and createTask keep
        // "false" off.
        taskDetails.setTaskNotify(notify);        
        String duedate = (String)task.get("DUEDATE");
        taskDetails.setTaskDueDate(duedate);
        Long ownerid = (Long)task.get("ASSIGNEDTO");
        taskDetails.setOwnerId(ownerid);
        Integer category = (Integer)task.get("CATEGORY");
        taskDetails.setCategory(category);
        Integer days = (Integer)task.get("DAYS");
        taskDetails.setDays(days);
        String sign = (String)task.get("SIGN");
        taskDetails.setSign(sign);
        String ruleName = (String)task.get("RULENAME");
        taskDetails.setRuleName(ruleName);
        String username = getUserName(ownerid);
        if(username != null) {
            taskDetails.setOwnerName(username);
        } else {
            taskDetails.setOwnerName("");
        }
        return taskDetails;
    }
    
    /**
     * Returns "first last" from AaaUser, or the last name alone when FIRST_NAME is null or empty,
     * or null when no user row matches. For example, first "Mary" and last "Smith" give "Mary
     * Smith", and first "" with last "Smith" gives "Smith".
     */
    public static String getUserName(Long ownerId) throws Exception{
        String value = null;
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
        sq.addSelectColumn(new Column(null,"*"));
        Criteria cr = new Criteria(new Column("AaaUser","USER_ID"),ownerId, 0);
        sq.setCriteria(cr);
        DataObject contObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
        Iterator rows = contObj.getRows("AaaUser");
        // Only the first matching user row is used.
        if(rows != null && rows.hasNext()){
            Row contRow = (Row)rows.next();
            String firstname = (String)contRow.get("FIRST_NAME");
             String lastname = (String)contRow.get("LAST_NAME");
            if(firstname != null && !firstname.equals(""))
              value = firstname+" "+lastname;
            else
               value = lastname;
        }
         return value;
    }
}
