package com.adventnet.crm.common.actions;

/**
 * Form bean of the lead merge page: the value chosen for each field of the merged lead.
 * Its fields are map-backed properties, as in CreateEntityForm.
 */
public class MergeForm extends CreateEntityForm
{
}
