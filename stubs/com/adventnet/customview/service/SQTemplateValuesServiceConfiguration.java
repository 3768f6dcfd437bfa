// Stand-in for the framework's template values configuration
// (customview.service.SQTemplateValuesServiceConfiguration), written from its callers: the
// values that replace ${...} templates in a view's criteria, given as a HashMap (or a
// DataObject, which no caller builds).
package com.adventnet.customview.service;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;

public class SQTemplateValuesServiceConfiguration
{
	private HashMap values;
	private DataObject valuesDO;

	public SQTemplateValuesServiceConfiguration(HashMap values)
	{
		this.values = values;
	}

	public SQTemplateValuesServiceConfiguration(DataObject valuesDO)
	{
		this.valuesDO = valuesDO;
	}

	public HashMap getValuesFromHashMap()
	{
		return values;
	}

	public DataObject getValuesFromDO()
	{
		return valuesDO;
	}
}
