// Stand-in for the framework's custom view request (customview.CustomViewRequest), written from
// its callers: a view name (the callers use "TEMPORARY" or a CustomViewConfiguration name) or a
// SelectQuery to run, plus the service configurations attached to it (template values).
package com.adventnet.customview;

import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest
{
	private String customViewConfigurationName;
	private SelectQuery selectQuery;
	private SQTemplateValuesServiceConfiguration templateValues;

	public CustomViewRequest(String customViewConfigurationName)
	{
		this.customViewConfigurationName = customViewConfigurationName;
	}

	public CustomViewRequest(SelectQuery selectQuery)
	{
		this.customViewConfigurationName = "TEMPORARY";
		this.selectQuery = selectQuery;
	}

	public String getCustomViewConfigurationName()
	{
		return customViewConfigurationName;
	}

	public SelectQuery getSelectQuery()
	{
		return selectQuery;
	}

	public void setSelectQuery(SelectQuery selectQuery)
	{
		this.selectQuery = selectQuery;
	}

	public void putServiceConfiguration(SQTemplateValuesServiceConfiguration configuration)
	{
		this.templateValues = configuration;
	}

	public SQTemplateValuesServiceConfiguration getTemplateValuesConfiguration()
	{
		return templateValues;
	}
}
