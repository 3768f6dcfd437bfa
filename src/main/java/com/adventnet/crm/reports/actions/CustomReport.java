/*
 * Carries the fields posted for a custom report as plain strings. Struts fills them through getter
 * and setter pairs whose names match the request parameters.
 */
package com.adventnet.crm.reports.actions;

import org.apache.struts.action.ActionForm;

public class CustomReport extends ActionForm
{
	private String type;
	/**
	 * The reporting modules are held as one string rather than a list, so splitting it falls to
	 * whatever code reads this form.
	 */
	private String reportingModulesString;
	private String reportId;
	private String reportUnderCustomization;
	/**
	 * The chosen columns are likewise stored as a single string.
	 */
	private String selectedColumnsString;

	public String getType() 
	{
		return type;
	}

	public void setType(String type) 
	{
		this.type = type;
	}

	public String getReportingModulesString() 
	{
		return reportingModulesString;
	}

	public void setReportingModulesString(String reportingModulesString) 
	{
		this.reportingModulesString = reportingModulesString;
	}

	public String getReportId() 
	{
		return reportId;
	}

	public void setReportId(String reportId) 
	{
		this.reportId = reportId;
	}

	public String getReportUnderCustomization() 
	{
		return reportUnderCustomization;
	}

	public void setReportUnderCustomization(String reportUnderCustomization) 
	{	
		this.reportUnderCustomization = reportUnderCustomization;
	}
	public String getSelectedColumnsString() 
	{
		return selectedColumnsString;
	}

	public void setSelectedColumnsString(String selectedColumnsString) 
	{
		this.selectedColumnsString = selectedColumnsString;
	}


}
