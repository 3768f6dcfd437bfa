package com.adventnet.crm.potentials.actions;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean of a potential's contact roles: for each numbered contact row its id, name, role and
 * whether it is ticked, with the potential id and the row count.
 * Its fields are map-backed properties: a page names them as property(name), and Struts reads
 * and writes them through getProperty and setProperty.
 */
public class ContactsRolesMappingForm extends ActionForm
{
    protected HashMap properties = new HashMap();
    private Long potentialId = null;
    private int count = 0;

    public ContactsRolesMappingForm()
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

    public Long getPotentialId()
    {
        return potentialId;
    }

    public void setPotentialId(Long potentialId)
    {
        this.potentialId = potentialId;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /**
     * Empties the form before Struts fills it from a request, so a field the page did not send
     * (an unticked check box, for example) reads as null.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        properties.clear();
        potentialId = null;
        count = 0;
    }
}
