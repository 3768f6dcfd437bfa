package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.actions.CreateEntityForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form bean of a potential's contact roles: for each numbered contact row its id, name, role and
 * whether it is ticked, with the potential id and the row count.
 * Its row fields are map-backed properties, as in CreateEntityForm.
 */
public class ContactsRolesMappingForm extends CreateEntityForm
{
    /**
     * A Long object, so an unsent potential id reads as null.
     */
    private Long potentialId = null;
    private int count = 0;

    public ContactsRolesMappingForm()
    {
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

    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // The parent empties the row properties; the two own fields then go back to null and 0, so
        // neither keeps a value from an earlier request.
        super.reset(mapping, request);
        potentialId = null;
        count = 0;
    }
}
