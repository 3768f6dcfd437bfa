/*
 * Holds one workflow task's values as plain get/set pairs, with no logic or checks between them.
 * Struts calls reset, fills the fields from request parameters through the setters, and actions
 * and pages then read them back through the getters.
 */
package com.adventnet.crm.workflow.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * A workflow task template (a CrmWorkFlowTask row): the task a rule assigns, its owner and its due
 * date as a rule date plus or minus a number of days. Also the form bean of the task pages.
 */
public class TaskDetails extends ActionForm
{
    /**
     * Every field has a boxed or reference type and starts as null, so an unset number reads back
     * as null rather than 0; a caller must check for null before unboxing taskId, ownerId,
     * category, days or ruleId.
     */
    private Long taskId = null;
    private String taskSubject = null;
    private String taskDescription = null;
    private String taskPriority = null;
    private String taskStatus = null;
    private String entityType = null;
    private String taskNotify = null;
    /**
     * The due date is kept as text, not as a date type, so any parsing or format check happens
     * outside this class.
     */
    private String taskDueDate = null;
    private Long ownerId = null;
    /**
     * ownerName and ownerId are set independently; nothing here keeps the name in step with the
     * id.
     */
    private String ownerName = null;
    private Integer category = null;
    private String ruleName = null;
    /**
     * sign and days are stored as given: nothing here checks which text sign holds or whether days
     * is negative.
     */
    private String sign = null;
    private Integer days = null;
    private Long ruleId = null;

    /**
     * The public no-argument constructor lets Struts create the bean by reflection.
     */
    public TaskDetails()
    {
    }

    public Long getTaskId()
    {
        return taskId;
    }

    public void setTaskId(Long taskId)
    {
        this.taskId = taskId;
    }

    public String getTaskSubject()
    {
        return taskSubject;
    }

    public void setTaskSubject(String taskSubject)
    {
        this.taskSubject = taskSubject;
    }

    public String getTaskDescription()
    {
        return taskDescription;
    }

    public void setTaskDescription(String taskDescription)
    {
        this.taskDescription = taskDescription;
    }

    public String getTaskPriority()
    {
        return taskPriority;
    }

    public void setTaskPriority(String taskPriority)
    {
        this.taskPriority = taskPriority;
    }

    public String getTaskStatus()
    {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus)
    {
        this.taskStatus = taskStatus;
    }

    public String getEntityType()
    {
        return entityType;
    }

    public void setEntityType(String entityType)
    {
        this.entityType = entityType;
    }

    public String getTaskNotify()
    {
        return taskNotify;
    }

    public void setTaskNotify(String taskNotify)
    {
        this.taskNotify = taskNotify;
    }

    public String getTaskDueDate()
    {
        return taskDueDate;
    }

    public void setTaskDueDate(String taskDueDate)
    {
        this.taskDueDate = taskDueDate;
    }

    public Long getOwnerId()
    {
        return ownerId;
    }

    public void setOwnerId(Long ownerId)
    {
        this.ownerId = ownerId;
    }

    public String getOwnerName()
    {
        return ownerName;
    }

    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    public Integer getCategory()
    {
        return category;
    }

    public void setCategory(Integer category)
    {
        this.category = category;
    }

    public String getRuleName()
    {
        return ruleName;
    }

    public void setRuleName(String ruleName)
    {
        this.ruleName = ruleName;
    }

    public String getSign()
    {
        return sign;
    }

    public void setSign(String sign)
    {
        this.sign = sign;
    }

    public Integer getDays()
    {
        return days;
    }

    public void setDays(Integer days)
    {
        this.days = days;
    }

    public Long getRuleId()
    {
        return ruleId;
    }

    public void setRuleId(Long ruleId)
    {
        this.ruleId = ruleId;
    }

    /**
     * Clears the fields before Struts fills them from a request, so a field the page did not
     * send (an unticked check box, for example) keeps its empty value.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // These nulls match the field initializers, so a reset bean and a new one look the same; a
        // field added to the class must also be cleared here, or it would keep a value from an
        // earlier request.
        taskId = null;
        taskSubject = null;
        taskDescription = null;
        taskPriority = null;
        taskStatus = null;
        entityType = null;
        taskNotify = null;
        taskDueDate = null;
        ownerId = null;
        ownerName = null;
        category = null;
        ruleName = null;
        sign = null;
        days = null;
        ruleId = null;
    }
}
