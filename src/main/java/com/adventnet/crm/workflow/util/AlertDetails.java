/*
 * Struts form bean carrying the settings of one workflow alert: the owning rule, notification
 * flags, email template, source report, schedule strings and recipients. Scalar values are plain
 * get/set pairs that Struts fills from request parameters. Recipients accumulate through add
 * methods into four lists that start empty. Hours and minutes are the only values read back with a
 * default, so callers always get a string for them.
 */
package com.adventnet.crm.workflow.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;

public class AlertDetails extends ActionForm
{
    private Long                ruleId;
    private boolean             notifyOwner;
    private boolean             notifyCreator;
    private Long                alertId;
    private String              alertDescription;
    /**
     * Boxed, so it stays null until set; nothing in this bean restricts its range.
     */
    private Integer             category;
    private Long                emailTemplateId;
    private String              emailTemplateName;
    private Long                srcReport;
    private String              srcReportName;
    /**
     * A primitive, so it reads false until setStatus is called.
     */
    private boolean             status;
    /**
     * Schedule values are kept as the raw strings submitted; this bean does no parsing or
     * validation.
     */
    private String              startDate;
    private String              startTime;
    private String              repeatRate;
    private String              fromId;
    private String              hours;
    private String              minutes;
    private String              otherEMails;
    /**
     * Each list is created with the bean, so the getters never return null. Ids and names live in
     * separate lists, and nothing here ties an entry in one to the same position in the other.
     */
    private List                recptUsers=new ArrayList();
    private List                recptUserNames=new ArrayList();
    private List                recptRoles=new ArrayList();
    private List                recptRoleNames=new ArrayList();

    public String getAlertDescription()
    {
        return this.alertDescription;
    }

    public void setAlertDescription(String alertDescription)
    {
        this.alertDescription = alertDescription;
    }

    public String getFromId()
    {
        return this.fromId;
    }

    public void setFromId(String fromId)
    {
        this.fromId = fromId;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public String getRepeatRate()
    {
        return repeatRate;
    }

    public void setRepeatRate(String repeatRate)
    {
        this.repeatRate = repeatRate;
    }

    /**
     * Null or whitespace-only input reads as "0", e.g. "  " gives "0"; any other value comes back
     * untrimmed, so " 5 " stays " 5 ".
     */
    public String getHours()
    {
        if ((hours==null) || (hours.trim().length()==0))
        {
            return "0";
        }
        else
        {
            return hours;
        }
    }

    public void setHours(String hours)
    {
        this.hours = hours;
    }

    public String getMinutes()
    {
        // Same defaulting as getHours: null or blank gives "0", and anything else comes back as
        // stored.
        if ((minutes==null) || (minutes.trim().length()==0))
        {
            return "0";
        }
        else
        {
            return minutes;
        }
    }

    public void setMinutes(String minutes)
    {
        this.minutes = minutes;
    }

    public Long getSrcReport()
    {
        return srcReport;
    }

    public void setSrcReport(Long srcReport)
    {
        this.srcReport = srcReport;
    }

    public String getOtherEMails()
    {
        return otherEMails;
    }

    public void setOtherEMails(String otherEMails)
    {
        this.otherEMails = otherEMails;
    }

    /**
     * Appends without checking for duplicates, so adding the same name twice lists it twice.
     */
    public void addRecptUserName(String recptUser)
    {
        this.recptUserNames.add(recptUser);
    }
    
    public List getRecptUserNames()
    {
        // Returns the field itself, so callers that modify the result change this bean's
        // recipients.
        return this.recptUserNames;
    }

    /**
     * Appends in call order and keeps duplicates.
     */
    public void addRecptUser(Long recptUser)
    {
        this.recptUsers.add(recptUser);
    }

    public List getRecptUsers()
    {
        return this.recptUsers;
    }

    public void addRecptRoleName(String recptRole)
    {
        this.recptRoleNames.add(recptRole);
    }
    
    public List getRecptRoleNames()
    {
        return this.recptRoleNames;
    }

    public void addRecptRole(Long recptRole)
    {
        this.recptRoles.add(recptRole);
    }

    public List getRecptRoles()
    {
        return this.recptRoles;
    }

    public boolean isStatus()
    {
        return this.status;
    }

    public void setStatus(boolean status)
    {
        this.status = status;
    }

    public Long getAlertId()
    {
        return this.alertId;
    }

    public void setAlertId(Long alertId)
    {
        this.alertId = alertId;
    }

    public String getSrcReportName()
    {
        return srcReportName;
    }

    public void setSrcReportName(String srcReportName)
    {
        this.srcReportName = srcReportName;
    }

    public Long getRuleId()
    {
        return ruleId;
    }

    public void setRuleId(Long ruleId)
    {
        this.ruleId = ruleId;
    }

    public Long getEmailTemplateId()
    {
        return emailTemplateId;
    }

    public void setEmailTemplateId(Long emailTemplateId)
    {
        this.emailTemplateId = emailTemplateId;
    }

    public String getEmailTemplateName()
    {
        return emailTemplateName;
    }

    public void setEmailTemplateName(String emailTemplateName)
    {
        this.emailTemplateName = emailTemplateName;
    }

    public boolean isNotifyOwner()
    {
        return notifyOwner;
    }

    public void setNotifyOwner(boolean notifyOwner)
    {
        this.notifyOwner = notifyOwner;
    }

    public boolean isNotifyCreator()
    {
        return notifyCreator;
    }

    public void setNotifyCreator(boolean notifyCreator)
    {
        this.notifyCreator = notifyCreator;
    }

    public Integer getCategory()
    {
        return this.category;
    }

    public void setCategory(Integer category)
    {
        this.category = category;
    }
}
