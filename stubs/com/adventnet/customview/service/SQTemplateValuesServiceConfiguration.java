// Stand-in for the framework's template values configuration
// (customview.service.SQTemplateValuesServiceConfiguration), written from its callers: the
// values that replace ${...} templates in a view's criteria, given as a HashMap.
package com.adventnet.customview.service;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;

public class SQTemplateValuesServiceConfiguration
{
	private HashMap values;

	public SQTemplateValuesServiceConfiguration(HashMap values)
	{
		this.values = values;
	}

	public HashMap getValuesFromHashMap()
	{
		return values;
	}

	/** None: the values are only ever given as a HashMap. */
	public DataObject getValuesFromDO()
	{
		return null;
	}
}
