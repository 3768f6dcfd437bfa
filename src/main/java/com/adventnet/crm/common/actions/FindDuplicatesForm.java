package com.adventnet.crm.common.actions;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean of the duplicate-lead search: the values to look for and, per field, how to compare
 * them.
 * Its fields are map-backed properties: a page names them as property(name), and Struts reads
 * and writes them through getProperty and setProperty.
 */
public class FindDuplicatesForm extends ActionForm
{
    protected HashMap properties = new HashMap();

    public FindDuplicatesForm()
    {
    }

    public void setProperty(String key, Object value)
    {
        properties.put(key, value);
    }

    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    /**
     * Empties the form before Struts fills it from a request, so a field the page did not send
     * (an unticked check box, for example) reads as null.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        properties.clear();
    }
}
