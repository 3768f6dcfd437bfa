/*
 * Struts form bean for an import that uploads files. It holds two uploaded files and a set of
 * string settings, each with a getter and a setter. Struts fills these fields through the setters
 * from request parameters with matching names. Uploaded files are bound only from multipart
 * requests. No validation, reset or conversion is done here, so every field stays null until it is
 * set and holds exactly what binding or a caller put in.
 */
package com.adventnet.crm.common.actions;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public class ExcelDO extends ActionForm {
    
    private String lar;
    private String dataScope;
    /**
     * Uploaded file bound from the theFile multipart parameter. Reading its contents is left to
     * the action that uses the form.
     */
    private FormFile theFile;
    /**
     * A second uploaded file, kept separately from theFile and bound in the same way.
     */
    private FormFile attachmentLocation;
    /**
     * Held as one raw String with no parsing here; any structure inside it is interpreted
     * elsewhere.
     */
    private String entityMapString;
    private String currentEntityMapString;
    private String filename;
    private String module;
    /**
     * Kept as raw text rather than a boolean, so a missing parameter stays null and is not read as
     * false.
     */
    private String startImport;
    /**
     * Like startImport, this is raw text, and any comparison against expected values happens
     * outside this form.
     */
    private String showDuplicates;
    private String operationString;
    private String leadSource;
    
    public String getFilename() {
        return filename;
    }
    
    public void setFilename(String filename) {
        this.filename = filename;
    }
    public String getEntityMapString() {
        return entityMapString;
    }
    public void setEntityMapString(String entityMapString) {
        this.entityMapString = entityMapString;
    }
    public String getModule() {
        return module;
    }
    public void setModule(String module) {
        this.module = module;
    }
    public String getCurrentEntityMapString() {
        return currentEntityMapString;
    }
    public void setCurrentEntityMapString(String currentEntityMapString) {
        this.currentEntityMapString = currentEntityMapString;
    }
    public String getStartImport() {
        return startImport;
    }
    public void setStartImport(String startImport) {
        this.startImport = startImport;
    }
    public String getShowDuplicates() {
        return showDuplicates;
    }
    public void setShowDuplicates(String showDuplicates) {
        this.showDuplicates = showDuplicates;
    }
    public FormFile getTheFile() {
        return theFile;
    }
    public void setTheFile(FormFile theFile) {
        this.theFile = theFile;
    }
    public FormFile getAttachmentLocation() {
        return attachmentLocation;
    }
    public void setAttachmentLocation(FormFile attachmentLocation) {
        this.attachmentLocation = attachmentLocation;
    }
	public String getLar() {
		return lar;
	}
	public void setLar(String lar) {
		this.lar = lar;
	}
	public String getDataScope() {
		return dataScope;
	}
	public void setDataScope(String dataScope) {
		this.dataScope = dataScope;
	}
	public String getLeadSource() {
		return leadSource;
	}
	public void setLeadSource(String leadSource) {
		this.leadSource = leadSource;
	}
	public String getOperationString() {
		return operationString;
	}
	public void setOperationString(String operationString) {
		this.operationString = operationString;
	}
}
