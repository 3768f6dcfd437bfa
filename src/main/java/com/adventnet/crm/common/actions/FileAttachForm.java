/*
 * Struts stores the parsed upload through setTheFile, and reset clears it before each request
 * fills the form, so getTheFile returns null when a request carried no file rather than keeping an
 * earlier upload.
 */
package com.adventnet.crm.common.actions;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Form bean of the attachment and document upload pages: the uploaded file.
 */
public class FileAttachForm extends ActionForm
{
    private FormFile theFile = null;

    public FileAttachForm()
    {
    }

    public FormFile getTheFile()
    {
        return theFile;
    }

    public void setTheFile(FormFile theFile)
    {
        this.theFile = theFile;
    }

    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        theFile = null;
    }
}
