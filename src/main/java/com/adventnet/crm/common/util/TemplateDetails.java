package com.adventnet.crm.common.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * An e-mail template (a CrmEmailTemplate row and the name of its folder), and the form bean of the
 * template create and edit pages.
 */
public class TemplateDetails extends ActionForm
{
    /**
     * The ids are held as the text the form sends; null until set.
     */
    private String templateId = null;
    private String name = null;
    private String folderId = null;
    private String folderName = null;
    private String subject = null;
    /**
     * Integer rather than int, so a category that was never set reads as null, not 0.
     */
    private Integer category = null;
    private String recordType = null;
    private String fromId = null;
    /**
     * The body is stored as sent; nothing here checks or changes it.
     */
    private String body = null;

    public TemplateDetails()
    {
    }

    public String getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(String templateId)
    {
        this.templateId = templateId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getFolderId()
    {
        return folderId;
    }

    public void setFolderId(String folderId)
    {
        this.folderId = folderId;
    }

    public String getFolderName()
    {
        return folderName;
    }

    public void setFolderName(String folderName)
    {
        this.folderName = folderName;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public Integer getCategory()
    {
        return category;
    }

    public void setCategory(Integer category)
    {
        this.category = category;
    }

    public String getRecordType()
    {
        return recordType;
    }

    public void setRecordType(String recordType)
    {
        this.recordType = recordType;
    }

    public String getFromId()
    {
        return fromId;
    }

    public void setFromId(String fromId)
    {
        this.fromId = fromId;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    /**
     * Clears the fields before Struts fills them from a request, so a field the page did not
     * send (an unticked check box, for example) keeps its empty value.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // All nine fields are cleared, so nothing carries over from an earlier fill of the same
        // bean.
        templateId = null;
        name = null;
        folderId = null;
        folderName = null;
        subject = null;
        category = null;
        recordType = null;
        fromId = null;
        body = null;
    }
}
