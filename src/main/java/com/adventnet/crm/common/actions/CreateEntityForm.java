package com.adventnet.crm.common.actions;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean of a module record (lead, account, contact, potential, campaign, inventory ...): the
 * field values keyed by their form names, filled from the record for the edit, clone and detail
 * pages and read back when the record is saved.
 * Its fields are map-backed properties: a page names them as property(name), and Struts reads
 * and writes them through getProperty and setProperty.
 */
public class CreateEntityForm extends ActionForm
{
    protected HashMap properties = new HashMap();

    public CreateEntityForm()
    {
    }

    public void setProperty(String key, Object value)
    {
        // A null value is stored under its key; getProperty then returns null, the same as for a
        // key never set.
        properties.put(key, value);
    }

    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    /**
     * Returns the form's own map, not a copy, so a caller that changes it changes the form and
     * what a page reads back.
     */
    public HashMap getHashMap()
    {
        return properties;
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
