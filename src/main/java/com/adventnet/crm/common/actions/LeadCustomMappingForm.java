package com.adventnet.crm.common.actions;

/**
 * Form bean of the lead conversion mapping: for each lead custom field, the account, contact and
 * potential custom field it is copied to.
 * Its fields are map-backed properties, as in CreateEntityForm.
 */
public class LeadCustomMappingForm extends CreateEntityForm
{
}
