package com.adventnet.crm.common.actions;

/**
 * Form bean of the duplicate-lead search: the values to look for and, per field, how to compare
 * them.
 * Its fields are map-backed properties, as in CreateEntityForm.
 */
public class FindDuplicatesForm extends CreateEntityForm
{
}
