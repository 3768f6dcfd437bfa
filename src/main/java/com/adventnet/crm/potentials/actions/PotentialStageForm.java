package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.actions.CreateEntityForm;

/**
 * Form bean of the potential stage settings: name, probability, sort order and forecast type and
 * category of each stage, numbered by row.
 * Its fields are map-backed properties, as in CreateEntityForm.
 */
public class PotentialStageForm extends CreateEntityForm
{
}
