package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.actions.CreateEntityForm;

/**
 * Form bean of the contact role list: the id and name of each role, numbered by row.
 * Its fields are map-backed properties, as in CreateEntityForm.
 */
public class ContactRoleForm extends CreateEntityForm
{
}
