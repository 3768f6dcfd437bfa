/*
 * Wraps the resources/ApplicationResources bundle for one locale so that a missing key returns the
 * key itself, trimmed, instead of throwing MissingResourceException; key enumeration goes to the
 * wrapped bundle.
 */
package com.adventnet.crm.common.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CrmResourceBundle extends ResourceBundle
{

    private ResourceBundle rb = null;

	public CrmResourceBundle(Locale locale)
	{
	    rb = getBundle("resources/ApplicationResources",locale);
	}

	@Override
	public Enumeration getKeys()
	{
		return rb.getKeys();
	}


	@Override
	public Object handleGetObject(String key)
	{
		if(rb == null)
        {
        	return key.trim();
		}
        try
		{
			String value = rb.getString(key);
			return value;
		}
		catch(MissingResourceException e)
		{
			return key.trim();
		}
	}
}
